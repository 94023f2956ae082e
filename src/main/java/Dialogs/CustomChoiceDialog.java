/*
 * Two-button choice dialog. Each button records which one was pressed and then closes the dialog,
 * and the caller reads getChoice() once the dialog is gone.
 */
package Dialogs;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Two choices: getChoice() is 1 for the first button, 2 for the second and 0 when closed.
 */
public class CustomChoiceDialog extends BaseDialog {
    private int choice = 0;

    public CustomChoiceDialog(String title, String message, String firstText, String secondText) {
        Button firstButton = getButton(firstText);
        firstButton.setOnAction(event -> {
            // The choice is set before close(), so a caller that waits for the dialog to close
            // already sees 1 here, or 2 below.
            choice = 1;
            close();
        });
        Button secondButton = getButton(secondText);
        secondButton.setOnAction(event -> {
            choice = 2;
            close();
        });

        setRootPane(new VBox(getTopPane(new Label(title)), getMessageLabel(new Label(message)), getButtonPanel(firstButton, secondButton)));
    }

    public int getChoice() {
        return choice;
    }
}
