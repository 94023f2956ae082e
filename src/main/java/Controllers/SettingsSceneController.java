/*
 * Builds and drives a JavaFX settings screen for a connected device: language choice, an
 * application update check, firmware and system-file updates from a server, device renaming,
 * memory cleanup and a configuration reset. The FXML loader calls initialize first, which fills
 * the root VBox with controls that do not need the controller at build time. setMainController
 * must follow: it binds the device controls' disabled state to the controller's connection flag
 * and inserts the rename row and two device buttons into that same VBox. Button handlers reach the
 * device through mainController.getComPortDevice() and report results through the controller's
 * snack bar service or modal dialogs, while the application update check runs as a Task on a
 * daemon thread and reports back through its state listener.
 */
package Controllers;

import Converters.ComPortDevice.Enums.HostAnswers;

import Dialogs.AlertDialog;
import Dialogs.FirmwareUpdateMaster;
import Dialogs.InformationDialog;
import Dialogs.ProgressBarDialog;
import Dialogs.YesNoDialog;

import Enums.CompanyType;
import Enums.DeviceType;

import Helpers.FtpUtil;
import Helpers.I18N;
import Helpers.LocaleLanguage;
import Helpers.StaticHelpers;
import Helpers.UpdateFileDescription;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import sample.Main;

/**
 * Controls created in field initializers exist before either initialize or setMainController runs,
 * so both methods can style, bind or place them.
 */
public class SettingsSceneController implements Initializable {

    /**
     * Root column injected from FXML. initialize appends children to it and setMainController
     * later inserts three more at fixed positions, so its child order matters.
     */
    @FXML
    private VBox settings_root_node;
    @FXML
    private ComboBox<LocaleLanguage> language_combo_box;

    /**
     * Offers device types. It is placed on screen only for one company type, but the same instance
     * is handed out by getDeviceTypeComboBox.
     */
    ComboBox<String> deviceTypeComboBox = new ComboBox<>();

    /**
     * These two buttons are created eagerly so setMainController can bind their disabled state to
     * the connection flag, while getUpdateFirmwareVBox sets their text, style and handlers.
     */
    final Button loadFirmwareFromServerButton = new Button();
    final Button updateSystemFilesButton = new Button();

    final Button startUpdateButton = new Button("Start update");
    final Button openFileButton = new Button("Start update");
    final Button checkUpdateButton = new Button();
    TextField firmwareAddressTextField = new TextField();

    private File updateFirmwareFile = null;
    /**
     * Null until setMainController runs. Handlers built in initialize read it only when fired,
     * which is why they can be wired before it is set.
     */
    private MainController mainController;

    Task<Boolean> updateTask = new Task<Boolean>() {

        @Override
        public Boolean call() {
            long startTime = System.currentTimeMillis();
            System.out.println("Update task start/ inside check");
            UpdateFileDescription updateFileDescription = mainController.getAppLoaderService().checkUpdate();
            System.out.println("Time for check updates is " + (System.currentTimeMillis() - startTime));
            return updateFileDescription.isNewUpdate();
        }
    };

