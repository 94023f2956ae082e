/*
 * Builds the compile dialog from BaseDialog parts. Its two pickers list the programs of the
 * complex that is selected when the dialog opens. The compiled program is built from copies of the
 * two picked programs and added to the program table of the user complex list.
 */
package Dialogs;

import Controllers.UserComplexListController;

import Data.Models.BaseItem;
import Data.Models.ProgramModel;

import Helpers.BaseItemsManager;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;

/**
 * Compiles an electrodes program and an inductor program of the open complex into a new program
 * of that complex.
 */
public class CompilingProgramsDialog extends BaseDialog {

    public CompilingProgramsDialog(UserComplexListController userComplexListController) {
        BaseItem<?> complex = userComplexListController.getSelectedComplexModel();

        ComboBox<BaseItem<?>> electrodesComboBox = getItemComboBox(complex.getChildList());
        // Both pickers list the same programs, so one program may be picked for both roles.
        ComboBox<BaseItem<?>> inductorComboBox = getItemComboBox(complex.getChildList());
        VBox contentBox = getContentBox(4, getInformationLabel(getI18NLabel("electrodes")), electrodesComboBox,
                getInformationLabel(getI18NLabel("inductor")), inductorComboBox);

        Button compileButton = getI18NButton("compile");
        // Compile stays disabled until both pickers have a value.
        compileButton.disableProperty().bind(electrodesComboBox.valueProperty().isNull().or(inductorComboBox.valueProperty().isNull()));
        compileButton.setOnAction(event -> {
            // Copies are passed, since compiling changes the durations of its inputs.
            ProgramModel electrodesProgram = new ProgramModel((ProgramModel) electrodesComboBox.getValue(), false);
            ProgramModel inductorProgram = new ProgramModel((ProgramModel) inductorComboBox.getValue(), false);
            ProgramModel compiledProgram = BaseItemsManager.compilingProgramModels(electrodesProgram, inductorProgram);
            // The name joins the two locale names, so programs shown as A and B give "A + B", and
            // it serves as the locale name too.
            compiledProgram.setName(electrodesProgram.getLocaleName() + " + " + inductorProgram.getLocaleName());
            compiledProgram.setLocaleName(compiledProgram.getName());
            compiledProgram.setItemType(complex.getItemType());
            compiledProgram.setParentItem(complex);
            // Each frequency of the result is given the compiled program as its parent.
            compiledProgram.getChildList().forEach(frequencyModel -> frequencyModel.setParentItem(compiledProgram));
            close();
            // The dialog closes before the program is added to the table.
            userComplexListController.addProgramListToProgramTableView(List.of(compiledProgram));
        });

        setRootPane(new VBox(getTopPane(getI18NLabel("compile")), contentBox, getButtonPanel(getCancelButton(), compileButton)));
    }
}
