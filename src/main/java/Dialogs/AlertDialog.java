/*
 * Shows a message under a title, with one Ok button that closes the modal dialog; the button text
 * is not translated.
 */
package Dialogs;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class AlertDialog extends BaseDialog {

    public AlertDialog(String message, String title) {
        Button okButton = getButton("Ok");
        okButton.setOnAction(event -> close());

        setRootPane(new VBox(getTopPane(new Label(title)), getMessageLabel(new Label(message)), getButtonPanel(okButton)));
    }
}
