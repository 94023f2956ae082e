/*
 * Drives My programs and Archive through the controllers of the started application and checks
 * each change in User.db, read fresh through ComplexService and FrequencyService. Every UI step
 * runs on the JavaFX thread through onFx. A dialog that blocks in a modal showAndWait is answered
 * by answerLater, a background thread started before the click that polls until the dialog exists
 * and then fires its localized button. Private controls of UserComplexListController are reached
 * by reflection through field and fieldOf. All tests share one application and database and find
 * complexes by name, with stored returning the first match.
 */
import Controllers.MainController;
import Controllers.UserComplexListController;

import Controls.OptionalsBoxControl;

import Data.Entities.Complex;
import Data.Entities.Frequency;
import Data.Entities.Program;
import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;
import Data.Services.ComplexService;
import Data.Services.FrequencyService;

import Dialogs.AddProgramDialog;
import Dialogs.NewComplexDialog;
import Dialogs.RenameDialog;
import Dialogs.YesNoDialog;

import Enums.ItemType;

import Helpers.I18N;

import com.fasterxml.jackson.databind.ObjectMapper;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.event.Event;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sample.Main;
import testsupport.RunningProgram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.RunningProgram.onFx;

/**
 * Issue 5: My programs and Archive, through UserComplexListController and MainController as the program joins
 * them; every change is checked by reading User.db back.
 */
class UserProgramsJobsTest {
    /**
     * Returned by RunningProgram.start and shared by every test.
     */
    private static MainController mainController;
    /**
     * The controller whose private fields field and fieldOf read.
     */
    private static UserComplexListController controller;

    @BeforeAll
    static void start() throws Exception {
        mainController = RunningProgram.start();
        controller = mainController.getUserComplexListController();
    }

    @Test
    void complexIsCreatedRenamedArchivedRestoredAndDeleted() throws Exception {
        // NewComplexDialog is answered in the same FX step, after fire returns, so this step
        // expects that dialog to be showing without blocking.
        onFx(() -> {
            mainController.setUserComplexListScene();
            controller.getBaseItemController().getAddItemButton().fire();
            answer(NewComplexDialog.class, "Evening", "save");
            return null;
        });
        // The id is taken from the stored row, and later steps tick cards and rows by it.
        int id = stored("Evening").getId();
        assertEquals(ItemType.UserProgram.getTypeNumber(), stored("Evening").getItemType());

        onFx(() -> {
            // Renames through the main controller and appends a one-row program, where -1 adds it
            // at the end, then archives the ticked card.
            mainController.updateComplexName("Morning", id);
            ProgramModel program = program("Warm", 1);
            program.setParentId(id);
            mainController.addProgramToUserComplexList(-1, program);
            clickTicked(id, "saveToArchiveButton");
            return null;
        });
        assertEquals("Morning", stored("Morning").getName());
        assertEquals(ItemType.FromArchive.getTypeNumber(), stored("Morning").getItemType());

        onFx(() -> {
            // clickTicked ticks a card here, because no complex is open on the archive scene.
            mainController.setArchiveSceneParent();
            clickTicked(id, "restoreItemButton");
            mainController.setUserComplexListScene();
            return null;
        });
        assertEquals(ItemType.UserProgram.getTypeNumber(), stored("Morning").getItemType());

        // The program id is read before the delete so that its frequency rows can still be checked
        // afterwards.
        int programId = stored("Morning").getPrograms().get(0).getId();
        assertEquals(1, frequencies(programId).size());
        // Started before the click, because the YesNoDialog blocks the FX step until it is
        // answered.
        answerLater(YesNoDialog.class, null, "yes");
        onFx(() -> clickTicked(id, "deleteItemButton"));
        assertNull(stored("Morning"));
        // Deleting the complex also removes its program's frequency rows.
        assertTrue(frequencies(programId).isEmpty());
    }

