package Dialogs;

import Helpers.SnackBarService;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import sample.Main;

/**
 * Runs the task on its own thread, shows its progress and tells the result in a snackbar.
 */
public class ProgressBarDialog extends Stage {

    public ProgressBarDialog(String message, Task<Boolean> task, SnackBarService snackBarService, String successMessage) {
        super(StageStyle.TRANSPARENT);
        initOwner(Main.getPrimaryStage());
        initModality(Modality.APPLICATION_MODAL);

        Label titleLabel = new Label(message);
        titleLabel.getStyleClass().add("dialog_title_Label");
        HBox.setMargin(titleLabel, new Insets(0, 0, 0, 20));
        HBox topPane = new HBox(titleLabel);
        topPane.setAlignment(Pos.CENTER_LEFT);
        topPane.getStyleClass().add("dialog_top_pane_style");

        ProgressBar progressBar = new ProgressBar();
        progressBar.setPrefWidth(500);
        progressBar.progressProperty().bind(task.progressProperty());
        Label percentLabel = new Label();
        percentLabel.textProperty().bind(task.messageProperty());
        VBox contentBox = new VBox(10, progressBar, percentLabel);
        contentBox.setAlignment(Pos.CENTER);
        VBox.setMargin(contentBox, new Insets(30));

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

        task.setOnSucceeded(event -> {
            close();
            snackBarService.getInformationSnackBar(successMessage);
        });
        task.setOnFailed(event -> {
            close();
            snackBarService.getWarningSnackBar(task.getException().getMessage());
        });
        setOnShown(event -> new Thread(task).start());
    }
}
