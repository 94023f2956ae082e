/*
 * Runs the screen that lists complexes as cards and, once one is opened, shows its programs in a
 * table with bulk option controls below it. The toolbar in control_panel is rebuilt for each
 * screen based on the title text, and its buttons act on the ticked items. When
 * selectedComplexModel is null they act on the card list; otherwise they act on the program table.
 * selectedItemProperty and selectedItemsCountProperty are shared with the table service and drive
 * button enabling and the size and count labels. setBaseItemController has to run after
 * initialize, because it builds the program table, its option panel and the keyboard shortcuts;
 * storage and device work goes through the main controller.
 */
package Controllers;

import Comparators.OrderNumberComparator;

import Controllers.Cells.BaseItemCardNodeCellFactory;

import Controls.CustomImageButtonControl;
import Controls.OptionalsBoxControl;

import Converters.ComPortDevice.ComPortDevice;
import Converters.Z4.BinConverter;

import Data.Helpers.FrequencyModelService;
import Data.Helpers.ProgramModelService;
import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;
import Data.Services.FrequencyService;

import Dialogs.AddProgramDialog;
import Dialogs.CompilingProgramsDialog;
import Dialogs.CustomChoiceDialog;
import Dialogs.MailerDialog;
import Dialogs.NewComplexDialog;
import Dialogs.RenameDialog;
import Dialogs.YesNoDialog;

import Enums.CheckBoxStates;
import Enums.DeviceType;
import Enums.ItemType;

import FlowListViewController.FlowListView;

import Helpers.ContextMenuService;
import Helpers.I18N;
import Helpers.SaveLoadItemsService;
import Helpers.SnackBarService;
import Helpers.StaticHelpers;
import Helpers.TableViewService;
import Helpers.TextFormatterService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import sample.Main;

/**
 * Implements Initializable so that FXMLLoader calls initialize after it has injected control_panel
 * and user_complex_list_root_node.
 */
public class UserComplexListController implements Initializable {

  /**
   * Toolbar row. The set...ControlPanel methods empty it and refill it, so a button appears only
   * in the panels that list it.
   */
  @FXML private HBox control_panel;
  /**
   * Holds either the card list parent or the program table box. setSelectedComplexModel and
   * backButtonAction swap one for the other.
   */
  @FXML private VBox user_complex_list_root_node;

