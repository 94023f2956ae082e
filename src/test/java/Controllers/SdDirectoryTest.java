package Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static testsupport.RunningProgram.onFx;

import Data.Models.BaseItem;

import Helpers.I18N;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;

import org.junit.jupiter.api.Test;

import sample.Main;
import testsupport.RunningProgram;

/**
 * Issue 4, job 2: the menu entry "Programs from the device" shows the complexes of the last group
 * of the main database.
 */
class SdDirectoryTest {

    @Test
    void sdDirectoryShowsLastGroupComplexes() throws Exception {
        MainController mainController = RunningProgram.start();
        List<BaseItem<?>> groups = mainController.getDataBaseItemList();
        int complexCount = groups.get(groups.size() - 1).getChildList().size();
        // With an empty last group, zero cards would equal the count below without the menu entry
        // doing anything, so that case is refused up front.
        assertFalse(complexCount == 0);

        onFx(() -> {
            mainController.getNavigationSlideMenu().getSdDirectoryButton().getMenuButton().fire();
            return null;
        });
        // The list is given to the cards on the next pulse (UserComplexListController.setComplexList).
        FlowPane cards = onFx(() -> (FlowPane) ((ScrollPane) Main.getMainParent().lookup("#flow_list_scroll_pane")).getContent());
        Label title = onFx(() -> (Label) Main.getMainParent().lookup("#screen_title_label"));

        // One card per complex of the last group, so the sizes match only once that group's list
        // has reached the screen.
        assertEquals(complexCount, (int) onFx(() -> cards.getChildren().size()));
        assertEquals(I18N.get("SD_directory", true), onFx(title::getText));
    }
}
