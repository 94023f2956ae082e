/*
 * JavaFX root controller for the main window: it loads every child scene once, swaps them into the
 * center of one BorderPane, and keeps the in-memory user and main-database item lists that the
 * other controllers read and change. A scheduled task probes for a serial-port device every three
 * seconds and publishes the result through a boolean property that enables the USB button. Device
 * reads and writes run on worker threads while a modal progress dialog blocks the FX thread.
 * Navigation state lives in selectedItem and backRunnable: scene setters read and often clear
 * selectedItem, and each sets backRunnable to re-fire its own menu button. initialize must run
 * first, and the two item lists must be set before the list scenes or searches use them.
 */
package Controllers;

import Controls.NavigationSlideMenu;

import Converters.ComPortDevice.ComPortDevice;
import Converters.ComPortDevice.Enums.HostAnswers;

import Data.Entities.Complex;
import Data.Helpers.ProgramModelService;
import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.ProgramModel;

import Dialogs.LoadingDialog;
import Dialogs.LogInDialog;
import Dialogs.ProgressIndicatorDialog;
import Dialogs.YesNoDialog;

import Enums.DeviceType;
import Enums.ItemType;

import Helpers.AppLoaderServerService;
import Helpers.AppLoaderService;
import Helpers.FtpUtil;
import Helpers.I18N;
import Helpers.SnackBarService;
import Helpers.StaticHelpers;
import Helpers.UpdateFileDescription;

import java.io.IOException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.samuelcampos.usbdrivedetector.USBDeviceDetectorManager;
import net.samuelcampos.usbdrivedetector.utils.OSType;
import net.samuelcampos.usbdrivedetector.utils.OSUtils;

import sample.Main;

public class MainController implements Initializable {
    @FXML
    private BorderPane main_scene;

    /**
     * Complexes of the user group, each holding its programs as children; lookups here match by
     * id, and the add methods cast every entry to ComplexModel, so only complexes belong in it.
     */
    private List<BaseItem<?>> userFullComplexList;
    /**
     * Groups of the main database, three levels deep: a group's children are complexes and theirs
     * are programs, as searchForFullBaseItems walks them. The last element is taken as the SD-card
     * group by setSdCardDirectoryScene.
     */
    private List<BaseItem<?>> dataBaseItemList;

    private MainBaseProgramsListSceneController mainBaseProgramsListSceneController;
    private UserComplexListController userComplexListController;
    private CreateNewProgramSceneController createNewProgramSceneController;
    private BaseItemListSceneController baseItemListSceneController;
    private StartMenuSceneController startMenuSceneController;
    private WindowsTopPanelController windowsTopPanelController;
    private SettingsSceneController settingsSceneController;

    /**
     * Each parent is loaded once in initChildrenControllers and reused, so a scene keeps its state
     * between visits; a failed load leaves the remaining ones null, which the scene setters check.
     */
    private Parent baseItemListParent;
    private Parent startMenuSceneParent;
    private Parent mainBaseProgramsListParent;
    private Parent userComplexListParent;
    private Parent createNewProgramParent;
    private Parent settingsParent;
    private Parent selectedParent;

    private NavigationSlideMenu navigationSlideMenu;
    private ResourceBundle resources;

    private USBDeviceDetectorManager z4DeviceDetectorManager;
    /**
     * True while the latest probe found a device; written only on the FX thread because the USB
     * button's disable state is bound to it.
     */
    private final SimpleBooleanProperty checkDeviceConnectionProperty = new SimpleBooleanProperty(false);
    /**
     * Written only by the probe task on the scheduler thread and read by FX and worker threads;
     * volatile makes each new value visible, but it can still change between two reads.
     */
    private volatile ComPortDevice comPortDevice;
    /**
     * Handle of the periodic device probe, cancelled with interruption when the application
     * closes.
     */
    private ScheduledFuture<?> scheduledFuture;
    /**
     * A change listener added in initialize reports the update result, so only a change of value
     * shows the snack bar; setting the same value again reports nothing.
     */
    private final SimpleBooleanProperty checkUpdateUrlProperty = new SimpleBooleanProperty(false);
    /**
     * One thread, so device probes never run at the same time; update actions and closeApplication
     * shut it down.
     */
    private ScheduledExecutorService scheduledExecutorService;
    private final FtpUtil ftpUtil = new FtpUtil(Main.getConfigPropertiesService());
    /**
     * Replaced as a whole by setItemsToClipboard; getItemsFromClipboard hands out this same list,
     * so callers that change the result change the clipboard.
     */
    private List<BaseItem<?>> baseItemsClipboard = new ArrayList<>();
    /**
     * The item the next scene should open on. setSelectedItem and setSceneByItem store it, the
     * scene setters read it and, depending on the scene, clear it.
     */
    private BaseItem<?> selectedItem = null;

    private SnackBarService snackBarService;
    /**
     * Action that returns to the current section by firing its menu button; each scene setter
     * replaces it, and the create-program scene receives it as its cancel action.
     */
    private Runnable backRunnable;
    private AppLoaderService appLoaderService;
    /**
     * Shared by the USB load and the save-to-device flow: the FX thread blocks in showAndWait
     * while a worker closes the dialog through Platform.runLater.
     */
    private final ProgressIndicatorDialog progressIndicatorDialog = new ProgressIndicatorDialog();

