/*
 * Builds a vertical navigation panel whose buttons switch the scenes shown by the MainController.
 * The panel can slide between a wide layout with the logo and a narrow one with a short name
 * label. The constructor prepares the width animations, then setLargeSlideMenu creates every
 * button, wires each one to a MainController scene method and adds the children; only then is the
 * home button selected. One field holds the current selection: setSelectedMenuButton updates it,
 * and isCreateProgramSceneClosing reads it to decide whether leaving the create/edit scene needs a
 * save prompt. The whole panel also accepts drops of dragged programs and saves them to the
 * device.
 */
package Controls;

import Controllers.MainController;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;

import Dialogs.YesNoDialog;

import Helpers.I18N;

import Interfaces.MenuButtonItem;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import sample.Main;

public class NavigationSlideMenu extends VBox {

    /**
     * Every navigation action goes through this controller, which also supplies the create-scene
     * table, the user list controller and the drag source.
     */
    private MainController mainController;
    /**
     * The item currently shown as selected; it changes only through setSelectedMenuButton and is
     * compared by identity in isCreateProgramSceneClosing.
     */
    private MenuButtonItem selectedMenuButton;
    /**
     * False while the wide layout with the logo is shown and true while collapsed; slideAction
     * reads it before flipping it.
     */
    private boolean slideMode = false;
    private Button slideButton;
    private final ImageView logoImageView;
    private final Label appNameLabel;
    private final HBox appNameHBox;
    private Region separatedRegion;
    private HBox separatedRegionBox;


    public MenuButtonControl startSceneButton;
    private MenuButtonWithItemsControl userDirectoryButton;
    private MenuButtonControl baseDirectoryButton;
    private MenuButtonControl sdDirectoryButton;
    private MenuButtonControl usbDeviceButton;
    private MenuButtonControl archiveButton;
    private MenuButtonControl tutorialButton;
    private MenuButtonControl settingsButton;
    private MenuButtonControl exitButton;

    private Button createProgramButton;
    private Button editProgramButton;



    /**
     * Each timeline animates pref, min and max width together over 500 ms, to 70 for the collapsed
     * panel or 200 for the expanded one; setting all three forces the layout to use exactly that
     * width while animating.
     */
    Timeline timelineMax;
    Timeline timelineMin;
    KeyFrame frameMax;
    KeyFrame frameMin;

    public NavigationSlideMenu(MainController mainController) {
        getStylesheets().add(getClass().getResource("/styles/navigation_slide_panel_style.css").toExternalForm());
        getStyleClass().add("navigation_root_node");

        this.mainController = mainController;
        this.setAlignment(Pos.TOP_RIGHT);

        logoImageView = new ImageView(Main.getConfigPropertiesService().getCompanyAppLogoPath());
        VBox.setMargin(logoImageView, new Insets(20.0, 17.0, 10.0, 0.0));

        appNameLabel = new Label("LC 4.0");
        appNameLabel.getStyleClass().add("app_name_label");
        HBox.setMargin(appNameLabel, new Insets(20.0, 12.0, 12.0, 12.0));

        appNameHBox = new HBox();
        appNameHBox.setAlignment(Pos.CENTER_RIGHT);
        appNameHBox.getChildren().add(appNameLabel);


        Duration cycleDuration = Duration.millis(500);

        timelineMin = new Timeline(new KeyFrame(cycleDuration,
                new KeyValue(this.prefWidthProperty(), 70, Interpolator.EASE_BOTH),
                new KeyValue(this.maxWidthProperty(), 70, Interpolator.EASE_BOTH),
                new KeyValue(this.minWidthProperty(), 70, Interpolator.EASE_BOTH)));

        timelineMax = new Timeline(new KeyFrame(cycleDuration,
                new KeyValue(this.prefWidthProperty(), 200, Interpolator.EASE_BOTH),
                new KeyValue(this.maxWidthProperty(), 200, Interpolator.EASE_BOTH),
                new KeyValue(this.minWidthProperty(), 200, Interpolator.EASE_BOTH)));

        // Must run before the next call, because startSceneButton is created there and
        // setSelectedMenuButton would fail on a null item.
        setLargeSlideMenu();
        setSelectedMenuButton(startSceneButton);

    }


