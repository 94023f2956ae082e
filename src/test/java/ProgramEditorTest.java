/*
 * Drives the program editor of the started application from the test thread, running each UI step
 * on the JavaFX thread through onFx. Modal dialogs are opened with Platform.runLater and polled
 * for, so the blocking showAndWait never holds the step that fills them in. Results are read back
 * from User.db through fresh ComplexService and FrequencyService instances, not from the models.
 * The static controllers are set once in start, so every test works in one running application and
 * one database and sees the state earlier tests left behind.
 */
import Controllers.CreateNewProgramSceneController;
import Controllers.MainController;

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

import Dialogs.AddEditFrequencyModelDialog;
import Dialogs.SaveProgramDialog;

import Helpers.I18N;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sample.Main;
import testsupport.RunningProgram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static testsupport.RunningProgram.onFx;

/**
 * Issue 6: the program editor as the running program joins it. A new program with three rows typed
 * into the row dialog is spread over a total time, saved into a user complex through the save dialog
 * and read back from User.db; then one row of it is edited and the program saved in place.
 */
class ProgramEditorTest {
    /**
     * Main controller returned by RunningProgram.start, shared by every test in this class.
     */
    static MainController mc;
    /**
     * The tests fire the menu's create and edit buttons and then read this controller's table, so
     * they rely on both buttons showing this same editor.
     */
    static CreateNewProgramSceneController editor;

    @BeforeAll
    static void start() throws Exception {
        mc = RunningProgram.start();
        editor = mc.getCreateNewProgramSceneController();
    }

    @Test
    void newProgramIsSavedReadBackEditedAndSavedAgain() throws Exception {
        // System.nanoTime keeps the name unique per run, because storedRows takes the first
        // complex of that name it finds in User.db.
        String complexName = "Editor test " + System.nanoTime();
        // Registers an empty user complex and opens a fresh editor. The model is returned so that
        // its id can later pick it in the save dialog and in the user complex list.
        ComplexModel complex = onFx(() -> {
            ComplexModel complexModel = new ComplexModel();
            complexModel.setName(complexName);
            complexModel.setLocaleName(complexName);
            mc.addComplexToUserComplexList(complexModel);
            mc.getNavigationSlideMenu().getCreateProgramButton().fire();
            return complexModel;
        });

        // Each row is typed into the row dialog as text. The expected rows below show the comma
        // decimal stored as 1.5 and the range as 200.0-300.0.
        addRow("100", "1000", "5000");
        addRow("1,5", "0", "0");
        addRow("200-300", "0", "7000");
        // 601 s over three rows: 200, 200 and the remainder on the last, typed over the selected total (issue 19)
        onFx(() -> {
            // The total time field of the editor shown in the main window's center.
            TextField total = (TextField) center("#program_duration_text_field");
            // Selecting everything first and then replacing the selection one character at a time
            // sends each keystroke through the field as typing would; a single setText would skip
            // that.
            total.selectAll();
            "00:10:01".chars().forEach(key -> total.replaceSelection(String.valueOf((char) key)));
            return null;
        });
        // Three rows share 601 seconds: 601 / 3 is 200 with 1 left over, and that 1 goes to the
        // last row, giving 200, 200, 201.
        assertEquals(List.of(200, 200, 201), onFx(() -> editor.getFrequency_model_table_view().getItems().stream()
                .map(FrequencyModel::getThirdChannelDuration).collect(Collectors.toList())));

        // The save dialog is modal, so openDialog fires the button later and returns the Stage
        // once it shows, instead of waiting for it to close.
        Stage saveDialog = openDialog(() -> ((Button) center("#save_program_button")).fire(), SaveProgramDialog.class);
        onFx(() -> {
            // The first TextField found depth-first takes the program name, and the first ComboBox
            // holds the complexes to save into.
            find(saveDialog.getScene().getRoot(), TextField.class).setText("Editor program");
            ComboBox<BaseItem<?>> complexBox = find(saveDialog.getScene().getRoot(), ComboBox.class);
            // Matching by id picks the entry whatever model instance the box holds; if nothing
            // matches, the value stays as it was.
            complexBox.getItems().stream().filter(item -> item.getId() == complex.getId()).forEach(complexBox::setValue);
            // The save button is found by its localized label, so this works in any language I18N
            // is set to.
            saveButton(saveDialog.getScene().getRoot()).fire();
            return null;
        });
        // Each stored row is the three values followed by the three durations. The first two rows
        // carry 200 on every channel and the last row 201.
        assertEquals(List.of("100.0 1000.0 5000.0 200 200 200", "1.5 0.0 0.0 200 200 200", "200.0-300.0 0.0 7000.0 201 201 201"),
                storedRows(complexName));

        // Edit the second row of the saved program, as the program table's edit button opens it
        onFx(() -> {
            // Reaches the saved program through the user complex list by the complex's id; get(0)
            // relies on the complex holding only the program just saved.
            ProgramModel program = (ProgramModel) mc.getUserFullComplexList().stream().filter(item -> item.getId() == complex.getId())
                    .findFirst().orElseThrow().getChildList().get(0);
            mc.setSelectedItem(program);
            // Button.fire does nothing on a disabled button, so the edit button is enabled by hand
            // before it is fired.
            mc.getNavigationSlideMenu().getEditProgramButton().setDisable(false);
            mc.getNavigationSlideMenu().getEditProgramButton().fire();
            // The second row's select flag marks it as the row to edit, and the row edit button is
            // enabled directly as well.
            editor.getFrequency_model_table_view().getItems().get(1).setSelect(true);
            center("#edit_frequency_button").setDisable(false);
            return null;
        });
        // Opened like the save dialog, because the row dialog also blocks in showAndWait.
        Stage rowDialog = openDialog(() -> ((Button) center("#edit_frequency_button")).fire(), AddEditFrequencyModelDialog.class);
        // The edited row is saved and then the program is saved in place; the expected rows below
        // change only the second row, to 777.0 and 50.0-0.0.
        onFx(() -> {
            ((TextField) rowDialog.getScene().lookup("#first_channel_value_text_field")).setText("777");
            // a range typed without its end keeps 0 there (issue 23)
            ((TextField) rowDialog.getScene().lookup("#second_channel_value_text_field")).setText("50-");
            ((Button) rowDialog.getScene().lookup("#save_button")).fire();
            ((Button) center("#save_program_button")).fire();
            return null;
        });
        // storedRows also asserts that the complex still holds one program, so the edit replaced
        // the stored rows instead of adding a second program.
        assertEquals(List.of("100.0 1000.0 5000.0 200 200 200", "777.0 50.0-0.0 0.0 200 200 200", "200.0-300.0 0.0 7000.0 201 201 201"),
                storedRows(complexName));
    }

