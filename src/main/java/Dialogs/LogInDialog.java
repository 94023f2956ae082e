/*
 * Password prompt. Ok copies the field's text into inputText and closes the dialog, while the base
 * dialog's cancel button cannot touch this private field.
 */
package Dialogs;

import Helpers.I18N;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

/**
 * Asks for the user's password to join the dialout group; getInputText() is "" when skipped.
 */
public class LogInDialog extends BaseDialog {
    private String inputText = "";

    public LogInDialog() {
        Label messageLabel = new Label(I18N.get("enter_password_for_device_access", true));
        messageLabel.setWrapText(true);
        PasswordField passwordField = new PasswordField();
        passwordField.getStyleClass().add("simple_text-field_style");
        VBox contentBox = getContentBox(10, messageLabel, passwordField);

        Button okButton = getButton("Ok");
        // This is the default button, so Enter in the password field triggers Ok.
        okButton.setDefaultButton(true);
        okButton.setOnAction(event -> {
            // The text is read only on Ok, so clicking Ok on an empty field also gives "", the
            // same value as a skip.
            inputText = passwordField.getText();
            close();
        });

        setRootPane(new VBox(getTopPane(getI18NLabel("usb_device")), contentBox, getButtonPanel(getCancelButton(), okButton)));
    }

    public String getInputText() {
        return inputText;
    }
}