    @Test
    void programsAreAddedReorderedCopiedAndDeleted() throws Exception {
        // The complexes are built on the test thread and handed to the list on the FX thread.
        ComplexModel first = new ComplexModel("First", Main.getUserGroupModel());
        ComplexModel second = new ComplexModel("Second", Main.getUserGroupModel());
        onFx(() -> {
            mainController.setUserComplexListScene();
            controller.addComplexToList(first);
            controller.addComplexToList(second);
            // Opening First makes it the complex that the editor's new programs go into.
            controller.setSelectedComplexModel(first);
            return null;
        });
        addProgramInEditor("Alpha");
        addProgramInEditor("Beta");
        assertEquals(List.of("Alpha", "Beta"), programNames(stored("First")));
        assertEquals(1, frequencies(stored("First").getPrograms().get(0).getId()).size());

        // Moving Beta up puts it ahead of Alpha in the stored order.
        onFx(() -> clickTicked(programId("Beta"), "upProgramButton"));
        assertEquals(List.of("Beta", "Alpha"), programNames(stored("First")));

        onFx(() -> {
            // The copy dialog is answered in the same step by picking Second by id; get throws if
            // Second is not listed.
            clickTicked(programId("Alpha"), "copyProgramButton");
            AddProgramDialog dialog = window(AddProgramDialog.class);
            ComboBox<BaseItem<?>> complexes = find(dialog, ComboBox.class);
            complexes.setValue(complexes.getItems().stream().filter(c -> c.getId() == second.getId()).findFirst().get());
            button(dialog, "add").fire();
            return null;
        });
        assertEquals(List.of("Alpha"), programNames(stored("Second")));
        assertEquals(1, frequencies(stored("Second").getPrograms().get(0).getId()).size());

        // Read before the delete, because programId looks Beta up in the stored First.
        int betaId = programId("Beta");
        answerLater(YesNoDialog.class, null, "yes");
        onFx(() -> clickTicked(betaId, "deleteItemButton"));
        assertEquals(List.of("Alpha"), programNames(stored("First")));
        assertTrue(frequencies(betaId).isEmpty());
    }

    @Test
    void polarityIsWrittenToEveryFrequency() throws Exception {
        ComplexModel complex = new ComplexModel("Options", Main.getUserGroupModel());
        // Two programs with 2 and 3 rows give the 5 stored frequencies checked below.
        complex.addChild(program("One", 2));
        complex.addChild(program("Two", 3));
        onFx(() -> {
            mainController.setUserComplexListScene();
            controller.addComplexToList(complex);
            controller.setSelectedComplexModel(complex);
            ((OptionalsBoxControl) field("polarityOptionalBox")).getItems().get(1).fire();
            return null;
        });
        List<Frequency> stored = stored("Options").getPrograms().stream()
                .flatMap(program -> frequencies(program.getId()).stream()).collect(Collectors.toList());
        assertEquals(5, stored.size());
        stored.forEach(frequency -> assertEquals(1, frequency.getPolarity()));
    }

    /** Issue 13: select all enables Merge; the merged complex holds copies, so a source's changes leave it. */
    @Test
    @SuppressWarnings("unchecked")
    void mergedComplexKeepsItsRowsWhenASourceChanges() throws Exception {
        ComplexModel left = new ComplexModel("Left", Main.getUserGroupModel());
        left.addChild(program("Demo 10 Hz", 1));
        ComplexModel right = new ComplexModel("Right", Main.getUserGroupModel());
        right.addChild(program("Demo 20 Hz", 2));
        // Read once by reflection, and its disable state is checked after each step.
        Button merge = (Button) field("mergeButton");
        onFx(() -> {
            mainController.setUserComplexListScene();
            controller.addComplexToList(left);
            controller.addComplexToList(right);
            mainController.setUserComplexListScene();
            // Select all ticks every card and enables Merge.
            controller.getSelectAllCheckBox().fire();
            return null;
        });
        assertFalse(merge.isDisable());

        onFx(() -> {
            // The second click unticks all the cards. Only Left and Right are ticked again, and
            // checkSelectedItemCount updates the buttons for that selection.
            controller.getSelectAllCheckBox().fire();
            controller.getComplexFlowListController().getItems()
                    .forEach(card -> card.setSelect(card.getId() == left.getId() || card.getId() == right.getId()));
            controller.checkSelectedItemCount();
            merge.fire();
            return null;
        });
        // The merged complex is stored under the sources' names joined with " + ".
        List<Integer> mergedPrograms = stored("Left + Right").getPrograms().stream().map(Program::getId).collect(Collectors.toList());
        assertEquals(2, mergedPrograms.size());

        // Demo 10 Hz is ticked by name in Left as shown, given the option, then deleted.
        answerLater(YesNoDialog.class, null, "yes");
        onFx(() -> {
            controller.setSelectedComplexModel((ComplexModel) controller.getComplexFlowListController().getItems().stream()
                    .filter(card -> card.getId() == left.getId()).findFirst().get());
            ((TableView<BaseItem<?>>) field("programModelTableView")).getItems()
                    .forEach(row -> row.setSelect(row.getName().equals("Demo 10 Hz")));
            // Demo 10 Hz gets polarity 1 through the box and is then deleted from Left.
            controller.setSelectedItemProperty(true);
            ((OptionalsBoxControl) field("polarityOptionalBox")).getItems().get(1).fire();
            ((Button) field("deleteItemButton")).fire();
            return null;
        });
        // Left is empty, and the merged complex keeps the same program ids, 1 + 2 = 3 rows, and
        // polarity 0, so changes to Left did not reach the copies.
        assertTrue(stored("Left").getPrograms().isEmpty());
        assertEquals(mergedPrograms, stored("Left + Right").getPrograms().stream().map(Program::getId).collect(Collectors.toList()));
        List<Frequency> merged = mergedPrograms.stream().flatMap(id -> frequencies(id).stream()).collect(Collectors.toList());
        assertEquals(3, merged.size());
        merged.forEach(frequency -> assertEquals(0, frequency.getPolarity()));
    }

