package Dialogs;

import Helpers.AppLoaderServerService;
import Helpers.I18N;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

import java.io.IOException;

import javafx.application.Platform;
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
 * Loads the software update off the FX thread, shows its progress and reports the result.
 */
public class LoadingDialog extends Stage {

    public LoadingDialog(AppLoaderServerService appLoaderServerService) {
        super(StageStyle.TRANSPARENT);
        initOwner(Main.getPrimaryStage());
        initModality(Modality.APPLICATION_MODAL);

        Label titleLabel = new Label();
        titleLabel.getStyleClass().add("dialog_title_Label");
        titleLabel.textProperty().bind(I18N.createStringBinding("update_software", true));
        HBox.setMargin(titleLabel, new Insets(0, 0, 0, 20));
        HBox topPane = new HBox(titleLabel);
        topPane.setAlignment(Pos.CENTER_LEFT);
        topPane.getStyleClass().add("dialog_top_pane_style");

        ProgressBar progressBar = new ProgressBar();
        progressBar.setPrefWidth(500);
        progressBar.progressProperty().bind(appLoaderServerService.getLoadServerTask().progressProperty());
        Label percentLabel = new Label();
        percentLabel.textProperty().bind(appLoaderServerService.getLoadServerTask().messageProperty());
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

        setOnShown(event -> new Thread(() -> {
            boolean result = false;
            try {
                result = appLoaderServerService.startLoadUpdate();
            } catch (IOException e) {
                e.printStackTrace();
            }
            boolean finalResult = result;
            Platform.runLater(() -> {
                close();
                if (finalResult) {
                    appLoaderServerService.getMainController().getSnackBarService().getInformationSnackBar(I18N.get("update_loaded_message", true));
                } else {
                    appLoaderServerService.getMainController().getSnackBarService().getWarningSnackBar(I18N.get("update_loading_error_message", true));
                }
            });
        }).start());
    }
}
