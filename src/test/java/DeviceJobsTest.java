/*
 * Runs the device jobs end to end against a Python device script that serves a pseudo-terminal,
 * going through the program's MainController and its ComPortDevice. startDevice launches the
 * script, points the device.port property at its link, starts the program and waits until the
 * connection check has found the device; every test then shares the static controller, the process
 * handle and the link. Tests write complexes, sessions, files and firmware, then read the device
 * back through the same ComPortDevice. The two tests that kill the process start it again and wait
 * for the reconnection, so later tests still find a device. complex and assertSamePrograms build
 * and compare the models the tests use.
 */
import Controllers.MainController;
import Controllers.SettingsSceneController;
import Controllers.UserComplexListController;

import Converters.ComPortDevice.ComPortDevice;
import Converters.ComPortDevice.Enums.HostAnswers;

import Data.Entities.Complex;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;
import Data.Services.ComplexService;

import Dialogs.AlertDialog;
import Dialogs.FirmwareUpdateMaster;

import Enums.DeviceType;

import Helpers.ConfigPropertiesService;
import Helpers.FtpUtil;

import com.jfoenix.controls.JFXSnackbarLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sample.Main;
import testsupport.RunningProgram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue 9: the device jobs against the stand-in (stubs/device/device_standin.py) on its own pseudo-terminal,
 * through MainController and ComPortDevice as the program joins them.
 */
class DeviceJobsTest {
    /**
     * Handle of the running device script; startStandIn replaces it on each restart and stopDevice
     * destroys the last one.
     */
    private static Process standIn;
    /**
     * Path of the pseudo-terminal link the script creates; it is given to the program as
     * device.port, and its directory also holds the missing firmware file.
     */
    private static String link;
    /**
     * The running program's controller, shared by all tests and by the static helpers.
     */
    private static MainController mainController;

    @BeforeAll
    static void startDevice() throws Exception {
        // not "tty": a gone path is looked up by its last part under /dev, where /dev/tty exists
        link = Files.createTempDirectory("device").resolve("port").toString();
        // The script is started and has answered before the port property is set and the program
        // starts, so the link already exists when the program starts.
        startStandIn();
        System.setProperty("device.port", link);
        mainController = RunningProgram.start();
        awaitConnection(true);
    }

    /**
     * The script path is resolved from the basedir system property, or from the parent directory
     * when that is not set.
     */
    private static void startStandIn() throws Exception {
        File script = new File(System.getProperty("basedir", ".."), "stubs/device/device_standin.py");
        // Standard error is merged into standard output, so the first line read below is whatever
        // the script prints first.
        standIn = new ProcessBuilder("python3", script.getAbsolutePath(), link).redirectErrorStream(true).start();
        // readLine blocks until the script prints a line; that line must be the link path, which
        // both waits for the script to be ready and checks that it took the given path.
        assertEquals(link, new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine());
    }

    /**
     * Polls the connection flag every 200 ms for up to 30 s, then drains the executor and the FX
     * queue before the final check, which fails the test if the wanted state was never reached.
     */
    private static void awaitConnection(boolean connected) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (mainController.isCheckDeviceConnectionProperty() != connected && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // the check that found the device also reads its name for the settings screen: let it finish first
        mainController.getScheduledExecutorService().submit(() -> { }).get();
        // An empty FX task returns only after the FX updates queued before it have run.
        RunningProgram.onFx(() -> null);
        assertEquals(connected, mainController.isCheckDeviceConnectionProperty());
    }

    @AfterAll
    static void stopDevice() {
        System.clearProperty("device.port");
        standIn.destroy();
    }

    /**
     * Checks the connection flag, the name ComPortDevice read from the device and Main's device
     * type, each as the program set them on detection.
     */
    @Test
    void detectionFindsTheDevice() {
        assertTrue(mainController.isCheckDeviceConnectionProperty());
        assertEquals("SWEEPER_CT_3", mainController.getComPortDevice().getDeviceName());
        assertEquals(DeviceType.SWEEPER_CT_4, Main.getDeviceType());
    }

