/*
 * Starts the JavaFX application: init prepares a data folder, config, locale, device type, log
 * redirection and database paths, and start shows a transparent splash window. A background task
 * on the splash then makes sure the main database file is present and current, and loads its
 * groups and the user database's complexes into two item lists. When that task succeeds, the
 * splash fades out and the main FXML window opens with those lists, while two more threads attach
 * frequency children to the programs inside them. Paths, services, the stage and shared lists live
 * in static fields that other classes read through the static getters. init must run before
 * anything that uses configPropertiesService or the database paths, which covers the splash layout
 * and every service getter.
 */
package sample;

import Controllers.MainController;

import Data.Entities.Complex;
import Data.Entities.Frequency;
import Data.Entities.Group;
import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.GroupModel;
import Data.Models.ProgramModel;
import Data.Services.ComplexService;
import Data.Services.FrequencyService;
import Data.Services.GroupService;
import Data.Services.ProgramService;

import Enums.CompanyType;
import Enums.DeviceType;

import Helpers.ConfigPropertiesService;
import Helpers.I18N;
import Helpers.StaticHelpers;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

import fr.brouillard.oss.cssfx.CSSFX;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.swing.filechooser.FileSystemView;

import net.samuelcampos.usbdrivedetector.USBDeviceDetectorManager;
import net.samuelcampos.usbdrivedetector.utils.OSType;
import net.samuelcampos.usbdrivedetector.utils.OSUtils;

public class Main extends Application {
    /**
     * Fixed at compile time. It selects the main database file name and is passed to the config
     * service.
     */
    private static final CompanyType companyType = CompanyType.EnsoElectronics;
    /**
     * Default only. init replaces it with the stored device type, or writes this default into the
     * config when none is stored.
     */
    private static DeviceType deviceType = DeviceType.SWEEPER_CT_4;
    /**
     * Set in init by wrapping companyType's file name with a fixed prefix and the ".db" suffix.
     */
    private static String mainDbName;
    private static final String userDbName = "User.db";
    private static final String appName = "LifeCommander4";
    private ProgressBar progressBar;
    private Pane splashLayout;
    private static Rectangle2D screenBounds;
    private static final int STAGE_MIN_WIDTH = 1200;
    private static final int STAGE_MIN_HEIGHT = 680;
    private static final int START_STAGE_WIDTH = 1200;
    private static final int START_STAGE_HEIGHT = 680;
    private static File dataDirectory;
    private static String userDbAbsolutePath;
    private static String mainDbAbsolutePath;
    /**
     * The splash progress bar is bound to this while loading. The database task adds one fraction
     * per group to it.
     */
    SimpleDoubleProperty progressValueProperty = new SimpleDoubleProperty(0);
    /**
     * Where the mouse was pressed inside the scene. The splash and main window drag handlers share
     * these, so the window keeps that point under the cursor.
     */
    private double xOffset = 0;
    private double yOffset = 0;
    private static Stage primaryStage;
    private static Parent mainParent;
    private Image icoImage;
    private static final String RESOURCE_NAME = "bundles.strings";
    private static ConfigPropertiesService configPropertiesService;
    private GroupService mainDbGroupService;
    private static GroupService userGroupService;
    private static ComplexService userComplexService;
    private static ProgramService userProgramService;

    private static List<Frequency> userDataBaseFrequencyList = null;
    /**
     * Cache filled by the first successful call of getMainDataBaseFrequencyList. Later calls reuse
     * the same objects.
     */
    private static List<Frequency> mainDataBaseFrequencyList = null;
    /**
     * Single in-memory group that every user complex is parented to. The loading task replaces its
     * id with the stored row's id when one exists.
     */
    private static final Group userGroup = new Group(1, "user_group");
    private static final GroupModel userGroupModel = new GroupModel(userGroup);
    /**
     * The last group read from the main database. It stays null until the loading task reads a
     * non-null group list.
     */
    private static GroupModel mainDbDeviceGroup;