    /**
     * Switches between the two layouts. Child index 0 is swapped between the logo and the name
     * box, which relies on setLargeSlideMenu adding the logo first.
     */
    void slideAction() {



        // Clearing drops any style class added elsewhere, leaving only the base button class
        // before the arrow icon is changed.
        slideButton.getStyleClass().clear();
        slideButton.getStyleClass().add("control_button_style");


        // Collapsing: shrink to 70, show the short name instead of the logo, and give the
        // separator a fixed 50 width so it fits the narrow panel.
        if (!slideMode) {
            timelineMin.play();
            slideButton.setStyle("-fx-background-image: url(/assets/icons/double_arrow_right.png);");

            this.getChildren().remove(0);
            this.getChildren().add(0, appNameHBox);

            separatedRegion.setPrefWidth(50.0);
            separatedRegion.setMaxWidth(50.0);

            VBox.setMargin(separatedRegion, new Insets(0.0, 11.0, 16.0, 11.0));
            VBox.setMargin(slideButton, new Insets(0.0, 22.0, 15.0, 0.0));



        } else {
            // Expanding: restore the logo, let the separator fill the width again, then grow to
            // 200.
            slideButton.setStyle("-fx-background-image: url(/assets/icons/double_arrow_left.png);");

            this.getChildren().remove(0);
            this.getChildren().add(0, logoImageView);

            separatedRegion.setPrefWidth(Double.MAX_VALUE);
            separatedRegion.setMaxWidth(Double.MAX_VALUE);

            VBox.setMargin(separatedRegion, new Insets(0.0, 25.0, 16.0, 25.0));
            VBox.setMargin(slideButton, new Insets(0.0, 15.0, 15.0, 0.0));

            timelineMax.play();

        }

        // The same setSmallMode call is made in both directions on every child that is a
        // MenuButtonItem; the spacers, the separator and the slide button fail the instanceof
        // check and are skipped.
        for (Node menuButton : this.getChildren()) {
            if (menuButton instanceof MenuButtonItem) {
                ((MenuButtonItem) menuButton).setSmallMode();
            }
        }
        // Flipped last, so both branches above test the state from before the click.
        slideMode = !slideMode;
    }