    @Test
    void vanishedPortIsNoDevice() throws Exception {
        // issue 24: the USB button follows the connection on the FX thread
        List<Boolean> onFxThread = new ArrayList<>();
        // Records, for each change of the USB button's disabled state, whether it ran on the FX
        // thread.
        ChangeListener<Boolean> listener = (observable, oldValue, newValue) -> onFxThread.add(Platform.isFxApplicationThread());
        mainController.getNavigationSlideMenu().getUsbDeviceButton().disableProperty().addListener(listener);
        // waitFor makes sure the process and its port are gone before the polling starts.
        standIn.destroy();
        standIn.waitFor();
        awaitConnection(false);
        assertTrue(mainController.getNavigationSlideMenu().getUsbDeviceButton().isDisabled());
        // After the restart the button is enabled again, so two changes are expected: disabled on
        // loss and enabled on reconnection.
        startStandIn();
        awaitConnection(true);
        // The listener is removed before the assertion, so its list can no longer grow once the
        // check is made.
        mainController.getNavigationSlideMenu().getUsbDeviceButton().disableProperty().removeListener(listener);
        assertEquals(List.of(true, true), onFxThread);
    }

    /** Issue 24: a session write-back that the device does not take is reported. */
    @Test
    void failedSessionWriteIsReported() throws Exception {
        // A session complex with id 1; its name S1 is what the expected message contains.
        ComplexModel session = complex("S1", "F-1");
        session.setId(1);
        session.setSession(true);
        // the device check waits, so the unplugged device is still the one written to
        CountDownLatch checkWaits = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // This task blocks the executor until release is counted down, so the program cannot check
        // the device until the finally block; checkWaits makes sure the task is already running
        // before the process is killed.
        mainController.getScheduledExecutorService().submit(() -> {
            checkWaits.countDown();
            release.await();
            return null;
        });
        checkWaits.await();
        standIn.destroy();
        standIn.waitFor();
        try {
            // The write-back is started on the FX thread, as a screen action would start it.
            RunningProgram.onFx(() -> {
                mainController.updateComplexModelInDevice(session);
                return null;
            });
            long deadline = System.currentTimeMillis() + 30_000;
            // Polls the scene's snackbars for a message naming session S1, failing once 30 s have
            // passed.
            while (!RunningProgram.onFx(() -> mainController.getMainScene().lookupAll(".jfx-snackbar-layout").stream()
                    .anyMatch(node -> ((JFXSnackbarLayout) node).getToast().contains("session S1")))) {
                assertTrue(System.currentTimeMillis() < deadline, "no message on the failed write");
                Thread.sleep(200);
            }
        } finally {
            // Runs even when the test fails: the blocked check is released so it can notice the
            // loss, and the device is then restarted, so later tests find it connected.
            release.countDown();
            awaitConnection(false);
            startStandIn();
            awaitConnection(true);
        }
    }

