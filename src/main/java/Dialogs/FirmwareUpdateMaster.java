/*
 * Firmware update dialog. Start disables both Start and the close button, asks the device object
 * for an update task, binds the bar and the label under it to that task's progress and message,
 * and runs the task on a new thread. When the task succeeds or fails, the dialog closes and a
 * snackbar reports the outcome; on failure it shows the exception's message.
 */
package Dialogs;

import Controllers.MainController;

import Helpers.I18N;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

/**
 * Firmware wizard: shows the current version, then writes the new firmware to the device with
 * ComPortDevice.updateDeviceFirmwareTask and shows its progress.
 */
public class FirmwareUpdateMaster extends BaseDialog {

    public FirmwareUpdateMaster(MainController mainController, byte[] firmware, int currentFirmwareVersion) {
        Label versionLabel = new Label(I18N.get("current_firmware_version", true, currentFirmwareVersion));
        Label warningLabel = new Label(I18N.get("dont_disconnect_device_during_updating", true));
        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(500);
        Label percentLabel = new Label();
        Button startButton = getI18NButton("start");
        VBox contentBox = new VBox(10, versionLabel, warningLabel, progressBar, percentLabel, startButton);
        contentBox.setAlignment(Pos.CENTER);
        // The margin is a constraint that the parent VBox reads, so it takes effect once
        // contentBox is placed in the root VBox below.
        VBox.setMargin(contentBox, new Insets(30));

        startButton.setOnAction(event -> {
            // Neither button is enabled again, so the write cannot be started twice or the dialog
            // closed with the button while the task runs; the task's handlers close it.
            startButton.setDisable(true);
            closeButton.setDisable(true);
            Task<Boolean> task = mainController.getComPortDevice().updateDeviceFirmwareTask(firmware);
            // The bindings are made before the thread starts, so the bar and label follow the task
            // from its first update.
            progressBar.progressProperty().bind(task.progressProperty());
            percentLabel.textProperty().bind(task.messageProperty());
            task.setOnSucceeded(workerEvent -> {
                close();
                mainController.getSnackBarService().getInformationSnackBar(I18N.get("firmware_updating_complete_message", true));
            });
            task.setOnFailed(workerEvent -> {
                close();
                mainController.getSnackBarService().getWarningSnackBar(task.getException().getMessage());
            });
            new Thread(task).start();
        });

        setRootPane(new VBox(getTopPane(getI18NLabel("firmware_update")), contentBox));
    }
}