    /**
     * Runs during FXML loading, before setMainController, so nothing here may call mainController
     * directly; only event handlers, which run later, use it.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // One entry per supported locale, wrapped in LocaleLanguage for display in the combo box.
        ObservableList<LocaleLanguage> supportedLocalesList = FXCollections.observableArrayList();
        for (Locale locale : I18N.getSupportedLocales().values()) {
            System.out.println(locale);
            supportedLocalesList.add(new LocaleLanguage(locale));
        }

        // Rotates the first locale to the end, so [a, b, c] becomes [b, c, a]. An empty locale map
        // would make remove(0) throw IndexOutOfBoundsException.
        LocaleLanguage pLanguage = supportedLocalesList.remove(0);
        supportedLocalesList.add(pLanguage);

        settings_root_node.setAlignment(Pos.CENTER);
        settings_root_node.setSpacing(20.0);


        language_combo_box.setItems(supportedLocalesList);
        // Preselects the current locale by passing a fresh LocaleLanguage, which the selection
        // model looks up in the list by equals, so this relies on LocaleLanguage equality.
        language_combo_box.getSelectionModel().select(new LocaleLanguage(I18N.getLocale()));

        // Switching language sets the I18N locale first and then passes the same locale to the
        // config properties service.
        language_combo_box.setOnAction(event -> {
            long startTime = System.currentTimeMillis();
            int selectedIndex = language_combo_box.getSelectionModel().getSelectedIndex();
            LocaleLanguage selectedItem = language_combo_box.getSelectionModel().getSelectedItem();
            I18N.setLocale(selectedItem.getLocale());

            Main.getConfigPropertiesService().setCurrentLocale(selectedItem.getLocale());
            System.out.println("Duration of changing is " + (System.currentTimeMillis() - startTime));

            startTime = System.currentTimeMillis();
            // The database localization refresh is queued on the FX thread and runs after this
            // handler returns, so the timing printed next covers only the queueing.
            Platform.runLater(() -> {
                mainController.updateDataBaseItemsLocalization();
            });
            System.out.println("Duration of updating database strings is " + (System.currentTimeMillis() - startTime));

            System.out.println("Selection made: [" + selectedIndex + "] " + selectedItem);
            System.out.println("   ComboBox.getValue(): " + language_combo_box.getValue());
            System.out.println("Duration of changing is " + (System.currentTimeMillis() - startTime));
        });

        VBox.setMargin(language_combo_box, new Insets(50.0, 0.0, 0.0, 0.0));

        Label programNameLabel = new Label("LIFE COMMANDER 4.0 " + Main.getConfigPropertiesService().getApplicationVersion());
        programNameLabel.getStyleClass().add("title_label");
        Region region = new Region();
        VBox.setVgrow(region, Priority.ALWAYS);
        Label copyRightLabel = new Label(Main.getConfigPropertiesService().getCopyrightString() + " All rights reserved.");
        copyRightLabel.getStyleClass().add("copyright_label");

        checkUpdateButton.getStyleClass().add("check_update_button");
        checkUpdateButton.textProperty().bind(I18N.createStringBinding("update_software", true));
        // Hover swaps an inline background color; an inline style takes precedence over the style
        // class rules for as long as it is set.
        checkUpdateButton.hoverProperty().addListener((observ,oldValue,newValue)->{
            if(newValue){
                checkUpdateButton.setStyle("-fx-background-color: #E7F0FF;");
            }else{
                checkUpdateButton.setStyle("-fx-background-color: white;");
            }
        });

        loadFirmwareFromServerButton.hoverProperty().addListener((observ,oldValue,newValue)->{
            if(newValue){
                loadFirmwareFromServerButton.setStyle("-fx-background-color: #E7F0FF;");
            }else{
                loadFirmwareFromServerButton.setStyle("-fx-background-color: white;");
            }
        });

        updateTask.stateProperty().addListener((observableValue, oldState, newState) -> {
            if(newState == Worker.State.SUCCEEDED){
                mainController.getCheckSoftwareUpdateResult(updateTask.getValue());
                System.out.println("CheckUpdateTask was succeeded");
                checkUpdateButton.setDisable(false);
            }

            if(newState == Worker.State.FAILED){
                mainController.getSnackBarService().getInformationSnackBar(updateTask.getException().getMessage());
                System.out.println("CheckUpdateTask is failed");
                checkUpdateButton.setDisable(false);
            }

            if(newState == Worker.State.CANCELLED){
                System.out.println("CheckUpdateTask was cancelled");
            }
        });

        // Disables the button until the check ends, then runs a new CheckUpdateTask on a daemon
        // thread so the server check stays off the FX thread and cannot keep the JVM alive at
        // exit. A fresh task is needed per click because a JavaFX Task can run only once.
        checkUpdateButton.setOnAction(event -> {
            System.out.println("Update button click");
            checkUpdateButton.setDisable(true);
            CheckUpdateTask checkUpdateTask = new CheckUpdateTask(checkUpdateButton);
            Thread th = new Thread(checkUpdateTask);
            th.setDaemon(true);
            th.start();
        });

        VBox.setMargin(copyRightLabel, new Insets(0.0, 0.0, 10.0, 0.0));

        // The list holds a single name, and the handler uses the selected position as an index
        // into DeviceType.values().
        deviceTypeComboBox.getStyleClass().add("locale_combobox");
        List<String> softwareNameList = new ArrayList<>();
        softwareNameList.add(DeviceType.SWEEPER_CT_4.toString());
        deviceTypeComboBox.getSelectionModel().select(Main.getDeviceType().toString());
        deviceTypeComboBox.setItems(FXCollections.observableList(softwareNameList));
        deviceTypeComboBox.setOnAction(event -> {
            mainController.updateDeviceType(DeviceType.values()[deviceTypeComboBox.getSelectionModel().getSelectedIndex()]);
        });

        // The device type chooser is added only for this one company type, and it lands ahead of
        // the labels added below.
        if(Main.getCompanyType() == CompanyType.EnsoElectronics){
            settings_root_node.getChildren().add(deviceTypeComboBox);
        }

        // setMainController later inserts its controls at indices 3, 4 and 5 of this same child
        // list, so adding or reordering children here moves where those controls appear.
        settings_root_node.getChildren().addAll(programNameLabel, checkUpdateButton, getUpdateFirmwareVBox() ,region, copyRightLabel);
    }


    /**
     * Returns the same instance that initialize configures, so callers see its live selection.
     */
    public ComboBox<String> getDeviceTypeComboBox(){
        return deviceTypeComboBox;
    }

