package Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.RunningProgram.onFx;

import Data.Models.BaseItem;

import java.util.List;

import javafx.event.Event;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

import sample.Main;
import testsupport.RunningProgram;

/**
 * Issue 4, job 3: typing a program's name on the home screen lists it, and choosing it opens its
 * complex in the base directory with the program ticked.
 */
class HomeSearchTest {

    @Test
    @SuppressWarnings("unchecked")
    void searchFindsProgramAndOpensItsComplex() throws Exception {
        MainController mainController = RunningProgram.start();
        BaseItem<?> complex = mainController.getDataBaseItemList().get(0).getChildList().get(0);
        BaseItem<?> program = complex.getChildList().get(0);
        String path = program.getItemSearchPathProperty();
        String name = path.substring(path.lastIndexOf('/') + 1);

        onFx(() -> {
            mainController.getNavigationSlideMenu().getStartSceneButton().getMenuButton().fire();
            ((TextField) Main.getMainParent().lookup("#search_text_field")).setText(name);
            return null;
        });
        ListView<BaseItem<?>> results = onFx(() -> (ListView<BaseItem<?>>) Main.getMainParent().lookup("#search_result_list_view"));
        assertTrue(onFx(() -> results.getItems().contains(program)));

        onFx(() -> {
            results.getSelectionModel().select(program);
            Event.fireEvent(results, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        TableView<BaseItem<?>> programTable = onFx(() ->
                (TableView<BaseItem<?>>) ((VBox) Main.getMainParent().lookup("#base_items_box")).getChildren().get(0));
        assertEquals(List.copyOf(complex.getChildList()), onFx(() -> List.copyOf(programTable.getItems())));
        assertTrue(program.isSelect());
    }
}