    /** Issue 24: a firmware file that cannot be read starts no update. */
    @Test
    void unreadableFirmwareFileStartsNoUpdate() throws Exception {
        // the file's box and the button are not laid out on the settings screen: both are taken from its controller
        Field controllerField = MainController.class.getDeclaredField("settingsSceneController");
        controllerField.setAccessible(true);
        Object settings = controllerField.get(mainController);
        Field fileField = SettingsSceneController.class.getDeclaredField("updateFirmwareFile");
        fileField.setAccessible(true);
        // A sibling of the link in its temporary directory that is never created, so the file
        // cannot be read.
        fileField.set(settings, new File(link).toPath().resolveSibling("gone.bin").toFile());
        Field buttonField = SettingsSceneController.class.getDeclaredField("startUpdateButton");
        buttonField.setAccessible(true);
        // The button is fired with runLater and not awaited; the loop below then polls the open
        // windows for the error.
        Platform.runLater(((Button) buttonField.get(settings))::fire);
        long deadline = System.currentTimeMillis() + 30_000;
        while (!RunningProgram.onFx(() -> Window.getWindows().stream().anyMatch(window -> window instanceof AlertDialog))) {
            assertTrue(System.currentTimeMillis() < deadline, "no error shown");
            Thread.sleep(200);
        }
        // The alert is hidden so it stays open for no later test.
        RunningProgram.onFx(() -> {
            Window.getWindows().stream().filter(window -> window instanceof AlertDialog).findFirst().orElseThrow().hide();
            return null;
        });
        // For 15 rounds of 200 ms, about 3 s, an update window would be caught and hidden; none
        // may appear.
        boolean updateOpened = false;
        for (int i = 0; i < 15 && !updateOpened; i++) {
            Thread.sleep(200);
            updateOpened = RunningProgram.onFx(() -> {
                Window update = Window.getWindows().stream().filter(window -> window instanceof FirmwareUpdateMaster).findFirst().orElse(null);
                if (update != null) update.hide();
                return update != null;
            });
        }
        assertFalse(updateOpened);
    }

    @Test
    void complexesWrittenAreReadBack() throws Exception {
        // Two complexes, Alpha with two programs and Beta with one, each program built by
        // complex().
        List<ComplexModel> complexes = List.of(complex("Alpha", "A1", "A2"), complex("Beta", "B1"));
        RunningProgram.onFx(() -> {
            mainController.saveComplexListToDevice(complexes, true, false);
            return null;
        });
        // After the save the device must list exactly these two complexes, keyed by name.
        Map<String, ComplexModel> readBack = deviceComplexes();
        assertEquals(2, readBack.size());
        for (ComplexModel written : complexes) {
            ComplexModel read = readBack.get(written.getName());
            assertNotNull(read, written.getName());
            // Programs are read by the id the device reports for the complex, not by any id on the
            // written model.
            List<ProgramModel> programs = mainController.getComPortDevice().getProgramListByComplexIdSweeper(read.getId()).get(false);
            assertSamePrograms(written.getChildList(), programs);
        }
    }

    @Test
    void sessionWrittenIsLoaded() throws Exception {
        // Programs E/S style session; written as session 2, read back among all sessions by
        // loadSessionAction, where that session is named S2.
        List<ProgramModel> programs = complex("Session", "S-1", "S-2").getChildList();
        RunningProgram.onFx(() -> {
            mainController.saveProgramListToDeviceSessionAction((byte) 2, programs);
            return null;
        });
        ComplexModel session = mainController.loadSessionAction((byte) 0).stream()
                .filter(complex -> complex.getName().equals("S2")).findFirst().orElseThrow();
        assertSamePrograms(programs, session.getChildList());
    }

    @Test
    void editedSessionProgramIsWrittenBack() throws Exception {
        // Writes session 4 and then opens the USB device screen, where that session shows as
        // complex S4.
        List<ProgramModel> programs = complex("Session", "E-1", "E-2").getChildList();
        RunningProgram.onFx(() -> {
            mainController.saveProgramListToDeviceSessionAction((byte) 4, programs);
            mainController.getNavigationSlideMenu().getUsbDeviceButton().getMenuButton().fire();
            return null;
        });
        // The user database count taken before the edit; it must be the same afterwards, so the
        // edit adds no user complex.
        int userComplexes = new ComplexService(Main.getUserDbAbsolutePath()).getAll().size();
        RunningProgram.onFx(() -> {
            ComplexModel session = (ComplexModel) mainController.getUserComplexListController().getComplexFlowListController().getItems()
                    .stream().filter(item -> item.getName().equals("S4")).findFirst().orElseThrow();
            mainController.getUserComplexListController().setSelectedComplexModel(session);
            // Selects the second program, E-2, whose two rows the edit changes.
            mainController.setSelectedItem(session.getChildList().get(1));
            mainController.getNavigationSlideMenu().getEditProgramButton().setDisable(false);
            mainController.getNavigationSlideMenu().getEditProgramButton().fire();
            // two rows over 10 minutes: 300 s each
            ((TextField) Main.getMainParent().lookup("#program_duration_text_field")).setText("00:10:00");
            ((Button) Main.getMainParent().lookup("#save_program_button")).fire();
            return null;
        });
        // The expected models are brought to the edited state: 10 minutes are 600 s, spread over
        // the two rows as 300 s on each of the three channels.
        programs.get(1).getChildList().forEach(row -> {
            row.setFirstChannelDuration(300);
            row.setSecondChannelDuration(300);
            row.setThirdChannelDuration(300);
        });
        // Session 4 is read back from the device and must equal the edited programs.
        assertSamePrograms(programs, mainController.getComPortDevice().getProgramListBySessionId((byte) 4));
        assertEquals(userComplexes, new ComplexService(Main.getUserDbAbsolutePath()).getAll().size());
    }