    /** Issue 19: however a complex is opened or reopened, it lists what is stored, once, and the subtitle counts it. */
    @Test
    @SuppressWarnings("unchecked")
    void openComplexListsWhatIsStoredOnce() throws Exception {
        ComplexModel demo = new ComplexModel("Demo", Main.getUserGroupModel());
        demo.addChild(program("Demo 10 Hz", 1));
        demo.addChild(program("Demo 100 Hz", 1));
        // Read once; the same TableView is checked after each reopen.
        TableView<BaseItem<?>> table = (TableView<BaseItem<?>>) field("programModelTableView");
        onFx(() -> {
            mainController.setUserComplexListScene();
            controller.addComplexToList(demo);
            return reopen(demo);
        });
        addProgramInEditor("Coil");
        onFx(() -> {
            // saved from the editor, which goes back through the program's complex
            mainController.setSelectedItem(table.getItems().stream().filter(row -> row.getName().equals("Demo 10 Hz")).findFirst().get());
            mainController.getNavigationSlideMenu().getEditProgramButton().setDisable(false);
            mainController.getNavigationSlideMenu().getEditProgramButton().fire();
            mainController.getCreateNewProgramSceneController().getSave_program_button().fire();
            return null;
        });
        // The editor's save must neither duplicate nor drop rows when it returns to the complex.
        assertListed(table, "Demo 10 Hz", "Demo 100 Hz", "Coil");

        onFx(() -> {
            // chosen in the search, which lists the stored programs, and merged with another
            mainController.setSceneByItem(ItemType.UserProgram, mainController.getUserFullComplexList().stream()
                    .filter(complex -> complex.getId() == demo.getId()).findFirst().get().getChildList().stream()
                    .filter(program -> program.getName().equals("Coil")).findFirst().get());
            table.getItems().stream().filter(row -> row.getName().equals("Demo 10 Hz")).forEach(row -> row.setSelect(true));
            controller.checkSelectedItemCount();
            ((Button) field("mergeButton")).fire();
            return reopen(demo);
        });
        assertListed(table, "Demo 10 Hz", "Demo 100 Hz", "Coil", "Demo 10 Hz + Coil");

        onFx(() -> {
            table.getItems().forEach(row -> row.setSelect(row.getName().equals("Coil")));
            // The four booleans after the key are shift, control, alt and meta, so this sends
            // Ctrl+C and then Ctrl+V.
            for (KeyCode key : List.of(KeyCode.C, KeyCode.V)) {
                Event.fireEvent(table, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, true, false, false));
            }
            return null;
        });
        // Pasting adds one more Coil, and nothing else is listed twice.
        assertListed(table, "Demo 10 Hz", "Demo 100 Hz", "Coil", "Demo 10 Hz + Coil", "Coil");
    }

    /** Issue 24: programs inserted at an index into a complex keep that place when stored. */
    @Test
    void programsInsertedAtAnIndexAreStoredInPlace() throws Exception {
        ComplexModel complex = new ComplexModel("Inserted", Main.getUserGroupModel());
        onFx(() -> {
            mainController.setUserComplexListScene();
            controller.addComplexToList(complex);
            // Index -1 appends One and Two, then Middle goes in at index 1, between them.
            List<ProgramModel> ends = List.of(program("One", 1), program("Two", 1));
            ends.forEach(program -> program.setParentId(complex.getId()));
            mainController.addProgramListToUserComplexList(-1, ends);
            ProgramModel middle = program("Middle", 1);
            middle.setParentId(complex.getId());
            mainController.addProgramListToUserComplexList(1, List.of(middle));
            return null;
        });
        assertEquals(List.of("One", "Middle", "Two"), programNames(stored("Inserted")));
    }

    /**
     * Issue 23: rows dragged within the open complex onto its last row or below it, and a complex's card dropped on
     * the table twice: the table and the open complex keep every program. Drags do not start under Xvfb, so the
     * drop handlers get the drop as a drag from a row or a card hands it over.
     */
    @Test
    @SuppressWarnings("unchecked")
    void droppedRowsAndCardsKeepEveryProgram() throws Exception {
        ComplexModel drops = new ComplexModel("Drops", Main.getUserGroupModel());
        Stream.of("A", "B", "C", "D").forEach(name -> drops.addChild(program(name, 1)));
        ComplexModel card = new ComplexModel("Card", Main.getUserGroupModel());
        card.addChild(program("E", 1));
        TableView<BaseItem<?>> table = (TableView<BaseItem<?>>) field("programModelTableView");
        // The drag selections list inside the table service; rows added to it are what a row drop
        // moves.
        List<BaseItem<?>> dragged = (List<BaseItem<?>>) fieldOf(field("tableViewService"), "selections");
        ClipboardContent cardContent = new ClipboardContent();
        // The card is carried as Jackson JSON in the string slot.
        cardContent.putString(new ObjectMapper().writeValueAsString(card));
        ClipboardContent rowContent = new ClipboardContent();
        // Marks the drop as a program row drag through the program_model MIME type.
        rowContent.put(DataFormat.lookupMimeType("application/x-java-serialized-object/program_model"), 0);
        onFx(() -> {
            mainController.setUserComplexListScene();
            controller.addComplexToList(drops);
            controller.addComplexToList(card);
            reopen(drops);
            // Dropping the card on the table adds its program E to the open complex.
            drop(table, cardContent);
            return null;
        });
        assertShown(table, "A", "B", "C", "D", "E");

        onFx(() -> {
            // A and B dropped on E's row go after it: C, D, E, A, B.
            dragged.addAll(table.getItems().subList(0, 2));
            drop(row(table, "E"), rowContent);
            return null;
        });
        assertShown(table, "C", "D", "E", "A", "B");

        onFx(() -> {
            // Now C and D are dropped on the empty row below the last one, which moves them to the
            // end (E, A, B, C, D). The second card drop then appends E again.
            dragged.addAll(table.getItems().subList(0, 2));
            drop(row(table, null), rowContent);
            drop(table, cardContent);
            return null;
        });
        assertShown(table, "E", "A", "B", "C", "D", "E");
    }

    /** The table shows these programs in this order, the open complex holds them, and the subtitle counts them. */
    private static void assertShown(TableView<BaseItem<?>> table, String... names) throws Exception {
        // The order is checked on the table. The open complex's children are compared sorted, and
        // assertListed checks the count.
        assertEquals(List.of(names), onFx(() -> table.getItems().stream().map(BaseItem::getName).collect(Collectors.toList())));
        assertEquals(Stream.of(names).sorted().collect(Collectors.toList()), onFx(() -> controller.getSelectedComplexModel()
                .getChildList().stream().map(BaseItem::getName).sorted().collect(Collectors.toList())));
        assertListed(table, names);
    }

    /** The shown row of the program, or an empty row below the programs for null. */
    private static Node row(TableView<BaseItem<?>> table, String name) {
        // CSS and layout are applied so that the row cells exist before lookupAll searches for
        // them.
        table.applyCss();
        table.layout();
        // Only visible rows are searched. For null the first empty row is returned, and get throws
        // if no row matches.
        return table.lookupAll(".table-row-cell").stream().map(node -> (TableRow<?>) node).filter(Node::isVisible)
                .filter(row -> name == null ? row.isEmpty() : !row.isEmpty() && ((BaseItem<?>) row.getItem()).getName().equals(name))
                .findFirst().get();
    }

    /** Hands the content to the target's drop handler as a finished drag gesture does. */
    private static void drop(Node target, ClipboardContent content) {
        // DragboardHelper and Toolkit are internal JavaFX APIs; they build a dragboard on a local
        // clipboard without a real drag.
        Dragboard dragboard = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
        // Lifting the access restriction lets the handler read the content outside a drag gesture.
        DragboardHelper.setDataAccessRestriction(dragboard, false);
        dragboard.setContent(content);
        // Calls the target's handler directly with a MOVE drop; a target with no handler throws
        // here.
        target.getOnDragDropped().handle(new DragEvent(target, target, DragEvent.DRAG_DROPPED, dragboard,
                0, 0, 0, 0, TransferMode.MOVE, null, null, null));
    }

    /** Issue 24: Ctrl+V in the cards leaves copied programs out, and in a complex's table copied complexes. */
    @Test
    @SuppressWarnings("unchecked")
    void pasteLeavesOutTheOtherKind() throws Exception {
        ComplexModel kinds = new ComplexModel("Kinds", Main.getUserGroupModel());
        kinds.addChild(program("Kind 10 Hz", 1));
        TableView<BaseItem<?>> table = (TableView<BaseItem<?>>) field("programModelTableView");
        Node cards = (Node) field("complexFlowListParent");
        // Copies the open complex's programs, goes back to the cards and counts them.
        int cardCount = onFx(() -> {
            mainController.setUserComplexListScene();
            controller.addComplexToList(kinds);
            reopen(kinds);
            table.getItems().forEach(row -> row.setSelect(true));
            ctrl(table, KeyCode.C);
            mainController.setUserComplexListScene();
            return controller.getComplexFlowListController().getItems().size();
        });
        assertEquals(cardCount, onFx(() -> {
            // Pasting copied programs onto the cards must leave the card count unchanged.
            ctrl(cards, KeyCode.V);
            return controller.getComplexFlowListController().getItems().size();
        }));

        onFx(() -> {
            // Copies the Kinds card and pastes it into its own table, which must still list only
            // its one program.
            controller.getComplexFlowListController().getItems().forEach(card -> card.setSelect(card.getId() == kinds.getId()));
            ctrl(cards, KeyCode.C);
            reopen(kinds);
            ctrl(table, KeyCode.V);
            return null;
        });
        assertListed(table, "Kind 10 Hz");
    }

    private static void ctrl(Node target, KeyCode key) {
        // The same Ctrl key press as elsewhere: control down, with no shift, alt or meta.
        Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, true, false, false));
    }

    /** Back to the cards, then the complex's card opened. */
    private static Void reopen(ComplexModel complex) {
        mainController.setUserComplexListScene();
        controller.setSelectedComplexModel((ComplexModel) controller.getComplexFlowListController().getItems().stream()
                .filter(card -> card.getId() == complex.getId()).findFirst().get());
        return null;
    }

    /** The open complex lists these programs, in any order, and its subtitle counts them. */
    private static void assertListed(TableView<BaseItem<?>> table, String... names) throws Exception {
        // Order is ignored here; the subtitle must start with the count and a space, as "3 " for
        // three names.
        assertEquals(Stream.of(names).sorted().collect(Collectors.toList()),
                onFx(() -> table.getItems().stream().map(BaseItem::getName).sorted().collect(Collectors.toList())));
        assertTrue(onFx(() -> controller.getBaseItemController().getScreenSubTitleLabel().getText()).startsWith(names.length + " "));
    }

    /** Title button, RenameDialog for the name, then a frequency and Save in the program editor. */
    private static void addProgramInEditor(String name) throws Exception {
        // Started first, because the add button blocks in the RenameDialog until the name is
        // answered.
        answerLater(RenameDialog.class, name, "save");
        onFx(() -> {
            controller.getBaseItemController().getAddItemButton().fire();
            // The row goes straight into the editor table, with no row dialog.
            mainController.getCreateNewProgramSceneController().getFrequency_model_table_view().getItems()
                    .add(new FrequencyModel("10", "20", "30", 60, 60, 60));
            mainController.getCreateNewProgramSceneController().getSave_program_button().fire();
            return null;
        });
    }

    /** Ticks the shown card or program row with the id and clicks the control panel button. */
    @SuppressWarnings("unchecked")
    private static Void clickTicked(int id, String buttonField) throws Exception {
        // With no complex open, the cards are ticked; with one open, the program rows are.
        List<BaseItem<?>> items = controller.getSelectedComplexModel() == null
                ? controller.getComplexFlowListController().getItems()
                : ((TableView<BaseItem<?>>) field("programModelTableView")).getItems();
        // Only the item with the id stays ticked, and every other item is unticked.
        items.forEach(item -> item.setSelect(item.getId() == id));
        // Updates the controller's selection state so that the panel buttons act on the ticked
        // item.
        controller.setSelectedItemProperty(true);
        ((Button) field(buttonField)).fire();
        return null;
    }

    private static Object field(String name) throws Exception {
        return fieldOf(controller, name);
    }

    private static Object fieldOf(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class of the owner, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Answers a dialog that a modal showAndWait will open on the FX thread. */
    private static void answerLater(Class<? extends Window> type, String text, String buttonKey) {
        // Up to 100 tries at 100 ms, about ten seconds. An exception counts as a miss and the next
        // try follows, and after the last try the thread ends without answering.
        new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                try {
                    Thread.sleep(100);
                    if (onFx(() -> answer(type, text, buttonKey))) return;
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    private static boolean answer(Class<? extends Window> type, String text, String buttonKey) {
        // Returns false while the dialog is not open yet, so the caller tries again.
        Window dialog = window(type);
        if (dialog == null) return false;
        if (text != null) find(dialog, TextField.class).setText(text);
        button(dialog, buttonKey).fire();
        return true;
    }

    private static <T extends Window> T window(Class<T> type) {
        // Window.getWindows lists only showing windows, so the result is the first open window of
        // the type, or null.
        return Window.getWindows().stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(Window window, Class<T> type) {
        // lookupAll("*") includes the root itself; get throws when no node of the type exists.
        return (T) window.getScene().getRoot().lookupAll("*").stream().filter(type::isInstance).findFirst().get();
    }

    private static ButtonBase button(Window window, String key) {
        for (Node node : window.getScene().getRoot().lookupAll(".button")) {
            // Matches the localized label of the key, so dialogs are answered in any language.
            if (node instanceof ButtonBase && I18N.get(key, true).equals(((ButtonBase) node).getText())) {
                return (ButtonBase) node;
            }
        }
        throw new AssertionError("no button " + key);
    }

    private static ProgramModel program(String name, int frequencyCount) {
        ProgramModel program = new ProgramModel(name);
        for (int i = 0; i < frequencyCount; i++) {
            // The first value is 10 plus the row index, added before the string is joined: "10",
            // "11", "12".
            program.addChild(new FrequencyModel(10 + i + "", "20", "30", 60, 60, 60));
        }
        return program;
    }

    private static Complex stored(String name) {
        // Null when no stored complex has the name; with duplicate names, the first one returned.
        return new ComplexService(Main.getUserDbAbsolutePath()).getAll().stream()
                .filter(complex -> complex.getName().equals(name)).findFirst().orElse(null);
    }

    private static List<Frequency> frequencies(int programId) {
        // All stored frequencies whose parent is the program, or an empty list once it is deleted.
        return new FrequencyService(Main.getUserDbAbsolutePath()).getAll().stream()
                .filter(frequency -> frequency.getParentId() == programId).collect(Collectors.toList());
    }

    private static List<String> programNames(Complex complex) {
        return complex.getPrograms().stream().map(Program::getName).collect(Collectors.toList());
    }

    private static int programId(String name) {
        // Looks only in the stored complex First, which the reorder and copy test uses.
        return stored("First").getPrograms().stream().filter(p -> p.getName().equals(name)).findFirst().get().getId();
    }
}
