package Helpers;

import com.jfoenix.controls.JFXSnackbar;
import com.jfoenix.controls.JFXSnackbarLayout;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

/**
 * Short messages at the bottom of the main window (a JFoenix snackbar). Messages may come from
 * worker threads, so they are shown on the FX thread.
 */
public class SnackBarService {
    private static final Duration MESSAGE_DURATION = Duration.seconds(4);
    private static final Duration ACTION_DURATION = Duration.seconds(10);
    private static final PseudoClass WARNING = PseudoClass.getPseudoClass("warning");

    private final JFXSnackbar jfxSnackbar;

    public SnackBarService(Pane snackbarContainer) {
        jfxSnackbar = new JFXSnackbar(snackbarContainer);
    }

    public JFXSnackbar getJfxSnackbar() {
        return jfxSnackbar;
    }

    public void getInformationSnackBar(String message) {
        show(new JFXSnackbar.SnackbarEvent(new JFXSnackbarLayout(message), MESSAGE_DURATION));
    }

    public void getWarningSnackBar(String message) {
        show(new JFXSnackbar.SnackbarEvent(new JFXSnackbarLayout(message), MESSAGE_DURATION, WARNING));
    }

    // a message with an action button; the button closes the snackbar and runs the action
    public void getAddItemLinkedInformationSnackBar(String message, String actionText, Runnable action) {
        JFXSnackbarLayout layout = new JFXSnackbarLayout(message, actionText, event -> {
            jfxSnackbar.close();
            action.run();
        });
        show(new JFXSnackbar.SnackbarEvent(layout, ACTION_DURATION));
    }

    private void show(JFXSnackbar.SnackbarEvent snackbarEvent) {
        Platform.runLater(() -> jfxSnackbar.enqueue(snackbarEvent));
    }
}
