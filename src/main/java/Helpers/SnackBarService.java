package Helpers;

import com.jfoenix.controls.JFXSnackbar;
import com.jfoenix.controls.JFXSnackbarLayout;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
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
    // The snackbar's own timer fails when the snackbar is closed before it runs out (the program
    // closes it on navigation), so messages are shown without it and this timer hides them.
    private final PauseTransition hideTransition = new PauseTransition();

    public SnackBarService(Pane snackbarContainer) {
        jfxSnackbar = new JFXSnackbar(snackbarContainer) {
            @Override
            public void close() {
                // Stopping the timer here keeps it from calling close on a snackbar that is
                // already closed.
                hideTransition.stop();
                super.close();
            }
        };
        hideTransition.setOnFinished(event -> jfxSnackbar.close());
    }

    public JFXSnackbar getJfxSnackbar() {
        return jfxSnackbar;
    }

    public void getInformationSnackBar(String message) {
        show(new JFXSnackbarLayout(message), MESSAGE_DURATION, null);
    }

    public void getWarningSnackBar(String message) {
        show(new JFXSnackbarLayout(message), MESSAGE_DURATION, WARNING);
    }

    // a message with an action button; the button closes the snackbar and runs the action
    public void getAddItemLinkedInformationSnackBar(String message, String actionText, Runnable action) {
        JFXSnackbarLayout layout = new JFXSnackbarLayout(message, actionText, event -> {
            jfxSnackbar.close();
            action.run();
        });
        show(layout, ACTION_DURATION, null);
    }

    // the hide timer starts when the message is put on screen
    private void show(Region content, Duration duration, PseudoClass pseudoClass) {
        // The listener is added before the message is queued. A message waiting behind another
        // starts its timer only when it reaches the screen, not when it is queued.
        content.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene != null) {
                // One timer serves every message, so the duration is set each time, and a new
                // message restarts it from zero.
                hideTransition.setDuration(duration);
                hideTransition.playFromStart();
            }
        });
        // INDEFINITE keeps the snackbar's own timer from running, so hideTransition alone hides
        // the message.
        Platform.runLater(() -> jfxSnackbar.enqueue(new JFXSnackbar.SnackbarEvent(content, Duration.INDEFINITE, pseudoClass)));
    }
}
