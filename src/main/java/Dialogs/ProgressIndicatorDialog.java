package Dialogs;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

import javafx.geometry.Insets;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import sample.Main;

/**
 * A busy spinner shown while a worker thread talks to the device; the worker closes it.
 */
public class ProgressIndicatorDialog extends Stage {

    public ProgressIndicatorDialog() {
        super(StageStyle.TRANSPARENT);
        initOwner(Main.getPrimaryStage());
        initModality(Modality.APPLICATION_MODAL);

        ProgressIndicator progressIndicator = new ProgressIndicator();
        VBox.setMargin(progressIndicator, new Insets(30));
        VBox root = new VBox(progressIndicator);
        root.getStyleClass().add("dialog_scene_root_pane");

        BorderlessScene scene = new BorderlessScene(this, StageStyle.TRANSPARENT, root);
        scene.getStylesheets().add(getClass().getResource("/styles/main_style.css").toExternalForm());
        scene.setFill(Color.TRANSPARENT);
        scene.removeDefaultCSS();
        scene.setSnapEnabled(true);
        scene.setResizable(false);
        setScene(scene);
    }
}