  /**
   * Ticks or clears every card. setSelectedComplexModel hides it while a complex is open, and
   * backButtonAction shows it again.
   */
  private CheckBox selectAllCheckBox;
  private Button loadFromFileButton;
  private Button saveToFileButton;
  private Button saveToArchiveButton;
  private Button deleteItemButton;
  private Button mergeButton;
  private Button compileButton;
  private Button duplicateItemButton;
  private Button copyItemButton;
  private Button restoreItemButton;
  private Button saveToDeviceButton;
  private Button sortingButton;
  private Button programToComplexButton;
  private Button mailSenderButton;
  private Button copyProgramButton;
  private Button loadSessionsButton;
  private Button saveSessionButton;
  private Button upProgramButton;
  private Button downProgramButton;
  private ImageView lineImageView1;
  private ImageView lineImageView2;
  private ImageView lineImageView3;
  private ImageView lineImageView4;
  private Label sizeInformationLabel;
  private Label countInformationLabel;
  /**
   * Controller of the card list loaded from FXML in initialFlowListView. Its items are the cards
   * that the card-mode branches read and change.
   */
  private FlowListView<BaseItem<?>> complexFlowListController;
  /**
   * Null means the card list is shown. Otherwise it is the open complex, and nearly every handler
   * branches on this. For stored user complexes it is a shown copy made by getShownCopy, not the
   * stored object.
   */
  private BaseItem<?> selectedComplexModel = null;
  /**
   * Root node of the FXML card list. initialize adds it to the root node only when it is non-null.
   */
  private ScrollPane complexFlowListParent;
  /**
   * Stays null until setBaseItemController builds it through the table service, so table-mode code
   * must not run before that.
   */
  private TableView<BaseItem<?>> programModelTableView = null;
  /**
   * Created once in setBaseItemController. Being non-null also marks that the one-time table and
   * shortcut setup has been done.
   */
  private TableViewService tableViewService = null;
  private VBox programModelTableViewBox;
  /**
   * Source of the main controller. getMainController returns null until this field is set.
   */
  private BaseItemListSceneController baseItemController = null;
  /**
   * True while at least one item is ticked in the current view. Most toolbar buttons have their
   * disable property bound to its negation, and loadFromFileButton is bound to it directly.
   */
  private final SimpleBooleanProperty selectedItemProperty =
      new SimpleBooleanProperty(false); // selectedItem
  /**
   * Number of ticked items in the current view. Merge needs at least 2, saving a session from the
   * card list needs exactly 1, and its listener rewrites the count and size labels.
   */
  private final SimpleIntegerProperty selectedItemsCountProperty =
      new SimpleIntegerProperty(0); // selectedItemCount
  /**
   * Placed at index 0 of the title box when a complex opens. Its action is set in
   * setBaseItemController.
   */
  private Button backButton;
  /**
   * Identifies the screen. Branches compare it with I18N.get results for keys such as my_programs,
   * archive, SD_directory and usb_device, so it must hold the same localized text those calls
   * return.
   */
  private final SimpleStringProperty titleTextProperty =
      new SimpleStringProperty(""); // title text
  /**
   * Shortcut combinations matched in the key handlers of the table and the card list. Each one
   * requires Control held down.
   */
  private final KeyCombination keyCombinationCtrlC =
      new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
  private final KeyCombination keyCombinationCtrlV =
      new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
  private final KeyCombination keyCombinationCtrlA =
      new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);
  // Drag and drop
  private final ObjectProperty<List<BaseItem<?>>> dragSource = new SimpleObjectProperty<>();
  /**
   * Numbered session menus built in initialize. The number picked is handed to loadSessionAction
   * or saveSessionAction as the session id.
   */
  ContextMenu loadSessionsActionContextMenu;
  ContextMenu saveSessionsActionContextMenu;
  /**
   * Option boxes under the program table. Each listener writes the chosen value into every
   * frequency of every shown program, not only the ticked ones, and checkOptionalButton sets them
   * back from the data.
   */
  OptionalsBoxControl polarityOptionalBox;
  OptionalsBoxControl outputTypeThirdChannelOptionalBox;
  OptionalsBoxControl outputTypeSecondChannelOptionalBox;
  OptionalsBoxControl outputTypeForTwoChannelsOptionalBox;
  /**
   * Holds the label and the text field for the polarity reversal time, beside the polarity box.
   */
  final VBox polarityVBox = new VBox();
  /**
   * Holds the open complex's polarity percent time as text such as "45%". The model gets each
   * edit, and the value is stored when the field loses focus.
   */
  final TextField timeForPolarityTextField = new TextField();

  // CustomImageButtonButton
  CustomImageButtonControl eleventhFrequencyButton;
  /**
   * Toggle buttons for bulk edits to the second channel and to polarity. Their listeners act only
   * when they become selected, so deselecting leaves the data as it is.
   */
  CustomImageButtonControl thirtyThreeFrequencyButton;
  CustomImageButtonControl autoChangePolarityButton;
  CustomImageButtonControl duplicateFrequencyButton;

  /**
   * Containers of the option panel. updateOptionalsBox may empty and refill them, so they are kept
   * as fields rather than built locally.
   */
  final VBox allItemsOutputSecondChannelTypeBox = new VBox();
  final VBox allItemsOutputThirdChannelTypeBox = new VBox();
  final HBox allOptionalsPanelBox = new HBox();
  final HBox allItemsPolarityBox = new HBox();
  final VBox forOnePatientBox = new VBox(14);
  final CheckBox forOnePatientCheckBox = new CheckBox();
  final Label outputThirdTypeLabel = new Label();

  final Label outputSecondTypeLabel = new Label();

  /**
   * Builds every toolbar button, tooltip, binding and handler before baseItemController exists.
   * For that reason the main controller is reached only inside handlers and listeners, at event
   * time, never directly here.
   */
  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // Setting root node
    VBox.setVgrow(user_complex_list_root_node, Priority.ALWAYS);

    // Control panel initialising
    selectAllCheckBox = new CheckBox();
    selectAllCheckBox.getStyleClass().add("selected_all_checkbox_new");

    // Four separate ImageView instances are needed because a JavaFX node can have only one parent,
    // and each separator sits at its own place in the toolbar.
    lineImageView1 = new ImageView("/assets/icons/line.png");
    lineImageView2 = new ImageView("/assets/icons/line.png");
    lineImageView3 = new ImageView("/assets/icons/line.png");
    lineImageView4 = new ImageView("/assets/icons/line.png");

    loadFromFileButton = new Button();
    saveToFileButton = new Button();
    saveToArchiveButton = new Button();
    deleteItemButton = new Button();
    mergeButton = new Button();
    compileButton = new Button();
    duplicateItemButton = new Button();
    copyItemButton = new Button();
    restoreItemButton = new Button();
    saveToDeviceButton = new Button();
    sortingButton = new Button();
    programToComplexButton = new Button();
    copyProgramButton = new Button();
    mailSenderButton = new Button();
    loadSessionsButton = new Button();
    saveSessionButton = new Button();
    upProgramButton = new Button();
    downProgramButton = new Button();
    sizeInformationLabel = new Label();
    sizeInformationLabel.getStyleClass().add("item_information_label");

    countInformationLabel = new Label();
    countInformationLabel.getStyleClass().add("item_information_label");
    // Setting tooltips

    Tooltip loadFromFileButtonToolTip = new Tooltip();
    loadFromFileButtonToolTip.getStyleClass().add("tooltip_style");
    // The tooltip text is bound to an I18N binding rather than set once, so it follows the binding
    // when the language text changes.
    loadFromFileButtonToolTip.textProperty().bind(I18N.createStringBinding("import", true));

    Tooltip saveToFileButtonToolTip = new Tooltip();
    saveToFileButtonToolTip.getStyleClass().add("tooltip_style");
    saveToFileButtonToolTip.textProperty().bind(I18N.createStringBinding("save_to_file", true));

    Tooltip saveToArchiveButtonToolTip = new Tooltip();
    saveToArchiveButtonToolTip.getStyleClass().add("tooltip_style");
    saveToArchiveButtonToolTip.textProperty().bind(I18N.createStringBinding("to_archive", true));

    Tooltip deleteItemButtonToolTip = new Tooltip();
    deleteItemButtonToolTip.getStyleClass().add("tooltip_style");
    deleteItemButtonToolTip.textProperty().bind(I18N.createStringBinding("delete_selected", true));

    Tooltip mergeItemButtonToolTip = new Tooltip();
    mergeItemButtonToolTip.getStyleClass().add("tooltip_style");
    mergeItemButtonToolTip.textProperty().bind(I18N.createStringBinding("merge", true));

    Tooltip compileItemButtonToolTip = new Tooltip();
    compileItemButtonToolTip.getStyleClass().add("tooltip_style");
    compileItemButtonToolTip.textProperty().bind(I18N.createStringBinding("compile", true));

    Tooltip duplicateItemButtonToolTip = new Tooltip();
    duplicateItemButtonToolTip.getStyleClass().add("tooltip_style");
    duplicateItemButtonToolTip.textProperty().bind(I18N.createStringBinding("duplicate", true));

    Tooltip copyItemButtonToolTip = new Tooltip();
    copyItemButtonToolTip.getStyleClass().add("tooltip_style");
    copyItemButtonToolTip.textProperty().bind(I18N.createStringBinding("copy", true));

    Tooltip restoreItemButtonToolTip = new Tooltip();
    restoreItemButtonToolTip.getStyleClass().add("tooltip_style");
    restoreItemButtonToolTip.textProperty().bind(I18N.createStringBinding("restore", true));

    Tooltip saveToDeviceButtonToolTip = new Tooltip();
    saveToDeviceButtonToolTip.getStyleClass().add("tooltip_style");
    saveToDeviceButtonToolTip.textProperty().bind(I18N.createStringBinding("save_to_device", true));

    Tooltip sortingButtonToolTip = new Tooltip();
    sortingButtonToolTip.getStyleClass().add("tooltip_style");
    sortingButtonToolTip.textProperty().bind(I18N.createStringBinding("sort", true));

    Tooltip programToComplexButtonToolTip = new Tooltip();
    programToComplexButtonToolTip.getStyleClass().add("tooltip_style");
    programToComplexButtonToolTip.textProperty().bind(I18N.createStringBinding("decompilation", true));

    Tooltip copyProgramButtonToolTip = new Tooltip();
    copyProgramButtonToolTip.getStyleClass().add("tooltip_style");
    // Uses the same "copy" text as copyItemButton. The two buttons appear in different panels.
    copyProgramButtonToolTip.textProperty().bind(I18N.createStringBinding("copy", true));

    Tooltip mailSenderButtonToolTip = new Tooltip();
    mailSenderButtonToolTip.getStyleClass().add("tooltip_style");
    mailSenderButtonToolTip.textProperty().bind(I18N.createStringBinding("send_by_email", true));

    Tooltip loadSessionsButtonToolTip = new Tooltip();
    loadSessionsButtonToolTip.getStyleClass().add("tooltip_style");
    loadSessionsButtonToolTip.textProperty().bind(I18N.createStringBinding("load_sessions", true));

    Tooltip addSessionButtonToolTip = new Tooltip();
    addSessionButtonToolTip.getStyleClass().add("tooltip_style");
    addSessionButtonToolTip.textProperty().bind(I18N.createStringBinding("add_session", true));

    loadFromFileButton.setTooltip(loadFromFileButtonToolTip);
    saveToFileButton.setTooltip(saveToFileButtonToolTip);
    saveToArchiveButton.setTooltip(saveToArchiveButtonToolTip);
    deleteItemButton.setTooltip(deleteItemButtonToolTip);
    mergeButton.setTooltip(mergeItemButtonToolTip);
    compileButton.setTooltip(compileItemButtonToolTip);
    duplicateItemButton.setTooltip(duplicateItemButtonToolTip);
    copyItemButton.setTooltip(copyItemButtonToolTip);
    restoreItemButton.setTooltip(restoreItemButtonToolTip);
    saveToDeviceButton.setTooltip(saveToDeviceButtonToolTip);
    sortingButton.setTooltip(sortingButtonToolTip);
    programToComplexButton.setTooltip(programToComplexButtonToolTip);
    copyProgramButton.setTooltip(copyProgramButtonToolTip);
    mailSenderButton.setTooltip(mailSenderButtonToolTip);
    loadSessionsButton.setTooltip(loadSessionsButtonToolTip);
    saveSessionButton.setTooltip(addSessionButtonToolTip);
    // Set styles

    // Control buttons initialising

    loadFromFileButton.getStyleClass().add("control_button_style");
    saveToFileButton.getStyleClass().add("control_button_style");
    saveToArchiveButton.getStyleClass().add("control_button_style");
    deleteItemButton.getStyleClass().add("control_button_style");
    mergeButton.getStyleClass().add("control_button_style");
    compileButton.getStyleClass().add("control_button_style");
    duplicateItemButton.getStyleClass().add("control_button_style");
    copyItemButton.getStyleClass().add("control_button_style");
    restoreItemButton.getStyleClass().add("control_button_style");
    saveToDeviceButton.getStyleClass().add("control_button_style");
    sortingButton.getStyleClass().add("control_button_style");
    programToComplexButton.getStyleClass().add("control_button_style");
    copyProgramButton.getStyleClass().add("control_button_style");
    mailSenderButton.getStyleClass().add("control_button_style");
    loadSessionsButton.getStyleClass().add("control_button_style");
    saveSessionButton.getStyleClass().add("control_button_style");
    upProgramButton.getStyleClass().add("control_button_style");
    downProgramButton.getStyleClass().add("control_button_style");


    // Each button gets its icon through an inline background-image style, on top of the shared
    // style class added above.
    saveToFileButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/file_save.png)");
    loadFromFileButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/upload.png)");
    deleteItemButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/delete.png)");
    saveToArchiveButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/archive.png)");
    duplicateItemButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/duplicate.png)");
    copyItemButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/copy.png)");
    mergeButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/merge.png)");
    compileButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/compile.png)");
    restoreItemButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/restore.png)");
    saveToDeviceButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/save_to_device.png)");
    sortingButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/sorting.png)");

    programToComplexButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/decompilation.png)");

    copyProgramButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/copy.png)");
    mailSenderButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/email.png)");
    loadSessionsButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/load_sessions.png)");
    saveSessionButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/add_session.png)");
    upProgramButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/up_arrow.png)");
    downProgramButton.setStyle(
        "-fx-background-image: url(/assets/icons/control_panel_icons/down_arrow.png)");

    // Enabled only while nothing is ticked, the opposite of the buttons below. Loading therefore
    // never mixes with a pending selection.
    loadFromFileButton.disableProperty().bind(selectedItemProperty);

    saveToFileButton.disableProperty().bind(selectedItemProperty.not());
    deleteItemButton.disableProperty().bind(selectedItemProperty.not());
    saveToArchiveButton.disableProperty().bind(selectedItemProperty.not());
    duplicateItemButton.disableProperty().bind(selectedItemProperty.not());
    copyItemButton.disableProperty().bind(selectedItemProperty.not());
    // Merge needs at least two ticked items. With a count of 0 or 1 the button stays disabled.
    mergeButton.disableProperty().bind(selectedItemsCountProperty.lessThan(2));
    programToComplexButton.disableProperty().bind(selectedItemProperty.not());
    copyProgramButton.disableProperty().bind(selectedItemProperty.not());
    upProgramButton.disableProperty().bind(selectedItemProperty.not());
    downProgramButton.disableProperty().bind(selectedItemProperty.not());
    mailSenderButton.disableProperty().bind(selectedItemProperty.not());

    // Each menu gets 5 numbered entries from the service. The load menu passes true and the save
    // menu passes false for the service's flag.
    loadSessionsActionContextMenu =
        ContextMenuService.creatNumerationListMenu(
            loadSessionsButton, 5, true, this::loadSessionAction);
    saveSessionsActionContextMenu =
        ContextMenuService.creatNumerationListMenu(
            saveSessionButton, 5, false, this::saveSessionAction);
    // Caps the menu height at 300px so the numbered entries do not stretch past it.
    saveSessionsActionContextMenu.setStyle("-fx-max-height: 300px;");
    loadSessionsActionContextMenu.setStyle("-fx-max-height: 300px;");

    // When the last selection is cleared, the main controller must also forget the program that was
    // ticked. A complex set there to be opened next (search, back from the editor) is kept.
    selectedItemProperty.addListener(
        (observable, oldValue, newValue) -> {
          if (!newValue && getMainController().getSelectedItem() instanceof ProgramModel) {
            getMainController().setSelectedItem(null);
          }
        });

    // Runs only when the count changes. It rebinds both labels to fresh I18N bindings built from
    // the current ticks.
    selectedItemsCountProperty.addListener(
        (observable, oldValue, newValue) -> {
          int selectedItemsSize = 0;
          // In table mode the count is the ticked rows and the size is the sum of their bin sizes.
          // Every table row is cast to ProgramModel.
          if (selectedComplexModel != null) {
            List<BaseItem<?>> selectedList =
                programModelTableView.getItems().stream()
                    .filter(BaseItem::isSelect)
                    .collect(Collectors.toList());
            countInformationLabel
                .textProperty()
                .bind(
                    I18N.createStringBinding(
                        "selected_programs_is", true, selectedList.size()));

            selectedItemsSize =
                selectedList.stream()
                    .map(item -> (ProgramModel) item)
                    .mapToInt(ProgramModelService::getBinSize)
                    .sum();
          } else {
            // In card mode the label counts programs, not complexes. Two ticked complexes with 3
            // and 4 programs show 7, and the size sums the bin sizes of all 7.
            List<BaseItem<?>> selectedList =
                complexFlowListController.getItems().stream()
                    .filter(BaseItem::isSelect)
                    .collect(Collectors.toList());
            int selectedPrograms = 0;
            for (BaseItem<?> baseItem : selectedList) {
              selectedPrograms += baseItem.getChildList().size();
              selectedItemsSize +=
                  baseItem.getChildList().stream()
                      .map(item -> (ProgramModel) item)
                      .mapToInt(ProgramModelService::getBinSize)
                      .sum();
            }
            countInformationLabel
                .textProperty()
                .bind(
                    I18N.createStringBinding(
                        "selected_programs_is", true, selectedPrograms));
          }
          // Integer division by 255 gives the percentage shown. A size of 12790 shows "50%" full.
          // A size of 30000 is over the limit and shows "17%" overflow, from (30000 - 25580) / 255
          // = 17.
          if (selectedItemsSize > 25580) {
            sizeInformationLabel
                .textProperty()
                .bind(
                    I18N.createStringBinding(
                        "the_data_packet_is_overflow_on",
                        true,
                        (selectedItemsSize - 25580) / 255 + "%"));
          } else {
            sizeInformationLabel
                .textProperty()
                .bind(
                    I18N.createStringBinding(
                        "the_data_packet_is_full_on", true, (selectedItemsSize) / 255 + "%"));
          }
        });

    // Initialise complex FlowListView
    initialFlowListView();

    // Back button initialisation

    backButton = new Button();
    backButton.getStyleClass().add("back_button");
    // Right margin of 12 separates the back button from the title next to it once it is inserted
    // into the title box.
    HBox.setMargin(backButton, new Insets(0, 12, 0, 0));

    // Create sorting context menu
    ContextMenu sortingMenu = createSortingContextMenu();

    sortingButton.setOnAction(event -> ContextMenuService.showContextMenu(sortingButton, sortingMenu));

    selectAllCheckBox.setOnAction(
        actionEvent -> {
          // Ticks or clears every card to match the check box, and counts them for Merge.
          complexFlowListController
              .getItems()
              .forEach(baseItem -> baseItem.setSelect(selectAllCheckBox.isSelected()));
          // Recomputes the count before setting selectedItemProperty, so the count listener has
          // already rewritten the labels when the buttons re-enable.
          checkSelectedItemCount();
          selectedItemProperty.set(selectAllCheckBox.isSelected());
          // Redraws the cards so their check boxes show the new tick state set on the models.
          complexFlowListController.refresh();
        });

    // In card mode every ticked card is saved. In table mode the user is asked for a name, and a
    // renamed copy of the open complex is saved while the open complex keeps its name.
    saveToDeviceButton.setOnAction(
        actionEvent -> {
          List<ComplexModel> selectedComplexList = new ArrayList<>();
          if (selectedComplexModel == null) {
            selectedComplexList =
                complexFlowListController.getItems().stream()
                    .filter(BaseItem::isSelect)
                    .map(baseItem -> (ComplexModel) baseItem)
                    .collect(Collectors.toList());
          } else {
            if (selectedComplexModel instanceof ComplexModel) {
              RenameDialog renameDialog =
                  new RenameDialog(selectedComplexModel.getLocaleName(), "", "", "");
              renameDialog.showAndWait();
              // An empty name from the dialog cancels the save, because the list then stays empty
              // and the check below skips the call.
              if (!renameDialog.getCurrentName().isEmpty()) {
                ComplexModel savedComplex =
                    new ComplexModel((ComplexModel) selectedComplexModel, true);
                savedComplex.setName(renameDialog.getCurrentName());
                selectedComplexList.add(savedComplex);
              }
            }
          }
          // The second argument is false here and true in the restore handler. The third comes
          // from Main.isMKeyActive at click time.
          if (selectedComplexList.size() > 0) {
            getMainController()
                .saveComplexListToDevice(selectedComplexList, false, Main.isMKeyActive());
          }
        });

    saveSessionButton.setOnAction(
            actionEvent ->
                    ContextMenuService.showContextMenu(saveSessionButton, saveSessionsActionContextMenu));
    loadSessionsButton.setOnAction(
            actionEvent ->
                    ContextMenuService.showContextMenu(
                            loadSessionsButton, loadSessionsActionContextMenu));

    saveToFileButton.setOnAction(actionEvent -> saveToFileAction());

    // Set load button action
    loadFromFileButton.setOnAction(actionEvent -> loadFileAction());


    // The confirmation text depends on the view and on whether the screen is the USB device. The
    // count in the message comes from the live filtered list.
    deleteItemButton.setOnAction(
        event -> {
          List<BaseItem<?>> selectedItems;
          StringBinding messageText;
          if (selectedComplexModel == null) {
            // selectedItems is a live filtered view over the items, so it shrinks as ticked items
            // are removed from the list behind it.
            selectedItems = complexFlowListController.getItems().filtered(BaseItem::isSelect);
            if (titleTextProperty.get().equals(I18N.get("usb_device", true))) {
              messageText =
                  I18N.createStringBinding(
                      "complexes_delete_from_device_alert", true, selectedItems.size());
            } else {
              messageText =
                  I18N.createStringBinding(
                      "complexes_delete_alert", true, selectedItems.size());
            }
          } else {
            selectedItems = programModelTableView.getItems().filtered(BaseItem::isSelect);
            if (titleTextProperty.get().equals(I18N.get("usb_device", true))) {
              messageText =
                  I18N.createStringBinding(
                      "programs_delete_from_device_alert", true, selectedItems.size());
            } else {
              messageText =
                  I18N.createStringBinding("programs_delete_alert", true, selectedItems.size());
            }
          }

          YesNoDialog yesNoDialog =
              new YesNoDialog(I18N.createStringBinding("delete_selected", true), messageText);
          yesNoDialog.showAndWait();
          if (yesNoDialog.isResult()) {
            // The count is read before removal, because the live filtered view is empty once the
            // items are gone.
            int selectedCount = selectedItems.size();
            if (selectedComplexModel == null) {
              if (titleTextProperty.get().equals(I18N.get("my_programs", true))
                  || titleTextProperty.get().equals(I18N.get("archive", true))) {
                // For my programs and archive, the stored user list is updated first and the cards
                // are dropped after it. The snack bar reports the count captured earlier.
                baseItemController.getMainController().removeItemsFromUserList(selectedItems);
                complexFlowListController.getItems().removeAll(selectedItems);
                getMainController()
                    .getSnackBarService()
                    .getInformationSnackBar(
                        I18N.get("selected_complexes_were_deleted", false, selectedCount));
              }

              if (titleTextProperty.get().equals(I18N.get("usb_device", true))) {
                // True when every card is ticked. Example: 4 of 4 ticked passes true to the device
                // delete, 3 of 4 passes false.
                boolean removeAll =
                    selectedItems.size() == complexFlowListController.getItems().size();
                long startTime = System.currentTimeMillis();
                getMainController()
                    .deleteSelectedComplexesFromDevice(
                        selectedItems.stream()
                            .map(item -> (ComplexModel) item)
                            .collect(Collectors.toList()),
                        removeAll);
                // Prints the elapsed milliseconds of the device delete.
                System.out.println(
                    "Restoring time is " + (System.currentTimeMillis() - startTime));
                complexFlowListController.getItems().removeAll(selectedItems);
                complexFlowListController.refresh();
              }
            } else {
              if (titleTextProperty.get().equals(I18N.get("my_programs", true))
                  || titleTextProperty.get().equals(I18N.get("archive", true))) {
                // The programs are removed from the stored list and from the open complex. When
                // none are left, the complex's child count is reset as well.
                baseItemController.getMainController().removeItemsFromUserList(selectedItems);
                selectedComplexModel.getChildList().removeIf(BaseItem::isSelect);

                if (selectedComplexModel.getChildList().size() == 0) {
                  ((ComplexModel) selectedComplexModel).resetChildCount();
                }
              }
              if (titleTextProperty.get().equals(I18N.get("usb_device", true))) {
                // remove selected programs from the selected complex
                selectedComplexModel.getChildList().removeIf(BaseItem::isSelect);
                // On the device, the whole updated complex is written back after its ticked
                // programs are dropped.
                getMainController()
                    .updateComplexModelInDevice((ComplexModel) selectedComplexModel);
              }

              // The ticked rows leave the table in every table-mode case. The subtitle then shows
              // what remains, e.g. 3 rows give "3 " plus the localized quantity word for 3.
              programModelTableView.getItems().removeIf(BaseItem::isSelect);
              programModelTableView.refresh();
              int childCount = programModelTableView.getItems().size();
              baseItemController
                  .getScreenSubTitleLabel()
                  .setText(
                      childCount
                          + " "
                          + I18N.get(StaticHelpers.getQuantityString("program", childCount), false));
            }
            // Clears the header check box state, the select-all box and both selection properties,
            // because nothing stays ticked after a delete.
            tableViewService.setCheckBoxState(CheckBoxStates.UnSelected);
            selectAllCheckBox.setSelected(false);
            selectedItemProperty.set(false);
            selectedItemsCountProperty.setValue(0);
          }
        });

    // In card mode the ticked complexes are mailed. In table mode one copy of the whole open
    // complex is sent, and nothing happens when no program is ticked.
    mailSenderButton.setOnAction(
        actionEvent -> {
          List<BaseItem<?>> selectedItems;
          if (selectedComplexModel == null) {
            selectedItems = complexFlowListController.getItems().filtered(BaseItem::isSelect);
          } else {
            FilteredList<BaseItem<?>> filteredProgramList =
                programModelTableView.getItems().filtered(BaseItem::isSelect);
            if (filteredProgramList.isEmpty()) {
              return;
            }
            selectedItems = new ArrayList<>();
            selectedItems.add(new ComplexModel((ComplexModel) selectedComplexModel, true));
          }
          MailerDialog mailerDialog = new MailerDialog(selectedItems, getMainController());
          mailerDialog.showAndWait();
        });

    // The dialog is opened with show, not showAndWait, so the refresh runs right away rather than
    // after the dialog closes.
    copyProgramButton.setOnAction(
        actionEvent -> {
          AddProgramDialog addDialog =
              new AddProgramDialog(
                  programModelTableView.getItems().stream()
                      .filter(BaseItem::isSelect)
                      .collect(Collectors.toList()),
                  getMainController());
          addDialog.show();
          programModelTableView.refresh();
        });

    copyItemButton.setOnAction(
        actionEvent -> {
          // The binding is removed so the button can be disabled for the length of the handler. It
          // is bound again at the end.
          copyItemButton.disableProperty().unbind();
          copyItemButton.setDisable(true);
          if (selectedComplexModel == null) {
            // Each ticked card is copied, and loadProgramsFromDevice fills a copy's programs only
            // on the USB screen when its loaded list differs from its child count. The copies are
            // then stored in the user list.
            List<BaseItem<?>> selectedItems =
                complexFlowListController.getItems().stream()
                    .filter(BaseItem::isSelect)
                    .map(item -> new ComplexModel((ComplexModel) item, false))
                    .collect(Collectors.toList());
            for (BaseItem<?> baseItem : selectedItems) {
              loadProgramsFromDevice((ComplexModel) baseItem);
            }
            baseItemController
                .getMainController()
                .addComplexListToUserComplexList(
                    selectedItems.stream()
                        .map(item -> (ComplexModel) item)
                        .collect(Collectors.toList()));
            getMainController()
                .getSnackBarService()
                .getInformationSnackBar(
                    I18N.get(
                        "selected_complexes_have_been_saved_in_user_folder",
                        false,
                        selectedItems.size()));
            // New cards are added here only on my programs. On other screens the copies are stored
            // but not shown in the current list.
            if (titleTextProperty.get().equals(I18N.get("my_programs", true))) {
              complexFlowListController.getItems().addAll(selectedItems);
            }
          } else {
            List<BaseItem<?>> selectedItems =
                programModelTableView.getItems().stream().filter(BaseItem::isSelect).collect(Collectors.toList());
            AddProgramDialog addDialog = new AddProgramDialog(selectedItems, getMainController());
            addDialog.show();
          }
          copyItemButton.disableProperty().bind(selectedItemProperty.not());
        });

    duplicateItemButton.setOnAction(
        event -> {
          if (selectedComplexModel == null) {
            // Null outside my programs, which leaves the card-mode branch with nothing to add.
            List<ComplexModel> selectedItems = null;
            // Duplicating is only done on the my-programs screen.
            if (titleTextProperty
                .get()
                .equals(I18N.get("my_programs", true))) {
              // Each copy is built from the original and the localized "copy" text. The copies are
              // stored first and then appended as cards.
              selectedItems =
                  complexFlowListController.getItems().filtered(BaseItem::isSelect).stream()
                      .map(
                          item -> new ComplexModel((ComplexModel) item, I18N.get("copy", false)))
                      .collect(Collectors.toList());
            }
            if (selectedItems != null) {
              baseItemController.getMainController().addComplexListToUserComplexList(selectedItems);
              complexFlowListController.getItems().addAll(selectedItems);
            }

          } else {
            if (titleTextProperty
                .get()
                .equals(I18N.get("my_programs", true))) {
              // Program copies go through addProgramListToProgramTableView, which also stores them
              // unless the open complex is a device complex.
              List<ProgramModel> selectedItems =
                  programModelTableView.getItems().filtered(BaseItem::isSelect).stream()
                      .map(
                          item -> new ProgramModel((ProgramModel) item, I18N.get("copy", false)))
                      .collect(Collectors.toList());
              addProgramListToProgramTableView(selectedItems);
            }
          }
        });

    // Moves the ticked items to the archive by changing their item type, then removes them from
    // the current view.
    saveToArchiveButton.setOnAction(
        event -> {
          if (selectedComplexModel == null) {
            List<BaseItem<?>> selectedItems =
                complexFlowListController.getItems().stream()
                    .filter(BaseItem::isSelect)
                    .collect(Collectors.toList());
            // Empty complexes are refused. Example: with 3 ticked and one empty, a warning is
            // shown and the other 2 are archived.
            if (selectedItems.stream().anyMatch(item -> item.getChildList().size() == 0)) {
              getMainController()
                  .getSnackBarService()
                  .getWarningSnackBar(
                      I18N.get("you_cannot_send_an_empty_complex_to_the_archive", false));
              selectedItems =
                  selectedItems.stream()
                      .filter(item -> item.getChildList().size() > 0)
                      .collect(Collectors.toList());
            }
            getMainController().changeItemType(selectedItems, ItemType.FromArchive);
            complexFlowListController.getItems().removeAll(selectedItems);
            complexFlowListController.refresh();
          } else {
            FilteredList<BaseItem<?>> selectedItems =
                programModelTableView.getItems().filtered(BaseItem::isSelect);
            getMainController().changeItemType(selectedItems, ItemType.FromArchive);
            programModelTableView.getItems().removeAll(selectedItems);
            programModelTableView.refresh();
          }
        });

    compileButton.setOnAction(
        event -> {
          // The dialog gets this controller so it can read the current view and selection.
          CompilingProgramsDialog compilingProgramsDialog = new CompilingProgramsDialog(this);
          compilingProgramsDialog.showAndWait();
        });

    mergeButton.setOnAction(
        event -> {
          // The ticks are copied into a plain list, so it stays fixed while new items are added to
          // the view.
          List<BaseItem<?>> selectedItems;
          if (selectedComplexModel == null) {
            selectedItems =
                new ArrayList<>(complexFlowListController.getItems().filtered(BaseItem::isSelect));
          } else {
            selectedItems =
                new ArrayList<>(
                    programModelTableView.getItems().filtered(BaseItem::isSelect));
          }
          // Program merge: one new program under the open complex takes copies of the frequencies
          // of all ticked programs. Ticked A, B and C give the name "A + B + C".
          if (selectedComplexModel != null) {
            // programs merging
            ProgramModel programModel = new ProgramModel("");
            programModel.setParentItem(selectedComplexModel);
            programModel.setParentId(selectedComplexModel.getId());
            programModel.setParentName(selectedComplexModel.getLocaleName());
            String programName = "";
            List<FrequencyModel> frequencyModelList = new ArrayList<>();
            // Copies of all frequencies of the selected programs go into one new program, so the
            // selected programs stay in place and as they are.
            for (int i = 0; i < selectedItems.size(); i++) {
              programName += selectedItems.get(i).getLocaleName();
              if (i != selectedItems.size() - 1) {
                programName += " + ";
              }
              frequencyModelList.addAll(
                  selectedItems.get(i).getChildList().stream()
                      .map(item -> new FrequencyModel((FrequencyModel) item))
                      .collect(Collectors.toList()));
            }
            programModel.setName(programName);
            programModel.setLocaleName(programName);
            programModel.setItemSearchPathProperty(
                programModel.getParentName() + "/" + programModel.getName());
            // distinct() relies on FrequencyModel.equals, so copies that count as equal are kept
            // once. The order numbers are then rewritten 0, 1, 2, … in list order.
            List<FrequencyModel> frequencyListWithOutDuplicate =
                frequencyModelList.stream().distinct().collect(Collectors.toList());

            for (int i = 0; i < frequencyListWithOutDuplicate.size(); i++) {
              frequencyListWithOutDuplicate.get(i).setOrderNumber(i);
            }

            programModel.setChildList(frequencyListWithOutDuplicate);
            List<ProgramModel> programModelList = new ArrayList<>();
            programModelList.add(programModel);
            addProgramListToProgramTableView(programModelList);
          } else {
            // complex merging

            ComplexModel complexModel = new ComplexModel();
            // The merged complex takes its parent from the first ticked item. The Merge button
            // needs at least two ticks, so index 0 exists.
            complexModel.setParentItem(selectedItems.get(0).getParentItem());
            complexModel.setParentId(selectedItems.get(0).getParentId());
            complexModel.setParentName(selectedItems.get(0).getParentName());
            String complexName = "";
            List<ProgramModel> programList = new ArrayList<>();
            for (int i = 0; i < selectedItems.size(); i++) {
              complexName += selectedItems.get(i).getLocaleName();
              if (i != selectedItems.size() - 1) {
                complexName += " + ";
              }
              programList.addAll(
                  selectedItems.get(i).getChildList().stream()
                      .map(item -> new ProgramModel((ProgramModel) item, false))
                      .collect(Collectors.toList()));
            }
            complexModel.setName(complexName);
            complexModel.setItemSearchPathProperty(
                complexModel.getParentName() + "/" + complexModel.getName());

            // The same de-duplication and renumbering as above is applied to the programs, which
            // are copies. Merged complexes are not removed and keep their own programs.
            List<ProgramModel> programListWithOutDuplicate =
                programList.stream().distinct().collect(Collectors.toList());
            // The order numbers follow list order after de-duplication. Example: 5 programs of
            // which 1 is equal to another end up numbered 0 to 3.
            for (int i = 0; i < programListWithOutDuplicate.size(); i++) {
              programListWithOutDuplicate.get(i).setOrderNumber(i);
            }
            complexModel.setChildList(programListWithOutDuplicate);
            addComplexToList(complexModel);
          }
        });

    // On the archive screen, ticked items go back to the user-program type and leave the view. On
    // the USB device screen, after confirmation, every card in the list is written to the device,
    // not only the ticked ones.
    restoreItemButton.setOnAction(
        actionEvent -> {
          if (titleTextProperty.get().equals(I18N.get("archive", true))) {
            if (selectedComplexModel == null) {
              List<BaseItem<?>> selectedItems =
                  complexFlowListController.getItems().stream()
                      .filter(BaseItem::isSelect)
                      .collect(Collectors.toList());
              getMainController().changeItemType(selectedItems, ItemType.UserProgram);
              complexFlowListController.getItems().removeAll(selectedItems);
              complexFlowListController.refresh();
            } else {
              FilteredList<BaseItem<?>> selectedItems =
                  programModelTableView.getItems().filtered(BaseItem::isSelect);
              getMainController().changeItemType(selectedItems, ItemType.UserProgram);
              programModelTableView.getItems().removeAll(selectedItems);
              programModelTableView.refresh();
            }
          }
          if (titleTextProperty.get().equals(I18N.get("usb_device", true))) {
            YesNoDialog yesNoDialog =
                new YesNoDialog(
                    I18N.createStringBinding("usb_device", false),
                    I18N.createStringBinding("complexes_update_in_device_alert", false));
            yesNoDialog.showAndWait();
            if (yesNoDialog.isResult()) {
              getMainController()
                  .saveComplexListToDevice(
                      complexFlowListController.getItems().stream()
                          .map(item -> (ComplexModel) item)
                          .collect(Collectors.toList()),
                      true,
                      Main.isMKeyActive());
            }
          }
        });

    programToComplexButton.setOnAction(
        event -> {
          // Each ticked program is copied, and the copy is split into a new complex with one
          // program per frequency, which programListToComplexList adds. The snack bar reports how
          // many programs were split.
          if (selectedComplexModel != null) {
            List<ProgramModel> selectedItems =
                programModelTableView.getItems().filtered(BaseItem::isSelect).stream()
                    .map(item -> new ProgramModel((ProgramModel) item, false))
                    .collect(Collectors.toList());
            programListToComplexList(selectedItems);
            getMainController()
                .getSnackBarService()
                .getInformationSnackBar(
                    I18N.get("programs_decompilation_message", true, selectedItems.size()));
          }
        });
    upProgramButton.setOnAction(action -> moveSelectedProgram(true));
    downProgramButton.setOnAction(action -> moveSelectedProgram(false));
    // Skipped when the FXML load left the parent null, so the root node then stays without the
    // card list.
    if (complexFlowListParent != null) {
      user_complex_list_root_node.getChildren().add(complexFlowListParent);
    }
  }

  /**
   * Builds the option panel under the program table and wires its listeners, then returns the box
   * holding the table and the panel. It needs programModelTableView, so setBaseItemController
   * calls it only after creating the table.
   */
  private VBox getProgramsTableViewBox() {
    VBox programTableBox = new VBox();
    VBox.setVgrow(programTableBox, Priority.ALWAYS);
    // Creating polarity static elements
    outputThirdTypeLabel.getStyleClass().add("information_label_style");
    outputThirdTypeLabel.setText(I18N.get("output_type", true) + " " + I18N.get("channel3", false));

    outputSecondTypeLabel.getStyleClass().add("information_label_style");
    outputSecondTypeLabel.textProperty().bind(I18N.createStringBinding("output_type_channel2", true));

    Label polarityTypeLabel = new Label();

    polarityTypeLabel.getStyleClass().add("information_label_style");
    polarityTypeLabel.textProperty().bind(I18N.createStringBinding("polarity", true));

    polarityOptionalBox = OptionalsBoxControl.getPolarityCustomBox();
    outputTypeSecondChannelOptionalBox = OptionalsBoxControl.getOutPutSecondChannelTypeOptionalBox();
    outputTypeThirdChannelOptionalBox = OptionalsBoxControl.getInductorOutPutTypeOptionalBox();
    outputTypeForTwoChannelsOptionalBox = OptionalsBoxControl.getOutPutTypeOptionalBox();

    FrequencyService frequencyService = null;
    try {
      // A failure to open the frequency service is rethrown unchecked, so building the panel fails
      // instead of running with a null service. finalFrequencyService exists because lambdas need
      // an effectively final variable.
      frequencyService = new FrequencyService(Main.getUserDbAbsolutePath());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    FrequencyService finalFrequencyService = frequencyService;
    outputTypeForTwoChannelsOptionalBox
        .selectedItemIndexProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              // Negative indexes are skipped, so only an actual choice writes data. The raw index
              // is stored as the second-channel output type of every frequency.
              if (newValue.intValue() >= 0) {
                for (BaseItem<?> program : programModelTableView.getItems()) {
                  ((ProgramModel) program)
                      .getChildList()
                      .forEach(freq -> freq.setOutputTypeSecondChannelValue(newValue.intValue()));
                  finalFrequencyService.updateFrequencyOptions(((ProgramModel) program).getChildList());
                }
              }
            });
    outputTypeThirdChannelOptionalBox
        .selectedItemIndexProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              // The third-channel choice maps index 0 to 1, 1 to 3 and 2 to 5, and any other index
              // to 0. checkOptionalButton turns 1 and 3 back into indexes 0 and 1.
              if (newValue.intValue() >= 0) {
                int outPutOption = 0;
                if (newValue.intValue() == 0) {
                  outPutOption = 1;
                }
                if (newValue.intValue() == 1) {
                  outPutOption = 3;
                }
                if (newValue.intValue() == 2) {
                  outPutOption = 5;
                }

                for (BaseItem<?> program : programModelTableView.getItems()) {
                  int finalOutPutOption = outPutOption;
                  ((ProgramModel) program)
                      .getChildList()
                      .forEach(freq -> freq.setOutputTypeThirdChannelValue(finalOutPutOption));
                  finalFrequencyService.updateFrequencyOptions(((ProgramModel) program).getChildList());
                }
              }
            });
    outputTypeSecondChannelOptionalBox
        .selectedItemIndexProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              // Index 1 stores 5 and every other non-negative index stores 0. checkOptionalButton
              // maps 5 back to index 1.
              if (newValue.intValue() >= 0) {
                int outPutOption = 0;
                if (newValue.intValue() == 1) {
                  outPutOption = 5;
                }

                for (BaseItem<?> program : programModelTableView.getItems()) {
                  int finalOutPutOption = outPutOption;
                  ((ProgramModel) program)
                      .getChildList()
                      .forEach(freq -> freq.setOutputTypeSecondChannelValue(finalOutPutOption));
                  finalFrequencyService.updateFrequencyOptions(((ProgramModel) program).getChildList());
                }
              }
            });

    eleventhFrequencyButton = CustomImageButtonControl.getEleventhFrequencyButton();
    eleventhFrequencyButton.setTooltip(StaticHelpers.getToolTip("eleventh_harmonic"));
    thirtyThreeFrequencyButton = CustomImageButtonControl.getThirtyThreeFrequencyButton();
    thirtyThreeFrequencyButton.setTooltip(StaticHelpers.getToolTip("3.3"));
    // When selected, sets each frequency's second channel to eleven times its first channel and
    // turns modulation on. Example: "100" becomes "1100.0" and "10-20" becomes "110.0-220.0".
    eleventhFrequencyButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue) {
        for (BaseItem<?> programModel : programModelTableView.getItems()) {
          ((ProgramModel) programModel).getChildList().forEach(item -> {
            // A first channel without "-" is one value. If reading it throws, the message is
            // printed and that frequency's second channel keeps its old value.
            if (!item.getFirstChannelValue().contains("-")) {
              double electrodeValue = 0;
              try {
                electrodeValue = FrequencyModelService.getFirstChannelDoubleValue(item);
                electrodeValue *= 11;
                item.setSecondChannelValue(String.valueOf(electrodeValue));
              } catch (Exception exception) {
                System.out.println(
                    "Eleventh harmonic check box click exception" + exception.getMessage());
              }
            } else {
              double electrodeValueStart = 0;
              double electrodeValueFinish = 0;
              try {
                // A range splits on "-", and both ends are multiplied separately and joined again
                // with "-".
                String[] electrodesStringValue = item.getFirstChannelValue().split("-");
                electrodeValueStart = Double.parseDouble(electrodesStringValue[0]);
                electrodeValueFinish = Double.parseDouble(electrodesStringValue[1]);
              } catch (Exception exception) {
                System.out.println(
                    "Eleventh harmonic check box click exception" + exception.getMessage());
              }
              electrodeValueStart *= 11;
              electrodeValueFinish *= 11;
              item.setSecondChannelValue(electrodeValueStart + "-" + electrodeValueFinish);
            }
            item.setModulationValue(true);
          });
          // Each program's frequencies are stored after they are all changed, one call per
          // program.
          finalFrequencyService.updateFrequencyOptions(((ProgramModel) programModel).getChildList());
        }
      }
    });

    thirtyThreeFrequencyButton
        .selectedProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              if (newValue) {
                for (BaseItem<?> programModel : programModelTableView.getItems()) {
                  ((ProgramModel) programModel)
                      .getChildList()
                      .forEach(
                          item -> {
                            // Every frequency gets the fixed second-channel value "3300000" with
                            // modulation on. checkOptionalButton compares against the same number.
                            item.setSecondChannelValue("3300000");
                            item.setModulationValue(true);
                          });
                  finalFrequencyService.updateFrequencyOptions(((ProgramModel) programModel).getChildList());
                }
              }
            });

    autoChangePolarityButton = CustomImageButtonControl.getAutoChangePolarityButton();
    autoChangePolarityButton
        .selectedProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              if (newValue) {
                for (BaseItem<?> programModel : programModelTableView.getItems()) {
                  // The position is counted from 0 inside each program, so every program starts
                  // with polarity 0. Three frequencies get 0, 1, 0.
                  for (int i = 0; i < programModel.getChildList().size(); i++) {
                    // Even positions get polarity 0 and odd positions get polarity 1. This is the
                    // pattern checkOptionalButton tests for.
                    if (i % 2 == 0) {
                      ((FrequencyModel) programModel.getChildList().get(i)).setPolarityValue(0);
                    } else {
                      ((FrequencyModel) programModel.getChildList().get(i)).setPolarityValue(1);
                    }
                  }
                  finalFrequencyService.updateFrequencyOptions(((ProgramModel) programModel).getChildList());
                }
                // Polarity now varies by position, so the single-value polarity box is cleared.
                // Its listener skips a negative index.
                polarityOptionalBox.unselectAllItems();
              }
            });

    polarityOptionalBox
        .selectedItemIndexProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              if (newValue.intValue() >= 0) {
                for (BaseItem<?> program : programModelTableView.getItems()) {
                  ((ProgramModel) program)
                      .getChildList()
                      .forEach(freq -> freq.setPolarityValue(newValue.intValue()));
                  finalFrequencyService.updateFrequencyOptions(((ProgramModel) program).getChildList());
                }
                // One polarity for all frequencies contradicts alternating, so the auto-change
                // toggle is turned off. Its listener acts only on true, so this writes nothing.
                autoChangePolarityButton.setSelected(false);
              }
            });
    duplicateFrequencyButton = CustomImageButtonControl.getDuplicateFrequencyButton();
    duplicateFrequencyButton.setOnAction(
        event -> {
                  // Only ticked programs are changed. For each of their frequencies, the first
                  // channel's value and duration are copied into the second and third channels.
                  for (BaseItem<?> program : programModelTableView.getItems()) {
                    if (program.isSelect()) {
                      ProgramModel programModel = (ProgramModel) program;
                      for (FrequencyModel freq : programModel.getChildList()) {
                        freq.setSecondChannelValue(freq.getFirstChannelValue());
                        freq.setSecondChannelDuration(freq.getFirstChannelDuration());
                        freq.setThirdChannelValue(freq.getFirstChannelValue());
                        freq.setThirdChannelDuration(freq.getFirstChannelDuration());
                      }
                      // A device program only shares its id with a user program: the change
                      // stays on it.
                      if (selectedComplexModel.getItemType() == ItemType.UsbDevice) {
                        continue;
                      }
                      // User programs are stored by deleting and saving them again. If the delete
                      // fails, a message is printed and nothing is saved for that program.
                      if (Main.getUserProgramService().deleteProgramModel(programModel)) {
                        System.out.println("Program was deleted " + programModel.getId());
                        Main.getUserProgramService().saveProgramModel(programModel);
                        System.out.println("Program was saved " + programModel.getId());
                        programModel.setId(programModel.getId());
                      } else {
                        System.out.println("Program cann't deleted " + programModel.getId());
                      }
                    }
                  }

                  programModelTableView.refresh();
                });

    HBox.setMargin(duplicateFrequencyButton, new Insets(26, 0, 0, 14));
    VBox.setMargin(polarityOptionalBox, new Insets(8, 0, 0, 0));
    HBox.setMargin(autoChangePolarityButton, new Insets(26, 0, 0, 14));
    VBox.setMargin(outputTypeForTwoChannelsOptionalBox, new Insets(8, 0, 0, 8));
    VBox.setMargin(outputTypeSecondChannelOptionalBox, new Insets(8, 0, 0, 8));
    VBox.setMargin(outputTypeThirdChannelOptionalBox, new Insets(8, 0, 0, 0));
    HBox.setMargin(allItemsPolarityBox, new Insets(0, 14, 0, 0));
    HBox.setMargin(eleventhFrequencyButton, new Insets(26, 0, 0, 14));
    HBox.setMargin(thirtyThreeFrequencyButton, new Insets(26, 0, 0, 14));
    HBox.setMargin(allItemsOutputSecondChannelTypeBox, new Insets(0, 8, 0, 8));

    VBox polarityBox = new VBox();
    polarityBox.getChildren().addAll(polarityTypeLabel, polarityOptionalBox);
    // The order of this row sets the left-to-right order of the polarity box, the time field and
    // the four buttons.
    allItemsPolarityBox
        .getChildren()
        .addAll(
            polarityBox,
            polarityVBox,
            duplicateFrequencyButton,
            autoChangePolarityButton,
            eleventhFrequencyButton,
            thirtyThreeFrequencyButton);

    allItemsOutputThirdChannelTypeBox.getChildren().addAll(outputThirdTypeLabel, outputTypeThirdChannelOptionalBox);

    Label timeForPolarityLabel = new Label();
    timeForPolarityLabel.textProperty().bind(I18N.createStringBinding("polarity_reversal_time", true));
    timeForPolarityLabel.getStyleClass().add("information_label_style");

    timeForPolarityTextField.getStyleClass().add("simple_text-field_style");
    timeForPolarityTextField.setStyle(
        "-fx-pref-width: 50px;" + "-fx-max-width: 50px;" + "-fx-alignment: center;");
    VBox.setMargin(timeForPolarityTextField, new Insets(8, 0, 0, 0));
    // The formatter controls what the field accepts. The listener below strips "%" before parsing.
    timeForPolarityTextField.setTextFormatter(TextFormatterService.getIntPercentTextFormatter());
    HBox.setMargin(polarityVBox, new Insets(0, 0, 0, 10));

    timeForPolarityTextField
        .textProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              // Each edit goes onto the open complex only. Example: "45%" stores the byte 45, and
              // an empty field stores nothing.
              if (!newValue.isEmpty() && selectedComplexModel != null) {
                ((ComplexModel) selectedComplexModel)
                    .setPolarityPercentTime(Byte.parseByte(newValue.replace("%", "")));
              }
            });
    timeForPolarityTextField
        .focusedProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              // The value is persisted only when the field loses focus, so keystrokes do not each
              // write to the store. A device complex only shares its id with a user complex: its
              // value stays on it.
              if (!newValue && selectedComplexModel.getItemType() != ItemType.UsbDevice) {
                Main.getUserComplexService()
                    .updatePolarityPercentTime((ComplexModel) selectedComplexModel);
              }
            });

    polarityVBox.getChildren().addAll(timeForPolarityLabel, timeForPolarityTextField);

    // The one-patient box has the fixed label "1/2" and no I18N binding.
    Label forOnePatientLabel = new Label("1/2");
    forOnePatientLabel.getStyleClass().add("information_label_style");
    forOnePatientCheckBox.getStyleClass().add("check_box_test");
    forOnePatientCheckBox
        .selectedProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              // The flag is set both on the matching complex in the full user list and on the
              // shown model, because these can be separate objects. Ids are compared with ==.
              // A device complex only shares its id with a user complex: its flag stays on it.
              if (selectedComplexModel.getItemType() == ItemType.UsbDevice) {
                ((ComplexModel) selectedComplexModel).setForOnePatient(newValue);
                return;
              }
              // Only the first complex whose id matches is updated. If none matches, only the
              // shown model and the store get the new flag.
              for (BaseItem<?> complexModel : getMainController().getUserFullComplexList()) {
                if (complexModel.getId() == selectedComplexModel.getId()) {
                  ((ComplexModel) complexModel).setForOnePatient(newValue);
                  break;
                }
              }
              ((ComplexModel) selectedComplexModel).setForOnePatient(newValue);
              Main.getUserComplexService()
                  .updateForOnePatientProperty((ComplexModel) selectedComplexModel);
            });
    forOnePatientBox.getChildren().addAll(forOnePatientLabel, forOnePatientCheckBox);
    // Sets the left-to-right order of the panel. updateOptionalsBox rebuilds it in the same order.
    allOptionalsPanelBox
        .getChildren()
        .addAll(
            allItemsPolarityBox,
            forOnePatientBox,
            allItemsOutputSecondChannelTypeBox,
            allItemsOutputThirdChannelTypeBox);
    VBox.setMargin(allOptionalsPanelBox, new Insets(8, 0, 0, 0));

    VBox.setVgrow(programModelTableView, Priority.ALWAYS);

    programTableBox.getChildren().addAll(programModelTableView, allOptionalsPanelBox);

    return programTableBox;
  }

  /**
   * Counts the ticks in the visible view only: cards when no complex is open, otherwise table
   * rows.
   */
  public void checkSelectedItemCount() {
    if (selectedComplexModel == null) {
      selectedItemsCountProperty.set(
          complexFlowListController.getItems().filtered(BaseItem::isSelect).size());
    } else {
      selectedItemsCountProperty.set(
          programModelTableView.getItems().filtered(BaseItem::isSelect).size());
    }
  }

  /**
   * Card mode takes the programs of the first ticked complex; the Save session button is bound to
   * exactly one tick in that mode. Table mode takes the ticked programs of the open complex, since
   * table rows are its child objects.
   */
  private void saveSessionAction(byte sessionId) {

    List<ProgramModel> programModelList = new ArrayList<>();
    if (selectedComplexModel == null) {
      programModelList.addAll(
          complexFlowListController.getItems().filtered(BaseItem::isSelect).get(0).getChildList().stream()
              .map(baseItem -> (ProgramModel) baseItem)
              .collect(Collectors.toList()));
    } else {
      if (selectedComplexModel instanceof ComplexModel) {
        programModelList.addAll(
            selectedComplexModel.getChildList().stream().filter(BaseItem::isSelect)
                .map(baseItem -> (ProgramModel) baseItem)
                .collect(Collectors.toList()));
      }
    }
    // Does nothing when there is nothing to save or no device connection.
    if (!programModelList.isEmpty() && getMainController().getComPortDevice() != null) {
      List<ProgramModel> sessionProgramsList = null;
      // A failed read is printed and leaves the list null, which is treated as an empty session
      // and saved directly.
      try {
        sessionProgramsList =
            getMainController().getComPortDevice().getProgramListBySessionId(sessionId);
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      if (sessionProgramsList != null) {
        String
            messageText =
            I18N.get("add_session_message", true);
        // The message is formatted with the session id twice. Choice 1 appends to the existing
        // programs and choice 2 replaces them, while any other result saves nothing.
        CustomChoiceDialog choiceDialog =
            new CustomChoiceDialog(
                I18N.get("add_session", true),
                String.format(
                    messageText,
                    sessionId,
                    sessionId),
                I18N.get("add", true),
                I18N.get("replace", true));
        choiceDialog.showAndWait();
        if (choiceDialog.getChoice() == 1) {
          sessionProgramsList.addAll(programModelList);
          getMainController().saveProgramListToDeviceSessionAction(sessionId, sessionProgramsList);
        }
        if (choiceDialog.getChoice() == 2) {
          getMainController().saveProgramListToDeviceSessionAction(sessionId, programModelList);
        }

      } else {
        getMainController().saveProgramListToDeviceSessionAction(sessionId, programModelList);
      }
    }
  }

  /**
   * Session 0 reads sessions 1 to 5 in turn and skips any that come back null. Any other id reads
   * that session alone.
   */
  private void loadSessionAction(byte sessionId) {
    if (getMainController() != null && getMainController().getComPortDevice() != null) {
      List<ProgramModel> sessionProgramList = new ArrayList<>();
      try {
        if (sessionId == 0) {
          List<ProgramModel> programModelList = new ArrayList<>();
          for (byte i = 1; i <= 5; i++) {
            sessionProgramList =
                getMainController().getComPortDevice().getProgramListBySessionId(i);
            if (sessionProgramList != null) {
              // In card mode each session found becomes a new complex named "S" plus its number,
              // e.g. "S3", in the user group, and is stored through addComplexToList.
              if (selectedComplexModel == null) {
                ComplexModel complexModel = new ComplexModel("S" + i, Main.getUserGroupModel());
                complexModel.addChildList(sessionProgramList);
                addComplexToList(complexModel);
              } else {
                // In table mode the session programs are attached to the open complex and
                // collected, then added once after the loop.
                sessionProgramList.forEach(
                    program -> {
                      program.setParentItem(selectedComplexModel);
                      program.setParentName(selectedComplexModel.getName());
                      program.setParentId(selectedComplexModel.getId());
                    });
                programModelList.addAll(sessionProgramList);
              }
            }
          }
          if (selectedComplexModel != null) {
            addProgramListToProgramTableView(programModelList);
          }
        } else {
          sessionProgramList =
              getMainController().getComPortDevice().getProgramListBySessionId(sessionId);
          if (sessionProgramList != null) {
            if (selectedComplexModel == null) {
              ComplexModel complexModel =
                  new ComplexModel("S" + sessionId, Main.getUserGroupModel());
              complexModel.addChildList(sessionProgramList);
              addComplexToList(complexModel);
            } else {
              sessionProgramList.forEach(
                  program -> {
                    program.setParentItem(selectedComplexModel);
                    program.setParentName(selectedComplexModel.getName());
                    program.setParentId(selectedComplexModel.getId());
                  });
              addProgramListToProgramTableView(sessionProgramList);
            }
          } else {

            getMainController()
                .getSnackBarService()
                .getInformationSnackBar(
                    I18N.get("session_not_founded_message", false, sessionId));
          }
        }
      } catch (Exception exception) {
        // An exception ends the loading. Sessions already added as cards in the session 0 loop
        // stay added.
        exception.printStackTrace();
      }
    }
  }

  /**
   * Each program becomes a complex of the same name, holding one program per frequency. A
   * frequency of "7.83" gives a program named "7.83Hz" that holds a copy of that frequency.
   */
  private void programListToComplexList(List<ProgramModel> programModelList) {
    List<ComplexModel> complexModelList = new ArrayList<>();
    for (ProgramModel programModel : programModelList) {
      ComplexModel complexModel = new ComplexModel();
      complexModel.setName(programModel.getName());
      complexModel.setLocaleName(programModel.getLocaleName());
      for (FrequencyModel frequencyModel : programModel.getChildList()) {
        ProgramModel programModelFromFrequency = new ProgramModel("");
        programModelFromFrequency.setName(frequencyModel.getFirstChannelValue() + "Hz");
        programModelFromFrequency.setLocaleName(frequencyModel.getFirstChannelValue() + "Hz");
        programModelFromFrequency.setParentItem(complexModel);
        FrequencyModel currentFrequency = new FrequencyModel(frequencyModel);
        // Every copied frequency has its third-channel output type set to 3, whatever it held
        // before.
        currentFrequency.setOutputTypeThirdChannelValue(3);
        currentFrequency.setParentItem(programModelFromFrequency);
        programModelFromFrequency.getChildList().add(currentFrequency);

        complexModel.getChildList().add(programModelFromFrequency);
      }

      complexModelList.add(complexModel);
    }
    // The new complexes are appended to the card list and stored, even while the program table is
    // the visible view.
    complexFlowListController.getItems().addAll(complexModelList);
    getMainController().addComplexListToUserComplexList(complexModelList);
  }

  public FlowListView<BaseItem<?>> getComplexFlowListController() {
    return complexFlowListController;
  }

  /**
   * Nothing happens if the directory dialog is cancelled. In card mode each ticked complex is
   * saved to its own file. In table mode one copy of the open complex is saved, and only when a
   * program is ticked.
   */
  public void saveToFileAction() {
    DirectoryChooser directoryChooser = new DirectoryChooser();
    File file = directoryChooser.showDialog(Main.getPrimaryStage());
    if (file != null) {
      int itemsCount = 0;
      long startTime = System.currentTimeMillis();
      if (selectedComplexModel == null) {
        FilteredList<BaseItem<?>> savingComplexes =
            complexFlowListController.getItems().filtered(BaseItem::isSelect);
        itemsCount = savingComplexes.size();
        for (BaseItem<?> complex : savingComplexes) {
          SaveLoadItemsService.saveComplexToFile((ComplexModel) complex, file.getAbsolutePath());
        }
      } else {
        FilteredList<BaseItem<?>> filteredComplexList =
            programModelTableView.getItems().filtered(BaseItem::isSelect);
        itemsCount = 1;
        if (filteredComplexList.isEmpty()) return;
        ComplexModel savingComplex = new ComplexModel((ComplexModel) selectedComplexModel, true);
        SaveLoadItemsService.saveComplexToFile(savingComplex, file.getAbsolutePath());
      }
      getMainController()
          .getSnackBarService()
          .getInformationSnackBar(
              I18N.get("selected_complexes_saved_successfully", false, itemsCount));
      System.out.printf("Time for saving is %d%n", System.currentTimeMillis() - startTime);
    }
  }



  /**
   * A directory is read file by file, and only those results record their file path; a plain file
   * is read alone. Files the converter returns null for are left out.
   */
  public List<BaseItem<?>> loadFromFile(File currentFile) {
    List<ComplexModel> complexModelList = new ArrayList<>();
    BinConverter binConverter = new BinConverter();
    if (currentFile.isDirectory()) {
      // requireNonNull throws when listFiles returns null, which happens when the directory cannot
      // be read.
      for (File file : Objects.requireNonNull(currentFile.listFiles())) {
        ComplexModel complex = binConverter.loadComplexFromFile(file);
        if (complex != null) {
          complex.setFilePath(file.getAbsolutePath());
          complexModelList.add(complex);
        }
      }

    } else {
      ComplexModel complex = binConverter.loadComplexFromFile(currentFile);
      if (complex != null) {
        complexModelList.add(complex);
      }
    }
    return complexModelList.stream().map(item -> (BaseItem<?>) item).collect(Collectors.toList());
  }

  /**
   * Locale names are set on the loaded complexes first. Card mode sorts each complex's programs by
   * order number and stores them. Table mode moves the programs of every loaded complex into the
   * open complex.
   */
  public void loadFileAction() {
    List<ComplexModel> loadedComplexList = getComplexListFromFileChooser();
    for (BaseItem<?> baseItem : loadedComplexList) {
      StaticHelpers.setBaseItemLocaleName(baseItem);
    }
    if (selectedComplexModel == null) {
      for (ComplexModel complexModel : loadedComplexList) {
        complexModel.getChildList().sort(new OrderNumberComparator());
      }
      addComplexListToList(loadedComplexList);
    } else {
      List<ProgramModel> programModelList = new ArrayList<>();
      for (ComplexModel complexModel : loadedComplexList) {
        complexModel
            .getChildList()
            .forEach(
                program -> {
                  // The programs are attached to the open complex and get their locale names
                  // before addProgramListToProgramTableView stores and shows them.
                  program.setParentItem(selectedComplexModel);
                  program.setParentName(selectedComplexModel.getName());
                  program.setParentId(selectedComplexModel.getId());
                  StaticHelpers.setBaseItemLocaleName(program);
                });
        programModelList.addAll(complexModel.getChildList());
      }
      addProgramListToProgramTableView(programModelList);
    }
  }

  public List<ComplexModel> getComplexListFromFileChooser() {
    FileChooser fileChooser = new FileChooser();
    BinConverter binConverter = new BinConverter();
    // Offers only .bin files and lets several be picked. A cancelled dialog returns an empty list.
    FileChooser.ExtensionFilter extFilter =
        new FileChooser.ExtensionFilter("Bin files (*.bin)", "*.bin");
    fileChooser.getExtensionFilters().add(extFilter);
    List<File> files = fileChooser.showOpenMultipleDialog(Main.getPrimaryStage());
    List<ComplexModel> complexModelList = new ArrayList<>();
    if (files != null) {
      for (File file : files) {
        ComplexModel complex = binConverter.loadComplexFromFile(file);
        if (complex != null) {
          complexModelList.add(complex);
        }
      }
    }
    return complexModelList;
  }

  public BaseItemListSceneController getBaseItemController() {
    return baseItemController;
  }

  /**
   * The programs are stored first, then added to the open complex and shown, and the subtitle
   * count is updated.
   */
  public void addProgramListToProgramTableView(List<ProgramModel> programModelList) {
    // A device complex only shares its id with a user complex: the programs stay on it.
    if (selectedComplexModel.getItemType() != ItemType.UsbDevice) {
      // The programs are stored in the user list, and the open complex's child list and the table
      // rows are updated in the same call.
      getMainController().addProgramListToUserComplexList(-1, programModelList);
    }
    ((ComplexModel) selectedComplexModel).getChildList().addAll(programModelList);
    programModelTableView.getItems().addAll(programModelList);
    // The subtitle counts the table rows after adding. Example: 5 rows give "5 " plus the
    // localized quantity word for 5.
    int childCount = programModelTableView.getItems().size();
    String countInfString =
        childCount + " " + I18N.get(StaticHelpers.getQuantityString("program", childCount), false);
    baseItemController.getScreenSubTitleLabel().setText(countInfString);
    programModelTableView.refresh();
  }

  /**
   * The growing Region pushes the count and size labels to the right end of the toolbar.
   */
  public void setUserProgramListControlPanel() {
    control_panel.getChildren().clear();
    Region region = new Region();
    HBox.setHgrow(region, Priority.ALWAYS);
    HBox.setMargin(sizeInformationLabel, new Insets(0, 10, 0, 0));
    control_panel
        .getChildren()
        .addAll(
            selectAllCheckBox,
            lineImageView1,
            sortingButton,
            saveToFileButton,
            loadFromFileButton,
            saveToDeviceButton,
            lineImageView2,
            copyProgramButton,
            deleteItemButton,
            lineImageView3,
            mergeButton,
            compileButton,
            programToComplexButton,
            duplicateItemButton,
            lineImageView4,
            loadSessionsButton,
            saveSessionButton,
            upProgramButton,
            downProgramButton,
            region,
            countInformationLabel,
            sizeInformationLabel);
  }

  /**
   * The complex-list toolbar has no count or size labels, so their text is only seen on the
   * program and SD panels.
   */
  public void setUserComplexListControlPanel() {
    control_panel.getChildren().clear();
    control_panel
        .getChildren()
        .addAll(
            selectAllCheckBox,
            lineImageView1,
            sortingButton,
            saveToFileButton,
            loadFromFileButton,
            saveToDeviceButton,
            lineImageView2,
            saveToArchiveButton,
            deleteItemButton,
            lineImageView3,
            mergeButton,
            duplicateItemButton,
            loadSessionsButton,
            saveSessionButton,
            mailSenderButton);
  }

  public void setSdCardItemListControlPanel() {
    control_panel.getChildren().clear();
    Region region = new Region();
    HBox.setHgrow(region, Priority.ALWAYS);
    HBox.setMargin(sizeInformationLabel, new Insets(0, 10, 0, 0));
    control_panel
        .getChildren()
        .addAll(
            selectAllCheckBox,
            lineImageView1,
            sortingButton,
            saveToFileButton,
            saveToDeviceButton,
            lineImageView2,
            copyItemButton,
            mailSenderButton,
            region,
            countInformationLabel,
            sizeInformationLabel);
  }

  /**
   * The USB device panel offers only select-all, delete and copy.
   */
  public void setUsbDeviceItemListControlPanel() {
    control_panel.getChildren().clear();
    control_panel
        .getChildren()
        .addAll(
            selectAllCheckBox,
            lineImageView1,
            deleteItemButton,
            copyItemButton);
  }

  public void setArchiveItemListControlPanel() {
    control_panel.getChildren().clear();
    // The restore button is bound only here. initialize leaves it unbound because it appears in no
    // other panel.
    restoreItemButton.disableProperty().bind(selectedItemProperty.not());
    control_panel
        .getChildren()
        .addAll(
            selectAllCheckBox,
            lineImageView1,
            sortingButton,
            restoreItemButton,
            deleteItemButton);
  }

  /**
   * Loads the card list from FXML. The cell factory gets this controller so the cards can call
   * back into it.
   */
  private void initialFlowListView() {
    FXMLLoader fxmlLoader =
        new FXMLLoader(
            getClass().getResource(
                "/fxml/controls/flow_list_view.fxml"));
    try {
      complexFlowListParent = fxmlLoader.load();
    } catch (IOException ioException) {
      ioException.printStackTrace();
    }
    complexFlowListController = fxmlLoader.getController();
    complexFlowListController.setCellFactory(new BaseItemCardNodeCellFactory(this));
  }

  /**
   * The three sort buttons behave like radio buttons: selecting one deselects the other two. Each
   * menu item branches on the open view when clicked.
   */
  public ContextMenu createSortingContextMenu() {
    ContextMenu contextMenu = new ContextMenu();
    contextMenu.getStyleClass().add("context_menu");
    Comparator<BaseItem<?>> localNameComparator =
        Comparator.comparing(BaseItem::getLocaleName, Collator.getInstance(I18N.getLocale()));
    OrderNumberComparator orderNumberComparator = new OrderNumberComparator();

    CustomImageButtonControl aToZCustomImageButton =
        CustomImageButtonControl.getSortedButton("sort_a_to_z");
    CustomImageButtonControl zToACustomImageButton =
        CustomImageButtonControl.getSortedButton("sort_z_to_a");
    CustomImageButtonControl defaultCustomImageButton =
        CustomImageButtonControl.getSortedButton("sort_by_default");
    aToZCustomImageButton
        .selectedProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              if (newValue) {
                zToACustomImageButton.setSelected(false);
                defaultCustomImageButton.setSelected(false);
              }
            });
    zToACustomImageButton
        .selectedProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              if (newValue) {
                aToZCustomImageButton.setSelected(false);
                defaultCustomImageButton.setSelected(false);
              }
            });
    defaultCustomImageButton
        .selectedProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              if (newValue) {
                aToZCustomImageButton.setSelected(false);
                zToACustomImageButton.setSelected(false);
              }
            });

    CustomMenuItem sort_a_to_z_item = new CustomMenuItem(aToZCustomImageButton);
    sort_a_to_z_item.getStyleClass().add("context_menu_item");
    sort_a_to_z_item.setOnAction(
        actionEvent -> {
          if (selectedComplexModel == null) {
            // Cards are sorted on a copy and then put back with clear and addAll, so the list is
            // replaced in one pass in sorted order.
            List<BaseItem<?>> sortedList = new ArrayList<>(complexFlowListController.getItems());
            sortedList.sort(localNameComparator);
            complexFlowListController.getItems().clear();
            complexFlowListController.getItems().addAll(sortedList);
            complexFlowListController.refresh();
          } else {
            // In table mode the open complex's child list and the table rows are both sorted, so
            // they keep the same order.
            selectedComplexModel.getChildList().sort(localNameComparator);
            programModelTableView.getItems().sort(localNameComparator);
            programModelTableView.refresh();
          }
        });

    CustomMenuItem sort_z_to_a_item = new CustomMenuItem(zToACustomImageButton);
    sort_z_to_a_item.getStyleClass().add("context_menu_item");
    sort_z_to_a_item.setOnAction(
        actionEvent -> {
          if (selectedComplexModel == null) {
            List<BaseItem<?>> sortedList = new ArrayList<>(complexFlowListController.getItems());
            sortedList.sort(localNameComparator.reversed());
            complexFlowListController.getItems().clear();
            complexFlowListController.getItems().addAll(sortedList);
          } else {
            selectedComplexModel.getChildList().sort(localNameComparator.reversed());
            programModelTableView.getItems().sort(localNameComparator.reversed());
            programModelTableView.refresh();
          }
        });
    CustomMenuItem sortByDefaultItem = new CustomMenuItem(defaultCustomImageButton);
    sortByDefaultItem.getStyleClass().add("context_menu_item");
    sortByDefaultItem.setOnAction(
        actionEvent -> {
          if (selectedComplexModel == null) {
            List<BaseItem<?>> sortedList = new ArrayList<>(complexFlowListController.getItems());
            // Default order is by id for cards and by order number for programs.
            sortedList.sort(Comparator.comparing(BaseItem::getId));
            complexFlowListController.getItems().clear();
            complexFlowListController.getItems().addAll(sortedList);
          } else {
            selectedComplexModel.getChildList().sort(orderNumberComparator);
            programModelTableView.getItems().sort(orderNumberComparator);
            programModelTableView.refresh();
          }
        });
    contextMenu.getItems().addAll(sortByDefaultItem, sort_a_to_z_item, sort_z_to_a_item);
    return contextMenu;
  }

  /**
   * FXCollections.observableList wraps the given list, so sorting that list also orders the
   * wrapper. The cards are replaced on the FX thread through runLater.
   */
  public void setComplexList(List<BaseItem<?>> baseItemList) {
    ObservableList<BaseItem<?>> baseItemObservableList = FXCollections.observableList(baseItemList);
    baseItemList.sort(new OrderNumberComparator());
    long startTime = System.currentTimeMillis();
    boolean mainDbFlag = false;
    if (titleTextProperty.get().equals(I18N.get("SD_directory", false))) {
      mainDbFlag = true;
    }
    Platform.runLater(
        () -> {
          complexFlowListController.getItems().setAll(baseItemObservableList);
        });
  }

  /**
   * The item is stored first and then shown as a card.
   */
  public void addComplexToList(BaseItem<?> newBaseItem) {
    getMainController().addComplexToUserComplexList((ComplexModel) newBaseItem);
    complexFlowListController.getItems().add(newBaseItem);
    complexFlowListController.refresh();
  }

  public void addComplexListToList(List<ComplexModel> complexModelList) {
    getMainController().addComplexListToUserComplexList(complexModelList);
    complexFlowListController.getItems().addAll(complexModelList);
    complexFlowListController.refresh();
  }

  /**
   * Set this before any call that branches on the screen title. The title label is updated only
   * once the base controller exists.
   */
  public void setTitleText(String titleText) {
    this.titleTextProperty.set(titleText);
    if (baseItemController != null) {
      baseItemController.getScreenTitleLabel().setText(titleText);
    }
  }

  public String getTitleText() {
    return titleTextProperty.get();
  }

  public CheckBox getSelectAllCheckBox() {
    return selectAllCheckBox;
  }

  public void setTitleButtonText(String buttonText) {
    baseItemController.getAddItemButton().setText(buttonText);
  }

  public void setTitleButtonVisible(boolean visible) {
    baseItemController.getAddItemButton().setVisible(visible);
  }

  /**
   * Binds the device-dependent buttons, which need the main controller. The block below runs only
   * on the first call, while tableViewService is still null.
   */
  public void setBaseItemController(BaseItemListSceneController baseItemController) {
    this.baseItemController = baseItemController;
    saveToDeviceButton
        .disableProperty()
        .bind(getMainController().checkDeviceConnectionProperty().not().or(selectedItemProperty.not()));
    loadSessionsButton.disableProperty().bind(getMainController().checkDeviceConnectionProperty().not());
    saveSessionButton
        .disableProperty()
        .bind(getMainController().checkDeviceConnectionProperty().not().or(selectedItemsCountProperty.isNotEqualTo(1)));

    if (this.baseItemController != null && tableViewService == null) {

      tableViewService =
          new TableViewService(this.baseItemController, getMainController().getSnackBarService());
      // The table service gets the selection properties and the back button so the table can
      // update them itself.
      programModelTableView =
          tableViewService.createTableOfPrograms(
              selectedItemProperty, selectedItemsCountProperty, backButton, titleTextProperty);
      programModelTableViewBox = getProgramsTableViewBox();
      VBox.setMargin(programModelTableView, new Insets(12, 0, 0, 0));
      VBox.setVgrow(programModelTableView, Priority.ALWAYS);
      programModelTableView.setOnKeyPressed(
          keyEvent -> {
            // Ctrl+C puts the ticked programs on the main controller's clipboard and clears the
            // header check box. With nothing ticked it does nothing.
            if (keyCombinationCtrlC.match(keyEvent)) {
              FilteredList<BaseItem<?>> selectedPrograms = programModelTableView.getItems().filtered(BaseItem::isSelect);
              if (selectedPrograms.size() > 0) {
                getMainController()
                        .getSnackBarService()
                        .getInformationSnackBar(I18N.get("selected_programs_was_copied_to_clipboard", true));
                List<BaseItem<?>> selectedItems = programModelTableView.getItems().stream()
                        .filter(BaseItem::isSelect)
                        .collect(Collectors.toList());
                getMainController().setItemsToClipboard(selectedItems);
                tableViewService.setCheckBoxState(CheckBoxStates.UnSelected);
                System.out.println("Ctrl + C is pressed");
              }
            }
            if (keyCombinationCtrlV.match(keyEvent)) {
              System.out.println("Ctrl + V is pressed");
              // Ctrl+V pastes unticked copies under the open complex, as Duplicate adds its copies.
              if (selectedComplexModel != null) {
                // Only programs are taken from the clipboard. Copied complexes are left out here.
                List<ProgramModel> programModelListFromClipboard =
                    getMainController().getItemsFromClipboard().stream()
                        .filter(ProgramModel.class::isInstance)
                        .map(baseItem -> (ProgramModel) baseItem)
                        .collect(Collectors.toList());
                List<ProgramModel> pastProgramModelList = new ArrayList<>();
                for (ProgramModel programModel : programModelListFromClipboard) {
                  ProgramModel pastProgramModel = new ProgramModel(programModel, false);
                  pastProgramModel.setParentId(selectedComplexModel.getId());
                  pastProgramModel.setParentItem(selectedComplexModel);
                  pastProgramModel.setSelect(false);
                  pastProgramModelList.add(pastProgramModel);
                }
                // Nothing of the kind on the clipboard: nothing to add, and an empty list can't be added.
                if (!pastProgramModelList.isEmpty()) {
                  addProgramListToProgramTableView(pastProgramModelList);
                  programModelTableView.scrollTo(programModelTableView.getItems().size());
                }
              }
            }
            if (keyCombinationCtrlA.match(keyEvent)) {
              System.out.println("Ctrl + A is pressed");
              // Ctrl+A ticks every row, and only when a complex is open.
              if (selectedComplexModel != null) {
                programModelTableView.getItems().forEach(item -> item.setSelect(true));
                programModelTableView.refresh();
              }
            }
            if (keyEvent.getCode() == KeyCode.DELETE) {
              System.out.println("Delete is pressed");
              if (selectedComplexModel != null) {
                // Delete reuses the delete button's handler, so the confirmation dialog still
                // appears.
                deleteItemButton.fire();
              }
            }
          });

      complexFlowListParent.setOnKeyPressed(
          keyEvent -> {
            // Ctrl+A fires the select-all box, which flips its state. Pressing it twice ticks and
            // then clears every card.
            if (keyCombinationCtrlA.match(keyEvent)) {
              System.out.println("Ctrl + A is pressed");
              if (selectedComplexModel == null) {
                selectAllCheckBox.fire();
              }
            }
            if (keyEvent.getCode() == KeyCode.DELETE) {
              System.out.println("Delete is pressed");
              deleteItemButton.fire();
            }
            if (keyCombinationCtrlC.match(keyEvent)) {

              FilteredList<BaseItem<?>> selectedComplexes = complexFlowListController.getItems().filtered(BaseItem::isSelect);
              if (selectedComplexes.size() > 0) {
                getMainController()
                    .getSnackBarService()
                    .getInformationSnackBar(I18N.get("selected_programs_was_copied_to_clipboard", true));
                List<BaseItem<?>> selectedItems =  complexFlowListController.getItems().stream()
                        .filter(BaseItem::isSelect)
                        .collect(Collectors.toList());
                getMainController().setItemsToClipboard(selectedItems);
                tableViewService.setCheckBoxState(CheckBoxStates.UnSelected);
                System.out.println("Ctrl + C is pressed");
              }
            }
            if (keyCombinationCtrlV.match(keyEvent)) {
              System.out.println("Ctrl + V is pressed");

              // Pasting into the card list takes the complexes on the clipboard; copied programs stay out.
              List<ComplexModel> complexModelListFromClipboard =
                  getMainController().getItemsFromClipboard().stream()
                      .filter(ComplexModel.class::isInstance)
                      .map(baseItem -> (ComplexModel) baseItem)
                      .collect(Collectors.toList());
              // Each pasted complex is an unticked copy. It is appended to the cards and then
              // stored.
              List<ComplexModel> pastComplexModelList = new ArrayList<>();
              for (ComplexModel complexModel : complexModelListFromClipboard) {
                ComplexModel pastComplexModel = new ComplexModel(complexModel, false);
                pastComplexModel.setSelect(false);
                pastComplexModelList.add(pastComplexModel);
              }

              complexFlowListController.getItems().addAll(pastComplexModelList);
              getMainController().addComplexListToUserComplexList(pastComplexModelList);
              complexFlowListController.refresh();
            }
          });
      backButton.setOnAction(event -> backButtonAction());
    }
  }

  public BaseItem<?> getSelectedComplexModel() {
    return selectedComplexModel;
  }

  public boolean isBaseItemController() {
    return baseItemController != null;
  }

  /**
   * Opens the new-complex dialog with show, so this method returns at once.
   */
  private void addComplexButtonAction() {
    NewComplexDialog newComplexDialog = new NewComplexDialog(new ComplexModel(), this);
    newComplexDialog.show();
  }

  private void addProgramAction() {
    RenameDialog renameDialog =
        new RenameDialog(
            "",
            I18N.get("add_program", true),
            I18N.get("program_name", true),
            I18N.get("new_program", true));
    renameDialog.showAndWait();

    // After a save, the open complex becomes the main controller's selected item and the
    // create-program scene is opened with the name entered.
    if (renameDialog.isSaveButtonClick()) {
      getMainController().setSelectedItem(selectedComplexModel);
      getMainController().getNavigationSlideMenu().getCreateProgramButton().fire();
      getMainController()
          .getCreateNewProgramSceneController()
          .setCurrentProgramName(renameDialog.getCurrentName());
    }
    System.out.println("Add Program Button Action");
  }

  /**
   * Sets the option controls from the data of the open complex. The reference values come from the
   * first frequency of the first program, and each control shows a value only if every frequency
   * agrees with it.
   */
  private void checkOptionalButton() {
    double inductorMaxValue = 1000000;
    if (selectedComplexModel == null) return;
    int outPutSecondChannelType = -1;
    int outPutThirdChannelType = -1;
    int polarityType = -1;
    boolean sameOutPutTypeSecondChannel = true;
    boolean sameOutPutTypeThirdChannel = true;
    boolean samePolarityType = true;
    boolean isEleventh = true;
    boolean isThirtyThree = true;
    boolean isPolarityChange = true;
    for (int programCount = 0;
        programCount < selectedComplexModel.getChildList().size();
        programCount++) {
      ProgramModel program = (ProgramModel) selectedComplexModel.getChildList().get(programCount);
      if (programCount == 0) {
        // The third-channel reference is the first frequency of the first program whose
        // third-channel value is above 0 and below 1000000.
        for (FrequencyModel frequencyModel : program.getChildList()) {
          if ((FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) > 0
              && FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) < inductorMaxValue)) {
            outPutThirdChannelType = frequencyModel.getOutputTypeThirdChannelValue();
            break;
          }
        }
      }

      for (int frequencyCount = 0; frequencyCount < program.getChildList().size(); frequencyCount++) {
        FrequencyModel frequencyModel = program.getChildList().get(frequencyCount);
        if (frequencyCount == 0 && programCount == 0) {
          outPutSecondChannelType = frequencyModel.getOutputTypeSecondChannelValue();
          polarityType = frequencyModel.getPolarityValue();
        } else {
          if (outPutSecondChannelType != frequencyModel.getOutputTypeSecondChannelValue()) {
            sameOutPutTypeSecondChannel = false;
          }
          // A frequency whose third-channel value is 1000000 or more never breaks third-channel
          // sameness.
          if (FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) < inductorMaxValue
              && outPutThirdChannelType
                  != frequencyModel.getOutputTypeThirdChannelValue()) {
            sameOutPutTypeThirdChannel = false;
          }
          if (polarityType != frequencyModel.getPolarityValue()) {
            samePolarityType = false;
          }
        }
        // The parity test uses the position within each program. Polarities 0, 1, 0 keep the flag,
        // and 0, 0 clear it.
        if (frequencyCount % 2 == 0) {
          if (frequencyModel.getPolarityValue() != 0) {
            isPolarityChange = false;
          }
        }
        if (frequencyCount % 2 == 1) {
          if (frequencyModel.getPolarityValue() != 1) {
            isPolarityChange = false;
          }
        }
        if (FrequencyModelService.getSecondChannelDoubleValue(frequencyModel) != 3300000) {
          isThirtyThree = false;
        }
        // The test is an exact double comparison. A first channel of 100 needs a second channel of
        // exactly 1100.
        if ((FrequencyModelService.getFirstChannelDoubleValue(frequencyModel) * 11
            != FrequencyModelService.getSecondChannelDoubleValue(frequencyModel))) {
          isEleventh = false;
        }
        // When every flag is already false and, for that device type, third-channel sameness is
        // also false, the scan of the current program's frequencies stops early. The break leaves
        // only the inner loop.
        if (!isEleventh
            && !isThirtyThree
            && !isPolarityChange
            && !samePolarityType
            && !sameOutPutTypeSecondChannel) {
          if (Main.getDeviceType() == DeviceType.SWEEPER_CT_4) {
            if (!sameOutPutTypeThirdChannel) {
              break;
            }
          }
        }
      }
    }
    autoChangePolarityButton.setSelected(isPolarityChange);
    if (Main.getDeviceType() == DeviceType.SWEEPER_CT_4) {
      if (sameOutPutTypeSecondChannel) {
        // For the second channel, stored type 5 selects index 1. Any other value above 1 falls
        // back to index 0, e.g. 3 gives 0.
        if(outPutSecondChannelType == 5){
          outPutSecondChannelType = 1;
        }
        if (outPutSecondChannelType > 1) outPutSecondChannelType = 0;
        outputTypeSecondChannelOptionalBox.setSelectedItem(outPutSecondChannelType);
      } else {
        outputTypeSecondChannelOptionalBox.unselectAllItems();
      }
      if (sameOutPutTypeThirdChannel) {
        // For the third channel, stored 1 selects index 0 and 3 selects index 1. Any other value
        // above 1 leaves the box unselected.
        if(outPutThirdChannelType == 1) {
          outPutThirdChannelType = 0;
        }
        if(outPutThirdChannelType == 3){
          outPutThirdChannelType = 1;
        }
        if(outPutThirdChannelType > 1){
          outputTypeThirdChannelOptionalBox.unselectAllItems();
        } else {
          outputTypeThirdChannelOptionalBox.setSelectedItem(outPutThirdChannelType);
        }
      } else {
        outputTypeThirdChannelOptionalBox.unselectAllItems();
      }
    }
    // Polarity is shown only when every frequency has the same value, and that value is used as
    // the box index.
    if (samePolarityType) {
      polarityOptionalBox.setSelectedItem(polarityType);
    } else {
      polarityOptionalBox.unselectAllItems();
    }
  }

  /**
   * Returns to the card list: it swaps the views back, clears every tick and the selection state,
   * and restores the card-mode session binding. Then it rebuilds the title row and the toolbar.
   */
  public void backButtonAction() {
    selectAllCheckBox.setSelected(false);
    if (selectedComplexModel != null) {
      user_complex_list_root_node.getChildren().remove(programModelTableViewBox);
      user_complex_list_root_node.getChildren().add(complexFlowListParent);
    }
    complexFlowListController.getItems().forEach(item -> item.setSelect(false));
    complexFlowListController.refresh();
    selectedComplexModel = null;
    selectedItemProperty.set(false);
    selectedItemsCountProperty.set(0);
    getMainController().setSelectedItem(null);
    selectAllCheckBox.setVisible(true);
    saveSessionButton.disableProperty().unbind();
    saveSessionButton.disableProperty().bind(getMainController().checkDeviceConnectionProperty().not().or(selectedItemsCountProperty.isNotEqualTo(1)));
    baseItemController.getScreenTitleLabel().setText(titleTextProperty.get());
    baseItemController.getScreenSubTitleLabel().setVisible(false);
    // On my programs the cards are rebuilt from the full user list, keeping only user-type
    // complexes, and the add button creates a new complex. On other screens the add button is
    // hidden.
    if (titleTextProperty.get().equals(I18N.get("my_programs", true))) {
      baseItemController.getAddItemButton().setText(I18N.get("add_new_complex", true));
      baseItemController.getAddItemButton().setOnAction(event -> addComplexButtonAction());
      baseItemController.getAddItemButton().setVisible(true);
      long startTime = System.currentTimeMillis();
      List<BaseItem<?>> userItemList = new ArrayList<>();
      for (BaseItem<?> complex : getMainController().getUserFullComplexList()) {
        if (complex.getItemType() == ItemType.UserProgram) {
          // On the my-programs screen only user-type complexes are kept.
          userItemList.add(getShownCopy(complex));
        }
      }
      complexFlowListController.getItems().clear();
      complexFlowListController.getItems().addAll(userItemList);
      System.out.println(
          "Time for updating complex list - " + (System.currentTimeMillis() - startTime));
    } else {
      baseItemController.getAddItemButton().setVisible(false);
    }

    // On the archive screen the cards are rebuilt from the archive-type complexes. On screens
    // other than these two the current cards are kept.
    if (titleTextProperty.get().equals(I18N.get("archive", true))) {
      long startTime = System.currentTimeMillis();
      List<BaseItem<?>> userItemList = new ArrayList<>();

      for (BaseItem<?> complex : getMainController().getUserFullComplexList()) {
        if (complex.getItemType() == ItemType.FromArchive) {
          userItemList.add(getShownCopy(complex));
        }
      }

      complexFlowListController.getItems().clear();
      complexFlowListController.getItems().addAll(userItemList);

      System.out.println(
          "Time for updating complex list - " + (System.currentTimeMillis() - startTime));
    }
    setControlPanel();
    // setSelectedComplexModel inserts the back button at index 0, and it is removed only when the
    // title box has more than three children.
    if (baseItemController.getTitleBox().getChildren().size() > 3) {
      baseItemController.getTitleBox().getChildren().remove(0);
    }
    complexFlowListController.getScrollPane().getOnScrollStarted();
    complexFlowListController.refresh();
  }

  /**
   * Copies are shown, not the stored objects, and each copy keeps the original id. Complexes are
   * listed with only their user-type programs.
   */
  private ComplexModel getShownCopy(BaseItem<?> complex) {
    ComplexModel newComplex = new ComplexModel((ComplexModel) complex, false);
    // The id is copied across explicitly, so id comparisons, such as in the one-patient listener,
    // still match the stored complex.
    newComplex.setId(complex.getId());
    newComplex.setChildList(
        complex.getChildList().stream()
            .filter(program -> program.getItemType() == ItemType.UserProgram).map(element -> (ProgramModel) element).collect(Collectors.toList()));
    return newComplex;
  }

  public List<BaseItem<?>> getDragSource() {
    return dragSource.get();
  }

  public ObjectProperty<List<BaseItem<?>>> dragSourceProperty() {
    return dragSource;
  }

  /**
   * A complex is opened. A program is matched by id in the table, where the first match is ticked,
   * selected and scrolled to on a later pulse; with no match nothing happens.
   */
  public void setSelectedItem(BaseItem<?> selectedItem) {
    if (selectedItem instanceof ComplexModel) {
      setSelectedComplexModel((ComplexModel) selectedItem);
    }
    if (selectedItem instanceof ProgramModel) {
      for (int i = 0; i < programModelTableView.getItems().size(); i++) {
        BaseItem<?> baseItem = programModelTableView.getItems().get(i);
        if (baseItem.getId() == selectedItem.getId()) {
          baseItem.setSelect(true);
          programModelTableView.getSelectionModel().select(baseItem);
          Platform.runLater(
              () -> {
                programModelTableView.scrollTo(baseItem);
                // The ticks are counted again after the row is ticked, so the buttons and labels
                // reflect the selection.
                tableViewService.checkTableSelectedItems(
                    programModelTableView, selectedItemProperty, selectedItemsCountProperty);
              });
          return;
        }
      }
    }
  }

  /**
   * Runs only on the USB screen, and only when the loaded programs differ in number from the
   * complex's child count. A result map with exactly one entry supplies the one-patient flag and
   * the programs; any other size changes nothing.
   */
  public void loadProgramsFromDevice(ComplexModel complexModel) {
    if (titleTextProperty.get().equals(I18N.get("usb_device", true))
        && complexModel.getChildList().size() != complexModel.getChildCount()) {

      ComPortDevice comPortDevice =
          baseItemController.getMainController().getComPortDevice();
      if (comPortDevice != null) {
        try {

          Map<Boolean, List<ProgramModel>> programList =
              comPortDevice.getProgramListByComplexIdSweeper(complexModel.getId());

          if (programList.values().size() == 1) {
            complexModel.setForOnePatient((Boolean) programList.keySet().toArray()[0]);
            complexModel.setChildList((List<ProgramModel>) programList.values().toArray()[0]);
          }
        } catch (Exception ex) {
          System.out.println("Error during loading programs");
          // A failure is printed and shown as a warning, and the complex keeps the programs it
          // had.
          getMainController()
              .getSnackBarService()
              .getWarningSnackBar("Error during loading programs " + ex.getMessage());
        }
      }
    }
  }

  public void setSelectedComplexModel(ComplexModel complexModel) {
    // A complex of the user's lists opens as a new copy of the stored one, as its card shows it, so
    // it holds what was added since any other copy was made.
    BaseItem<?> storedComplex = getMainController().getCurrentUserItem(complexModel);
    // A stored item of the same type is opened as a new shown copy; otherwise the passed model
    // itself is opened. A device complex sharing an id with a user complex differs in type, so it
    // opens as passed.
    selectedComplexModel = storedComplex != null && storedComplex.getItemType() == complexModel.getItemType()
        ? getShownCopy(storedComplex) : complexModel;
    selectAllCheckBox.setVisible(false);
    tableViewService.setCheckBoxState(CheckBoxStates.UnSelected);

    // Every program starts unticked and points at the open complex by id.
    selectedComplexModel
        .getChildList()
        .forEach(baseItem -> {
              baseItem.setSelect(false);
              baseItem.setParentId(selectedComplexModel.getId());
            });

    // Focus is requested on a later pulse, so the table's key handler gets Ctrl+C, Ctrl+V, Ctrl+A
    // and Delete once it is shown.
    Platform.runLater(
        new Runnable() {
          @Override
          public void run() {
            programModelTableView.requestFocus();
          }
        });

    // The views are swapped and the option controls cleared only when coming from the card list,
    // not when the table is already shown.
    if (!user_complex_list_root_node
        .getChildren()
        .contains(programModelTableViewBox)) {
      user_complex_list_root_node.getChildren().remove(complexFlowListParent);
      user_complex_list_root_node.getChildren().add(programModelTableViewBox);
      polarityOptionalBox.unselectAllItems();
      outputTypeThirdChannelOptionalBox.unselectAllItems();
      outputTypeSecondChannelOptionalBox.unselectAllItems();
      outputTypeForTwoChannelsOptionalBox.unselectAllItems();
      thirtyThreeFrequencyButton.setSelected(false);
      eleventhFrequencyButton.setSelected(false);
    }

    // load program list from device if usb Device
    if (titleTextProperty.get().equals(I18N.get("usb_device", true))
        && selectedComplexModel.getChildList().isEmpty()) {
      // Programs are fetched only when the device complex has none loaded. They get the UsbDevice
      // type and ids 0, 1, 2, … in the order the device returns them.
      ComPortDevice comPortDevice =
          baseItemController.getMainController().getComPortDevice();
      if (comPortDevice != null) {
        try {
          long startTime = System.currentTimeMillis();
          System.out.println("Get Programs list file");
          Map<Boolean, List<ProgramModel>> programList =
              comPortDevice.getProgramListByComplexIdSweeper(selectedComplexModel.getId());

          System.out.println(
              "Time for getting program list file - " + (System.currentTimeMillis() - startTime));
          if (programList.values().size() == 1) {
            List<ProgramModel> tempProgramModelList =
                new ArrayList<>(
                    (Collection<? extends ProgramModel>) programList.values().toArray()[0]);
            for (int i = 0; i < tempProgramModelList.size(); i++) {
              tempProgramModelList.get(i).setItemType(ItemType.UsbDevice);
              tempProgramModelList.get(i).setId(i);
            }
            ((ComplexModel) selectedComplexModel).setChildList(tempProgramModelList);
            Boolean forOnePerson = (Boolean) programList.keySet().toArray()[0];
            // Ticking the one-patient box fires its listener. For a device complex it sets the
            // flag on the model only and returns.
            forOnePatientCheckBox.setSelected(forOnePerson);
          }
        } catch (Exception ex) {
          System.out.println("Error during loading programs");
          getMainController()
              .getSnackBarService()
              .getWarningSnackBar("Error during loading programs " + ex.getMessage());
        }
      }
    }
    // The table lists the programs by order number. The child list itself keeps its order.
    List<BaseItem<?>> programList =
        selectedComplexModel.getChildList().stream()
            .map(item -> (BaseItem<?>) item)
            .collect(Collectors.toList());
    programList.forEach(baseItem -> baseItem.setSelect(false));
    ObservableList<BaseItem<?>> programObservableList =
        FXCollections.observableList(
            programList.stream()
                .sorted(Comparator.comparingInt(BaseItem::getOrderNumber))
                .collect(Collectors.toList()));
    programModelTableView.getItems().clear();
    programModelTableView.getItems().addAll(programObservableList);

    programModelTableView.refresh();
    selectedItemProperty.set(false);
    selectedItemsCountProperty.set(0);
    // Going back from a later scene reopens this complex by its item type.
    getMainController()
        .setBackRunnable(
            () ->
                getMainController()
                    .setSceneByItem(selectedComplexModel.getItemType(), selectedComplexModel));
    setControlPanel();
    // The option panel and the polarity and one-patient fields are filled only off the USB screen.
    if (!titleTextProperty.get().equals(I18N.get("usb_device", true))) {
      updateOptionalsBox();
    }
    baseItemController.getScreenTitleLabel().setText(I18N.get(selectedComplexModel.getLocaleName(), false));
    baseItemController.getScreenSubTitleLabel().setVisible(true);
    baseItemController.getScreenSubTitleLabel().setText(selectedComplexModel.getChildrenCountString());
    baseItemController.getAddItemButton().setText(I18N.get("add_program", true));
    // Shown as the card list shows it, also when the complex is opened from another screen.
    baseItemController.getAddItemButton().setVisible(titleTextProperty.get().equals(I18N.get("my_programs", true)));
    // The create-program scene gets the open complex, so a program created there is added to it.
    getMainController()
        .getCreateNewProgramSceneController()
        .setCurrentComplexModel((ComplexModel) selectedComplexModel);
    baseItemController.getAddItemButton().setOnAction(event -> addProgramAction());

    // checkOptionalButton runs only when the table has rows. Otherwise the option controls stay as
    // they were cleared.
    if (programObservableList.size() > 0) {
      checkOptionalButton();
    }
    // While a complex is open, saving a session needs at least one tick instead of exactly one,
    // since any number of ticked programs can be saved.
    saveSessionButton.disableProperty().unbind();
    saveSessionButton.disableProperty().bind(getMainController().checkDeviceConnectionProperty().not().or(selectedItemProperty.not()));
    if (!baseItemController.getTitleBox().getChildren().contains(backButton)) {
      baseItemController.getTitleBox().getChildren().add(0, backButton);
    }
  }

  /**
   * For the one device type tested, rebuilds the panel with the second-channel box and hides the
   * one-patient box. For every type it then fills the time field as "N%" and the one-patient box
   * from the open complex.
   */
  public void updateOptionalsBox() {
    if (Main.getDeviceType() == DeviceType.SWEEPER_CT_4) {
      allOptionalsPanelBox.getChildren().clear();
      allItemsOutputSecondChannelTypeBox.getChildren().clear();
      allItemsOutputSecondChannelTypeBox.getChildren().addAll(outputSecondTypeLabel, outputTypeSecondChannelOptionalBox);
      outputThirdTypeLabel.setText(I18N.get("output_type_channel3", true));
      allOptionalsPanelBox
          .getChildren()
          .addAll(
              allItemsPolarityBox,
              forOnePatientBox,
              allItemsOutputSecondChannelTypeBox,
              allItemsOutputThirdChannelTypeBox);
      compileButton.setVisible(true);
      mergeButton.setVisible(true);
      forOnePatientBox.setVisible(false);
    }
    timeForPolarityTextField.setText(
        String.valueOf(((ComplexModel) selectedComplexModel).getPolarityPercentTime()) + "%");
    // Setting the box fires its listener only when the value changes. For a user complex that
    // listener writes the flag back and stores it.
    forOnePatientCheckBox.setSelected(((ComplexModel) selectedComplexModel).isForOnePatient());
  }

  /**
   * The title picks the toolbar. Only my programs has separate panels for the two views, and a
   * title that matches none leaves the toolbar as it is.
   */
  private void setControlPanel() {
    if (titleTextProperty.get().equals(I18N.get("my_programs", true))) {
      if (selectedComplexModel == null) {
        setUserComplexListControlPanel();
      } else {
        setUserProgramListControlPanel();
      }
    }
    if (titleTextProperty.get().equals(I18N.get("archive", true))) {
      setArchiveItemListControlPanel();
    }
    if (titleTextProperty.get().equals(I18N.get("SD_directory", true))) {
      setSdCardItemListControlPanel();
    }
    if (titleTextProperty.get().equals(I18N.get("usb_device", true))) {
      setUsbDeviceItemListControlPanel();
    }
  }

  public void setSelectedItemsCountProperty(int selectedItemsCountProperty) {
    this.selectedItemsCountProperty.set(selectedItemsCountProperty);
  }

  public SimpleIntegerProperty selectedItemsCountPropertyProperty() {
    return selectedItemsCountProperty;
  }

  /**
   * Returns null until the base controller is set, so callers that run earlier have to check for
   * null.
   */
  public MainController getMainController() {
    if (baseItemController != null) {
      return baseItemController.getMainController();
    } else {
      return null;
    }
  }

  public boolean getSelectedItemProperty() {
    return selectedItemProperty.get();
  }

  public SimpleBooleanProperty selectedItemPropertyProperty() {
    return selectedItemProperty;
  }

  public void setSelectedItemProperty(boolean selectedItemProperty) {
    this.selectedItemProperty.set(selectedItemProperty);
  }

  public boolean isSomeComplexSelected() {
    return complexFlowListController.getItems().stream().anyMatch(BaseItem::isSelect);
  }

  public SnackBarService getSnackBarService() {
    return getMainController().getSnackBarService();
  }

  /**
   * Each ticked row changes places with its neighbour. Up scans from the top and stops at once if
   * the first row is ticked. Down stops at once if the last row is ticked and scans upward from
   * the second-last row.
   */
  private void moveSelectedProgram(boolean moveUp) {
    if (moveUp) {
      for (int i = 0; i < programModelTableView.getItems().size(); i++) {
        BaseItem<?> item = programModelTableView.getItems().get(i);
        if (item.isSelect()) {
          // Ticked rows at positions 2 and 3 move to 1 and 2, so a block of ticked rows keeps its
          // internal order.
          if (i > 0) {
            programModelTableView.getItems().remove(i);
            programModelTableView.getItems().add(i - 1, item);
          } else {
            return;
          }
        }
      }
    } else {
      if (programModelTableView.getItems().get(programModelTableView.getItems().size() - 1).isSelect()) {
        return;
      }
      for (int i = programModelTableView.getItems().size() - 2; i >= 0; i--) {
        BaseItem<?> item = programModelTableView.getItems().get(i);
        if (item.isSelect()) {
          programModelTableView.getItems().remove(i);
          programModelTableView.getItems().add(i + 1, item);
        }
      }
    }
    // After a move, every row's order number is rewritten to its table position and saved through
    // the user program service.
    for (int i = 0; i < programModelTableView.getItems().size(); i++) {
      programModelTableView.getItems().get(i).setOrderNumber(i);
    }
    Main.getUserProgramService().updateOrderNumber(programModelTableView.getItems());
  }

}