    /**
     * Creates the buttons, their handlers, the spacers and the slide button, then fills the
     * children. It is called only from the constructor.
     */
    void setLargeSlideMenu() {

        startSceneButton = new MenuButtonControl(
                I18N.createStringBinding("home_screen", true),
                "/assets/icons/menu_buttons/png/default/home_menu_icon.png",
                "/assets/icons/menu_buttons/png/selected/home_menu_icon.png");

        createProgramButton = new Button();
        createProgramButton.textProperty().bind(I18N.createStringBinding("create_program", true));


        editProgramButton = new Button();
        editProgramButton.textProperty().bind(I18N.createStringBinding("editing_the_program", true));
        // Starts disabled, and nothing in this class enables it.
        editProgramButton.setDisable(true);

        // Order matters: index 0 is create and index 1 is edit, matching the indices the two
        // handlers below pass to setSelectedButtonIndex.
        List<Button> buttonList = new ArrayList<>();
        buttonList.add(createProgramButton);
        buttonList.add(editProgramButton);
        userDirectoryButton = new MenuButtonWithItemsControl(
                I18N.createStringBinding("my_programs", true),
                "/assets/icons/menu_buttons/png/default/user_directory_menu_icon.png",
                "/assets/icons/menu_buttons/png/selected/user_directory_menu_icon.png",
                buttonList);

        baseDirectoryButton = new MenuButtonControl(
                I18N.createStringBinding("base_directory", true),
                "/assets/icons/menu_buttons/png/default/base_directory_menu_icon.png",
                "/assets/icons/menu_buttons/png/selected/base_directory_menu_icon.png");

        sdDirectoryButton = new MenuButtonControl(
                I18N.createStringBinding("programs_from_the_device", true),
                "/assets/icons/menu_buttons/png/default/sd_directory_menu_icon.png",
                "/assets/icons/menu_buttons/png/selected/sd_directory_menu_icon.png");

        usbDeviceButton = new MenuButtonControl(
                I18N.createStringBinding("usb_device", true),
                "/assets/icons/menu_buttons/png/default/usb_device_menu_icon.png",
                "/assets/icons/menu_buttons/png/selected/usb_device_menu_icon.png");

        archiveButton = new MenuButtonControl(
                I18N.createStringBinding("archive", true),
                "/assets/icons/menu_buttons/png/default/archive_menu_icon.png",
                "/assets/icons/menu_buttons/png/selected/archive_menu_icon.png");

        tutorialButton = new MenuButtonControl(
                I18N.createStringBinding("tutorial", true),
                "/assets/icons/menu_buttons/png/default/settings_menu_icon.png",
                "/assets/icons/menu_buttons/png/selected/settings_menu_icon.png");


        settingsButton = new MenuButtonControl(
                I18N.createStringBinding("settings", true),
                "/assets/icons/menu_buttons/png/default/settings_menu_icon.png",
                "/assets/icons/menu_buttons/png/selected/settings_menu_icon.png");

        exitButton = new MenuButtonControl(
                I18N.createStringBinding("exit", true),
                "/assets/icons/menu_buttons/png/default/exit_menu_icon.png",
                "/assets/icons/menu_buttons/png/selected/exit_menu_icon.png");



        // Most navigation handlers first run isCreateProgramSceneClosing and do nothing when the
        // user chose to save; the exit, create and edit handlers skip that check.
        startSceneButton.getMenuButton().setOnAction(event -> {
            if (isCreateProgramSceneClosing()) {
                setSelectedMenuButton(startSceneButton);
                mainController.setStartScreen();
            }
        });


        userDirectoryButton.getMenuButton().setOnAction(event -> {
            if (isCreateProgramSceneClosing()) {
                // -1 marks the group itself as chosen with no sub-button, so
                // isCreateProgramSceneClosing, which needs an index above -1, will not prompt
                // while the list is shown.
                userDirectoryButton.setSelectedButtonIndex(-1);
                setSelectedMenuButton(userDirectoryButton);
                mainController.getUserComplexListController().setSelectedItemProperty(false);
                mainController.setUserComplexListScene();
            }
        });


        createProgramButton.setOnAction(event -> {
            userDirectoryButton.setSelectedButtonIndex(0);
            setSelectedMenuButton(userDirectoryButton);
            // The shared create scene is opened with no selected item here, while the edit handler
            // keeps the current selection.
            mainController.setSelectedItem(null);
            mainController.setCreateNewProgramSceneParent();
        });


        editProgramButton.setOnAction(event -> {
            userDirectoryButton.setSelectedButtonIndex(1);
            setSelectedMenuButton(userDirectoryButton);
            mainController.setCreateNewProgramSceneParent();
        });


        baseDirectoryButton.getMenuButton().setOnAction(event -> {
            if (isCreateProgramSceneClosing()) {
                setSelectedMenuButton(baseDirectoryButton);
                mainController.setMainBaseProgramsListScene();
            }
        });


        sdDirectoryButton.getMenuButton().setOnAction(event -> {
            if (isCreateProgramSceneClosing()) {
                setSelectedMenuButton(sdDirectoryButton);
                mainController.setSdCardDirectoryScene();
            }
        });


        // Here the scene is switched before the selection changes, the reverse of the other
        // handlers.
        usbDeviceButton.getMenuButton().setOnAction(event -> {
            if (isCreateProgramSceneClosing()) {
                mainController.setUsbDeviceSceneParent();
                setSelectedMenuButton(usbDeviceButton);
            }
        });


        archiveButton.getMenuButton().setOnAction(event -> {
            if (isCreateProgramSceneClosing()) {
                setSelectedMenuButton(archiveButton);
                mainController.getUserComplexListController().setSelectedItemProperty(false);
                mainController.setArchiveSceneParent();
            }
        });


        tutorialButton.getMenuButton().setOnAction(event -> {
            if (isCreateProgramSceneClosing()) {
                setSelectedMenuButton(tutorialButton);
            }
        });


        settingsButton.getMenuButton().setOnAction(event -> {
            if (isCreateProgramSceneClosing()) {
                setSelectedMenuButton(settingsButton);
                mainController.setSettingSceneParent();
            }
        });


        exitButton.getMenuButton().setOnAction(event -> {
            setSelectedMenuButton(exitButton);
            mainController.closeApplication();
        });

        // Accepts only drags that carry a string, and only while the button is enabled, and
        // highlights the button as a drop target; the drop itself is handled on the whole panel
        // below.
        usbDeviceButton.setOnDragOver(event -> {
            if (usbDeviceButton.isDisable()) {
                return;
            }

            Dragboard dragboard = event.getDragboard();

            if (dragboard.hasString()) {
                event.acceptTransferModes(TransferMode.COPY);
                usbDeviceButton.setButtonSelectedStyle(true);
            }
        });

        // Removes the drop highlight unless this button is the real selection, so a drag leaving
        // it does not clear an actual selection.
        usbDeviceButton.setOnDragExited(event -> {
            if (!usbDeviceButton.isSelected()) {
                usbDeviceButton.setButtonSelectedStyle(false);
            }
        });


        // The drop handler sits on the panel, so a drop anywhere on the menu saves the dragged
        // programs. The items come from the user list controller's drag source; the dragboard
        // string is only checked for presence.
        this.setOnDragDropped(event -> {

            Dragboard dragboard = event.getDragboard();

            if (dragboard.hasString() && mainController.getUserComplexListController().getDragSource() != null) {
                List<BaseItem<?>> droppedItems = mainController.getUserComplexListController().getDragSource();

                if (droppedItems == null) {
                    return;
                }

                // Every dragged item must be a ComplexModel, otherwise the cast throws
                // ClassCastException.
                List<ComplexModel> saveComplexes = droppedItems.stream().map(item -> (ComplexModel) item).collect(Collectors.toList());
                mainController.saveComplexListToDevice(saveComplexes, false, Main.isMKeyActive());
                // Cleared after saving so a later drop does not save the same items again.
                mainController.getUserComplexListController().dragSourceProperty().set(null);

                event.setDropCompleted(true);
            } else {
                event.setDropCompleted(false);
            }
            event.consume();
        });



        separatedRegion = new Region();
        separatedRegion.getStyleClass().add("separator_region");
        separatedRegion.setMaxWidth(Double.MAX_VALUE);

        // Both spacers grow with priority ALWAYS, so extra height is split between them and the
        // button block stays between the logo at the top and the slide button at the bottom.
        Region region1 = new Region();
        VBox.setVgrow(region1, Priority.ALWAYS);
        Region region2 = new Region();
        VBox.setVgrow(region2, Priority.ALWAYS);

        slideButton = new Button();
        slideButton.getStyleClass().add("control_button_style");
        slideButton.setStyle("-fx-background-image: url(/assets/icons/double_arrow_left.png);");
        VBox.setMargin(slideButton, new Insets(0.0, 15.0, 12.0, 0.0));
        slideButton.setOnAction(event -> {
            slideAction();
        });


        VBox.setMargin(startSceneButton, new Insets(0.0, 0.0, 10.0, 0.0));
        VBox.setMargin(userDirectoryButton, new Insets(0.0, 0.0, 10.0, 0.0));
        VBox.setMargin(baseDirectoryButton, new Insets(0.0, 0.0, 10.0, 0.0));
        VBox.setMargin(sdDirectoryButton, new Insets(0.0, 0.0, 10.0, 0.0));
        VBox.setMargin(usbDeviceButton, new Insets(0.0, 0.0, 10.0, 0.0));
        VBox.setMargin(archiveButton, new Insets(0.0, 0.0, 14.0, 0.0));
        VBox.setMargin(separatedRegion, new Insets(0.0, 25.0, 14.0, 25.0));
        VBox.setMargin(settingsButton, new Insets(0.0, 0.0, 10.0, 0.0));
        VBox.setMargin(exitButton, new Insets(0.0, 0.0, 10.0, 0.0));

        // The logo must stay at index 0, since slideAction replaces child 0 when sliding.
        this.getChildren().addAll(
                logoImageView,
                region1,
                startSceneButton,
                userDirectoryButton,
                baseDirectoryButton,
                sdDirectoryButton,
                usbDeviceButton,
                archiveButton,
                separatedRegion,
                settingsButton,
                exitButton,
                region2,
                slideButton
        );



    }

