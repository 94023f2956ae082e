/*
 * Builds the copy dialog from BaseDialog parts: a picker of the user complexes, a Cancel button
 * and an Add button. Add is enabled only while a complex is picked.
 */
package Dialogs;

import Controllers.MainController;

import Data.Models.BaseItem;
import Data.Models.ProgramModel;

import Enums.ItemType;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;

/**
 * Copies the given programs into the user complex picked here.
 */
public class AddProgramDialog extends BaseDialog {

    public AddProgramDialog(List<BaseItem<?>> programs, MainController mainController) {
        ComboBox<BaseItem<?>> complexComboBox = getUserComplexComboBox(mainController);
        VBox contentBox = getContentBox(4, getInformationLabel(getI18NLabel("complex")), complexComboBox);

        Button addButton = getI18NButton("add");
        addButton.disableProperty().bind(complexComboBox.valueProperty().isNull());
        addButton.setOnAction(event -> {
            List<ProgramModel> programModelList = new ArrayList<>();
            for (BaseItem<?> program : programs) {
                // Every item must be a ProgramModel, or the cast throws; the copy gets id -1, the
                // user program type and the picked complex as its parent.
                ProgramModel programModel = new ProgramModel((ProgramModel) program, false);
                programModel.setId(-1);
                programModel.setItemType(ItemType.UserProgram);
                programModel.setParentItem(complexComboBox.getValue());
                programModelList.add(programModel);
            }
            // With an empty program list nothing is passed on, but the dialog still closes.
            if (!programModelList.isEmpty()) {
                mainController.addProgramListToUserComplexList(-1, programModelList);
            }
            close();
        });

        setRootPane(new VBox(getTopPane(getI18NLabel("copy")), contentBox, getButtonPanel(getCancelButton(), addButton)));
    }
}
