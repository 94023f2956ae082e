/*
 * Exercises home-screen search through the real controls: choose() opens the start screen, types
 * the item's own name, checks the result list holds that item, selects it and presses Enter. The
 * first test opens a database program and checks its complex's program table. The second adds a
 * user complex and chooses its programs repeatedly. It then sends the complex to the archive and
 * chooses again. assertOpen checks the section title, the open complex and that exactly the chosen
 * program is ticked.
 */
package Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.RunningProgram.onFx;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.ProgramModel;

import Helpers.I18N;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.control.Button;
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
 * complex in its own section with the program ticked.
 */
class HomeSearchTest {

    @Test
    @SuppressWarnings("unchecked")
    void searchFindsProgramAndOpensItsComplex() throws Exception {
        MainController mainController = RunningProgram.start();
        // The first complex of the first database group and its first program.
        BaseItem<?> complex = mainController.getDataBaseItemList().get(0).getChildList().get(0);
        BaseItem<?> program = complex.getChildList().get(0);

        choose(mainController, program);
        TableView<BaseItem<?>> programTable = onFx(() ->
                (TableView<BaseItem<?>>) ((VBox) Main.getMainParent().lookup("#base_items_box")).getChildren().get(0));
        // The program table is taken as the first child of the box with id base_items_box.
        assertEquals(List.copyOf(complex.getChildList()), onFx(() -> List.copyOf(programTable.getItems())));
        // The tick is read on the very model that was searched, so the opened view must use the
        // same objects.
        assertTrue(program.isSelect());
    }

    /** Issue 13: each choice opens My programs or Archive, as the complex is, even after an earlier one. */
    @Test
    void searchOpensUserAndArchivedComplexesInTheirOwnSection() throws Exception {
        MainController mainController = RunningProgram.start();
        UserComplexListController controller = mainController.getUserComplexListController();
        ComplexModel complex = new ComplexModel("Searched complex", Main.getUserGroupModel());
        ProgramModel first = new ProgramModel("Searched first");
        ProgramModel second = new ProgramModel("Searched second");
        complex.addChild(first);
        complex.addChild(second);
        onFx(() -> {
            // The user list scene is shown before the complex is added, so the complex has a card
            // there.
            mainController.setUserComplexListScene();
            controller.addComplexToList(complex);
            return null;
        });

        // Choosing first again after second checks that the earlier choice's tick and section do
        // not linger.
        for (ProgramModel program : List.of(first, second, first)) {
            choose(mainController, program);
            assertOpen(controller, "my_programs", complex, program);
        }
        onFx(() -> {
            // to the archive from its card, as the user sends it
            controller.backButtonAction();
            // Only the card with the complex's id is selected, so the archive button acts on this
            // complex alone.
            controller.getComplexFlowListController().getItems().forEach(card -> card.setSelect(card.getId() == complex.getId()));
            controller.setSelectedItemProperty(true);
            // The archive button is private to the controller, so it is reached by reflection and
            // fired like a click.
            Field button = UserComplexListController.class.getDeclaredField("saveToArchiveButton");
            button.setAccessible(true);
            ((Button) button.get(controller)).fire();
            return null;
        });
        for (ProgramModel program : List.of(second, first)) {
            choose(mainController, program);
            assertOpen(controller, "archive", complex, program);
        }
    }

    private static void assertOpen(UserComplexListController controller, String titleKey, ComplexModel complex,
                                   ProgramModel program) throws Exception {
        // The title is compared with the translated text of the key, so this holds in any locale.
        assertEquals(I18N.get(titleKey, true), onFx(controller::getTitleText));
        assertEquals(complex.getId(), onFx(() -> controller.getSelectedComplexModel().getId()));
        // Ids of all ticked programs must equal exactly the one chosen; a second tick fails this.
        assertEquals(List.of(program.getId()), onFx(() -> controller.getSelectedComplexModel().getChildList().stream()
                .filter(BaseItem::isSelect).map(BaseItem::getId).collect(Collectors.toList())));
    }

    /** Types the item's name on the home screen and chooses it with Enter. */
    @SuppressWarnings("unchecked")
    private static void choose(MainController mainController, BaseItem<?> item) throws Exception {
        // The search text is the last '/'-separated part of the path; "Group/Complex/Program"
        // gives "Program".
        String path = item.getItemSearchPathProperty();
        onFx(() -> {
            mainController.getNavigationSlideMenu().getStartSceneButton().getMenuButton().fire();
            ((TextField) Main.getMainParent().lookup("#search_text_field")).setText(path.substring(path.lastIndexOf('/') + 1));
            return null;
        });
        ListView<BaseItem<?>> results = onFx(() -> (ListView<BaseItem<?>>) Main.getMainParent().lookup("#search_result_list_view"));
        assertTrue(onFx(() -> results.getItems().contains(item)));
        onFx(() -> {
            results.getSelectionModel().select(item);
            // Enter is fired at the list itself, the way a key press from the user arrives.
            Event.fireEvent(results, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
    }
}