    /**
     * Builds the device rename row. It is called from setMainController rather than initialize
     * because it reads the controller's connection property at once.
     */
    private HBox getChangeNameBox(){

        Label deviceNameLabel = new Label();
        deviceNameLabel.textProperty().bind(I18N.createStringBinding("device_name", true));
        deviceNameLabel.getStyleClass().add("sub_title_label");
        TextField deviceNameTextField = new TextField("");
        deviceNameTextField.getStyleClass().add("dialog_text_view_style");

        VBox textFieldBox = new VBox();
        textFieldBox.setAlignment(Pos.BOTTOM_LEFT);
        textFieldBox.getChildren().addAll(deviceNameLabel, deviceNameTextField);

        Button saveNameButton = new Button();
        saveNameButton.textProperty().bind(I18N.createStringBinding("save", true));
        saveNameButton.getStyleClass().add("simple_gradient_background_button");

        // The three controls start disabled. addListener does not fire for the current value, so
        // they stay disabled until the flag next changes.
        SimpleBooleanProperty checkDeviceConnection = mainController.checkDeviceConnectionProperty();
        deviceNameTextField.setDisable(true);
        saveNameButton.setDisable(true);
        deviceNameLabel.setDisable(true);
        // On true with a device present, the stored name is loaded and the row is enabled. On
        // false the text is cleared, and every path other than the first falls through to disable
        // all three controls.
        checkDeviceConnection.addListener((observable, oldValue, newValue) -> {
            if(newValue){
                if(mainController.getComPortDevice() != null){
                    try {
                        byte[] nameBytes = mainController.getComPortDevice().getDeviceUserName();
                        String nameString = "";
                        // An empty name array leaves the field blank; any other bytes are decoded
                        // as UTF-8. A failed read is only printed, and the row is still enabled
                        // afterwards.
                        if(nameBytes.length > 0){
                            nameString = new String(mainController.getComPortDevice().getDeviceUserName(), StandardCharsets.UTF_8);
                        }
                        deviceNameTextField.setText(nameString);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    deviceNameTextField.setDisable(false);
                    saveNameButton.setDisable(false);
                    deviceNameLabel.setDisable(false);
                    return;
                }
            }else{
                deviceNameTextField.setText("");
            }
            deviceNameTextField.setDisable(true);
            saveNameButton.setDisable(true);
            deviceNameLabel.setDisable(true);
        });

        saveNameButton.setOnAction(event -> {
            try {
                // The device's reply code is judged by HostAnswers.IsResultOk. Any exception,
                // including one from a missing device, ends in a warning snack bar carrying its
                // message.
                if(HostAnswers.IsResultOk(mainController.getComPortDevice().setDeviceUserName(deviceNameTextField.getText()))){
                    mainController.getSnackBarService().getInformationSnackBar(I18N.get("device_name_has_been_successfully_changed", true));
                } else {
                    mainController.getSnackBarService().getWarningSnackBar("The device name was not changed");
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                System.out.println("setDeviceUserName exception " + exception.getMessage());
                mainController.getSnackBarService().getWarningSnackBar("setDeviceUserName exception " + exception.getMessage());
            }
        });

        // Enter in the field submits through fire(), which does nothing while the save button is
        // disabled.
        deviceNameTextField.setOnKeyPressed(event -> {
            if(event.getCode() == KeyCode.ENTER){
                saveNameButton.fire();
            }
        });

        HBox changeNameBox = new HBox(5.0);
        changeNameBox.setAlignment(Pos.BOTTOM_CENTER);
        changeNameBox.getChildren().addAll(textFieldBox, saveNameButton);
        return changeNameBox;
    }

    /**
     * Returns a column holding the server firmware button and the system files button, with their
     * text, style and handlers wired. Because this runs from initialize, mainController is touched
     * only inside handlers.
     */
    private VBox getUpdateFirmwareVBox(){
        VBox firmwareVBox = new VBox(10.0);
        firmwareVBox.setAlignment(Pos.CENTER);
        HBox chooseFileHBox = new HBox(10.0);
        chooseFileHBox.setAlignment(Pos.CENTER);

        Label updateFirmwareLabel = new Label("Update firmware");
        updateFirmwareLabel.getStyleClass().add("sub_title_label");
        firmwareAddressTextField.getStyleClass().add("dialog_text_view_style");

        FileChooser fileChooser = new FileChooser();

        startUpdateButton.getStyleClass().add("check_update_button");

        Button eraseFirmwareButton = new Button("Erase firmware");
        eraseFirmwareButton.getStyleClass().add("check_update_button");

        loadFirmwareFromServerButton.textProperty().bind(I18N.createStringBinding("firmware_update", true));
        loadFirmwareFromServerButton.getStyleClass().add("check_update_button");

        openFileButton.getStyleClass().add("control_button_style");

        openFileButton.setOnAction(event -> {
            updateFirmwareFile = fileChooser.showOpenDialog(Main.getPrimaryStage());
            if(updateFirmwareFile != null){
                firmwareAddressTextField.setText(updateFirmwareFile.getAbsolutePath());
            }
        });

        startUpdateButton.setOnAction(event -> {
            if(updateFirmwareFile == null){
                return;
            }

            System.out.println("Firmware file is not null");

            if(mainController.getComPortDevice() == null){
                return;
            }
            System.out.println("Com port is connected");
            byte[] firmwareBytesArray = new byte[0];

            try {
                firmwareBytesArray = Files.readAllBytes(updateFirmwareFile.toPath());
            } catch (IOException e) {
                AlertDialog alertDialog = new AlertDialog(e.getMessage(), "Error");
                alertDialog.showAndWait();
                return;
            }

            System.out.println("Firmware file was loaded");

            HashMap<String, String> deviceInformation = mainController.getComPortDevice().getDeviceInformation();
            int currentFirmwareVersion = Integer.parseInt(deviceInformation.get("SOFT VERSION").replace(".", ""));

            FirmwareUpdateMaster firmwareUpdateMaster = new FirmwareUpdateMaster(mainController, firmwareBytesArray, currentFirmwareVersion);
            firmwareUpdateMaster.showAndWait();
            checkUpdateButton.fire();
        });

        // The device name is read at click time, and only a device reporting SWEEPER_CT_3 starts
        // the server flow; any other name does nothing. Exceptions, including an IOException
        // rethrown from the download, appear in an error dialog.
        loadFirmwareFromServerButton.setOnAction(event -> {

            String deviceName = mainController.getComPortDevice().getDeviceName();
            if(deviceName.equals("SWEEPER_CT_3")){
                try {
                    firmwareUpdateActionCT3();
                } catch (Exception exception) {
                    AlertDialog alertDialog = new AlertDialog(exception.getMessage(), "Error");
                    alertDialog.showAndWait();
                }
            }
        });
        eraseFirmwareButton.setOnAction(event -> {
            if(mainController.getComPortDevice() == null){
                return;
            }
            try {
                mainController.getComPortDevice().eraseDeviceFirmware();
                System.out.println("Device firmware was erased");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });

        updateSystemFilesButton.textProperty().bind(I18N.createStringBinding("update_system_files", true));
        updateSystemFilesButton.getStyleClass().add("check_update_button");
        updateSystemFilesButton.hoverProperty().addListener((observ,oldValue,newValue)->{
            if(newValue){
                updateSystemFilesButton.setStyle("-fx-background-color: #E7F0FF;");
            }else{
                updateSystemFilesButton.setStyle("-fx-background-color: white;");
            }
        });

        // Opens a modal progress dialog around the task returned by saveFileOnSDTask, given the
        // controller's FtpUtil. The two localized strings are the warning shown while it runs and
        // the completion message.
        updateSystemFilesButton.setOnAction(event -> {
            mainController.getComPortDevice().getDeviceInformation();
            ProgressBarDialog progressBarDialog = new ProgressBarDialog(I18N.get("dont_disconnect_device_during_updating", true), mainController.getComPortDevice().saveFileOnSDTask(mainController.getFtpUtil()), mainController.getSnackBarService(), I18N.get("files_updating_complete_message", true));
            progressBarDialog.showAndWait();
        });

        chooseFileHBox.getChildren().addAll(firmwareAddressTextField, openFileButton);

        firmwareVBox.getChildren().addAll(loadFirmwareFromServerButton, updateSystemFilesButton);
        return firmwareVBox;
    }

    /**
     * Asks the server whether newer firmware exists for the connected device and, once the user
     * confirms in a snack bar, sends it to the device as Update.bin. A missing SOFT VERSION key
     * makes replace throw NullPointerException, and a non-numeric version makes parseInt throw.
     */
    private void firmwareUpdateActionCT3() throws IOException {
        String lastVersionUrl = "";
        // A new FtpUtil is built from the config properties here instead of using the controller's
        // instance.
        FtpUtil ftpUtil = new FtpUtil(Main.getConfigPropertiesService());
        // Calculate the firmware version
        int currentFirmwareVersion = 0;
        String deviceName = mainController.getComPortDevice().getDeviceName();
        HashMap<String, String> deviceInformation = mainController.getComPortDevice().getDeviceInformation();
        // The server folder is the device name, extended by the hardware version when the device
        // reports one; name N with hardware version 2 becomes N/2.
        if (deviceInformation.containsKey("HARD VERSION")) {
            deviceName += "/" + deviceInformation.get("HARD VERSION");
        }
        // Dots are stripped and the remaining digits read as one number, so version 4.15 becomes
        // 415.
        currentFirmwareVersion = Integer.parseInt(deviceInformation.get("SOFT VERSION").replace(".", ""));
        // Versions below 415, such as 4.14 read as 414, stop here with an information dialog. The
        // localized text marks line breaks as /n, and these are turned into real line separators.
        if(currentFirmwareVersion < 415){
            String contentString = I18N.get("only_service_update_message", true).replace("/n", System.lineSeparator());
            InformationDialog informationDialog = new InformationDialog(contentString, "Only service updates");
            informationDialog.showAndWait();
            return;
        }

        lastVersionUrl = StaticHelpers.getUpdateFirmwareServerURL(deviceName);

        // A null array skips the flash check entirely, while an empty non-null array would throw
        // at index 0.
        byte[] additionalDeviceInformation = mainController.getComPortDevice().getAdditionalDeviceInformation();
        if (additionalDeviceInformation != null) {
            if(additionalDeviceInformation[0] == 1){
                // a first byte of 1 selects the "flash/" folder on the server
                lastVersionUrl += "flash/";
            }
        }

        // checkUpdateVersion decides from the folder and the current version number whether a
        // newer build exists; only then is anything downloaded.
        UpdateFileDescription updateFileDescription = ftpUtil.checkUpdateVersion(lastVersionUrl, currentFirmwareVersion);
        if (updateFileDescription.isNewUpdate()) {
            byte[] bytesArray = null;
            try {
                System.out.println("Path to firmware - " + lastVersionUrl);
                // The file is fetched before the user is asked, so a confirmed update needs no
                // second download. A failure is logged and rethrown so the button handler shows it
                // in an error dialog.
                bytesArray = ftpUtil.readFile(lastVersionUrl + "Update.bin");
            } catch (IOException e) {
                System.err.println(e.getMessage());
                throw e;
            }
            if (bytesArray != null) {
                // Assigning to an effectively final local lets the lambda below capture the
                // downloaded bytes.
                byte[] finalBytesArray = bytesArray;
                Runnable updateRunnable = () -> {
                    ProgressBarDialog progressBarDialog = new ProgressBarDialog(I18N.get("dont_disconnect_device_during_updating", true), mainController.getComPortDevice().saveFileOnSDTask(finalBytesArray, "Update.bin"), mainController.getSnackBarService(), I18N.get("firmware_updating_complete_message", true));
                    progressBarDialog.showAndWait();
                };
                // The update runs only when the user presses Ok on the snack bar, which shows the
                // new version string. The runnable then hands the bytes and the name Update.bin to
                // saveFileOnSDTask inside a modal progress dialog.
                mainController.getSnackBarService().getAddItemLinkedInformationSnackBar(I18N.get("update_firmware_message", false, updateFileDescription.getVersionString()), "Ok", updateRunnable);
            }
        } else {
            // When no newer build is found, the only result is an information snack bar.
            mainController.getSnackBarService().getInformationSnackBar(I18N.get("no_new_updates_found", true));
        }
    }
    private void firmwareUpdateServerAction(){
        byte deviceType = mainController.getComPortDevice().getDeviceAppType();
        UpdateFileDescription updateFileDescription  = new UpdateFileDescription();
        String lastVersionUrl = "";
        System.out.println("Device type - " + deviceType);
        FtpUtil ftpUtil = new FtpUtil(Main.getConfigPropertiesService());
        // Calculate the firmware version
        int currentFirmwareVersion = 0;
        if(deviceType == 0){
            updateFileDescription.setNewUpdate(true);
            lastVersionUrl = StaticHelpers.getUpdateFirmwareServerURL(DeviceType.values()[deviceTypeComboBox.getSelectionModel().getSelectedIndex()].name());
        }else{
            String deviceName = mainController.getComPortDevice().getDeviceName();
            HashMap<String, String> deviceInformation = mainController.getComPortDevice().getDeviceInformation();
            if(deviceInformation.containsKey("HARD VERSION")){
                deviceName += "/" + deviceInformation.get("HARD VERSION");
            }
            currentFirmwareVersion = Integer.parseInt(deviceInformation.get("SOFT VERSION").replace(".", ""));

            lastVersionUrl = StaticHelpers.getUpdateFirmwareServerURL(deviceName);

            byte[] additionalDeviceInformation = mainController.getComPortDevice().getAdditionalDeviceInformation();
            if(additionalDeviceInformation != null){
                if(additionalDeviceInformation[0] == 1){
                    // a first byte of 1 selects the "flash/" folder on the server
                    lastVersionUrl += "flash/";
                }
            }
            updateFileDescription = ftpUtil.checkUpdateVersion(lastVersionUrl, currentFirmwareVersion);
        }
        if(updateFileDescription.isNewUpdate()){
            byte[] bytesArray = null;
            try {
                System.out.println("Path to firmware - " + lastVersionUrl);
                bytesArray = ftpUtil.readFile(lastVersionUrl + "firmware.bin");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(bytesArray != null){
                byte[] finalBytesArray = bytesArray;
                int finalCurrentFirmwareVersion = currentFirmwareVersion;
                Runnable updateRunnable = () -> {
                    FirmwareUpdateMaster firmwareUpdateMaster = new FirmwareUpdateMaster(mainController, finalBytesArray, finalCurrentFirmwareVersion);
                    firmwareUpdateMaster.showAndWait();
                    mainController.checkSoftWareUpdate();
                };
                if(deviceType == 0){
                    updateRunnable.run();
                }else {
                    mainController.getSnackBarService().getAddItemLinkedInformationSnackBar(I18N.get("update_firmware_message", false, updateFileDescription.getVersionString()), "Ok", updateRunnable);
                }
            }
        }else{
            mainController.getSnackBarService().getInformationSnackBar(I18N.get("no_new_updates_found", true));
        }
    }

    /**
     * Must run after initialize, because it inserts nodes into the root VBox that initialize has
     * already filled.
     */
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
        // Each bind ties disabled to the negated connection flag, so these controls follow connect
        // and disconnect with no extra handlers. A bound property cannot be set directly, so
        // calling setDisable on any of them would throw.
        loadFirmwareFromServerButton.disableProperty().bind(this.mainController.checkDeviceConnectionProperty().not());
        updateSystemFilesButton.disableProperty().bind(this.mainController.checkDeviceConnectionProperty().not());
        startUpdateButton.disableProperty().bind(this.mainController.checkDeviceConnectionProperty().not());
        openFileButton.disableProperty().bind(this.mainController.checkDeviceConnectionProperty().not());
        firmwareAddressTextField.disableProperty().bind(this.mainController.checkDeviceConnectionProperty().not());

        // These buttons are created here because their bindings need the controller.
        Button formatDeviceMemoryButton = new Button();
        Button resetFactorySettingsButton = new Button();

        formatDeviceMemoryButton.getStyleClass().add("format_device_button");
        formatDeviceMemoryButton.textProperty().bind(I18N.createStringBinding("clean_up_your_programs", true));
        formatDeviceMemoryButton.hoverProperty().addListener((observ,oldValue,newValue)->{
            if(newValue){
                formatDeviceMemoryButton.setStyle("-fx-background-color: #E7F0FF;");
            }else{
                formatDeviceMemoryButton.setStyle("-fx-background-color: white;");
            }
        });

        formatDeviceMemoryButton.disableProperty().bind(this.mainController.checkDeviceConnectionProperty().not());
        // After a yes answer and with a device present, complexes are deleted before sessions. If
        // the first call throws, the second is skipped and the exception message goes to a warning
        // snack bar; a no answer or a missing device does nothing.
        formatDeviceMemoryButton.setOnAction(event -> {
            YesNoDialog yesNoDialog = new YesNoDialog(I18N.createStringBinding("format_device_memory", true), I18N.createStringBinding("format_device_memory_waring_message", true));
            yesNoDialog.showAndWait();
            if(yesNoDialog.isResult()){
                if(mainController.getComPortDevice() != null){
                    try {
                        mainController.getComPortDevice().deleteAllComplexes();
                        mainController.getComPortDevice().deleteAllSessions();

                        mainController.getSnackBarService().getInformationSnackBar(I18N.get("memory_format_was_completed", true));
                    } catch (Exception exception) {
                        mainController.getSnackBarService().getWarningSnackBar(exception.getMessage());
                    }
                }
            }
        });

        resetFactorySettingsButton.getStyleClass().add("format_device_button");
        resetFactorySettingsButton.textProperty().bind(I18N.createStringBinding("factory_reset", true));
        resetFactorySettingsButton.hoverProperty().addListener((observ,oldValue,newValue)->{
            if(newValue){
                resetFactorySettingsButton.setStyle("-fx-background-color: #E7F0FF;");
            }else{
                resetFactorySettingsButton.setStyle("-fx-background-color: white;");
            }
        });

        resetFactorySettingsButton.disableProperty().bind(this.mainController.checkDeviceConnectionProperty().not());
        // Follows the same confirm-then-act pattern as formatting. The reset itself is the
        // device's updateConfigFile call, and failures are printed and shown as a warning.
        resetFactorySettingsButton.setOnAction(event -> {
            YesNoDialog yesNoDialog = new YesNoDialog(I18N.createStringBinding("factory_reset", true), I18N.createStringBinding("factory_reset_waring_message", true));
            yesNoDialog.showAndWait();
            if(yesNoDialog.isResult()){
                if(mainController.getComPortDevice() != null){
                    try {
                        mainController.getComPortDevice().updateConfigFile();
                        mainController.getSnackBarService().getInformationSnackBar(I18N.get("factory_reset_complete_message", true));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        mainController.getSnackBarService().getWarningSnackBar(exception.getMessage());
                    }
                }
            }
        });

        // Indices 3 to 5 count from the front of the child list. Whether initialize added the
        // device type chooser therefore decides which existing nodes these three land between.
        settings_root_node.getChildren().add(3, getChangeNameBox());
        settings_root_node.getChildren().add(4, formatDeviceMemoryButton);
        settings_root_node.getChildren().add(5, resetFactorySettingsButton);
    }

    /**
     * One-shot task that asks the server whether a newer application version exists. Its state
     * listener is attached in the constructor so it is in place before the thread starts, and Task
     * delivers state changes on the FX thread, so the listener can touch controls.
     */
    class CheckUpdateTask extends Task<Boolean>{

        public CheckUpdateTask(Button checkButton){
            stateProperty().addListener((observableValue, oldState, newState) -> {
                // Success hands the boolean result to the controller and re-enables the button.
                // Failure shows the exception message in a snack bar and re-enables it as well.
                if(newState == Worker.State.SUCCEEDED){
                    mainController.getCheckSoftwareUpdateResult(getValue());
                    System.out.println("CheckUpdateTask was succeeded");
                    checkButton.setDisable(false);
                }

                if(newState == Worker.State.FAILED){
                    mainController.getSnackBarService().getInformationSnackBar(getException().getMessage());
                    System.out.println("CheckUpdateTask is failed");
                    checkButton.setDisable(false);
                }

                if(newState == Worker.State.CANCELLED){
                    System.out.println("CheckUpdateTask was cancelled");
                }
            });
        }

        /**
         * Runs on the background thread and checks the server's application build against the
         * integer application version from the config properties. Any exception thrown here moves
         * the task to FAILED.
         */
        @Override
        protected Boolean call() throws Exception {
            long startTime = System.currentTimeMillis();
            System.out.println("Update task start/ inside check");
            UpdateFileDescription updateFileDescription = mainController.getFtpUtil().checkUpdateVersion(StaticHelpers.getUpdateSoftwareServerURL(), Main.getConfigPropertiesService().getApplicationVersionInteger());
            System.out.println("Time for check updates is " + (System.currentTimeMillis() - startTime));
            return updateFileDescription.isNewUpdate();
        }
    }
}
