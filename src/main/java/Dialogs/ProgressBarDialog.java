package Dialogs;

import Helpers.SnackBarService;

import javafx.concurrent.Task;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Runs the task on its own thread, shows its progress and tells the result in a snackbar.
 */
public class ProgressBarDialog extends BaseDialog {

    public ProgressBarDialog(String message, Task<Boolean> task, SnackBarService snackBarService, String successMessage) {
        setRootPane(new VBox(getTitlePane(new Label(message)), getProgressBox(task)));

        // Handlers are set before the task can start, so even a task that ends at once closes the
        // dialog.
        task.setOnSucceeded(event -> {
            close();
            snackBarService.getInformationSnackBar(successMessage);
        });
        task.setOnFailed(event -> {
            close();
            snackBarService.getWarningSnackBar(task.getException().getMessage());
        });
        // Started on show, so close() in a handler cannot run before the dialog is open.
        setOnShown(event -> new Thread(task).start());
    }
}