    @Test
    void firstChannelStepLongerThanTheSecondKeepsItsTime() throws Exception {
        // The first step runs channel 1 for 30 s and channel 2 for 60 s; the next two steps run
        // only channel 1 for 30 s each.
        ProgramModel program = new ProgramModel("Split");
        program.getChildList().addAll(List.of(
                new FrequencyModel("100.0", "200.0", "0", 30, 60, 0), new FrequencyModel("100.0", "0", "0", 30, 0, 0),
                new FrequencyModel("100.0", "0", "0", 30, 0, 0)));
        RunningProgram.onFx(() -> {
            mainController.saveProgramListToDeviceSessionAction((byte) 3, List.of(program));
            return null;
        });
        // The rows read back may differ in number from those written, so only the channel totals
        // are compared.
        List<FrequencyModel> readBack = mainController.getComPortDevice().getProgramListBySessionId((byte) 3).get(0).getChildList();
        // the two trailing steps repeat the first channel of the first one and fold into it (issue 23)
        assertEquals(90, readBack.stream().mapToInt(FrequencyModel::getFirstChannelDuration).sum());
        // Channel 1 totals 30 + 30 + 30 = 90 s and channel 2 keeps its 60 s.
        assertEquals(60, readBack.stream().mapToInt(FrequencyModel::getSecondChannelDuration).sum());
    }

    @Test
    void deletedComplexIsGone() throws Exception {
        RunningProgram.onFx(() -> {
            // Two complexes are written, so the deletion must remove one and keep the other.
            mainController.saveComplexListToDevice(List.of(complex("Keep", "K1"), complex("Drop", "D1")), true, false);
            return null;
        });
        // The device id of Drop is taken before deletion; the program file check below uses it.
        ComplexModel drop = deviceComplexes().get("Drop");
        RunningProgram.onFx(() -> {
            mainController.deleteSelectedComplexesFromDevice(List.of(drop), false);
            return null;
        });
        // With one entry left, the key set copied into a list is exactly ["Keep"].
        assertEquals(List.of("Keep"), List.copyOf(deviceComplexes().keySet()));
        // The program file of the deleted complex's id must no longer be on the device.
        assertTrue(HostAnswers.CheckAnswer(HostAnswers.DEV_NO_FILE,
                mainController.getComPortDevice().getProgramListFileByComplexId(drop.getId())));
    }

