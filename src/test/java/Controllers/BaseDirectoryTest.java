package Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static testsupport.RunningProgram.onFx;

import Data.Models.BaseItem;

import Enums.ItemType;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;

import org.junit.jupiter.api.Test;

import sample.Main;
import testsupport.RunningProgram;

/**
 * Issue 4, job 1: the menu entry "Base directory" lists the base groups and shows the complexes of
 * the first group as cards.
 */
class BaseDirectoryTest {

    @Test
    @SuppressWarnings("unchecked")
    void baseDirectoryListsGroupsAndFirstGroupComplexes() throws Exception {
        // Starts the whole program, then checks that opening the base directory shows every group
        // of type Base_Directory, in database order, with the first one selected. Its complexes
        // must appear as one card each in the flow pane. UI work goes through onFx.
        MainController mainController = RunningProgram.start();
        List<BaseItem<?>> baseGroups = mainController.getDataBaseItemList().stream()
                .filter(group -> group.getItemType() == ItemType.Base_Directory).collect(Collectors.toList());
        assertFalse(baseGroups.isEmpty());

        onFx(() -> {
            mainController.getNavigationSlideMenu().getBaseDirectoryButton().getMenuButton().fire();
            return null;
        });
        ListView<BaseItem<?>> groupListView = onFx(() -> (ListView<BaseItem<?>>) Main.getMainParent().lookup("#group_listView"));
        FlowPane cards = onFx(() -> (FlowPane) ((ScrollPane) Main.getMainParent().lookup("#flow_list_scroll_pane")).getContent());

        // Comparing whole lists checks both which groups are shown and their order.
        assertEquals(baseGroups, onFx(() -> List.copyOf(groupListView.getItems())));
        assertEquals(baseGroups.get(0), onFx(() -> groupListView.getSelectionModel().getSelectedItem()));
        assertFalse(baseGroups.get(0).getChildList().isEmpty());
        // One card per complex of the selected group: an empty group would pass trivially, hence
        // the check above.
        assertEquals(baseGroups.get(0).getChildList().size(), (int) onFx(() -> cards.getChildren().size()));
    }
}
