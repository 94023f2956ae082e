package Dialogs;

import javafx.geometry.Insets;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;

/**
 * A busy spinner shown while a worker thread talks to the device; the worker closes it.
 */
public class ProgressIndicatorDialog extends BaseDialog {

    public ProgressIndicatorDialog() {
        ProgressIndicator progressIndicator = new ProgressIndicator();
        VBox.setMargin(progressIndicator, new Insets(30));
        VBox root = new VBox(progressIndicator);
        // The root gets the dialog style class itself, because it goes straight to setDialogScene
        // rather than through setRootPane.
        root.getStyleClass().add("dialog_scene_root_pane");
        setDialogScene(root);
    }
}