    static Runnable mailerRunnable;
    /**
     * Keys currently held in the main scene, keyed by KeyCode name. The value is always true, so
     * only the presence of a key matters.
     */
    private static final HashMap<String, Boolean> currentlyActiveKeys = new HashMap<>();

    /**
     * On Windows this force-ends every process with the app's executable name, this one included.
     * On other systems it does nothing.
     */
    public static void closeWindowsApplicationProcess() {
        if (OSUtils.getOsType() == OSType.WINDOWS) {
            StaticHelpers.startProcess("taskkill /IM \"" + appName + ".exe\" /F");
        }
    }

    /**
     * Runs on the FX thread after init. The stage passed here becomes the splash window, not the
     * main one. On Windows, when StaticHelpers.checkProcess reports the executable already
     * running, an info box is shown and the stage is closed without loading anything.
     */
    @Override
    public void start(Stage primaryStage) {
        // Stored for getScreenBounds. It is read once, so later screen changes are not reflected.
        screenBounds = Screen.getPrimary().getBounds();
        icoImage = new Image("/assets/icons/life_commander_ico.png");
        primaryStage.getIcons().add(icoImage);

        // Has to run before showSplash, because it creates the progressBar that showSplash binds
        // to the progress property.
        splashLayout = getSplashLayout();

        if (OSUtils.getOsType() == OSType.WINDOWS) {
            if (StaticHelpers.checkProcess(appName + ".exe")) {
                StaticHelpers.getInfoBox("", I18N.get("life_commander_already_start", true), "");
                primaryStage.close();
            } else {
                // Rebuilds the desktop shortcut only when the icon file is missing or has changed.
                // Any exception it throws escapes start.
                checkIconFile();

                String result = StaticHelpers.addToFirewall();
                System.out.println("Add to firewall result: " + result);

                showSplash(primaryStage);
            }
        } else {
            showSplash(primaryStage);
        }
    }

