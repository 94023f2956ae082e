package testsupport;

import Controllers.MainController;
import Controls.NavigationSlideMenu;
import Dialogs.LogInDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import sample.Main;

/**
 * Starts the program once per test run through sample.Main's own start path (init, then start with the splash
 * and the database check), in a fresh LifeCommander4 data folder under the build directory, and hands out the
 * MainController that the main window was built with. A user outside the dialout group is asked for a password
 * at start: this answers the LogInDialog as a user would, with an empty entry.
 */
public final class RunningProgram {
    /**
     * Cached for the whole JVM: later calls return this same controller without starting the
     * program again.
     */
    private static MainController mainController;

    private RunningProgram() {
    }

    public static synchronized MainController start() throws Exception {
        if (mainController != null) {
            return mainController;
        }
        // Deletes the data folder relative to the working directory, so every run starts from an
        // empty one.
        deleteAll(new File("LifeCommander4"));
        startFx();
        Main main = new Main();
        main.init();
        // The Stage is created inside runLater because JavaFX allows that only on the FX thread.
        Platform.runLater(() -> main.start(new Stage()));

        long deadline = System.currentTimeMillis() + 60_000;
        // The primary stage is polled every 100 ms for up to 60 s, and isShowing is read on the FX
        // thread.
        while (Main.getPrimaryStage() == null || !onFx(() -> Main.getPrimaryStage().isShowing())) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the main window did not open");
            }
            Thread.sleep(100);
        }
        onFx(() -> {
            // Copied to an array because closing a window removes it from the live window list.
            for (Window window : Window.getWindows().toArray(new Window[0])) {
                if (window instanceof LogInDialog) {
                    ((LogInDialog) window).close();
                }
            }
            return null;
        });
        // The controller is read from the private field of the menu on the left of the main
        // BorderPane.
        Field field = NavigationSlideMenu.class.getDeclaredField("mainController");
        field.setAccessible(true);
        mainController = (MainController) field.get(((BorderPane) Main.getMainParent()).getLeft());
        return mainController;
    }

    public static void startFx() {
        try {
            // Throws IllegalStateException when the toolkit is already running.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        // Keeps FX alive after windows close, so later onFx calls still run.
        Platform.setImplicitExit(false);
    }

    /** Runs the call on the FX thread and waits for its result. */
    public static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // Waits at most 60 s, then throws TimeoutException. An exception from the call arrives
        // wrapped in ExecutionException.
        return task.get(60, TimeUnit.SECONDS);
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        // Children go first because a folder must be empty to delete. A failed delete is ignored.
        file.delete();
    }
}
