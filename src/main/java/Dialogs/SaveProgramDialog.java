/*
 * Save dialog for the program being edited. It prefills the name from the current program, fills a
 * combo with the user's complexes and preselects the one whose id matches the program's parent
 * item. Save is enabled only with a non-empty name and a selected complex. When clicked, it closes
 * the dialog and passes the name and complex to saveProgramModel.
 */
package Dialogs;

import Controllers.CreateNewProgramSceneController;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;

import Helpers.I18N;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Picks the user complex and the name for the edited program, then saves it there.
 */
public class SaveProgramDialog extends BaseDialog {

    public SaveProgramDialog(CreateNewProgramSceneController createNewProgramSceneController) {
        TextField nameTextField = new TextField(createNewProgramSceneController.getCurrentProgram().getLocaleName());
        nameTextField.setPromptText(I18N.get("warning_program_name", true));
        nameTextField.getStyleClass().add("simple_text-field_style");

        ComboBox<BaseItem<?>> complexComboBox = getUserComplexComboBox(createNewProgramSceneController.getMainController());
        // The complex the editor was opened from is offered first.
        BaseItem<?> parentItem = createNewProgramSceneController.getCurrentProgram().getParentItem();
        // Ids are compared rather than references, so a combo entry that is a different object
        // with the same id still matches; with no parent, nothing is selected and Save stays
        // disabled until the user picks a complex.
        for (BaseItem<?> complex : complexComboBox.getItems()) {
            // The loop does not stop at a match, so if several complexes share the id, the last
            // one stays selected.
            if (parentItem != null && complex.getId() == parentItem.getId()) {
                complexComboBox.getSelectionModel().select(complex);
            }
        }
        VBox contentBox = getContentBox(4, getInformationLabel(getI18NLabel("program_name")), nameTextField,
                getInformationLabel(getI18NLabel("complex")), complexComboBox);

        Button saveButton = getI18NButton("save");
        saveButton.disableProperty().bind(nameTextField.textProperty().isEmpty().or(complexComboBox.valueProperty().isNull()));
        saveButton.setOnAction(event -> {
            // The dialog closes before saving, so saveProgramModel runs with the dialog already
            // gone.
            close();
            // The value is cast to ComplexModel, so every combo entry must be a complex.
            createNewProgramSceneController.saveProgramModel(nameTextField.getText(), (ComplexModel) complexComboBox.getValue());
        });

        setRootPane(new VBox(getTopPane(getI18NLabel("save_the_program")), contentBox, getButtonPanel(getCancelButton(), saveButton)));
    }
}
