/*
 * Starts the application through RunningProgram and checks the result from the outside. The main
 * window shows, its left pane is the navigation menu with localized labels, the data folder holds
 * the config, the log and the main database, and User.db holds exactly one group, named
 * user_group. A second test puts a directory where the log file goes, reruns Main.init and checks
 * that System.out is still the same stream. Its finally block restores standard output and the log
 * file whatever the outcome.
 */
import Controls.NavigationSlideMenu;

import Data.Entities.Group;
import Data.Services.GroupService;

import Helpers.I18N;

import java.io.File;
import java.io.PrintStream;
import java.util.List;

import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.Test;

import sample.Main;

import testsupport.RunningProgram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue 3: the program starts through sample.Main into its data folder and opens the main window with the
 * navigation menu; User.db holds its default group.
 */
class ProgramStartTest {
    @Test
    void startOpensTheMainWindowWithTheMenuAndSavesTheUserGroup() throws Exception {
        RunningProgram.start();

        assertTrue(RunningProgram.onFx(() -> Main.getPrimaryStage().isShowing()));
        // The menu is read from the left pane of the main BorderPane; the cast fails if something
        // else sits there.
        NavigationSlideMenu menu = RunningProgram.onFx(() -> (NavigationSlideMenu) ((BorderPane) Main.getMainParent()).getLeft());
        assertEquals(I18N.get("home_screen", true), RunningProgram.onFx(() -> menu.getStartSceneButton().getMenuButton().getText()));
        assertEquals(I18N.get("base_directory", true), RunningProgram.onFx(() -> menu.getBaseDirectoryButton().getMenuButton().getText()));

        File dataFolder = Main.getDataFolderPath();
        // The main database file name comes from Main, so this check follows whatever name Main
        // uses.
        for (String name : new String[]{"config.properties", "lfLog.txt", Main.getMainDbName()}) {
            assertTrue(new File(dataFolder, name).isFile(), name);
        }
        List<Group> userGroups = new GroupService(Main.getUserDbAbsolutePath()).getAll();
        assertEquals(1, userGroups.size());
        assertEquals("user_group", userGroups.get(0).getName());
    }

    /** Issue 23: a start whose log file cannot be opened keeps printing where it printed before. */
    @Test
    void startWithALogFileThatCannotBeOpenedKeepsItsOutput() throws Exception {
        RunningProgram.start();
        File log = new File(Main.getDataFolderPath(), "lfLog.txt");
        File kept = new File(Main.getDataFolderPath(), "lfLog.kept");
        PrintStream out = System.out;
        // Moving the log aside and creating a directory under its name makes the log path
        // impossible to open as a file. Both steps must succeed, or the test stops before touching
        // Main.
        assertTrue(log.renameTo(kept) && log.mkdir());
        try {
            // A fresh Main runs init against the blocked log path.
            new Main().init();
            assertSame(out, System.out);
        } finally {
            System.setOut(out);
            log.delete();
            kept.renameTo(log);
        }
    }
}