    /** Issue 24: after one row's third-channel output is changed, the global third-channel box still sets every row. */
    @Test
    void globalThirdChannelOutputSetsRowsAfterARowChange() throws Exception {
        // Opens the editor, clears any rows left from an earlier test and adds two rows straight
        // through the controller.
        onFx(() -> {
            mc.getNavigationSlideMenu().getCreateProgramButton().fire();
            TableView<FrequencyModel> table = editor.getFrequency_model_table_view();
            table.getItems().clear();
            editor.addFrequencyListToList(List.of(new FrequencyModel("10", "0", "5000", 60, 0, 60), new FrequencyModel("20", "0", "7000", 60, 0, 60)));
            return null;
        });
        // Gives the table time to build its cells, because lookupAll below can only find boxes
        // that already exist as nodes.
        Thread.sleep(500);
        // Clicks the second option of the first three-option box in the table, which is a row's
        // box, and then the global box. Both rows reading 5 shows that the global choice overrode
        // the single row's earlier change.
        List<Integer> outputs = onFx(() -> {
            TableView<FrequencyModel> table = editor.getFrequency_model_table_view();
            // the row's inductor box (three options), then the global one
            table.lookupAll("*").stream().filter(node -> node instanceof OptionalsBoxControl && ((OptionalsBoxControl) node).getItems().size() == 3)
                    .map(node -> (OptionalsBoxControl) node).findFirst().orElseThrow().getItems().get(1).fire();
            // The global box is a private field, so it is read by reflection; renaming the field
            // makes this throw NoSuchFieldException.
            Field global = CreateNewProgramSceneController.class.getDeclaredField("outputOptionalThirdChannelBox");
            global.setAccessible(true);
            ((OptionalsBoxControl) global.get(editor)).getItems().get(2).fire();
            return table.getItems().stream().map(FrequencyModel::getOutputTypeThirdChannelValue).collect(Collectors.toList());
        });
        assertEquals(List.of(5, 5), outputs);
    }