    /**
     * Asks the FTP helper to compare the server's update description with the application's
     * version number. Nothing happens unless a new update is reported. Status 0 only offers the
     * update through a snack bar with an Ok action, and status 1 opens the loader dialog at once.
     * Any other status does nothing. initialize schedules this with Platform.runLater, so it runs
     * on the FX thread.
     */
    public void checkSoftWareUpdate() {
        UpdateFileDescription updateFileDescription = ftpUtil.checkUpdateVersion(StaticHelpers.getUpdateSoftwareServerURL(), Main.getConfigPropertiesService().getApplicationVersionInteger());
        if (updateFileDescription.isNewUpdate()) {
            if (updateFileDescription.getStatus() == 0) {
                getSoftwareUpdateAction();
            }
            if (updateFileDescription.getStatus() == 1) {
                // The dialog is shown on the FX thread; showAndWait blocks until the loader closes
                // it, so the message below prints afterwards.
                Platform.runLater(() -> {
                    LoadingDialog loadingDialog = new LoadingDialog(new AppLoaderServerService(this, ftpUtil));
                    loadingDialog.showAndWait();
                    System.out.println("start jar completely");
                });
            }
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        resources = rb;

        // Built with the update URL and this controller, and handed out through
        // getAppLoaderService.
        appLoaderService = new AppLoaderService(StaticHelpers.getUpdateURL(), this);

        snackBarService = new SnackBarService(main_scene);
        initChildrenControllers();
        z4DeviceDetectorManager = new USBDeviceDetectorManager();
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // On Linux, the dialout group check runs once. Task.run executes call on the current
        // thread, so wrapping it in runLater keeps its login dialog on the FX thread.
        if (OSUtils.getOsType() == OSType.LINUX) {
            Platform.runLater(() -> this.checkUbuntuDialoutGroups().run());
        }
        // The device probe, run on the scheduler thread. Each run may replace comPortDevice and
        // then publishes whether a device is present.
        Runnable connectedDeviceCheckTask = () -> {
            System.out.println("Check device connection");

            try {
                // A short pause before each probe; an interruption is only printed and the probe
                // goes on.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (OSUtils.getOsType() == (OSType.WINDOWS)) {
                System.out.println("Check device connection in Windows");
                try {
                    // On Windows a new probe happens only when there is no port or it is closed.
                    // Otherwise the known port name is checked against the system, and if it is
                    // gone the port is closed and probing starts again. A null result means no
                    // device, also in place of a closed port.
                    if (comPortDevice == null || !comPortDevice.isComPortOpen()) {
                        // The start time only feeds the timing message printed when a device is
                        // found.
                        long startTime = System.currentTimeMillis();
                        System.out.println("Check device connection - com port is null");
                        ComPortDevice tempComPortDevice = ComPortDevice.checkSerialPortDevice();
                        // The result is assigned even when null, so a failed probe clears the
                        // previous device.
                        comPortDevice = tempComPortDevice;
                        if (tempComPortDevice != null) {

                            System.out.println("Current ComPort port description ------------ " + comPortDevice.getSerialPort().getPortDescription());
                            System.out.println("Current ComPort port description port name ------------ " + comPortDevice.getSerialPort().getDescriptivePortName());
                            System.out.println("Current ComPort system port path ------------ " + comPortDevice.getSerialPort().getSystemPortPath());
                            System.out.println("Current ComPort system port name ------------ " + comPortDevice.getSerialPort().getSystemPortName());
                            System.out.println("Current ComPort  ------------ " + comPortDevice.getSerialPort().getSerialNumber());
                            System.out.println("Time for finding " + (System.currentTimeMillis() - startTime));
                        }
                    } else {
                        if (!StaticHelpers.checkComPort(comPortDevice.getSerialPort().getSystemPortName())) {
                            comPortDevice.closeSerialPort();
                            System.out.println("Finding new device");
                            comPortDevice = ComPortDevice.checkSerialPortDevice();
                            if (comPortDevice == null) {
                                System.out.println("Com port is null");
                            }
                        }
                    }
                } catch (Exception exception) {
                    // If the probe throws, the field keeps the value it had when the exception
                    // occurred, and the next run decides again.
                    System.out.println("ComPortDevice.checkSerialPortDevice()" + exception.getMessage());
                }
            } else {
                // Off Windows a probe happens only while there is no open port; an open port is
                // not checked against the system port list here.
                if (comPortDevice != null)
                    System.out.println("Com port is open - " + comPortDevice.isComPortOpen());
                if (comPortDevice == null || !comPortDevice.isComPortOpen()) {
                    try {
                        comPortDevice = ComPortDevice.checkSerialPortDevice();
                        if (comPortDevice != null) {
                            System.out.println("Current ComPort port name " + comPortDevice.getSerialPort().getDescriptivePortName());
                            System.out.println("Current ComPort system port path " + comPortDevice.getSerialPort().getSystemPortPath());
                            System.out.println("Current ComPort system port name " + comPortDevice.getSerialPort().getSystemPortName());
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        System.out.println("ComPortDevice.checkSerialPortDevice()" + exception.getMessage());
                    }
                }
            }
            // Captured once so that the value published below matches what this run found.
            boolean deviceIsConnected = (comPortDevice != null);

            // A device that names itself "SWEEPER_CT_3" switches the application's device type to
            // SWEEPER_CT_4; the check against the current type keeps the title and combo box from
            // being updated on every run.
            if (deviceIsConnected && comPortDevice.getDeviceName().equals("SWEEPER_CT_3")) {
                if (Main.getDeviceType() != DeviceType.SWEEPER_CT_4) {
                    updateDeviceType(DeviceType.SWEEPER_CT_4);
                }
            }
            // This flag is the only connection state the UI sees. The USB button stays disabled
            // while it is false, that is, whenever comPortDevice is null after this run. The
            // buttons are bound to it, so it is set on the FX thread.
            Platform.runLater(() -> checkDeviceConnectionProperty.set(deviceIsConnected));
        };

        navigationSlideMenu.getUsbDeviceButton().disableProperty().bind(this.checkDeviceConnectionProperty.not());
        // The default back action returns to the start scene; the scene setters replace it later.
        backRunnable = () ->
                navigationSlideMenu.getStartSceneButton().getMenuButton().fire();
        // Runs at once and then every three seconds; with a fixed rate a slow run delays the next
        // one instead of overlapping it.
        scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(connectedDeviceCheckTask, 0, 3, TimeUnit.SECONDS);

        // The start scene is shown first; every other scene is placed through a setter later.
        main_scene.setCenter(this.startMenuSceneParent);

        checkUpdateUrlProperty.addListener((observable, oldValue, newValue) -> {
            System.out.println("Check update listener new value - " + newValue);
            getCheckSoftwareUpdateResult(newValue);
        });
        // Deferred until after initialize so the window exists before an update dialog or snack
        // bar can appear.
        Platform.runLater(this::checkSoftWareUpdate);

    }

    /**
     * Sets the static device type at once on the calling thread, which can be the scheduler
     * thread, and defers the UI updates to the FX thread. The top panel controller exists only on
     * Windows and the settings controller only after a successful load, hence the null checks.
     */
    public void updateDeviceType(DeviceType deviceType) {
        Main.setDeviceType(deviceType);
        if (this.windowsTopPanelController != null)
            Platform.runLater(() -> this.windowsTopPanelController.updateTitle(deviceType.toString()));
        if (this.settingsSceneController != null) {
            Platform.runLater(() ->
                    this.settingsSceneController.getDeviceTypeComboBox().setValue(deviceType.toString()));
        }
    }

    /**
     * Builds a Task that lists the user's groups through bash. If "dialout" is missing, it asks
     * for a password and runs addgroup as root, and it shows a snack bar asking to log in again
     * when that command returns any output. The dialog needs the FX thread, so the task must run
     * there, as initialize does.
     */
    Task<Void> checkUbuntuDialoutGroups() {

        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                String answer = StaticHelpers.startProcess("/bin/bash -c groups");
                System.out.println("Get groups answer " + answer);
                if (!answer.contains("dialout")) {
                    LogInDialog logInDialog = new LogInDialog();
                    logInDialog.showAndWait();
                    // The answer is reset so that an empty password or an IOException leaves it
                    // empty and no snack bar appears.
                    answer = "";
                    if (!logInDialog.getInputText().isEmpty()) {
                        String password = logInDialog.getInputText();
                        try {
                            answer = StaticHelpers.getProcessByRoot("addgroup " + System.getProperty("user.name") + " dialout", password);
                            System.out.println("Add group answer " + answer);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (!answer.isEmpty()) {
                            snackBarService.getInformationSnackBar(I18N.get("log_in_again_to_apply_the_changes", true));
                        }
                    }
                }
                return null;
            }
        };
    }

    /**
     * Reports the result of an update check: true offers the update through a snack bar with an Ok
     * action, false shows that no updates were found.
     */
    public void getCheckSoftwareUpdateResult(boolean hasNewUpdate) {
        if (hasNewUpdate) {
            System.out.println(I18N.get("update_message", true));
            Runnable updateRunnable = () -> {
                // Stopping the scheduler before the loader runs ends the periodic probes; shutdown
                // lets a probe already running finish and cancels later periodic runs.
                getScheduledExecutorService().shutdown();
                LoadingDialog loadingDialog = new LoadingDialog(new AppLoaderServerService(this, ftpUtil));
                loadingDialog.showAndWait();
                System.out.println("start jar completely");
            };
            this.snackBarService.getAddItemLinkedInformationSnackBar(I18N.get("update_message", false), "Ok", updateRunnable);
        } else {
            this.snackBarService.getInformationSnackBar(I18N.get("no_new_updates_found", true));
            System.out.println("Your software version is actual");
        }
    }

    /**
     * Same offer as the true case above, without a message for the no-update case;
     * checkSoftWareUpdate calls it for status 0.
     */
    public void getSoftwareUpdateAction() {
        System.out.println(I18N.get("update_message", true));
        Runnable updateRunnable = () -> {
            getScheduledExecutorService().shutdown();
            LoadingDialog loadingDialog = new LoadingDialog(new AppLoaderServerService(MainController.this, ftpUtil));
            loadingDialog.showAndWait();
            System.out.println("start jar completely");
        };
        this.snackBarService.getAddItemLinkedInformationSnackBar(I18N.get("update_message", false), "Ok", updateRunnable);
    }

    /**
     * Loads each scene's FXML with the shared resource bundle, keeps its parent and controller,
     * and links the controllers back to this one. The Windows top panel is loaded only on Windows
     * and without the bundle. The first IOException stops the remaining loads and is logged at
     * SEVERE level, so later parents stay null.
     */
    private void initChildrenControllers() {
        try {

            if (OSUtils.getOsType() == OSType.WINDOWS) {
                FXMLLoader topPanelLoader = new FXMLLoader(getClass().getResource("/fxml/top_panels/windows_top_panel.fxml"));
                HBox topPanel = topPanelLoader.load();
                windowsTopPanelController = topPanelLoader.getController();
                windowsTopPanelController.setMainController(this);
                main_scene.setTop(topPanel);
            }

            // Created before the scenes so the menu can exist when setters fire its buttons; it
            // sits in the left region for the whole session.
            navigationSlideMenu = new NavigationSlideMenu(this);
            main_scene.setLeft(this.navigationSlideMenu);


            FXMLLoader userComplexListSceneLoader = new FXMLLoader(getClass().getResource("/fxml/user_complex_list_scene.fxml"), resources);
            this.userComplexListParent = userComplexListSceneLoader.load();
            VBox.setVgrow(userComplexListParent, Priority.ALWAYS);
            this.userComplexListController = userComplexListSceneLoader.getController();

            FXMLLoader startMenuScreenLoader = new FXMLLoader(getClass().getResource("/fxml/start_menu_scene.fxml"), resources);
            this.startMenuSceneParent = startMenuScreenLoader.load();
            this.startMenuSceneController = startMenuScreenLoader.getController();
            this.startMenuSceneController.setMainController(this);

            FXMLLoader settingScreenLoader = new FXMLLoader(getClass().getResource("/fxml/settings_scene.fxml"), resources);
            this.settingsParent = settingScreenLoader.load();
            this.settingsSceneController = settingScreenLoader.getController();
            this.settingsSceneController.setMainController(this);

            FXMLLoader mainBaseProgramsListLoader = new FXMLLoader(getClass().getResource("/fxml/main_base_programs_list_scene.fxml"), resources);
            mainBaseProgramsListParent = mainBaseProgramsListLoader.load();
            mainBaseProgramsListSceneController = mainBaseProgramsListLoader.getController();
            VBox.setVgrow(mainBaseProgramsListParent, Priority.ALWAYS);

            FXMLLoader createNewProgramsLoader = new FXMLLoader(getClass().getResource("/fxml/create_new_program_scene.fxml"), resources);
            createNewProgramParent = createNewProgramsLoader.load();
            createNewProgramSceneController = createNewProgramsLoader.getController();
            createNewProgramSceneController.setMainController(this);
            // The cancel action is set again in setCreateNewProgramSceneParent each time that
            // scene opens.
            createNewProgramSceneController.setCancelButtonTask(backRunnable);


            FXMLLoader baseItemListSceneLoader = new FXMLLoader(getClass().getResource("/fxml/base_item_list_scene.fxml"), resources);
            baseItemListParent = baseItemListSceneLoader.load();
            baseItemListSceneController = baseItemListSceneLoader.getController();
            baseItemListSceneController.setMainController(this);

            // The scene setters link these two controllers again on each visit.
            userComplexListController.setBaseItemController(baseItemListSceneController);


            // Only these three parents get margins because they go straight into the center; the
            // list parents are placed inside the base item list's root box instead.
            BorderPane.setMargin(startMenuSceneParent, new Insets(18, 24, 18, 24));
            BorderPane.setMargin(createNewProgramParent, new Insets(18, 24, 18, 24));
            BorderPane.setMargin(baseItemListParent, new Insets(18, 24, 18, 24));

        } catch (IOException ex) {
            Logger.getLogger(MainController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns to the start scene: closes any snack bar, empties the search field, clears the
     * selection and makes the back action point to the start scene again.
     */
    public void setStartScreen() {
        this.snackBarService.getJfxSnackbar().close();
        this.startMenuSceneController.getSearch_text_field().setText("");
        main_scene.setCenter(this.startMenuSceneParent);
        this.selectedItem = null;
        this.backRunnable = () ->
                navigationSlideMenu.getStartSceneButton().getMenuButton().fire();
    }

    public Runnable getBackRunnable() {
        return this.backRunnable;
    }

    public BaseItem<?> getSelectedItem() {
        return this.selectedItem;
    }

    /**
     * Opens the section that holds an item, for example from a search result. A null item stops
     * right after storing null.
     */
    public void setSceneByItem(ItemType itemType, BaseItem<?> baseItem) {

        this.selectedItem = baseItem;
        if (this.selectedItem == null)
            return;
        // A program is replaced by its parent complex, since the list scenes can only select
        // complexes, and it opens in the section of its complex: the programs of an archived
        // complex keep the user type.
        if (baseItem instanceof ProgramModel) {
            this.selectedItem = baseItem.getParentItem();
            itemType = this.selectedItem.getItemType();
        }
        // selectedItem is set before the menu button fires, so code run by that button can read it
        // through getSelectedItem; the original item, even if it is a program, goes to the list
        // controller. UsbDevice and other types match no case, and only the search field is
        // cleared.
        switch (itemType) {
            case Base_Directory:
                this.navigationSlideMenu.getBaseDirectoryButton().getMenuButton().fire();
                this.mainBaseProgramsListSceneController.searchClickItemEvent(baseItem);
                break;
            case UserProgram:
                this.navigationSlideMenu.getUserDirectoryButton().getMenuButton().fire();
                this.userComplexListController.setSelectedItem(baseItem);
                break;
            case FromArchive:
                this.navigationSlideMenu.getArchiveButton().getMenuButton().fire();
                this.userComplexListController.setSelectedItem(baseItem);
                break;
            case SdDirectory:
                this.navigationSlideMenu.getSdDirectoryButton().getMenuButton().fire();
                this.userComplexListController.setSelectedItem(baseItem);
                break;
        }
        this.baseItemListSceneController.cleanSearchTextField();
        // Cleared after the switch so that a later, unrelated scene change does not reopen this
        // item.
        this.selectedItem = null;
    }

    public void setUserDirectory() {
        this.navigationSlideMenu.getUserDirectoryButton().getMenuButton().fire();
    }

    public CreateNewProgramSceneController getCreateNewProgramSceneController() {
        return createNewProgramSceneController;
    }

    /**
     * Shows the user complex list inside the base item list scene. A selected program is replaced
     * by its parent; only a user-type complex is reopened, and any other selection returns the
     * list to its top through backButtonAction. The timing messages cover each step.
     */
    public void setUserComplexListScene() {
        if (this.userComplexListParent != null) {
            long startTime = System.currentTimeMillis();
            this.userComplexListController.setTitleText(I18N.get("my_programs", true));
            System.out.println("User program list build time - " + (System.currentTimeMillis() - startTime));
            updateBaseItemListContent(userComplexListParent);
            System.out.println("Set userComplexListParent control - " + (System.currentTimeMillis() - startTime));
            this.userComplexListController.setBaseItemController(this.baseItemListSceneController);
            System.out.println("Set BaseItemController control - " + (System.currentTimeMillis() - startTime));

            if (selectedItem instanceof ProgramModel) {
                selectedItem = selectedItem.getParentItem();
            }

            if (selectedItem != null && selectedItem instanceof ComplexModel && selectedItem.getItemType() == ItemType.UserProgram) {
                this.userComplexListController.setSelectedComplexModel((ComplexModel) selectedItem);
            } else {
                startTime = System.currentTimeMillis();
                this.userComplexListController.backButtonAction();
                System.out.println("Back button action time - " + (System.currentTimeMillis() - startTime));
            }

            startTime = System.currentTimeMillis();
            // The back action re-fires the user directory button, so going back rebuilds this
            // scene.
            this.backRunnable = () ->
                    navigationSlideMenu.getUserDirectoryButton().getMenuButton().fire();
            System.out.println("Back runner time - " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Puts the user complex list back into the base item list scene without resetting its
     * position. The subtitle is shown when a complex is selected but is never hidden here. The
     * selection is cleared.
     */
    public void setUserComplexListSceneBack() {
        if (this.userComplexListParent != null) {

            if (this.userComplexListController.isSomeComplexSelected()) {
                baseItemListSceneController.getScreenSubTitleLabel().setVisible(true);
            }
            updateBaseItemListContent(userComplexListParent);
            selectedItem = null;

        }
    }

    /**
     * Shows the main-database programs list. On the first visit the group list is filled with the
     * Base_Directory groups, which leaves out the group tagged SdDirectory by setDataBaseItemList.
     * The first group is then clicked, so the list view must hold at least one item or get(0)
     * throws.
     */
    public void setMainBaseProgramsListScene() {
        if (this.mainBaseProgramsListParent != null) {
            this.selectedItem = null;
            if (!this.mainBaseProgramsListSceneController.isMainBaseListInitialize()) {
                List<BaseItem<?>> dataBaseList = dataBaseItemList.stream().filter(item -> item.getItemType() == ItemType.Base_Directory).collect(Collectors.toList());
                this.mainBaseProgramsListSceneController.setMainBaseItemObservableList(dataBaseList);
            }
            backRunnable = () ->
                    navigationSlideMenu.getBaseDirectoryButton().getMenuButton().fire();

            mainBaseProgramsListSceneController.setBaseItemListSceneController(baseItemListSceneController);
            // Removes the first child of the title box once when it holds more than three
            // children.
            if (baseItemListSceneController.getTitleBox().getChildren().size() > 3) {
                baseItemListSceneController.getTitleBox().getChildren().remove(0);
            }
            mainBaseProgramsListSceneController.clickItemEvent(mainBaseProgramsListSceneController.getGroup_listView().getItems().get(0));
            this.mainBaseProgramsListSceneController.getGroup_listView().refresh();
            updateBaseItemListContent(mainBaseProgramsListParent);
        }
    }

    public AppLoaderService getAppLoaderService() {
        return appLoaderService;
    }

    /**
     * Opens the program editor. With a selection, the back action returns to the section of the
     * selected item; without one, the previous back action stays. A selected program is edited in
     * place; otherwise a new empty program is created with the selection, possibly null, as its
     * parent. The edit-program button is disabled while the editor is open.
     */
    public void setCreateNewProgramSceneParent() {
        if (this.createNewProgramParent != null) {
            if (this.selectedItem != null) {

                // The lambda reads selectedItem when it runs, not now: if the field has been
                // cleared by then, cancel does nothing. FromArchive matches no branch, so it only
                // clears the search field and the selection.
                backRunnable = () -> {
                    if (selectedItem != null && selectedItem.getItemType() != null) {
                        if (selectedItem instanceof ProgramModel) {
                            selectedItem = selectedItem.getParentItem();
                        }
                        if (selectedItem.getItemType() == ItemType.UserProgram) {
                            navigationSlideMenu.getUserDirectoryButton().getMenuButton().fire();
                        } else if (selectedItem.getItemType() == ItemType.SdDirectory) {
                            navigationSlideMenu.getSdDirectoryButton().getMenuButton().fire();
                        } else if (selectedItem.getItemType() == ItemType.UsbDevice) {
                            navigationSlideMenu.getUsbDeviceButton().getMenuButton().fire();
                        } else if (selectedItem.getItemType() == ItemType.Base_Directory) {
                            navigationSlideMenu.getBaseDirectoryButton().getMenuButton().fire();
                        }
                        baseItemListSceneController.cleanSearchTextField();
                        selectedItem = null;
                    }
                };
            }
            this.createNewProgramSceneController.setCancelButtonTask(backRunnable);
            if (this.selectedItem != null && this.selectedItem instanceof ProgramModel) {
                this.createNewProgramSceneController.setCurrentProgram((ProgramModel) this.selectedItem);
            } else {
                // For example, with a user complex selected, the new program starts with an empty
                // name and that complex as parent.
                ProgramModel programModel = new ProgramModel("");
                programModel.setParentItem(selectedItem);
                this.createNewProgramSceneController.setCurrentProgram(programModel);
            }
            // Runs after setCurrentProgram, so the controller already holds the program that
            // checkSoftwareChannelsType works on.
            this.createNewProgramSceneController.checkSoftwareChannelsType();

            this.snackBarService.getJfxSnackbar().close();
            main_scene.setCenter(this.createNewProgramParent);
            this.getNavigationSlideMenu().getEditProgramButton().setDisable(true);
        }
    }

    public void setBackRunnable(Runnable task) {
        this.backRunnable = task;
    }

    /**
     * Shows the archive with the same list parent and controller as the user list, only with
     * another title and control panel. A selected program is replaced by its parent; only a
     * complex of archive type is reopened, and any other selection returns to the top and is
     * cleared.
     */
    public void setArchiveSceneParent() {
        if (this.userComplexListParent != null) {

            long startTime = System.currentTimeMillis();
            System.out.println("Archive list build time - " + (System.currentTimeMillis() - startTime));
            this.userComplexListController.setTitleText(I18N.get("archive", true));
            this.userComplexListController.setBaseItemController(this.baseItemListSceneController);
            if (selectedItem instanceof ProgramModel) {
                selectedItem = selectedItem.getParentItem();
            }
            if (selectedItem != null && selectedItem instanceof ComplexModel && selectedItem.getItemType() == ItemType.FromArchive) {
                this.userComplexListController.setSelectedComplexModel((ComplexModel) selectedItem);
            } else {
                this.userComplexListController.backButtonAction();
                selectedItem = null;
            }
            this.userComplexListController.setArchiveItemListControlPanel();

            updateBaseItemListContent(userComplexListParent);
            this.backRunnable = () ->
                    navigationSlideMenu.getArchiveButton().getMenuButton().fire();
        }
    }

    /**
     * Starts the device read on a worker thread before showAndWait, because showAndWait blocks the
     * FX thread until the worker closes the dialog through Platform.runLater.
     */
    public void setUsbDeviceSceneParent() {
        if (this.userComplexListParent != null) {
            new Thread(() -> setUsb(progressIndicatorDialog)).start();
            progressIndicatorDialog.showAndWait();
        }
    }

    /**
     * Runs on a worker thread. Reads the complex list and sessions from the device and marks them
     * all UsbDevice; with no device the list stays empty. On an exception a warning is shown and
     * the list keeps what was read before it. All UI work, including closing the dialog, is posted
     * to the FX thread.
     */
    private void setUsb(ProgressIndicatorDialog progressIndicatorDialog) {
        List<BaseItem<?>> complexListFromDevice = new ArrayList<>();
        if (this.comPortDevice != null) {
            long startTime = System.currentTimeMillis();

            System.out.println("Get complexs list file");
            try {
                complexListFromDevice = this.comPortDevice.getComplexList();
                for (BaseItem<?> baseItem : complexListFromDevice) {
                    baseItem.setItemType(ItemType.UsbDevice);
                }
                System.out.println("Time for getting complexes file - " + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
                // Session id 0 loads all sessions. They are marked as USB sessions and appended
                // after the complexes read from the device; their programs get the USB type and
                // their list position as id, as the programs of a device complex do.
                List<ComplexModel> sessionsList = loadSessionAction((byte) 0);
                sessionsList.forEach(item -> {
                    item.setItemType(ItemType.UsbDevice);
                    item.setSession(true);
                    for (int i = 0; i < item.getChildList().size(); i++) {
                        item.getChildList().get(i).setItemType(ItemType.UsbDevice);
                        item.getChildList().get(i).setId(i);
                    }
                });
                System.out.println("Time for getting sessions files - " + (System.currentTimeMillis() - startTime));
                complexListFromDevice.addAll(sessionsList);

            } catch (Exception exception) {
                System.out.println("comPortDevice.getComplexList() exception " + exception.getMessage());
                Platform.runLater(() ->
                        getSnackBarService().getWarningSnackBar("comPortDevice.getComplexList() exception " + exception.getMessage()));
            }
        }
        // A copy the lambda can capture, since the local variable is reassigned above.
        List<BaseItem<?>> finalComplexListFromDevice = complexListFromDevice;
        Platform.runLater(() -> {
            this.userComplexListController.setComplexList(finalComplexListFromDevice);

            this.userComplexListController.setTitleText(I18N.get("usb_device", true));
            this.userComplexListController.setBaseItemController(this.baseItemListSceneController);
            this.userComplexListController.setUsbDeviceItemListControlPanel();
            // backButtonAction puts the list at its top, so a complex opened during an earlier USB
            // visit is not shown again.
            this.userComplexListController.backButtonAction();
            updateBaseItemListContent(userComplexListParent);
            this.backRunnable = () ->
                    navigationSlideMenu.getUsbDeviceButton().getMenuButton().fire();
            progressIndicatorDialog.close();
        });

    }

    /**
     * Only session id 0 does anything: it asks the device for sessions 1 to 5 and wraps each
     * non-null program list in a complex named "S" plus its number, with that number as id. For
     * example, if only sessions 2 and 4 return lists, the result is S2 with id 2 and S4 with id 4.
     * Any other id, or no device, returns an empty list. An exception ends the loop and keeps the
     * sessions loaded before it.
     */
    public List<ComplexModel> loadSessionAction(byte sessionId) {
        List<ComplexModel> complexModelList = new ArrayList<>();
        if (this.getComPortDevice() != null) {
            List<ProgramModel> sessionProgramList = new ArrayList<>();
            try {
                if (sessionId == 0) {
                    for (byte i = 1; i <= 5; i++) {
                        sessionProgramList = this.getComPortDevice().getProgramListBySessionId(i);
                        if (sessionProgramList != null) {
                            ComplexModel complexModel = new ComplexModel("S" + i, Main.getUserGroupModel());
                            complexModel.setId(i);
                            complexModel.setSession(true);
                            complexModel.addChildList(sessionProgramList);
                            complexModelList.add(complexModel);
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                this.snackBarService.getWarningSnackBar("loadSessionAction exception " + exception.getMessage());
            }
        }
        return complexModelList;
    }

    /**
     * Shows the settings scene, clears the selection and makes the back action re-open settings.
     */
    public void setSettingSceneParent() {
        this.snackBarService.getJfxSnackbar().close();
        this.main_scene.setCenter(this.settingsParent);
        this.selectedItem = null;
        this.backRunnable = () ->
                navigationSlideMenu.getSettingsButton().getMenuButton().fire();
    }

    /**
     * Shows the SD-card complexes in the shared user list. The SD group is taken by position, as
     * the last group of the main database list, not by its type. A selected program is replaced by
     * its parent; only an SD-type complex is reopened, otherwise the list returns to its top.
     */
    public void setSdCardDirectoryScene() {
        if (this.userComplexListParent != null) {
            BaseItem<?> sdDirectoryGroup = this.dataBaseItemList.get(this.dataBaseItemList.size() - 1);
            // A new ArrayList, so changes the list controller makes to its list do not reorder or
            // shrink the group's own child list.
            List<BaseItem<?>> sdDirectoryList = new ArrayList<>(sdDirectoryGroup.getChildList());
            this.userComplexListController.setTitleText(I18N.get("SD_directory", true));
            this.userComplexListController.setComplexList(sdDirectoryList);
            this.userComplexListController.setBaseItemController(this.baseItemListSceneController);
            if (selectedItem instanceof ProgramModel) {
                selectedItem = selectedItem.getParentItem();
            }
            if (selectedItem != null && selectedItem instanceof ComplexModel && selectedItem.getItemType() == ItemType.SdDirectory) {
                this.userComplexListController.setSelectedComplexModel((ComplexModel) selectedItem);
            } else {
                this.userComplexListController.backButtonAction();
            }
            updateBaseItemListContent(userComplexListParent);
            this.backRunnable = () ->
                    navigationSlideMenu.getSdDirectoryButton().getMenuButton().fire();
        }
    }


    /**
     * The root box holds two fixed children and at most one content parent at index 2. A different
     * parent there is removed and the new one added; the same parent is left in place. For
     * example, switching from the archive to the programs list removes the user list parent and
     * adds the programs one. With any other child count nothing is added. The base item list
     * parent is then shown in the center.
     */
    private void updateBaseItemListContent(Parent contentBox) {
        if (baseItemListSceneController.getRootBox().getChildren().size() == 3 && !(baseItemListSceneController.getRootBox().getChildren().get(2).equals(contentBox))) {
            baseItemListSceneController.getRootBox().getChildren().remove(2);
        }
        if (baseItemListSceneController.getRootBox().getChildren().size() == 2) {
            baseItemListSceneController.getRootBox().getChildren().add(contentBox);
        }
        this.snackBarService.getJfxSnackbar().close();
        if (main_scene.getCenter() != baseItemListParent) {
            main_scene.setCenter(baseItemListParent);
        }
        this.getNavigationSlideMenu().getEditProgramButton().setDisable(true);
    }

    /**
     * Updates each item's localized names in place and, for Base_Directory items, sorts their
     * children and grandchildren by localized name with a Collator for the current locale, so the
     * order follows the language's rules rather than character codes. Items of other types only
     * get their names updated. The same list is returned so setters can store it directly.
     */
    private List<BaseItem<?>> localizationItemList(List<BaseItem<?>> baseItemList) {
        for (BaseItem<?> baseItem : baseItemList) {
            StaticHelpers.updateItemsLocale(baseItem);
            if (baseItem.getItemType() == ItemType.Base_Directory) {
                baseItem.getChildList().sort(Comparator.comparing(BaseItem::getLocaleName, Collator.getInstance(I18N.getLocale())));
                baseItem.getChildList().forEach(item -> {
                    item.getChildList().sort(Comparator.comparing(BaseItem::getLocaleName, Collator.getInstance(I18N.getLocale())));
                });
            }
        }
        return baseItemList;
    }

    /**
     * Re-runs the localization on both lists, for instance after the language changes; both lists
     * must already be set or the size messages throw.
     */
    public void updateDataBaseItemsLocalization() {
        long startTime = System.currentTimeMillis();
        System.out.println("User data base size is " + this.userFullComplexList.size());
        localizationItemList(this.userFullComplexList);
        System.out.println("Localization user items time - " + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        System.out.println("Main data base size is " + this.dataBaseItemList.size());
        localizationItemList(this.dataBaseItemList);
        System.out.println("Localization main items time - " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Stores the list after localizing it, so the user list holds localized names from the start.
     */
    public void setUserFullComplexList(List<BaseItem<?>> userFullComplexList) {
        this.userFullComplexList = localizationItemList(userFullComplexList);
    }

    public List<BaseItem<?>> getUserFullComplexList() {
        return this.userFullComplexList;
    }

    public List<BaseItem<?>> getDataBaseItemList() {
        return dataBaseItemList;
    }

    /**
     * Marks every group Base_Directory, then retags as SdDirectory the group whose id equals the
     * list size. For example, with groups numbered 1 to 4 the group with id 4 becomes the SD
     * group; if no id matches, none is retagged. Localization runs last, so the SD group's
     * children are not sorted by it.
     */
    public void setDataBaseItemList(List<BaseItem<?>> dataBaseItemList) {
        this.dataBaseItemList = dataBaseItemList;
        for (BaseItem<?> baseItem : this.dataBaseItemList) {
            StaticHelpers.setBaseItemType(baseItem, ItemType.Base_Directory);
        }

        this.dataBaseItemList.stream()
                .filter(baseItem -> baseItem.getId() == dataBaseItemList.size())
                .findFirst()
                .ifPresent(group -> StaticHelpers.setBaseItemType(group, ItemType.SdDirectory));
        localizationItemList(this.dataBaseItemList);
    }

    public UserComplexListController getUserComplexListController() {
        return userComplexListController;
    }

    /**
     * Finds the instance stored in the user list that matches a given item: complexes by id, and
     * programs by parent id and then id inside that complex. Returns null when nothing matches or
     * when the item is neither a complex nor a program.
     */
    public BaseItem<?> getCurrentUserItem(BaseItem<?> baseItem) {
        if (baseItem instanceof ComplexModel) {
            return userFullComplexList.stream()
                    .filter(item -> item.getId() == baseItem.getId()).findFirst().orElse(null);
        } else if (baseItem instanceof ProgramModel) {
            BaseItem<?> findingComplex = userFullComplexList.stream()
                    .filter(item -> item.getId() == baseItem.getParentId())
                    .findFirst().orElse(null);
            if (findingComplex == null) {
                return null;
            }
            return findingComplex.getChildList().stream()
                    .filter(item -> item.getId() == baseItem.getId())
                    .findFirst().orElse(null);
        }
        return null;
    }

    public void setSelectedItem(BaseItem<?> selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * Adds a program to its parent complex in the user list and stores it; nothing happens if no
     * complex has the program's parent id. A startIndex of -1 appends, giving the program the
     * current child count as order number: with three children it gets 3. The catch rethrows the
     * exception unchanged.
     */
    public void addProgramToUserComplexList(int startIndex, ProgramModel programModel) {
        long startTime = System.currentTimeMillis();
        try {
            Optional<ComplexModel> complexModelOptional = userFullComplexList.stream()
                    .filter(complexModel -> complexModel.getId() == programModel.getParentId())
                    .map(element -> (ComplexModel) element)
                    .findFirst();

            complexModelOptional.ifPresent(complexModel -> {
                // Inserting at an index renumbers every child from 0 in list order, as appended
                // and stored programs are numbered. It then saves the new program and all siblings,
                // so stored order matches the list: after inserting at index 1 into three children,
                // the numbers become 0..3.
                if (startIndex > -1) {
                    complexModel.getChildList().add(startIndex, programModel);
                    for (int i = 0; i < complexModel.getChildList().size(); i++) {
                        complexModel.getChildList().get(i).setOrderNumber(i);
                    }
                    Main.getUserProgramService().saveProgramModel(programModel);
                    Main.getUserProgramService().updateProgramModel(complexModel.getChildList());
                } else {
                    programModel.setOrderNumber(complexModel.getChildList().size());
                    complexModel.addChild(programModel);
                    Main.getUserProgramService().saveProgramModel(programModel);
                }
                complexModel.updateSearchItem();
            });

            System.out.printf("Time for copping complex to list %d\n", System.currentTimeMillis() - startTime);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Adds several programs to the complex named by the first program's parent id, so the list
     * must be non-empty and all programs must share that parent. Appending numbers them after the
     * existing children: two existing and three new give 2, 3 and 4. Inserting renumbers every
     * child from 0.
     */
    public void addProgramListToUserComplexList(int startIndex, List<ProgramModel> programModelList) {

        Optional<ComplexModel> complexModelOptional = userFullComplexList.stream()
                .filter(complexModel -> complexModel.getId() == programModelList.get(0).getParentId())
                .map(element -> (ComplexModel) element)
                .findFirst();
        long startTime = System.currentTimeMillis();
        System.out.printf("Time for copping list %d\n", System.currentTimeMillis() - startTime);
        complexModelOptional.ifPresent(complexModel -> {

            if (startIndex > -1) {
                complexModel.getChildList().addAll(startIndex, programModelList);
                for (int i = 0; i < complexModel.getChildList().size(); i++) {
                    complexModel.getChildList().get(i).setOrderNumber(i);
                }
            } else {

                for (int i = 0; i < programModelList.size(); i++) {
                    programModelList.get(i).setOrderNumber(complexModel.getChildList().size() + i);
                }
                complexModel.addChildList(programModelList);
            }
            // The new programs are saved, and then the order of the siblings renumbered by an
            // insert.
            Main.getUserProgramService().saveProgramModel(programModelList);
            if (startIndex > -1) {
                Main.getUserProgramService().updateOrderNumber(complexModel.getChildList());
            }
        });

    }

    /**
     * Sets the new type both on each given item and on the matching instance in the user list, so
     * each item must be found there by getCurrentUserItem or a NullPointerException follows. The
     * change is stored only when the first item is a complex, in which case the whole list is cast
     * to ComplexModel.
     */
    public void changeItemType(List<BaseItem<?>> baseItemList, ItemType itemType) {
        if (baseItemList == null || baseItemList.size() == 0) {
            return;
        }
        for (BaseItem<?> baseItem : baseItemList) {
            BaseItem<?> item = getCurrentUserItem(baseItem);
            item.setItemType(itemType);
            baseItem.setItemType(itemType);
        }
        if (baseItemList.get(0) instanceof ComplexModel)
            Main.getUserComplexService().updateItemType(baseItemList.stream().map(item -> (ComplexModel) item).collect(Collectors.toList()));
    }

    /**
     * An id of -1 marks a complex that has not been stored: it is attached to the user group,
     * localized, saved and appended to the user list. Any other id only updates the stored record;
     * the in-memory list is left as it is.
     */
    public void addComplexToUserComplexList(ComplexModel complexModel) {
        if (complexModel.getId() == -1) {
            complexModel.setParentItem(Main.getUserGroupModel());
            complexModel.setParentName(Main.getUserGroupModel().getName());
            StaticHelpers.updateItemsLocale(complexModel);
            Main.getUserComplexService().saveComplexModel(complexModel);
            this.getUserFullComplexList().add(complexModel);
        } else {
            Main.getUserComplexService().update(complexModel);
        }
    }

    /**
     * Moves every complex to the user group with the user type, refreshes its search text, saves
     * them as one batch and appends them to the user list. An empty list does nothing.
     */
    public void addComplexListToUserComplexList(List<ComplexModel> complexModelList) {
        if (complexModelList.size() == 0) {
            return;
        }
        complexModelList.forEach(item -> {
            item.setParentItem(Main.getUserGroupModel());
            item.setParentName(Main.getUserGroupModel().getName());
            item.setItemType(ItemType.UserProgram);
            item.updateSearchItem();
        });
        Main.getUserComplexService().saveComplexModel(complexModelList);
        this.userFullComplexList.addAll(complexModelList);

    }

    /**
     * Attaches the complexes to the main database group with the Base_Directory type and saves
     * them there; the in-memory main database list is not changed.
     */
    public void addComplexListToMainComplexList(List<ComplexModel> complexModelList) {
        if (complexModelList.size() == 0) {
            return;
        }
        complexModelList.forEach(item -> {
            item.setParentItem(Main.getMainDbDeviceGroup());
            item.setItemType(ItemType.Base_Directory);
        });
        Main.getMainDbComplexService().saveComplexModel(complexModelList);

    }

    /**
     * Localizes, saves and appends a complex without looking at its id or parent.
     */
    public void addUserComplexToList(ComplexModel complexModel) {
        StaticHelpers.updateItemsLocale(complexModel);
        Main.getUserComplexService().saveComplexModel(complexModel);
        this.userFullComplexList.add(complexModel);
    }

    /**
     * A null list leaves the previous clipboard content; any other list, including an empty one,
     * replaces it.
     */
    public void setItemsToClipboard(List<BaseItem<?>> baseItemList) {
        if (baseItemList == null) return;
        baseItemsClipboard.clear();
        baseItemsClipboard.addAll(baseItemList);
    }

    public List<BaseItem<?>> getItemsFromClipboard() {
        return this.baseItemsClipboard;
    }


    public BorderPane getMainScene() {
        return main_scene;
    }

    public NavigationSlideMenu getNavigationSlideMenu() {
        return navigationSlideMenu;
    }

    /**
     * Removes from memory only. Complexes are removed by List.remove, which matches by equals,
     * while programs are removed from the parent complex found by parent id.
     */
    public void removeItemFromUserList(BaseItem<?> baseItem) {
        if (baseItem instanceof ComplexModel) {
            userFullComplexList.remove(baseItem);
        }
        if (baseItem instanceof ProgramModel) {
            BaseItem<?> findingComplex = userFullComplexList.stream()
                    .filter(item -> item.getId() == baseItem.getParentId())
                    .findFirst().orElse(null);
            if (findingComplex != null) {
                findingComplex.getChildList().remove(baseItem);
            }
        }
    }

    /**
     * Deletes each item from storage and from memory, matching by id. A program is deleted only
     * when its parent complex is in the user list; otherwise it stays in storage too.
     */
    public void removeItemsFromUserList(List<BaseItem<?>> baseItemList) {
        for (BaseItem<?> baseItem : baseItemList) {
            if (baseItem instanceof ComplexModel) {
                Main.getUserComplexService().deleteComplexModel((ComplexModel) baseItem);
                userFullComplexList.removeIf(item -> item.getId() == baseItem.getId());
            }
            if (baseItem instanceof ProgramModel) {
                BaseItem<?> findingComplex = userFullComplexList.stream()
                        .filter(item -> item.getId() == baseItem.getParentId())
                        .findFirst().orElse(null);
                if (findingComplex != null) {
                    Main.getUserProgramService().deleteProgramModel((ProgramModel) baseItem);
                    findingComplex.getChildList().removeIf(item -> item.getId() == baseItem.getId());
                }
            }
        }
    }

    public FtpUtil getFtpUtil() {
        return ftpUtil;
    }


    /**
     * Shuts down in order: closes the serial port, cancels the probe with interruption and stops
     * the scheduler, closes the FTP helper, then ends the Windows process helper and closes the
     * stage. An IOException from the FTP close is printed and shutdown continues.
     */
    public void closeApplication() {
        if (comPortDevice != null) {
            System.out.println("Is com port closed " + comPortDevice.closeSerialPort());
        }
        getScheduledFuture().cancel(true);
        getScheduledExecutorService().shutdownNow();

        try {
            this.ftpUtil.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Main.closeWindowsApplicationProcess();
        Main.getPrimaryStage().close();
    }

    /**
     * Renames a user complex found by id; both the name and the localized name take the new text,
     * so every language shows it. The change is stored through the complex's data entity. An
     * unknown id does nothing.
     */
    public void updateComplexName(String complexName, long complexId) {
        BaseItem<?> complexModel = userFullComplexList.stream()
                .filter((complex) -> complex.getId() == complexId).findFirst().orElse(null);
        if (complexModel == null) {
            return;
        }
        complexModel.setName(complexName);
        complexModel.setLocaleName(complexName);
        Complex complex = (Complex) complexModel.getDataItem(true);
        Main.getUserComplexService().updateName(complex);

    }

    /**
     * Case-insensitive substring search over each item's search path. Programs of the main
     * database are searched three levels down, then user programs; complexes are added only when
     * withParents is true, and groups are never matched. An empty search string matches every
     * complex and program. The result is sorted by item type number; List.sort is stable, so items
     * of one type keep the order in which they were found.
     */
    public List<BaseItem<?>> searchForFullBaseItems(String searchName, boolean withParents) {
        long startTime = System.currentTimeMillis();
        List<BaseItem<?>> resultList = new ArrayList<>();
        for (BaseItem<?> baseGroup : this.dataBaseItemList) {
            for (BaseItem<?> baseComplex : baseGroup.getChildList()) {
                if (withParents && baseComplex.getItemSearchPathProperty().toLowerCase().contains(searchName.toLowerCase())) {
                    resultList.add(baseComplex);
                }
                resultList.addAll(baseComplex.getChildList().stream().filter(item -> item.getItemSearchPathProperty().toLowerCase().contains(searchName.toLowerCase())).collect(Collectors.toList()));
            }
        }
        for (BaseItem<?> userComplex : this.userFullComplexList) {
            if (withParents && userComplex.getItemSearchPathProperty().toLowerCase().contains(searchName.toLowerCase())) {
                resultList.add(userComplex);
            }
            resultList.addAll(userComplex.getChildList().stream().filter(item -> item.getItemSearchPathProperty().toLowerCase().contains(searchName.toLowerCase())).collect(Collectors.toList()));
        }
        System.out.println("Search time is " + (System.currentTimeMillis() - startTime));
        resultList.sort
                (Comparator.comparingInt(o -> o.getItemType().getTypeNumber()));
        return resultList;
    }

    /**
     * Writes one complex to the device on a worker thread while the progress dialog blocks the FX
     * thread. Ids below 10 are handled as sessions, matching the ids 1 to 5 given by
     * loadSessionAction: their program names are rebuilt for the device languages and written as
     * that session. Any other complex is updated as a whole.
     */
    public void updateComplexModelInDevice(ComplexModel complexModel) {
        // The device check may drop the field meanwhile, so the device is read once.
        ComPortDevice comPortDevice = this.comPortDevice;
        if (comPortDevice != null) {
            ProgressIndicatorDialog progressIndicatorDialog = new ProgressIndicatorDialog();
            Thread updateThread;
            if (complexModel.getId() < 10) {
                byte sessionId = (byte) complexModel.getId();
                // The size passed to I18N.getAllNames is 15, or 20 when the device names itself
                // "SWEEPER_CT_3"; the other device writes use the same choice.
                int languageSize = 15;
                if (comPortDevice.getDeviceName().equals("SWEEPER_CT_3")) {
                    languageSize = 20;
                }
                // Read through the field, not the local copy above.
                List<Integer> deviceLanguageIndexes = getCurrentDeviceLanguages();
                for (ProgramModel programModel : complexModel.getChildList()) {
                    programModel.setNamesArray(I18N.getAllNames(programModel.getName(), deviceLanguageIndexes, languageSize));
                }
                updateThread = new Thread(() -> {
                    try {
                        if (!HostAnswers.IsResultOk(comPortDevice.writeProgramModelListToDeviceSessionSweeper(sessionId, complexModel.getChildList()))) {
                            this.snackBarService.getWarningSnackBar("We don't write session S" + sessionId);
                        }
                    } catch (Exception e) {
                        // A failure is shown as a warning. The finally block still closes the
                        // dialog.
                        this.snackBarService.getWarningSnackBar("writeSessionToDevice exception " + e);
                    } finally {
                        Platform.runLater(progressIndicatorDialog::close);
                    }
                });
            } else {
                updateThread = new Thread(() -> {
                    try {
                        comPortDevice.updateComplexModelInDevice(complexModel);
                    } catch (Exception e) {
                        this.snackBarService.getWarningSnackBar("updateComplexModelInDevice exception " + e);
                    } finally {
                        Platform.runLater(progressIndicatorDialog::close);
                    }
                });
            }

            updateThread.start();
            progressIndicatorDialog.showAndWait();
        }
    }

    /**
     * Reads the device's language list as text in the platform default charset, splits it on
     * commas and parses each part as an int: "0,3,7" gives [0, 3, 7]. A device or parse error
     * shows a warning and keeps the numbers parsed before it. With no device the list is empty.
     */
    public List<Integer> getCurrentDeviceLanguages() {
        List<Integer> languageList = new ArrayList<>();
        if (this.comPortDevice != null) {
            try {
                byte[] bytes = this.comPortDevice.getDeviceLanguageList();
                String[] indexStringArray = new String(bytes).split(",");
                for (String s : indexStringArray) {
                    languageList.add(Integer.parseInt(s));
                }

            } catch (Exception e) {
                this.getSnackBarService().getWarningSnackBar(e.getMessage());
            }
        }
        return languageList;
    }

    /**
     * Saves complexes to the device from the user list scene only. When any complex's bin size is
     * above 25580, a confirmation dialog appears and a refusal saves nothing. For example, sizes
     * 20000 and 26000 trigger the dialog. Names are rebuilt for the device languages and programs
     * are sorted by order number before the write. Without a device the worker still runs; it only
     * closes the dialog.
     */
    public void saveComplexListToDevice(List<ComplexModel> complexModelList, boolean restore, boolean useNewMode) {
        if (this.userComplexListParent != null) {

            if (this.comPortDevice != null) {
                boolean sizeOverflow = false;
                for (ComplexModel complexModel : complexModelList) {
                    long complexSize = complexModel.getBinSize();
                    if (complexSize > 25580) {
                        sizeOverflow = true;
                    }
                }
                int languageSize = 15;
                if (this.getComPortDevice().getDeviceName().equals("SWEEPER_CT_3")) {
                    languageSize = 20;
                }
                List<Integer> deviceLanguageIndexes = getCurrentDeviceLanguages();
                for (ComplexModel complexModel : complexModelList) {
                    complexModel.setNamesArray(I18N.getAllNames(complexModel.getName(), deviceLanguageIndexes, languageSize));
                    for (ProgramModel programModel : complexModel.getChildList()) {
                        programModel.setNamesArray(I18N.getAllNames(programModel.getName(), deviceLanguageIndexes, languageSize));
                    }
                    // Sorting here means the device receives the programs in their stored order,
                    // not in list order.
                    complexModel.getChildList().sort(Comparator.comparingInt(BaseItem::getOrderNumber));
                }

                if (sizeOverflow) {
                    YesNoDialog yesNoDialog = new YesNoDialog(I18N.createStringBinding("save_to_device", true),
                            I18N.createStringBinding("complex_max_size_for_saving_warning_message", true));
                    yesNoDialog.getRoot().setStyle("-fx-pref-width: 795px;-fx-pref-height: 240px;-fx-max-width: 795px;-fx-max-height: 240px;-fx-min-width: 795px;-fx-min-height: 240px;");
                    yesNoDialog.showAndWait();
                    if (yesNoDialog.isResult()) {
                        new Thread(() -> saveComplexListToDeviceAction(complexModelList, restore, useNewMode, progressIndicatorDialog)).start();
                        progressIndicatorDialog.showAndWait();
                    }
                } else {
                    new Thread(() -> saveComplexListToDeviceAction(complexModelList, restore, useNewMode, progressIndicatorDialog)).start();
                    progressIndicatorDialog.showAndWait();
                }
            } else {
                new Thread(() -> saveComplexListToDeviceAction(complexModelList, restore, useNewMode, progressIndicatorDialog)).start();
                progressIndicatorDialog.showAndWait();
            }

        }
    }

    /**
     * Runs on a worker thread. With restore set, all complexes on the device are deleted first; if
     * that fails, a warning is shown and the write is still attempted. The complexes are written
     * in one call and its answer decides between the success and failure messages. The dialog is
     * closed on the FX thread at the end.
     */
    private void saveComplexListToDeviceAction(List<ComplexModel> complexModelList, boolean restore, boolean useNewMode,
                                               ProgressIndicatorDialog progressIndicatorDialog) {
        long startTime = System.currentTimeMillis();
        if (this.comPortDevice != null) {
            if (restore) {
                try {
                    this.comPortDevice.deleteAllComplexes();
                } catch (Exception exception) {
                    this.snackBarService.getWarningSnackBar("Delete all complex exception " + exception.getMessage());
                }
            }

            try {
                byte[] answer = this.comPortDevice.writeComplexModelToDevice(complexModelList, true);
                if (HostAnswers.IsResultOk(answer)) {
                    this.snackBarService.getInformationSnackBar(I18N.get("selected_complexes_saved_successfully", true, complexModelList.size()));
                    System.out.printf("Time for saving is %d%n", System.currentTimeMillis() - startTime);
                } else {
                    this.snackBarService.getInformationSnackBar("We don't write complex, answer size - " + answer.length + "answer is " + new String(answer));
                }
            } catch (Exception exception) {
                this.snackBarService.getWarningSnackBar("writeComplexModelToDevice exception " + exception);
                System.out.println("writeComplexModelToDevice exception " + exception);
            }
        }
        Platform.runLater(progressIndicatorDialog::close);
    }

    /**
     * Writes programs as a session on the calling thread, without a worker or progress dialog.
     * Names are rebuilt first. Unlike the complex save, the limit applies to the sum of all
     * programs' bin sizes: three programs of 9000 each give 27000 and ask for confirmation. A
     * refusal writes nothing, and without a device nothing happens.
     */
    public void saveProgramListToDeviceSessionAction(byte sessionId, List<ProgramModel> programModelList) {
        long startTime = System.currentTimeMillis();
        if (this.comPortDevice != null) {

            int languageSize = 15;
            if (this.getComPortDevice().getDeviceName().equals("SWEEPER_CT_3")) {
                languageSize = 20;
            }
            List<Integer> deviceLanguageIndexes = getCurrentDeviceLanguages();
            for (ProgramModel programModel : programModelList) {
                programModel.setNamesArray(I18N.getAllNames(programModel.getName(), deviceLanguageIndexes, languageSize));
            }
            boolean sizeOverflow = false;
            long dataSize = programModelList.stream().mapToLong(ProgramModelService::getBinSize).sum();
            if (dataSize > 25580) {
                sizeOverflow = true;
            }
            if (sizeOverflow) {
                YesNoDialog yesNoDialog = new YesNoDialog(I18N.createStringBinding("save_to_device", true),
                        I18N.createStringBinding("complex_max_size_for_saving_warning_message", true));
                yesNoDialog.getRoot().setStyle("-fx-pref-width: 795px;-fx-pref-height: 240px;-fx-max-width: 795px;-fx-max-height: 240px;-fx-min-width: 795px;-fx-min-height: 240px;");
                yesNoDialog.showAndWait();
                if (yesNoDialog.isResult()) {
                    try {
                        if (HostAnswers.IsResultOk(this.comPortDevice.writeProgramModelListToDeviceSessionSweeper(sessionId, programModelList))) {
                            this.snackBarService.getInformationSnackBar(I18N.get("session_was_saved_successfully_message", false, sessionId));
                            System.out.printf("Time for saving is %d%n", System.currentTimeMillis() - startTime);
                        } else {
                            this.snackBarService.getWarningSnackBar("We don't write session S" + sessionId);
                        }
                    } catch (Exception exception) {
                        System.out.println("writeSessionToDevice exception " + exception);
                        this.snackBarService.getInformationSnackBar("writeSessionToDevice exception " + exception);
                    }
                }
            } else {
                try {
                    if (HostAnswers.IsResultOk(this.comPortDevice.writeProgramModelListToDeviceSessionSweeper(sessionId, programModelList))) {
                        this.snackBarService.getInformationSnackBar(I18N.get("session_was_saved_successfully_message", false, sessionId));
                        System.out.printf("Time for saving is %d%n", System.currentTimeMillis() - startTime);
                    } else {
                        this.snackBarService.getWarningSnackBar("We don't write session S" + sessionId);
                    }
                } catch (Exception exception) {
                    System.out.println("writeSessionToDevice exception " + exception);
                    this.snackBarService.getInformationSnackBar("writeSessionToDevice exception " + exception);
                }

            }
        }
    }

    /**
     * Deletes complexes from the device. With removeAll, every complex is deleted and then each
     * session in the list is deleted as a file by its name. Otherwise sessions are deleted as
     * files, the programs of other complexes are deleted by id, and the complex list file is then
     * updated with the given list. Only the last error is kept; one snack bar at the end reports
     * success or that error.
     */
    public void deleteSelectedComplexesFromDevice(List<ComplexModel> complexModelList, boolean removeAll) {
        String errorMessage = "";
        if (this.getComPortDevice() != null) {
            if (removeAll) {
                try {
                    this.getComPortDevice().deleteAllComplexes();
                } catch (Exception exception) {
                    errorMessage = "Delete all complex exception: " + exception.getMessage();
                    System.out.println(errorMessage);
                }
                for (ComplexModel complexModel : complexModelList) {
                    if (complexModel.isSession()) {
                        try {
                            this.getComPortDevice().deleteFile(complexModel.getName());
                        } catch (Exception exception) {
                            errorMessage = "Delete file session exception: " + exception.getMessage();
                        }
                    }
                }

            } else {
                boolean isUpdateComplexList = false;
                for (ComplexModel item : complexModelList) {
                    if (item.isSession()) {
                        try {
                            this.getComPortDevice().deleteFile(item.getName());
                        } catch (Exception exception) {
                            errorMessage = "Delete file session exception: " + exception.getMessage();
                        }
                    } else {
                        try {
                            // Set before the call, so the complex list file is updated even when
                            // this deletion fails.
                            isUpdateComplexList = true;
                            this.getComPortDevice().deleteAllProgramsByComplexId(item.getId());
                        } catch (Exception exception) {
                            errorMessage = "deleteAllProgramsByComplexId " + item.getId() + " exception " + exception.getMessage();
                            System.out.println(errorMessage);
                        }
                    }
                }
                if (isUpdateComplexList) {
                    try {
                        this.getComPortDevice().updateComplexListFileData(complexModelList);
                    } catch (Exception exception) {
                        errorMessage = "updateComplexListFileData exception " + exception.getMessage();
                        System.out.println(errorMessage);
                    }
                }
            }
        } else {
            // With no device nothing is deleted and this warning is shown.
            errorMessage = "The device is not connected";
        }
        if (errorMessage.isEmpty()) {
            this.getSnackBarService().getInformationSnackBar(I18N.get("selected_complexes_were_deleted", false, complexModelList.size()));
        } else {
            this.getSnackBarService().getWarningSnackBar(errorMessage);
        }
    }

    public ComPortDevice getComPortDevice() {
        return comPortDevice;
    }


    public ScheduledFuture<?> getScheduledFuture() {
        return scheduledFuture;
    }


    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    /**
     * Returns the last value published to the FX thread, which can lag the device field by one
     * probe plus the FX event queue.
     */
    public boolean isCheckDeviceConnectionProperty() {
        return this.checkDeviceConnectionProperty.get();
    }

    public SimpleBooleanProperty checkDeviceConnectionProperty() {
        return checkDeviceConnectionProperty;
    }

    public SnackBarService getSnackBarService() {
        return snackBarService;
    }

}