    /**
     * Items are compared by their current localized text rather than by identity. Example: with
     * settings selected, choosing archive toggles settings off and archive on; choosing settings
     * again changes nothing, because the names match and it is already selected.
     */
    public void setSelectedMenuButton(MenuButtonItem currentMenuButton) {

        if (selectedMenuButton != null) {

            if (!selectedMenuButton.getNameStringBinding().get().equals(currentMenuButton.getNameStringBinding().get())) {

                // -2 clears the group's sub-button mark when another item is chosen; like -1, it
                // fails the above -1 test in isCreateProgramSceneClosing.
                if (selectedMenuButton instanceof MenuButtonWithItemsControl) {
                    ((MenuButtonWithItemsControl) selectedMenuButton).setSelectedButtonIndex(-2);
                }

                // toggles the previously selected button back to unselected
                selectedMenuButton.setSelected();
            }
        }

        selectedMenuButton = currentMenuButton;

        // setSelected is called only when the item is not already selected, so re-selecting the
        // same item keeps it highlighted.
        if (!selectedMenuButton.isSelected()) {
            selectedMenuButton.setSelected();

        }
    }



    // Asks whether to save an unfinished program before leaving the create/edit scene;
    // returns false when the save action was chosen, so navigation is skipped.
    private boolean isCreateProgramSceneClosing() {

        // Prompts only when the create or edit sub-button is active (index 0 or 1), the frequency
        // table holds at least one row and the scene controller reports that a check is needed; in
        // every other case navigation is allowed at once.
        if (selectedMenuButton == userDirectoryButton &&
                userDirectoryButton.getSelectedButtonIndex() > -1 &&
                mainController.getCreateNewProgramSceneController().getFrequency_model_table_view().getItems().size() > 0 &&
                mainController.getCreateNewProgramSceneController().isNeedToCheck()) {
            YesNoDialog yesNoDialog = new YesNoDialog(I18N.createStringBinding("save", true), I18N.createStringBinding("do_not_save_new_program_alert", true));
            // showAndWait blocks the handler until the dialog closes, so the result is read only
            // after the user answers.
            yesNoDialog.showAndWait();

            if (yesNoDialog.isResult()) {
                mainController.getCreateNewProgramSceneController().saveProgramAction(true);
                return false;
            } else {
                // Declining the save lets navigation proceed without saving.
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Lets other code trigger a menu item as if it were clicked; with checkScene false, the save
     * prompt here is skipped.
     */
    public void menuButtonFire(MenuButtonItem menuButtonItem, boolean checkScene) {

        // Choosing save in the check keeps the user on the editing scene, so the button is not
        // fired.
        if (checkScene && !isCreateProgramSceneClosing()) {
            return;
        }
        // fire() runs the same action handler a click would, including any check that handler
        // performs itself.
        menuButtonItem.getMenuButton().fire();
    }

    /**
     * The two sub-buttons of the user directory group; the edit button starts disabled.
     */
    public Button getCreateProgramButton() {
        return createProgramButton;
    }

    public Button getEditProgramButton() {
        return editProgramButton;
    }

    public MenuButtonControl getStartSceneButton() {
        return startSceneButton;
    }

    /**
     * This class sets the group's sub-button index to -1 for the list, 0 for create, 1 for edit
     * and -2 when another item is chosen.
     */
    public MenuButtonWithItemsControl getUserDirectoryButton() {
        return userDirectoryButton;
    }

    public MenuButtonControl getBaseDirectoryButton() {
        return baseDirectoryButton;
    }

    public MenuButtonControl getSdDirectoryButton() {
        return sdDirectoryButton;
    }

    /**
     * This button is also highlighted during string drags over it.
     */
    public MenuButtonControl getUsbDeviceButton() {
        return usbDeviceButton;
    }

    public MenuButtonControl getArchiveButton() {
        return archiveButton;
    }

    public MenuButtonControl getSettingsButton() {
        return settingsButton;
    }
}
