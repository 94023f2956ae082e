package Dialogs;

import Controllers.MainController;

import Helpers.I18N;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import sample.Main;

/**
 * Firmware wizard: shows the current version, then writes the new firmware to the device with
 * ComPortDevice.updateDeviceFirmwareTask and shows its progress.
 */
public class FirmwareUpdateMaster extends Stage {

    public FirmwareUpdateMaster(MainController mainController, byte[] firmware, int currentFirmwareVersion) {
        super(StageStyle.TRANSPARENT);
        initOwner(Main.getPrimaryStage());
        initModality(Modality.APPLICATION_MODAL);

        Label titleLabel = new Label();
        titleLabel.getStyleClass().add("dialog_title_Label");
        titleLabel.textProperty().bind(I18N.createStringBinding("firmware_update", true));
        HBox.setMargin(titleLabel, new Insets(0, 0, 0, 20));
        HBox leftNodes = new HBox(titleLabel);
        leftNodes.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(leftNodes, Priority.ALWAYS);
        Button closeButton = new Button();
        closeButton.getStyleClass().add("close_button");
        closeButton.setOnAction(event -> close());
        HBox.setMargin(closeButton, new Insets(0, 24, 0, 0));
        HBox topPane = new HBox(leftNodes, closeButton);
        topPane.getStyleClass().add("dialog_top_pane_style");

        Label versionLabel = new Label(I18N.get("current_firmware_version", true, currentFirmwareVersion));
        Label warningLabel = new Label(I18N.get("dont_disconnect_device_during_updating", true));
        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(500);
        Label percentLabel = new Label();
        Button startButton = new Button();
        startButton.textProperty().bind(I18N.createStringBinding("start", true));
        startButton.getStyleClass().add("dialog_save_button_style");
        VBox contentBox = new VBox(10, versionLabel, warningLabel, progressBar, percentLabel, startButton);
        contentBox.setAlignment(Pos.CENTER);
        VBox.setMargin(contentBox, new Insets(30));

        startButton.setOnAction(event -> {
            startButton.setDisable(true);
            closeButton.setDisable(true);
            Task<Boolean> task = mainController.getComPortDevice().updateDeviceFirmwareTask(firmware);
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

        VBox root = new VBox(topPane, contentBox);
        root.getStyleClass().add("dialog_scene_root_pane");
        root.setStyle("-fx-pref-width: 680px");

        BorderlessScene scene = new BorderlessScene(this, StageStyle.TRANSPARENT, root);
        scene.getStylesheets().add(getClass().getResource("/styles/main_style.css").toExternalForm());
        scene.setFill(Color.TRANSPARENT);
        scene.removeDefaultCSS();
        scene.setSnapEnabled(true);
        scene.setResizable(false);
        setScene(scene);
    }
}