    /**
     * Runs on the launcher thread before start, so no UI may be touched here. It fixes the data
     * directory, config, locale, device type, log target and both database paths.
     */
    @Override
    public void init() {
        CSSFX.start();

        // The leading separator lets the folder name be appended straight to the base path, giving
        // base/appName.
        final String logFolderName = File.separator + appName;
        String logFolderPath = "";

        // The base is the working directory. On macOS the user's home directory is used instead.
        logFolderPath = Path.of("").toAbsolutePath().toString();

        if (OSUtils.getOsType() == OSType.MAC_OS) {
            logFolderPath = System.getProperty("user.home");
        }

        mainDbName = "LifeCommanderDb_" + companyType.getFileName() + ".db";
        // Only this single directory level is created, so mkdir fails if the base path does not
        // exist.
        dataDirectory = new File(logFolderPath + logFolderName);

        if (!dataDirectory.exists()) {
            if (dataDirectory.mkdir()) {
                System.out.println("Directory created successfully " + dataDirectory.getAbsolutePath());
            } else {
                System.out.println("Couldn't creat data directory");
            }
        }

        configPropertiesService = new ConfigPropertiesService(companyType, dataDirectory.toPath());

        // The stored locale is expected as language_country. For example "en_US" splits into
        // ["en","US"] and becomes Locale("en","US"). Any other number of parts leaves I18N's
        // locale unchanged.
        if (!configPropertiesService.getCurrentLocale().isEmpty()) {
            String[] localeArray = configPropertiesService.getCurrentLocale().split("_");

            if (localeArray.length == 2) {
                Locale configLocale = new Locale(localeArray[0], localeArray[1]);
                I18N.setLocale(configLocale);
            }
        }

        if (configPropertiesService.getDeviceType() != null && !configPropertiesService.getDeviceType().isEmpty()) {
            // The stored text must match a DeviceType constant name. Otherwise valueOf throws
            // IllegalArgumentException and init fails.
            deviceType = DeviceType.valueOf(configPropertiesService.getDeviceType());
        } else {
            configPropertiesService.setDeviceType(deviceType);
        }

        // If the log file cannot be opened, printStream stays null and output stays on the console.
        PrintStream printStream = null;

        try {
            printStream = new PrintStream(dataDirectory.getAbsolutePath() + File.separator + "lfLog.txt");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // When the log file opened, from here on all System.out output goes to lfLog.txt in the
        // data directory instead of the console.
        if (printStream != null) {
            System.setOut(printStream);
        }

        // Every service getter builds its service from these two paths, so none of them may be
        // called before this point.
        userDbAbsolutePath = dataDirectory.getAbsolutePath() + File.separator + userDbName;
        mainDbAbsolutePath = dataDirectory.getAbsolutePath() + File.separator + mainDbName;

        System.out.println("Current Folder is " + new File("").getAbsolutePath());
        System.out.println("User Directory = " + System.getProperty("user.dir"));
    }

    public static Rectangle2D getScreenBounds() {
        return screenBounds;
    }

    public static Runnable getMailerRunnable() {
        return mailerRunnable;
    }

    /**
     * Fades out the splash and hides it after one second. It then builds a new decorated stage,
     * loads the main FXML with the bundle for I18N's locale, and hands both lists to the
     * controller. Frequency children are attached on background threads, so the window can open
     * before programs have them.
     */
    private void showMainStage(Stage initStage,List<BaseItem<?>> mainList,
                               List<BaseItem<?>> userList) throws IOException {
        // Brings the splash to the front so the fade is visible over other windows.
        initStage.toFront();

        FadeTransition fadeSplash = new FadeTransition(Duration.seconds(1.0), splashLayout);
        fadeSplash.setFromValue(1.0);
        fadeSplash.setToValue(0.0);
        fadeSplash.setOnFinished(actionEvent -> initStage.hide());
        fadeSplash.play();

        // Assigned to the static field, so getPrimaryStage returns the main window and not the
        // splash stage passed to start.
        primaryStage = new Stage(StageStyle.DECORATED);
        primaryStage.getIcons().add(icoImage);
        primaryStage.setHeight(STAGE_MIN_HEIGHT);
        primaryStage.setWidth(STAGE_MIN_WIDTH);

        System.out.println("Locale default - " + Locale.getDefault());

        FXMLLoader mainSceneLoader = new FXMLLoader(
                getClass().getResource("/fxml/main_scene.fxml"),
                ResourceBundle.getBundle(getResourceName(), I18N.getLocale()));

        mainParent = mainSceneLoader.load();

        MainController mainController = mainSceneLoader.getController();
        // Both timing listeners measure from this point, so each logged time covers task creation
        // through success.
        long startTime = System.currentTimeMillis();
        Task<Void> fillUserDbListTask = getFillProgramsChildListTask(userList,false);
        Task<Void> fillMainDbListTask = getFillProgramsChildListTask(mainList, true);

        // State listeners on a Task fire on the FX thread, so printing here does not race with the
        // worker.
        fillMainDbListTask.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                long timeForFilling = System.currentTimeMillis() - startTime;
                System.out.println("Time for filling main db is " + timeForFilling);
            }
        });

        fillUserDbListTask.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                long timeForFilling = System.currentTimeMillis() - startTime;
                System.out.println("Time for filling user db is " + timeForFilling);
            }
        });

        // Main and user lists are filled on separate threads. Each thread touches only its own
        // list.
        new Thread(fillMainDbListTask).start();
        new Thread(fillUserDbListTask).start();

        // The controller gets the live lists. Children added later by the tasks land in the same
        // ProgramModel objects.
        mainController.setUserFullComplexList(userList);
        mainController.setDataBaseItemList(mainList);

        mainParent.setOnMousePressed(event -> {
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });

        mainParent.setOnMouseDragged(event -> {
            primaryStage.setX(event.getScreenX() - xOffset);
            primaryStage.setY(event.getScreenY() - yOffset);
        });

        // A held key repeats keyPressed events. The containsKey check means the key is stored once
        // until it is released.
        mainParent.setOnKeyPressed(event -> {
            String codeString = event.getCode().toString();

            if (!currentlyActiveKeys.containsKey(codeString)) {
                currentlyActiveKeys.put(codeString,true);
            }

            System.out.println(currentlyActiveKeys.toString());
        });

        mainParent.setOnKeyReleased(event -> {
            currentlyActiveKeys.remove(event.getCode().toString());
            System.out.println(currentlyActiveKeys.toString());
        });


        // Closing from the window frame goes through the controller's shutdown, not the default
        // close.
        primaryStage.setOnCloseRequest(windowEvent -> mainController.closeApplication());

        // macOS and Linux get a plain Scene plus a style class that drops the shadow. Other
        // systems get a transparent BorderlessScene at the start size with snapping on and its
        // default CSS removed.
        if (OSUtils.getOsType() == OSType.MAC_OS || OSUtils.getOsType() == OSType.LINUX) {
            mainParent.getStyleClass().add("main_scene_root_node_without_shadow");
            primaryStage.setScene(new Scene(mainParent));
        } else {
            System.out.println("Create Main Scene");
            BorderlessScene scene = new BorderlessScene(
                    primaryStage,
                    StageStyle.TRANSPARENT,
                    mainParent,
                    START_STAGE_WIDTH,
                    START_STAGE_HEIGHT);
            scene.setFill(Color.TRANSPARENT);
            scene.removeDefaultCSS();
            scene.setSnapEnabled(true);
            primaryStage.setScene(scene);
        }

        System.out.println("Show Main Scene");
        primaryStage.show();
    }

    /**
     * Exports the icon resource to the working folder and deletes any existing desktop shortcut.
     * It then runs PowerShell to create a new shortcut to the executable in the working folder,
     * using that icon and working directory, and refreshes the icon cache. Any exception is logged
     * and rethrown as RuntimeException.
     */
    private void createLinkFile() {
        try {
            Path linkFile;
            Path currentFolderPath = Path.of("").toAbsolutePath();

            StaticHelpers.ExportResource(appName + ".ico", currentFolderPath, false);

            // The home directory reported by FileSystemView is the desktop on Windows, where this
            // branch is used.
            linkFile = Paths.get(FileSystemView.getFileSystemView().getHomeDirectory().getAbsolutePath() +
                    File.separator + "Life Commander 4 64 bit.lnk");

            String exeFilePath = currentFolderPath + File.separator + appName + ".exe";
            String iconFilePath = currentFolderPath + File.separator + appName + ".ico";

            // Paths are put inside single quotes in the PowerShell command, so a path containing a
            // single quote would break the command.
            String createLinkCommand = "powershell.exe -ExecutionPolicy Bypass -NoLogo -NonInteractive -NoProfile -Command " +
                    "\"$ws = New-Object -ComObject WScript.Shell; $s = $ws.CreateShortcut('" + linkFile +
                    "'); $S.TargetPath = '" + exeFilePath + "'; $S.IconLocation = '" + iconFilePath + "'; $S.WorkingDirectory = '" +
                    currentFolderPath + "'; $S.Save()\"";

            System.out.println("Create link command - " + createLinkCommand);
            System.out.println("Exe file path - " + exeFilePath);

            File oldLinkFile = new File(String.valueOf(linkFile));

            if (oldLinkFile.exists()) {
                System.out.println("Is link file deleted " + oldLinkFile.delete());
            }

            System.out.println("Create link file answer " + StaticHelpers.startProcess(createLinkCommand));
            String refreshIconsCacheCommand = "powershell.exe ie4uinit.exe -Show";
            System.out.println("Refresh icons result " + StaticHelpers.startProcess(refreshIconsCacheCommand));
        } catch (Exception e) {
            System.out.println("Create link file error message " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks for the icon file relative to the working directory. A missing file, or one whose byte
     * length differs from the fixed expected length, triggers createLinkFile.
     */
    private void checkIconFile() {
        System.out.println("Start check icon file");
        File iconFile = new File(appName + ".ico");

        if (iconFile.exists()) {
            System.out.println("Have icon file");

            if (iconFile.length() != 204862L) {
                System.out.println("Difference icon size");
                createLinkFile();
            }
        } else {
            createLinkFile();
        }
    }

    /**
     * Opens the main stage only when both lists are non-null. It ends the progress binding first,
     * because a bound property cannot be set directly.
     */
    private void tasksComplete(Stage initStage, List<BaseItem<?>> mainList, List<BaseItem<?>> userList) {
        if (mainList != null && userList != null) {
            progressBar.progressProperty().unbind();
            progressBar.setProgress(1);

            try {
                showMainStage(initStage, mainList, userList);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the splash progress and makes the splash draggable. initStyle must be called before
     * show, since it cannot be changed once the stage is visible. It then runs an optional media
     * check and starts the loading task on a new thread.
     */
    private void showSplash(Stage initStage) {
        Scene splashScene = new Scene(splashLayout, Color.TRANSPARENT);
        initStage.setScene(splashScene);
        progressBar.progressProperty().bind(progressValueProperty);

        splashScene.setOnMousePressed(event -> {
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });

        splashScene.setOnMouseDragged(event -> {
            initStage.setX(event.getScreenX() - xOffset);
            initStage.setY(event.getScreenY() - yOffset);
        });

        initStage.initStyle(StageStyle.TRANSPARENT);
        initStage.show();

        // When the configured company name equals a fixed string, the app must run from a specific
        // removable drive. The drive is the first removable device whose name equals a fixed
        // device name.
        if (configPropertiesService.getCompanyName().equals("Olvia Inf")) {
            USBDeviceDetectorManager deviceDetectorManager = new USBDeviceDetectorManager();
            String flashDiskPath = deviceDetectorManager.getRemovableDevices().stream().filter(device -> "General UDisk USB Device".equals(device.getDeviceName()))
                    .map(device -> device.getRootDirectory().getAbsolutePath()).findFirst().orElse("");
            String currentDirectory = Path.of("").toAbsolutePath().toString();
            System.out.println("Current path - " + currentDirectory);
            System.out.println("Flash path - " + flashDiskPath);

            // Only the first characters are compared, which is the drive letter on Windows. For
            // example "E:\app" against drive root "E:\" passes, while no drive at all (an empty
            // path) fails.
            if (flashDiskPath.isEmpty() || currentDirectory.toCharArray()[0] != flashDiskPath.toCharArray()[0]) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Warning alert");
                alert.setContentText("The program was launched from non-original media");
                alert.showAndWait();
                initStage.close();
            }
        }

        // Filled on the worker thread. The FX thread reads them only after the SUCCEEDED listener
        // fires, once call has returned.
        List<BaseItem<?>> mainDataBaseList = new ArrayList<>();
        List<BaseItem<?>> userDataBaseList = new ArrayList<>();

        Task<Boolean> checkDataBasesTask = new Task<>() {
            @Override
            protected Boolean call() {
                long startTime = 0;
                // Created on the worker thread. The group service is cached in the instance field,
                // so checkDatabaseFiles reuses the same object.
                GroupService groupService = getMainDataBaseGroupService();
                System.out.println("Start database check task");

                // checkDatabaseFiles may delete and re-export the main database. When it returns
                // false, the main list stays empty and the user data still loads.
                if (Main.this.checkDatabaseFiles(mainDbName, dataDirectory)) {
                    startTime = System.currentTimeMillis();

                    List<Group> groups = null;
                    long mainDbTimeInit = System.currentTimeMillis();

                    if (groupService != null) {
                        startTime = System.currentTimeMillis();
                        groups = groupService.getAll();

                        System.out.println("All db load time is " + (System.currentTimeMillis() - startTime));

                        if (groups != null) {
                            System.out.println("Main db count - " + groups.size());
                            for (Group group : groups) {
                                startTime = System.currentTimeMillis();
                                System.out.println("Start copy main group " + group.getName());
                                mainDataBaseList.add(new GroupModel(group));
                                System.out.println("Add main group " + group.getName() + " time is " + (System.currentTimeMillis() - startTime));
                                // Each group advances the bound splash progress by 1/groupCount.
                                // For example, 4 groups move it by 0.25 each, reaching 1.0 after
                                // the last one. The bound property is set on the FX thread.
                                double step = 1.0 / groups.size();
                                Platform.runLater(() -> progressValueProperty.set(progressValueProperty.get() + step));
                            }
                        }
                    }

                    if (groups != null) {
                        // The last group in getAll order becomes the device group. For example,
                        // groups [A, B, C] give C.
                        mainDbDeviceGroup = new GroupModel(groups.get(groups.size() - 1));
                    }

                    System.out.printf("Main db initial time %d%n",System.currentTimeMillis() - mainDbTimeInit);
                }

                startTime = System.currentTimeMillis();
                List<Complex> userComplexList = null;
                List<Group> userGroupList = null;

                // With no stored group, the in-memory group is saved. Otherwise it takes the first
                // stored group's id, so the complexes below hang off a group that matches the
                // database.
                userGroupList = getUserGroupService().getAll();

                if (userGroupList.size() == 0) {
                    getUserGroupService().save(userGroup);
                } else {
                    userGroup.setId(userGroupList.get(0).getId());
                }

                userComplexList = getUserComplexService().getAll();

                // Every user complex gets userGroup as its parent, whatever parent it was stored
                // with.
                for (Complex complex : userComplexList) {
                    complex.setParent(userGroup);
                    userDataBaseList.add(new ComplexModel(complex));
                }

                System.out.printf("User db initial time %d%n", System.currentTimeMillis() - startTime);
                System.out.printf("User complex initial time %d%n", System.currentTimeMillis() - startTime);

                return true;
            }
        };

        // This is the only route to the main window. If call throws, the state becomes FAILED and
        // the splash stays open without the main stage.
        checkDataBasesTask.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED && checkDataBasesTask.getValue()) {
                progressBar.progressProperty().unbind();
                progressBar.setProgress(1);

                try {
                    showMainStage(initStage, mainDataBaseList, userDataBaseList);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        new Thread(checkDataBasesTask).start();
    }

    private VBox getSplashLayout() {
        VBox root = new VBox(50);
        root.setAlignment(Pos.BASELINE_CENTER);
        root.getStylesheets().add("/styles/main_style.css");
        root.getStyleClass().add("splash_root_panel");

        ImageView programIcoImageView = new ImageView("/assets/icons/life_commander_ico.png");
        VBox.setMargin(programIcoImageView, new Insets(50,0,0,0));

        Label programNameLabel = new Label("LIFE COMMANDER 4.0");
        programNameLabel.getStyleClass().add("splash_program_name_label");

        Label byLabel = new Label("by");
        byLabel.getStyleClass().add("by_label");

        ImageView companyImageView = new ImageView(new Image(configPropertiesService.getCompanyLogoPath()));

        // Only this company type gets a fixed logo height of 100. Other logos keep their natural
        // size.
        if (getCompanyType() == CompanyType.OlviaNova) {
            companyImageView.setFitHeight(100);
        }

        progressBar = new ProgressBar();
        progressBar.setPrefHeight(8);
        progressBar.setPrefWidth(500);

        Label copyRightLabel = new Label(configPropertiesService.getCopyrightString() + " All rights reserved.");
        copyRightLabel.getStyleClass().add("copyright_label");

        root.getChildren().addAll(programIcoImageView,programNameLabel,byLabel,companyImageView, progressBar, copyRightLabel);

        return root;
    }

    /**
     * Returns true when the named database can be used, exporting the bundled copy when needed.
     * The main database is kept when the config's version is at most the file's version. For
     * example, config 5 against file 4 deletes the file, falls through, and exports a fresh copy.
     * It returns false only when the export throws.
     */
    private boolean checkDatabaseFiles(String dataBaseName, File resultDirectory) {
        File dbFile = new File(resultDirectory.getAbsolutePath() + File.separator + dataBaseName);
        System.out.println(dbFile.getAbsolutePath());
        long startTime = System.currentTimeMillis();

        if (dbFile.exists()) {
            System.out.printf("%s db file success%n", dataBaseName);

            if (dataBaseName.equals(mainDbName)) {
                GroupService groupService = getMainDataBaseGroupService();

                if (groupService != null) {
                    // The config holds the minimum version required. A file at or above it is kept
                    // as is.
                    if (configPropertiesService.getMainDataBaseVersion() <= groupService.getDataBaseVersion()) {
                        return true;
                    } else {
                        if (dbFile.delete()) {
                            System.out.println("Old db was deleted");

                        } else {
                            System.out.println("Cannot delete old db");
                            // When an outdated file cannot be deleted, the old file stays in use
                            // instead of the export being attempted.
                            return true;
                        }
                    }
                }
            }

            if (dataBaseName.equals(userDbName)) {
                GroupService groupService = getUserGroupService();

                if (groupService != null) {
                    // For the user database, a file older than the configured version is deleted,
                    // and true is returned in both branches.
                    if (configPropertiesService.getUserDataBaseVersion() > groupService.getDataBaseVersion()) {
                        if (dbFile.delete()) {
                            System.out.println("Old db was deleted");
                        } else {
                            System.out.println("Cannot delete old db");
                        }
                    }
                    return true;
                }
            }
        }

        System.out.printf("%s db file is failed%n", dataBaseName);
        String dbPath;
        try {
            // Reached when the file is missing, when an outdated main database was deleted, or
            // when a service could not be created.
            dbPath = StaticHelpers.ExportResource(dataBaseName, resultDirectory.toPath(), false);
        } catch (Exception ex) {
            return false;
        }
        System.out.printf("Time for copping %s is %d%n", dbPath, System.currentTimeMillis() - startTime);
        return true;
    }

    public static ConfigPropertiesService getConfigPropertiesService() {
        return configPropertiesService;
    }

    public static String getMainDbName() {
        return mainDbName;
    }

    public static String getUserDbName() {
        return userDbName;
    }

    public static String getUserDbAbsolutePath() {
        return userDbAbsolutePath;
    }

    public static String getMainDbAbsolutePath() {
        return mainDbAbsolutePath;
    }

    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    public static void setDeviceType(DeviceType deviceType) {
        Main.deviceType = deviceType;
        configPropertiesService.setDeviceType(deviceType);
    }

    /**
     * Created on first use from the user database path. If the constructor throws, the field stays
     * null and the next call tries again. The same holds for the other cached service getters
     * below.
     */
    public static ComplexService getUserComplexService() {
        if (userComplexService == null) {
            try {
                userComplexService = new ComplexService(userDbAbsolutePath);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return userComplexService;
    }

    /**
     * An instance field, unlike the static user services, so it is only reachable through a Main
     * instance.
     */
    public GroupService getMainDataBaseGroupService() {
        if (mainDbGroupService == null) {
            try {
                mainDbGroupService = new GroupService(mainDbAbsolutePath);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return mainDbGroupService;
    }

    public static ProgramService getUserProgramService() {
        if (userProgramService == null) {
            try {
                userProgramService = new ProgramService(userDbAbsolutePath);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return userProgramService;
    }

    public static GroupService getUserGroupService() {
        if (userGroupService == null) {
            try {
                userGroupService = new GroupService(userDbAbsolutePath);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return userGroupService;
    }

    /**
     * No caching: each call opens a new service and reads every row. It returns null when the
     * service cannot be created.
     */
    public static List<Frequency> getUserDataBaseFrequencyList() {
        FrequencyService frequencyService = null;

        try {
            frequencyService = new FrequencyService(userDbAbsolutePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (frequencyService == null) {
            return null;
        }

        return frequencyService.getAll();
    }

    /**
     * The list is loaded once and cached. Each call then sets, on every cached frequency,
     * second-channel output type 0 and third-channel output type 1, and copies the second
     * channel's value and duration into the third. Repeat calls give the same result, and the
     * changes apply to the objects shared with callers.
     */
    public static List<Frequency> getMainDataBaseFrequencyList() {
        if (mainDataBaseFrequencyList == null) {
            FrequencyService frequencyService = null;

            try {
                frequencyService = new FrequencyService(mainDbAbsolutePath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (frequencyService == null) {
                return null;
            }

            mainDataBaseFrequencyList = frequencyService.getAll();
        }

        mainDataBaseFrequencyList.forEach(item -> {
            item.setOutputTypeSecondChannel(0);
            item.setThirdChannelValue(item.getSecondChannelValue());
            item.setThirdChannelDuration(item.getSecondChannelDuration());
            item.setOutputTypeThirdChannel(1);
        });

        return mainDataBaseFrequencyList;
    }

    /**
     * The task returns early for a null or empty list, or when the frequencies cannot be read. The
     * first element's type decides the layout: complexes are filled directly, and groups are
     * filled through their children. The list is assumed to hold one kind of item.
     */
    public static Task<Void> getFillProgramsChildListTask(List<BaseItem<?>> observableList, boolean mainDb) {
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                if (observableList == null || observableList.isEmpty()) {
                    return null;
                }

                List<Frequency> frequencyList;

                if (mainDb) {
                    frequencyList = Main.getMainDataBaseFrequencyList();
                } else {
                    frequencyList = Main.getUserDataBaseFrequencyList();
                }

                if (frequencyList == null) {
                    return null;
                }

                if (observableList.get(0) instanceof ComplexModel) {
                    Main.fillComplexListByFrequencies(observableList, frequencyList);
                }

                if (observableList.get(0) instanceof GroupModel) {
                    for (BaseItem<?> group : observableList) {
                        // A new list object, but it holds the same child items. Setting program
                        // children through it therefore changes the group tree itself.
                        List<BaseItem<?>> itemList = group.getChildList().stream().map(item -> (BaseItem<?>) item).collect(Collectors.toList());
                        Main.fillComplexListByFrequencies(itemList, frequencyList);
                    }
                }

                return null;
            }
        };

        return task;
    }

    /**
     * Every child of each complex is cast to ProgramModel. Programs that already have children are
     * skipped, so running this twice adds nothing. Every other program gets the frequencies whose
     * parent id equals its id, wrapped as FrequencyModel with a back-link to the program. The
     * whole frequency list is scanned once per program.
     */
    private static void fillComplexListByFrequencies(List<BaseItem<?>> complexList, List<Frequency> frequencyList) {
        for (BaseItem<?> complex : complexList) {
            for (Object baseItem : complex.getChildList()) {
                ProgramModel programModel = (ProgramModel) baseItem;

                if (programModel.getChildList().size() > 0) {
                    continue;
                }

                List<FrequencyModel> frequencyModels = new ArrayList<>();

                List<Frequency> filteredList = frequencyList.stream().filter(item -> item.getParentId() == programModel.getId()).collect(Collectors.toList());

                for (Frequency frequency : filteredList) {
                    frequencyModels.add(new FrequencyModel(frequency));
                }

                frequencyModels.forEach(item -> item.setParentItem(programModel));

                programModel.setChildList(frequencyModels);
            }
        }
    }

    public static GroupModel getMainDbDeviceGroup() {
        return mainDbDeviceGroup;
    }

    /**
     * No caching: each call creates a new service on the main database path, or returns null if
     * the constructor throws.
     */
    public static ComplexService getMainDbComplexService() {
        ComplexService complexService = null;

        try {
            complexService = new ComplexService(mainDbAbsolutePath);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return complexService;
    }

    public static String getResourceName() {
        return RESOURCE_NAME;
    }

    public static Parent getMainParent() {
        return mainParent;
    }

    public static File getDataFolderPath() {
        return dataDirectory;
    }

    public static Group getUserGroup() {
        return userGroup;
    }

    public static GroupModel getUserGroupModel() {
        return userGroupModel;
    }

    public static DeviceType getDeviceType() {
        return deviceType;
    }

    public static CompanyType getCompanyType() {
        return companyType;
    }

    public static void main(String[] args) {
        launch(args);
    }

    public static HashMap<String, Boolean> getCurrentlyActiveKeys() {
        return currentlyActiveKeys;
    }

    /**
     * True while M is held in the main scene, because keys are stored under their KeyCode name,
     * which for M is "M".
     */
    public static boolean isMKeyActive() {
        return currentlyActiveKeys.containsKey("M");
    }
}
