/*
 * Rename dialog. Save is enabled only while the field is non-empty; when clicked, it stores the
 * text, sets saveButtonClick and closes. The base dialog's cancel button cannot change either
 * private field.
 */
package Dialogs;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Asks for a name; getCurrentName() is "" unless Save was clicked.
 */
public class RenameDialog extends BaseDialog {
    private String currentName = "";
    /**
     * This flag is set together with currentName on Save; because Save needs a non-empty field,
     * true always comes with a non-empty name.
     */
    private boolean saveButtonClick = false;

    public RenameDialog(String initialText, String title, String label, String prompt) {
        TextField nameTextField = new TextField(initialText);
        nameTextField.setPromptText(prompt);
        nameTextField.getStyleClass().add("simple_text-field_style");
        VBox contentBox = getContentBox(4, getInformationLabel(new Label(label)), nameTextField);

        Button saveButton = getI18NButton("save");
        // Empty text disables Save, so a click never sets currentName to "".
        saveButton.disableProperty().bind(nameTextField.textProperty().isEmpty());
        saveButton.setDefaultButton(true);
        saveButton.setOnAction(event -> {
            currentName = nameTextField.getText();
            saveButtonClick = true;
            close();
        });

        setRootPane(new VBox(getTopPane(new Label(title)), contentBox, getButtonPanel(getCancelButton(), saveButton)));
    }

    public String getCurrentName() {
        return currentName;
    }

    public boolean isSaveButtonClick() {
        return saveButtonClick;
    }
}