    /** Issue 24: a complex opened on the USB device screen keeps its one-patient flag, polarity time and programs, also pasted ones, off the user complex with its id. */
    @Test
    void openedDeviceComplexLeavesTheUserComplexWithItsId() throws Exception {
        // The USB device screen is the same controller as the user complex screen.
        UserComplexListController screen = mainController.getUserComplexListController();
        ComplexModel user = RunningProgram.onFx(() -> {
            ComplexModel complex;
            do { // device complexes are numbered from 10
                complex = new ComplexModel("Mine", Main.getUserGroupModel());
                complex.setForOnePatient(true);
                complex.setPolarityPercentTime((byte) 30);
                // User complexes are added until one has an id of at least 10, each with the
                // one-patient flag on and a polarity time of 30, so that its id can match a device
                // complex.
                mainController.addComplexToUserComplexList(complex);
            } while (complex.getId() < 10);
            return complex;
        });
        List<ComplexModel> onDevice = new ArrayList<>();
        // One device complex is written for each id from 10 up to the user complex's id, so one of
        // them carries that same id.
        for (int id = 10; id <= user.getId(); id++) {
            onDevice.add(complex("Device " + id, "P"));
        }
        RunningProgram.onFx(() -> {
            mainController.saveComplexListToDevice(onDevice, true, false);
            mainController.setUserComplexListScene();
            screen.setSelectedComplexModel(user); // the box shows its flag, on; the device complex's is off
            mainController.getNavigationSlideMenu().getUsbDeviceButton().getMenuButton().fire();
            return null;
        });
        // Selects the device complex whose id equals the user complex's id.
        RunningProgram.onFx(() -> {
            screen.setSelectedComplexModel((ComplexModel) screen.getComplexFlowListController().getItems().stream()
                    .filter(item -> item.getId() == user.getId()).findFirst().orElseThrow());
            return null;
        });
        // The polarity field, the duplicate button and the program table are taken from the
        // controller by reflection.
        Field polarityField = UserComplexListController.class.getDeclaredField("timeForPolarityTextField");
        polarityField.setAccessible(true);
        Field duplicateField = UserComplexListController.class.getDeclaredField("duplicateFrequencyButton");
        duplicateField.setAccessible(true);
        Field tableField = UserComplexListController.class.getDeclaredField("programModelTableView");
        tableField.setAccessible(true);
        RunningProgram.onFx(() -> { // the polarity time field is entered and left, the program's channel 1 copied, the program pasted
            Main.getPrimaryStage().requestFocus();
            ((TextField) polarityField.get(screen)).requestFocus();
            Main.getMainParent().requestFocus();
            // All programs of the selected device complex are selected before channel 1 is copied
            // and the programs copied and pasted with the shortcut key.
            screen.getSelectedComplexModel().getChildList().forEach(program -> program.setSelect(true));
            ((ToggleButton) duplicateField.get(screen)).fire();
            // Each key press is fired with its shortcut modifier flag set, giving copy and then
            // paste on the table.
            for (KeyCode key : List.of(KeyCode.C, KeyCode.V)) {
                Event.fireEvent((Node) tableField.get(screen), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, true, false, false));
            }
            return null;
        });
        // The user complex, in memory and in the user database, must keep its flag, its polarity
        // time of 30 and its empty program list.
        assertTrue(user.isForOnePatient());
        Complex stored = new ComplexService(Main.getUserDbAbsolutePath()).getAll().stream()
                .filter(complex -> complex.getId() == user.getId()).findFirst().orElseThrow();
        assertTrue(stored.isForOnePatient());
        assertEquals(30, stored.getPolarityPercentTime());
        assertTrue(stored.getPrograms().isEmpty());
        // The device complex shows its one program P plus the pasted copy, two in all.
        assertEquals(2, RunningProgram.onFx(() -> screen.getSelectedComplexModel().getChildList().size()));
    }

    @Test
    void firmwareRefusedMidwayFailsTheUpdate() {
        // the stand-in's flash holds 0x20000 bytes
        Task<Boolean> update = mainController.getComPortDevice().updateDeviceFirmwareTask(new byte[0x21000]);
        // run executes the task on this thread, so the result is final when it returns.
        update.run();
        // A failed task makes get throw ExecutionException.
        assertThrows(ExecutionException.class, update::get);
    }

    @Test
    void filesOfWholeBuffersAreClosed() throws Exception {
        ComPortDevice device = mainController.getComPortDevice();
        // One file of exactly one data buffer and one empty file are written in a single task.
        Task<Boolean> upload = device.saveFileOnSDTask(new HashMap<>(Map.of("Whole", new byte[ComPortDevice.DataBufferSize], "Empty", new byte[0])));
        upload.run();
        assertTrue(upload.get());
        // A second file of exactly two data buffers is written under its own name.
        Task<Boolean> save = device.saveFileOnSDTask(new byte[2 * ComPortDevice.DataBufferSize], "Update.bin");
        save.run();
        assertTrue(save.get());
        // a file is on the card once it is closed
        for (String name : List.of("Whole", "Empty", "Update.bin")) {
            assertTrue(device.deleteFile(name), name);
        }
    }

    @Test
    void systemFilesUpdateClosesEachFileAndStopsAtAnUnreadableOne(@TempDir Path ftpRoot) throws Exception {
        ConfigPropertiesService config = Main.getConfigPropertiesService();
        // The boot loader path from the config, with its leading slash dropped, is resolved under
        // the FTP root, followed by a folder named after the device.
        Path folder = Files.createDirectories(ftpRoot.resolve(config.getBootLoaderUpdatePath().substring(1)).resolve("SWEEPER_CT_3"));
        // A file of exactly one data buffer, which must reach the card and be closed.
        Files.write(folder.resolve("whole.bin"), new byte[ComPortDevice.DataBufferSize]);
        FtpServer server = SettingsUpdateTest.startFtpServer(config, ftpRoot);
        try {
            Task<Boolean> update = mainController.getComPortDevice().saveFileOnSDTask(new FtpUtil(config));
            update.run();
            assertTrue(update.get());
            // Deleting it proves the first update put it on the card; the second update then lists
            // only the broken link.
            assertTrue(mainController.getComPortDevice().deleteFile("whole.bin"));
            // listed, but gone when read
            Files.createSymbolicLink(folder.resolve("gone.bin"), folder.resolve("missing"));
            Task<Boolean> brokenUpdate = mainController.getComPortDevice().saveFileOnSDTask(new FtpUtil(config));
            brokenUpdate.run();
            assertThrows(ExecutionException.class, brokenUpdate::get);
        } finally {
            // The FTP server is stopped even when an assertion fails.
            server.stop();
        }
    }

    /**
     * Reads the device's complex list keyed by name; Collectors.toMap throws IllegalStateException
     * if two complexes share a name.
     */
    private static Map<String, ComplexModel> deviceComplexes() throws Exception {
        ComPortDevice device = mainController.getComPortDevice();
        return device.getComplexList().stream().map(item -> (ComplexModel) item)
                .collect(Collectors.toMap(BaseItem::getName, complex -> complex));
    }

    /**
     * Builds a complex of the user group whose programs are numbered 0, 1, ... in order, each with
     * two three-channel rows whose values shift by the program index, e.g. 120.5 + 0 gives "120.5"
     * and 120.5 + 1 gives "121.5".
     */
    private static ComplexModel complex(String name, String... programNames) {
        ComplexModel complex = new ComplexModel(name, Main.getUserGroupModel());
        for (int i = 0; i < programNames.length; i++) {
            ProgramModel program = new ProgramModel(programNames[i]);
            program.setOrderNumber(i);
            program.getChildList().addAll(List.of(
                    new FrequencyModel(120.5 + i + "", "300.0", "5000.0", 60, 45, 30),
                    new FrequencyModel("1000.0-2000.0", 7.83 + i + "", "250000.25", 90, 90, 120 + i)));
            complex.getChildList().add(program);
        }
        return complex;
    }

    /**
     * Compares program names in order, which also checks the counts, then the rows of each program
     * pair through DeviceProgramFileTest.
     */
    private static void assertSamePrograms(List<ProgramModel> expected, List<ProgramModel> actual) {
        assertEquals(expected.stream().map(BaseItem::getName).collect(Collectors.toList()),
                actual.stream().map(BaseItem::getName).collect(Collectors.toList()));
        for (int i = 0; i < expected.size(); i++) {
            DeviceProgramFileTest.assertSameFrequencies(expected.get(i).getChildList(), actual.get(i).getChildList());
        }
    }
}