    /** Issue 24: an edit saved while another program holds User.db locked keeps the editor open and the program as stored. */
    @Test
    void editSavedWhileTheDatabaseIsLockedStaysInTheEditor() throws Exception {
        // Timestamped for the same reason as the first test: storedRows finds the complex by name.
        String complexName = "Locked test " + System.nanoTime();
        // Builds a complex with one single-row program, opens that program in the editor and
        // changes the editor's row to 777 ahead of the save.
        ProgramModel program = onFx(() -> {
            ComplexModel complexModel = new ComplexModel(complexName, Main.getUserGroupModel());
            ProgramModel programModel = new ProgramModel("Locked");
            programModel.getChildList().add(new FrequencyModel("100", "0", "0", 60, 0, 0));
            complexModel.addChild(programModel);
            mc.addComplexToUserComplexList(complexModel);
            mc.setSelectedItem(programModel);
            mc.getNavigationSlideMenu().getEditProgramButton().setDisable(false);
            mc.getNavigationSlideMenu().getEditProgramButton().fire();
            editor.getFrequency_model_table_view().getItems().get(0).setFirstChannelValue("777");
            return programModel;
        });
        // A second SQLite connection to the same User.db file holds the lock while the editor
        // saves. The lock ends when try-with-resources closes this connection.
        try (Connection lock = DriverManager.getConnection("jdbc:sqlite:" + Main.getUserDbAbsolutePath());
             Statement statement = lock.createStatement()) {
            // BEGIN EXCLUSIVE holds the database until the transaction ends, so the editor's write
            // cannot take it.
            statement.execute("BEGIN EXCLUSIVE");
            onFx(() -> {
                ((Button) center("#save_program_button")).fire();
                return null;
            });
        }
        // The failed save left both the model and the stored row at 100.0.
        assertEquals("100.0", program.getChildList().get(0).getFirstChannelValue());
        assertEquals(List.of("100.0 0.0 0.0 60 0 0"), storedRows(complexName));

        // With the lock gone, the same save button writes the edit the editor still holds.
        onFx(() -> {
            ((Button) center("#save_program_button")).fire();
            return null;
        });
        assertEquals(List.of("777.0 0.0 0.0 60 0 0"), storedRows(complexName));
    }

    /**
     * Must run off the FX thread, because openDialog sleeps between its polls.
     */
    static void addRow(String first, String second, String third) throws Exception {
        Stage dialog = openDialog(() -> ((Button) center("#add_frequency_button")).fire(), AddEditFrequencyModelDialog.class);
        onFx(() -> {
            ((TextField) dialog.getScene().lookup("#first_channel_value_text_field")).setText(first);
            ((TextField) dialog.getScene().lookup("#second_channel_value_text_field")).setText(second);
            ((TextField) dialog.getScene().lookup("#third_channel_value_text_field")).setText(third);
            ((Button) dialog.getScene().lookup("#save_button")).fire();
            return null;
        });
    }

    /** The rows of the complex's one program as stored in User.db: values and durations. */
    static List<String> storedRows(String complexName) {
        // Reads the stored state fresh through new service instances. The assertion fails the
        // calling test unless the complex holds exactly one program.
        Complex complex = new ComplexService(Main.getUserDbAbsolutePath()).getAll().stream()
                .filter(item -> item.getName().equals(complexName)).findFirst().orElseThrow();
        assertEquals(1, complex.getPrograms().size());
        Program program = complex.getPrograms().get(0);
        // Frequencies are matched to the program by parent id and joined as first, second and
        // third value, then the three durations.
        return new FrequencyService(Main.getUserDbAbsolutePath()).getAll().stream().filter(item -> item.getParentId() == program.getId())
                .map(item -> item.getFirstChannelValue() + " " + item.getSecondChannelValue() + " " + item.getThirdChannelValue() + " "
                        + item.getFirstChannelDuration() + " " + item.getSecondChannelDuration() + " " + item.getThirdChannelDuration())
                .collect(Collectors.toList());
    }

    /**
     * Looks inside the main window's center pane, where the current scene is shown; it returns
     * null when nothing matches.
     */
    static Node center(String selector) {
        return ((BorderPane) Main.getMainParent()).getCenter().lookup(selector);
    }

    /** Runs the opener, which blocks in showAndWait, and returns the dialog once it shows. */
    static Stage openDialog(Runnable opener, Class<? extends Stage> type) throws Exception {
        // Queued with runLater rather than run through onFx, because the opener blocks in
        // showAndWait and this thread must stay free to poll.
        Platform.runLater(opener);
        // Up to 200 polls at 50 ms, about ten seconds, for a showing window of the requested
        // class.
        for (int i = 0; i < 200; i++) {
            Stage dialog = onFx(() -> (Stage) Window.getWindows().stream().filter(window -> type.isInstance(window) && window.isShowing())
                    .findFirst().orElse(null));
            if (dialog != null) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(type.getSimpleName() + " did not open");
    }

    @SuppressWarnings("unchecked")
    static <T> T find(Parent parent, Class<? super T> type) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            if (type.isInstance(node)) {
                return (T) node;
            }
            if (node instanceof Parent) {
                T found = find((Parent) node, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Finds the button whose text equals the localized save label; orElseThrow fails the test when
     * there is none.
     */
    static Button saveButton(Parent parent) {
        return parent.lookupAll(".button").stream().map(node -> (Button) node)
                .filter(button -> I18N.get("save", true).equals(button.getText())).findFirst().orElseThrow();
    }
}
