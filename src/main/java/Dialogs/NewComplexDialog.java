package Dialogs;

import Controllers.UserComplexListController;

import Data.Models.ComplexModel;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Names the new complex and hands it to the complex list.
 */
public class NewComplexDialog extends BaseDialog {

    public NewComplexDialog(ComplexModel complexModel, UserComplexListController userComplexListController) {
        TextField nameTextField = new TextField(complexModel.getLocaleName());
        nameTextField.getStyleClass().add("simple_text-field_style");
        VBox contentBox = getContentBox(4, getInformationLabel(getI18NLabel("complex_name")), nameTextField);

        Button saveButton = getI18NButton("save");
        // Save stays disabled only while the field is empty; spaces are not trimmed.
        saveButton.disableProperty().bind(nameTextField.textProperty().isEmpty());
        saveButton.setDefaultButton(true);
        saveButton.setOnAction(event -> {
            // Both the name and the locale name take the typed text.
            complexModel.setName(nameTextField.getText());
            complexModel.setLocaleName(nameTextField.getText());
            // closed after the key event that may have fired Save: closing inside it crashes GTK's key handling
            Platform.runLater(this::close);
            // The complex is added before the dialog closes, as close() only runs after this
            // handler returns.
            userComplexListController.addComplexToList(complexModel);
        });

        setRootPane(new VBox(getTopPane(getI18NLabel("add_new_complex")), contentBox, getButtonPanel(getCancelButton(), saveButton)));
        setOnShown(event -> nameTextField.requestFocus());
    }
}
