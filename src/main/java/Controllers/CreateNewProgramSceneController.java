/*
 * Lets the user build or edit a program as an ordered list of FrequencyModel rows, each with a
 * value, duration and options for up to three channels. Option boxes and bulk buttons above the
 * table apply one setting to every row, and per-row cells write back to single rows. The shared
 * boxes are kept in step with the rows through the verify helpers and checkOptionalBoxes.
 * setCurrentProgram loads a program into the table, dialogs call back into addFrequencyToList and
 * saveProgramModel, and saveProgramAction stores the result through MainController or the user
 * program service. Duration text-field listeners are detached whenever code writes those fields,
 * so a refresh does not redistribute durations.
 */
package Controllers;

import Controls.CustomImageButtonControl;
import Controls.OptionalsBoxControl;

import Data.Helpers.FrequencyModelService;
import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import Dialogs.AddEditFrequencyModelDialog;
import Dialogs.SaveProgramDialog;

import Enums.CheckBoxStates;
import Enums.DeviceType;
import Enums.ItemType;

import Helpers.I18N;
import Helpers.StaticHelpers;
import Helpers.TableViewService;
import Helpers.TextFormatterService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import sample.Main;

public class CreateNewProgramSceneController implements Initializable {

    /**
     * Holds the option groups. Each setOutputOptionsFor* method empties it and refills it with the
     * groups that fit the channel layout.
     */
    @FXML
    private HBox main_options_box;

    private VBox all_items_output_second_channel_type_box;
    private Label output_second_channel_type_label;

    /**
     * Row that carries the shared polarity box and the bulk-action buttons added by
     * initializePolarityBox. It sits inside all_items_polarity_box under its label.
     */
    private HBox polarity_box;

    private VBox all_items_output_third_channel_type_box;
    private VBox all_items_polarity_box;
    private Label polarity_type_label;
    private Label output_third_channel_type_label = new Label();

    @FXML
    private HBox button_panel;

    @FXML
    private Button delete_frequency_button;

    @FXML
    private Button edit_frequency_button;

    @FXML
    private VBox create_new_program_root_box;

    @FXML
    private Label title_label;

    @FXML
    private Label frequency_list_title_label;

    @FXML
    private Button add_frequency_button;

    @FXML
    private Label program_duration_label;

    @FXML
    private TextField program_duration_text_field;

    @FXML
    private Label time_for_frequency_label;

    @FXML
    private TextField time_for_frequency_text_field;

    @FXML
    private Button cancel_changes_button;

    /**
     * Returns the injected save button, which is null until the FXML loader has run initialize.
     */
    public Button getSave_program_button() {
        return save_program_button;
    }

    @FXML
    private Button save_program_button;

    /**
     * The items list is the working set of the program being edited. Its list order is the play
     * order, and most edits copy each row's position into its orderNumber so the two stay equal.
     */
    @FXML
    private TableView<FrequencyModel> frequency_model_table_view;

    /**
     * Mirrors the header select-all button's three visual states. Only setCheckBoxStates changes
     * it, so it stays in step with the button's style class.
     */
    private CheckBoxStates checkBoxStates = CheckBoxStates.UnSelected;

    /**
     * Supplied through setCancelButtonTask. It runs on cancel, after a named new program is saved,
     * and after an existing program is saved with backToEditingProgram true, so it must be set
     * before those paths are reached.
     */
    private Runnable cancelButtonTask;


    /**
     * Header button of the selection column, created in initializeTableForThreeChannelFrequencies.
     * setCheckBoxStates dereferences it, so the table must be built before any code that resets
     * the selection state.
     */
    Button selectAllCheckBox;

    ResourceBundle resourceBundle;


    /**
     * Set through setMainController. saveProgramAction and saveProgramModel use it to reach the
     * user complex list, the snack bar service and the connected device.
     */
    private MainController mainController;


    /**
     * True while at least one row has its select flag set. The delete button's disable state is
     * bound to its negation.
     */
    private final SimpleBooleanProperty selectedItemProperty = new SimpleBooleanProperty(false);

    /**
     * The ProgramModel being edited, built in setCurrentProgram from the one passed in. It is null
     * until that call, and saveProgramAction and setCurrentProgramName need it set.
     */
    private ProgramModel currentProgram = null;
    /**
     * The complex into which saveProgramAction saves a new program whose name is already known.
     */
    private ComplexModel currentComplexModel = null;

    /**
     * The listener objects are kept in fields so the same instance can be removed and re-added
     * around programmatic writes to the fields and the modulation button.
     */
    private final ProgramTimeTextFieldListener programTimeTextFieldListener = new ProgramTimeTextFieldListener();
    private final TimeForFrequencyTextFieldListener timeForFrequencyTextFieldListener = new TimeForFrequencyTextFieldListener();
    private final ModulationPropertyListener modulationPropertyListener = new ModulationPropertyListener();

    /**
     * Named instance so the third-channel row cells can detach it while they mirror a single row's
     * choice into the shared box.
     */
    private final OutputOptionalThirdChannelBoxSelectedItemListener outputOptionalThirdChannelBoxSelectedItemListener = new OutputOptionalThirdChannelBoxSelectedItemListener();


    /**
     * Third-channel values strictly between 0 and this bound count as adjustable for the
     * third-channel output type. Values above it are shown in red, and their row cell is locked to
     * option 2 and type 5.
     */
    private final double inductorMaxValue = 1000000.0;
    /**
     * Cleared while the cancel task runs and while an existing program is being saved, then set
     * back to true. Other code reads it through isNeedToCheck.
     */
    private boolean needToCheck = true;


    /**
     * Shared third-channel output-type box. Its selection is pushed onto the in-range rows by
     * outputOptionalThirdChannelBoxSelectedItemListener.
     */
    OptionalsBoxControl outputOptionalThirdChannelBox;

    /**
     * Shared second-channel box for the three-channel layout. setOutputOptionsForThreeChannels and
     * setOutputOptionsForCT_4 place it in the second-channel group.
     */
    OptionalsBoxControl outputOptionalSecondChannelBox;

    /**
     * Shared second-channel box for the two-channel layout. setOutputOptionsForTwoChannels swaps
     * it into the same group slot.
     */
    OptionalsBoxControl outputOptionalForTwoChannelsBox;

    OptionalsBoxControl polarityOptionalBox;
    /**
     * Global modulation toggle. Its selection is pushed onto every row by
     * modulationPropertyListener, except while code detaches that listener to only reflect the
     * rows.
     */
    CustomImageButtonControl modulationButton;
    CustomImageButtonControl autoPolarityChangeButton;


    /**
     * The call order matters. initializeOptionsBox creates the labels bound on the following
     * lines, and initializePolarityBox creates polarityOptionalBox and modulationButton before
     * checkSoftwareChannelsType reaches checkOptionalBoxes, which reads them.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Kept so getResourceBundle can hand the bundle to other code.
        resourceBundle = resources;
        initializeOptionsBox();

        main_options_box.setSpacing(8);

        // Binding through I18N means the title updates on a locale change. The extra argument is
        // appended to the text.
        frequency_list_title_label.textProperty().bind(I18N.createStringBinding("frequency_list", true, ":"));


        // Icons are given as classpath-root URLs in inline CSS, so this inline style replaces any
        // -fx-background-image a stylesheet sets for these buttons.
        delete_frequency_button.setStyle("-fx-background-image: url(/assets/icons/control_panel_icons/delete.png)");
        edit_frequency_button.setStyle("-fx-background-image: url(/assets/icons/edit_ico_gray.png)");


        // Delete is enabled only while some row's select flag is set.
        delete_frequency_button.disableProperty().bind(selectedItemProperty.not());
        add_frequency_button.textProperty().bind(I18N.createStringBinding("add_frequencies", true));
        program_duration_label.textProperty().bind(I18N.createStringBinding("program_duration", true));
        time_for_frequency_label.textProperty().bind(I18N.createStringBinding("time_for_frequency_line", true));

        // Bound here rather than in initializeOptionsBox because that method only creates the
        // labels.
        output_second_channel_type_label.textProperty().bind(I18N.createStringBinding("output_type_channel2", true));
        output_second_channel_type_label.setTooltip(StaticHelpers.getToolTip("output_type_channel2"));
        polarity_type_label.textProperty().bind(I18N.createStringBinding("polarity", true));

        cancel_changes_button.textProperty().bind(I18N.createStringBinding("cancel", true));
        save_program_button.textProperty().bind(I18N.createStringBinding("save_the_program", true));


        // Passing true runs the cancel task after an existing program is saved, so the scene
        // leaves the editor.
        save_program_button.setOnAction(event -> {

            saveProgramAction(true);

        });


        // Without a cancel task the button does nothing. needToCheck is false only for the
        // duration of the task.
        cancel_changes_button.setOnAction(actionEvent -> {
            if (cancelButtonTask != null) {
                needToCheck = false;
                cancelButtonTask.run();
                needToCheck = true;
            }
        });

        // The selected rows are copied into a new list first, because removing items from the
        // table would change a filtered view of that same list while it is being walked.
        delete_frequency_button.setOnAction(event -> {
            List<FrequencyModel> selectedItems = new ArrayList<>(frequency_model_table_view.getItems()
                    .filtered(BaseItem::isSelect));
            for (FrequencyModel frequencyModel : selectedItems) {
                frequency_model_table_view.getItems().remove(frequencyModel);
            }
            // Renumbers the remaining rows by position. For example, with rows 0 to 4 and rows 1
            // and 3 deleted, the survivors get orderNumbers 0, 1 and 2.
            for (int i = 0; i < frequency_model_table_view.getItems().size(); i++) {
                frequency_model_table_view.getItems().get(i).setOrderNumber(i);
            }
            // After a delete no row is selected, so the property and the header button go back to
            // their empty state.
            selectedItemProperty.set(false);
            setCheckBoxStates(CheckBoxStates.UnSelected);
            frequency_model_table_view.refresh();
            // The total duration and the per-frequency time both change when rows are removed.
            refreshTotalDurationValue();
        });

        // Edits the first row whose select flag is set. The cell listener enables this button only
        // when exactly one row is selected.
        edit_frequency_button.setOnAction(event -> {
            FrequencyModel frequencyModel = frequency_model_table_view.getItems().stream().filter(BaseItem::isSelect).findFirst().orElse(null);
            if (frequencyModel != null) {
                AddEditFrequencyModelDialog addEditFrequencyModelDialog = new AddEditFrequencyModelDialog(frequencyModel, CreateNewProgramSceneController.this);
                // The dialog is modal, so the selection reset below runs only after it closes.
                addEditFrequencyModelDialog.showAndWait();
                // Clears every row's select flag and disables edit. The checkbox cells show the
                // cleared flags once the table redraws them.
                frequency_model_table_view.getItems().forEach(item -> item.setSelect(false));
                selectedItemProperty.set(false);
                setCheckBoxStates(CheckBoxStates.UnSelected);
                edit_frequency_button.setDisable(true);
            }
        });


        Tooltip editFrequencyButtonToolTip = new Tooltip();
        editFrequencyButtonToolTip.getStyleClass().add("tooltip_style");
        editFrequencyButtonToolTip.textProperty().bind(I18N.createStringBinding("edit", true));

        Tooltip deleteButtonToolTip = new Tooltip();
        deleteButtonToolTip.getStyleClass().add("tooltip_style");
        deleteButtonToolTip.textProperty().bind(I18N.createStringBinding("delete", true));

        delete_frequency_button.setTooltip(deleteButtonToolTip);
        edit_frequency_button.setTooltip(editFrequencyButtonToolTip);


        // Saving is disabled while the table is empty. The binding follows the live item count.
        BooleanBinding booleanBinding = Bindings.size(frequency_model_table_view.getItems()).isEqualTo(0);

        save_program_button.disableProperty().bind(booleanBinding);

        // Both time fields use the same formatter. Their listeners redistribute durations whenever
        // the user changes the text.
        program_duration_text_field.setTextFormatter(TextFormatterService.getLocalTimeFormatter());
        program_duration_text_field.textProperty().addListener(programTimeTextFieldListener);


        time_for_frequency_text_field.setTextFormatter(TextFormatterService.getLocalTimeFormatter());
        time_for_frequency_text_field.textProperty().addListener(timeForFrequencyTextFieldListener);


        // Builds the polarity row and bulk buttons. It must run before checkSoftwareChannelsType,
        // because checkOptionalBoxes uses polarityOptionalBox and modulationButton.
        initializePolarityBox();

        initializeOptionsComboBoxForTwoChannels();
        initializeOptionsComboBoxForThreeChannels();

        // Builds the table columns only on a SWEEPER_CT_4 device. Other device types get no
        // columns here.
        checkSoftwareChannelsType();

        // Swaps between two style classes on hover. Clearing first removes every other class on
        // the table, so only one of the two is ever present.
        frequency_model_table_view.hoverProperty().addListener((observableValue, oldValue, newValue) -> {
            frequency_model_table_view.getStyleClass().clear();
            if (newValue) {
                frequency_model_table_view.getStyleClass().add("frequency_model_table_view");
            } else {
                frequency_model_table_view.getStyleClass().add("frequency_model_table_view_without_scroll");
            }
        });

        // Scrolls to the last row after every change to the items, including adds, removes, a
        // reverse and a set. Callers that want the top afterwards call scrollTo(0) themselves.
        frequency_model_table_view.getItems().addListener((ListChangeListener<Object>) c -> {
            // A ListChangeListener change must be advanced with next() before it is read. Only the
            // list size is used here.
            c.next();
            int size = frequency_model_table_view.getItems().size();
            if (size > 0) {
                frequency_model_table_view.scrollTo(size - 1);
            }
        });

        // Opens the add dialog on a template row with first-channel value "100", the other two
        // values "0", and durations 300, 0 and 0. The dialog receives this controller so it can
        // report back.
        add_frequency_button.setOnAction(event -> {

            String minFreq = "100";
            String maxFreq = "0";

            int firstDuration = 300;
            int secondDuration = 0;
            int thirdDuration = 0;

            FrequencyModel frequencyModel = new FrequencyModel(minFreq, maxFreq, maxFreq, firstDuration, secondDuration, thirdDuration);
            AddEditFrequencyModelDialog addEditFrequencyModelDialog = new AddEditFrequencyModelDialog(frequencyModel, CreateNewProgramSceneController.this);
            addEditFrequencyModelDialog.showAndWait();

        });

    }

    /**
     * On a SWEEPER_CT_4 device the table and the three-channel layout are built, and then the
     * shared boxes are synced to the rows. For any other device only the sync runs.
     */
    public void checkSoftwareChannelsType() {
        if (Main.getDeviceType() == DeviceType.SWEEPER_CT_4) {
            initializeTableForThreeChannelFrequencies();
            setOutputOptionsForThreeChannels();
        }
        checkOptionalBoxes();
    }


    /**
     * Returns true when every row matches row 0 for one option: 0 compares polarity, 1 the
     * second-channel output type, 2 modulation. Any other number just means the table is not
     * empty. For example, polarities 0, 0, 1 with option 0 give false. An empty table always gives
     * false.
     */
    private boolean verifyOptionsButtonsForTwoChannels(int optionalNumber) {
        if (frequency_model_table_view.getItems().isEmpty()) {
            return false;
        }
        for (FrequencyModel frequencyModel : frequency_model_table_view.getItems()) {
            if (optionalNumber == 0 && !frequencyModel.getPolarityValue().equals(frequency_model_table_view.getItems().get(0).getPolarityValue())) {
                return false;
            }
            if (optionalNumber == 1 && frequencyModel.getOutputTypeSecondChannelValue() != frequency_model_table_view.getItems().get(0).getOutputTypeSecondChannelValue()) {
                return false;
            }
            if (optionalNumber == 2 && frequencyModel.getModulationValue() != frequency_model_table_view.getItems().get(0).getModulationValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like verifyOptionsButtonsForTwoChannels, but option 3 compares the second-channel output
     * type and option 1 compares the third-channel output type only among rows whose third value
     * is strictly between 0 and inductorMaxValue. For example, third values 500, 2000000 and 700
     * with types 1, 5 and 1 give true, because the middle row is skipped.
     */
    private boolean verifyOptionsButtonsForThreeChannels(int optionalNumber) {
        if (frequency_model_table_view.getItems().isEmpty()) {
            return false;
        }
        // Default reference for option 1. If no row is in range, every row is skipped in the loop
        // below, so option 1 then returns true.
        FrequencyModel currentFrequency = new FrequencyModel();
        if (optionalNumber == 1) {
            // The first frequency that the inductor output can take is the reference
            for (FrequencyModel frequencyModel : frequency_model_table_view.getItems()) {
                if (FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) < inductorMaxValue && FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) > 0) {
                    currentFrequency = frequencyModel;
                    break;
                }
            }
        }
        for (FrequencyModel frequencyModel : frequency_model_table_view.getItems()) {
            if (optionalNumber == 0 && !frequencyModel.getPolarityValue().equals(frequency_model_table_view.getItems().get(0).getPolarityValue())) {
                return false;
            }

            if (optionalNumber == 1 && FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) < inductorMaxValue && FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) > 0 && frequencyModel.getOutputTypeThirdChannelValue() != currentFrequency.getOutputTypeThirdChannelValue()) {
                return false;
            }

            if (optionalNumber == 2 && frequencyModel.getModulationValue() != frequency_model_table_view.getItems().get(0).getModulationValue()) {
                return false;
            }

            if (optionalNumber == 3 && frequencyModel.getOutputTypeSecondChannelValue() != frequency_model_table_view.getItems().get(0).getOutputTypeSecondChannelValue()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Builds the three label-over-content groups. The polarity group gets polarity_box now, the
     * second-channel group gets its box from a setOutputOptionsFor* method, and the third-channel
     * group gets its box in initializeOptionsComboBoxForThreeChannels.
     */
    private void initializeOptionsBox() {
        all_items_polarity_box = new VBox();
        all_items_polarity_box.setAlignment(Pos.CENTER_LEFT);
        polarity_type_label = new Label();
        polarity_type_label.getStyleClass().add("information_label_style");

        polarity_box = new HBox();
        all_items_polarity_box.getChildren().addAll(polarity_type_label, polarity_box);

        all_items_output_second_channel_type_box = new VBox();
        all_items_output_second_channel_type_box.setAlignment(Pos.CENTER_LEFT);
        output_second_channel_type_label = new Label();
        output_second_channel_type_label.getStyleClass().add("information_label_style");
        all_items_output_second_channel_type_box.getChildren().add(output_second_channel_type_label);

        all_items_output_third_channel_type_box = new VBox();
        all_items_output_third_channel_type_box.setAlignment(Pos.CENTER_LEFT);
        // The third-channel label is recreated here. The margin and style calls below act on this
        // new instance, which is the one placed in the group.
        output_third_channel_type_label = new Label();


        // The 4 px bottom margin separates each label from the control beneath it in its VBox.
        VBox.setMargin(polarity_type_label, new Insets(0, 0, 4, 0));
        VBox.setMargin(output_second_channel_type_label, new Insets(0, 0, 4, 0));
        VBox.setMargin(output_third_channel_type_label, new Insets(0, 0, 4, 0));

        output_third_channel_type_label.getStyleClass().add("information_label_style");
        all_items_output_third_channel_type_box.getChildren().add(output_third_channel_type_label);

    }

    /**
     * Builds the polarity row: the shared polarity box, then the auto-alternate, Fibonacci,
     * eleventh, 3.3, modulation, duplicate and reverse buttons, each 8 px from the one before.
     */
    private void initializePolarityBox() {

        polarityOptionalBox = OptionalsBoxControl.getPolarityCustomBox();
        // A negative index means the box was cleared, so nothing is written. Each non-negative
        // selection is applied to all rows, and the box is cleared again if the rows still
        // disagree afterwards.
        polarityOptionalBox.selectedItemIndexProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.intValue() >= 0) {
                for (FrequencyModel frequencyModel : frequency_model_table_view.getItems()) {
                    // The condition reduces to "the row has a first-channel range, or a
                    // first-channel value above 0". Only such rows take the chosen polarity.
                    if ((FrequencyModelService.getFirstChannelDoubleValue(frequencyModel) > 0 && FrequencyModelService.getFirstChannelRangeValue(frequencyModel) == -1) || FrequencyModelService.getFirstChannelRangeValue(frequencyModel) != -1) {
                        frequencyModel.setPolarityValue(newValue.intValue());
                    } else {
                        // Rows with neither a first-channel value nor a range get polarity 3. For
                        // example, choosing 1 for rows with values 100 and 0 leaves polarities 1
                        // and 3, and the check below then clears the box.
                        frequencyModel.setPolarityValue(3);
                    }
                }

                frequency_model_table_view.refresh();
                if (!verifyOptionsButtonsForTwoChannels(0)) {
                    polarityOptionalBox.unselectAllItems();
                }
            }

        });

        polarity_box.getChildren().add(polarityOptionalBox);


        // Alternates polarity by row position: even indexes get 0 and odd ones get 1, so five rows
        // become 0, 1, 0, 1, 0. The shared box is then cleared because the rows no longer share
        // one value.
        autoPolarityChangeButton = CustomImageButtonControl.getAutoChangePolarityButton();
        HBox.setMargin(autoPolarityChangeButton, new Insets(0, 0, 0, 8));
        autoPolarityChangeButton.setOnAction(event -> {

            for (int i = 0; i < frequency_model_table_view.getItems().size(); i++) {
                if (i % 2 == 0) {
                    frequency_model_table_view.getItems().get(i).setPolarityValue(0);
                } else {
                    frequency_model_table_view.getItems().get(i).setPolarityValue(1);
                }
            }

            polarityOptionalBox.unselectAllItems();
            frequency_model_table_view.refresh();

        });
        polarity_box.getChildren().add(autoPolarityChangeButton);


        // Appends five rows that grow geometrically from the last row's first-channel value. Each
        // value goes to all three channels with durations of 300.
        CustomImageButtonControl fibonacciChangeButton = CustomImageButtonControl.getFibonacciButton();
        HBox.setMargin(fibonacciChangeButton, new Insets(0, 0, 0, 8));
        fibonacciChangeButton.setOnAction(event -> {

            // There is no last row to start from, so an empty table is left unchanged.
            if (frequency_model_table_view.getItems().size() == 0) {
                return;
            }

            double startFrequency = FrequencyModelService.getFirstChannelDoubleValue(frequency_model_table_view.getItems().get(frequency_model_table_view.getItems().size() - 1));
            List<FrequencyModel> frequencyModelList = new ArrayList<>();

            for (int i = 0; i < 5; i++) {
                // The running value is multiplied by 1.61 without rounding, and only the stored
                // strings are rounded to 2 places. Starting at 100, the new rows get 161, 259.21
                // and then 417.33.
                startFrequency *= 1.61;
                frequencyModelList.add(new FrequencyModel(StaticHelpers.round(String.valueOf(startFrequency), 2), StaticHelpers.round(String.valueOf(startFrequency), 2), StaticHelpers.round(String.valueOf(startFrequency), 2), 300, 300, 300));
            }
            frequency_model_table_view.getItems().addAll(frequencyModelList);
            frequency_model_table_view.refresh();


        });


        // The icon path holds a %s placeholder that the control fills in. The inline style fixes
        // the button at 43 by 43 px with 8 px rounded corners.
        modulationButton = new CustomImageButtonControl("/assets/icons/optional_panel_icons/modulation%s.png", "-fx-border-width: 1px;\n" + "-fx-border-radius: 8px;\n" + "-fx-pref-height: 43px;\n" + "-fx-min-height: 43px;\n" + "-fx-max-height: 43px;\n" + "-fx-pref-width: 43px;\n" + "-fx-min-width: 43px;\n" + "-fx-max-width: 43px;\n" + "-fx-background-radius: 8px;");
        modulationButton.setTooltip(StaticHelpers.getToolTip("modulation"));

        // Preselects the toggle from row 0 only when all rows agree on modulation. At this point
        // in initialize the table is normally still empty, so the toggle keeps its default.
        if (verifyOptionsButtonsForTwoChannels(2)) {
            modulationButton.setSelected(frequency_model_table_view.getItems().get(0).getModulationValue());
        }


        // Sets each row's second channel to eleven times its first channel, then turns the global
        // modulation toggle on.
        CustomImageButtonControl eleventhFrequencyButton = CustomImageButtonControl.getEleventhFrequencyButton();
        eleventhFrequencyButton.setTooltip(StaticHelpers.getToolTip("eleventh_harmonic"));
        eleventhFrequencyButton.setOnAction(event -> {
            frequency_model_table_view.getItems().forEach(item -> {
                // A value containing "-" is treated as a "start-finish" range and both ends are
                // scaled. Anything else is scaled as a single number.
                if (!item.getFirstChannelValue().contains("-")) {
                    double electrodeValue = 0;
                    try {
                        electrodeValue = FrequencyModelService.getFirstChannelDoubleValue(item);
                        electrodeValue *= 11;
                        // String.valueOf of a double always prints a fraction, so "100" becomes
                        // "1100.0".
                        item.setSecondChannelValue(String.valueOf(electrodeValue));
                    } catch (Exception exception) {
                        // When parsing fails, the row's second channel is left as it was and the
                        // message is printed.
                        System.out.println("Eleventh harmonic check box click exception" + exception.getMessage());
                    }
                } else {
                    double electrodeValueStart = 0;
                    double electrodeValueFinish = 0;
                    try {
                        // For "10-20" this writes "110.0-220.0". If the first part fails to parse,
                        // both ends stay 0 and "0.0-0.0" is written. If only the second part
                        // fails, the finish end stays 0.
                        String[] electrodesStringValue = item.getFirstChannelValue().split("-");
                        electrodeValueStart = Double.parseDouble(electrodesStringValue[0]);
                        electrodeValueFinish = Double.parseDouble(electrodesStringValue[1]);
                    } catch (Exception exception) {
                        System.out.println("Eleventh harmonic check box click exception" + exception.getMessage());
                    }
                    electrodeValueStart *= 11;
                    electrodeValueFinish *= 11;
                    item.setSecondChannelValue(electrodeValueStart + "-" + electrodeValueFinish);

                }
            });
            // Setting the toggle fires modulationPropertyListener only if the toggle was off. If
            // it was already on, rows keep their own modulation flags.
            modulationButton.setSelected(true);
            frequency_model_table_view.refresh();
        });


        // Writes the fixed string "3300000" into every row's second channel, then turns the global
        // modulation toggle on in the same way as the eleventh-harmonic button.
        CustomImageButtonControl thirtyThreeFrequencyButton = CustomImageButtonControl.getThirtyThreeFrequencyButton();
        thirtyThreeFrequencyButton.setTooltip(StaticHelpers.getToolTip("3.3"));
        thirtyThreeFrequencyButton.setOnAction(event -> {
            frequency_model_table_view.getItems().forEach(item -> {
                item.setSecondChannelValue("3300000");


            });
            modulationButton.setSelected(true);
            frequency_model_table_view.refresh();
        });


        // Attached only after the initial preselection above, so setting the toggle's starting
        // state does not overwrite the rows' modulation flags.
        modulationButton.selectedProperty().addListener(modulationPropertyListener);

        // Copies each row's first-channel value and duration into the second and third channels,
        // making all three channels identical.
        CustomImageButtonControl duplicateFrequencyButton = CustomImageButtonControl.getDuplicateFrequencyButton();
        duplicateFrequencyButton.setOnAction(event -> {
            frequency_model_table_view.getItems().forEach(item -> {
                item.setSecondChannelValue(item.getFirstChannelValue());
                item.setSecondChannelDuration(item.getFirstChannelDuration());

                item.setThirdChannelValue(item.getFirstChannelValue());
                item.setThirdChannelDuration(item.getFirstChannelDuration());

            });
            frequency_model_table_view.refresh();
        });

        duplicateFrequencyButton.setTooltip(StaticHelpers.getToolTip("duplicate"));


        CustomImageButtonControl reverseFrequencyButton = CustomImageButtonControl.getReverseFrequencyButton();
        reverseFrequencyButton.setOnAction(event -> {
            List<FrequencyModel> fList = frequency_model_table_view.getItems();
            // Reverses the table's own item list in place.
            Collections.reverse(fList);
            // Renumbering after the reverse keeps orderNumber equal to position. For example, rows
            // A, B, C become C, B, A with orders 0, 1, 2.
            for (int i = 0; i < fList.size(); i++) {
                fList.get(i).setOrderNumber(i);
            }
            frequency_model_table_view.refresh();
        });

        reverseFrequencyButton.setTooltip(StaticHelpers.getToolTip("reverse"));


        // The left margins give the 8 px gap between the buttons added in a single call below.
        HBox.setMargin(eleventhFrequencyButton, new Insets(0, 0, 0, 8));
        HBox.setMargin(thirtyThreeFrequencyButton, new Insets(0, 0, 0, 8));
        HBox.setMargin(modulationButton, new Insets(0, 0, 0, 8));
        HBox.setMargin(duplicateFrequencyButton, new Insets(0, 0, 0, 8));
        HBox.setMargin(reverseFrequencyButton, new Insets(0, 0, 0, 8));
        polarity_box.getChildren().addAll(eleventhFrequencyButton, thirtyThreeFrequencyButton, modulationButton, duplicateFrequencyButton,  reverseFrequencyButton);

    }

    /**
     * Builds the two-channel second-channel box. A selection is applied to all rows, and the box
     * is cleared if the rows still disagree.
     */
    private void initializeOptionsComboBoxForTwoChannels() {
        outputOptionalForTwoChannelsBox = OptionalsBoxControl.getOutPutTypeOptionalBox();
        outputOptionalForTwoChannelsBox.selectedItemIndexProperty().addListener((observable, oldValue, newValue) -> {

            if (newValue.intValue() >= 0) {


                for (FrequencyModel frequencyModel : frequency_model_table_view.getItems()) {
                    // Only rows with a second-channel range, or a second-channel value above 0,
                    // take the chosen type. The rest get type 5, so any such row makes the check
                    // below clear the box.
                    if ((FrequencyModelService.getSecondChannelDoubleValue(frequencyModel) > 0 && FrequencyModelService.getSecondChannelRangeValue(frequencyModel) == -1) || FrequencyModelService.getSecondChannelRangeValue(frequencyModel) != -1) {
                        frequencyModel.setOutputTypeSecondChannelValue(newValue.intValue());
                    } else {
                        frequencyModel.setOutputTypeSecondChannelValue(5);
                    }
                }
                frequency_model_table_view.refresh();
                if (!verifyOptionsButtonsForTwoChannels(1)) {

                    outputOptionalForTwoChannelsBox.unselectAllItems();
                }

            }

        });


        // The 4 px top margin spaces the box from the group label when it is swapped into the
        // second-channel group.
        VBox.setMargin(outputOptionalForTwoChannelsBox, new Insets(4, 0, 0, 0));

    }

    /**
     * Applies the shared third-channel option to every row whose third value is strictly between 0
     * and inductorMaxValue. Rows outside that range keep their type, and the box is not
     * re-verified afterwards.
     */
    public class OutputOptionalThirdChannelBoxSelectedItemListener implements ChangeListener<Number> {
        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            // A non-negative index other than 0, 1 or 2 leaves the option at 0, and 0 is what gets
            // written.
            int outPutOption = 0;
            if (newValue.intValue() >= 0) {
                // Option index 0, 1, 2 maps to output type 1, 3, 5
                if (newValue.intValue() == 0) {
                    outPutOption = 1;
                }
                if (newValue.intValue() == 1) {
                    outPutOption = 3;
                }
                if (newValue.intValue() == 2) {
                    outPutOption = 5;
                }

                for (FrequencyModel frequencyModel : frequency_model_table_view.getItems()) {
                    if (FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) > 0 && FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) < inductorMaxValue) {
                        frequencyModel.setOutputTypeThirdChannelValue(outPutOption);
                    }
                }


                // The third-channel cells redraw from the updated types on refresh.
                frequency_model_table_view.refresh();

            }
        }
    }


    /**
     * Creates both shared three-channel boxes. Only the third-channel box goes into its group
     * here; the second-channel box is placed later by setOutputOptionsForThreeChannels or
     * setOutputOptionsForCT_4.
     */
    private void initializeOptionsComboBoxForThreeChannels() {

        outputOptionalSecondChannelBox = OptionalsBoxControl.getOutPutSecondChannelTypeOptionalBox();
        outputOptionalThirdChannelBox = OptionalsBoxControl.getInductorOutPutTypeOptionalBox();
        outputOptionalThirdChannelBox.selectedItemIndexProperty().addListener(outputOptionalThirdChannelBoxSelectedItemListener);

        outputOptionalSecondChannelBox.selectedItemIndexProperty().addListener((observable, oldValue, newValue) -> {

            int outPutOption = 0;
            // Index 1 maps to type 5 and index 0 to type 0. Any other non-negative index also
            // writes 0.
            if (newValue.intValue() >= 0) {
                if (newValue.intValue() == 1) {
                    outPutOption = 5;
                }

                for (FrequencyModel frequencyModel : frequency_model_table_view.getItems()) {
                    // Rows with neither a second-channel range nor a value above 0 always get type
                    // 5. So choosing index 0 while such a row exists leaves the rows in
                    // disagreement, and the box is cleared below.
                    if ((FrequencyModelService.getSecondChannelDoubleValue(frequencyModel) > 0 && FrequencyModelService.getSecondChannelRangeValue(frequencyModel) == -1) || FrequencyModelService.getSecondChannelRangeValue(frequencyModel) != -1) {
                        frequencyModel.setOutputTypeSecondChannelValue(outPutOption);
                    } else {
                        frequencyModel.setOutputTypeSecondChannelValue(5);
                    }
                }

                frequency_model_table_view.refresh();
                // Option 3 compares the rows' second-channel output types against row 0.
                if (!verifyOptionsButtonsForThreeChannels(3)) {

                    outputOptionalSecondChannelBox.unselectAllItems();
                }

            }

        });


        VBox.setMargin(outputOptionalThirdChannelBox, new Insets(4, 0, 0, 0));
        VBox.setMargin(outputOptionalSecondChannelBox, new Insets(4, 0, 0, 0));

        all_items_output_third_channel_type_box.getChildren().add(outputOptionalThirdChannelBox);


    }


    /**
     * Shows all three groups. A second child in the second-channel group, which is the box a
     * previous layout placed after the label, is removed first, so repeated calls never stack two
     * boxes.
     */
    public void setOutputOptionsForThreeChannels() {
        main_options_box.getChildren().clear();

        main_options_box.getChildren().addAll(all_items_polarity_box, all_items_output_second_channel_type_box, all_items_output_third_channel_type_box);

        if (all_items_output_second_channel_type_box.getChildren().size() == 2) {
            all_items_output_second_channel_type_box.getChildren().remove(all_items_output_second_channel_type_box.getChildren().size() - 1);
        }
        // The third-channel group's label is set here because the one-channel layout reuses the
        // same label with a different key.
        output_third_channel_type_label.setText(I18N.get("output_type_channel3", true));
        all_items_output_second_channel_type_box.getChildren().add(outputOptionalSecondChannelBox);

    }


    /**
     * Lays the options out exactly as setOutputOptionsForThreeChannels does: all three groups,
     * with the three-channel second-channel box.
     */
    public void setOutputOptionsForCT_4() {
        main_options_box.getChildren().clear();

        main_options_box.getChildren().addAll(all_items_polarity_box, all_items_output_second_channel_type_box, all_items_output_third_channel_type_box);

        if (all_items_output_second_channel_type_box.getChildren().size() == 2) {
            all_items_output_second_channel_type_box.getChildren().remove(all_items_output_second_channel_type_box.getChildren().size() - 1);
        }
        output_third_channel_type_label.setText(I18N.get("output_type_channel3", true));
        all_items_output_second_channel_type_box.getChildren().add(outputOptionalSecondChannelBox);

    }

    /**
     * Shows only the third-channel group, relabelled with the generic "output_type" key.
     */
    public void setOutputOptionsForOneChannel() {
        main_options_box.getChildren().clear();
        output_third_channel_type_label.setText(I18N.get("output_type", true));
        main_options_box.getChildren().addAll(all_items_output_third_channel_type_box);
    }

    /**
     * Shows the polarity and second-channel groups. The group's second child is replaced by the
     * two-channel box so the three-channel box is no longer shown.
     */
    public void setOutputOptionsForTwoChannels() {

        main_options_box.getChildren().clear();
        main_options_box.getChildren().addAll(all_items_polarity_box, all_items_output_second_channel_type_box);

        if (all_items_output_second_channel_type_box.getChildren().size() == 2) {
            all_items_output_second_channel_type_box.getChildren().remove(all_items_output_second_channel_type_box.getChildren().size() - 1);
        }

        all_items_output_second_channel_type_box.getChildren().add(outputOptionalForTwoChannelsBox);
    }


    private List<Integer> getFibonacciList(int size) {
        List<Integer> fibonacciList = new ArrayList<>();

        fibonacciList.add(1);
        fibonacciList.add(1);
        for (int i = 2; i < size; i++) {
            fibonacciList.add(fibonacciList.get(i - 1) + fibonacciList.get(i - 2));
        }
        return fibonacciList;
    }

    public ComplexModel getCurrentComplexModel() {
        return currentComplexModel;
    }


    /**
     * The complex set here is the one saveProgramAction passes to saveProgramModel when a new
     * program already has a name.
     */
    public void setCurrentComplexModel(ComplexModel currentComplexModel) {
        this.currentComplexModel = currentComplexModel;
    }


    /**
     * Stores the program being edited. For user or USB-device programs, a new one (id -1) is saved
     * directly if it has a name and opens SaveProgramDialog if it does not. An existing one is
     * updated in place. Programs of any other item type always go through SaveProgramDialog.
     */
    public void saveProgramAction(boolean backToEditingProgram) {

        if (currentProgram.getItemType() == ItemType.UserProgram || currentProgram.getItemType() == ItemType.UsbDevice) {

            if (currentProgram.getId() == -1) {
                if (currentProgram.getLocaleName().isEmpty()) {
                    SaveProgramDialog saveProgramDialog = new SaveProgramDialog(CreateNewProgramSceneController.this);
                    saveProgramDialog.showAndWait();
                } else {
                    saveProgramModel(currentProgram.getLocaleName(), currentComplexModel);
                    // After a named new program is saved, the cancel task always runs, whatever
                    // backToEditingProgram says.
                    cancelButtonTask.run();
                }
            } else {

                // From here on, the existing program's rows are taken from the table and
                // renumbered by position before any derived value is computed.
                currentProgram.setChildList(frequency_model_table_view.getItems());
                setNeedToCheck(false);

                for (int i = 0; i < currentProgram.getChildList().size(); i++) {
                    currentProgram.getChildList().get(i).setOrderNumber(i);
                }

                // Derives program-level values from the rows. Strobing is true only when every row
                // is modulated. Convergence and slide take row 0's value only when all rows share
                // it, and otherwise fall back to 0. For example, slides 2, 2, 2 give 2, while 2,
                // 0, 2 give 0.
                boolean strobingValue = false;
                int convergenceValue = 0;
                int slideValue = 0;

                if (currentProgram.getChildList().filtered(FrequencyModel::getModulationValue).size() == currentProgram.getChildList().size()) {
                    strobingValue = true;
                }


                if (currentProgram.getChildList().filtered(item -> item.getConvergenceValue().equals(currentProgram.getChildList().get(0).getConvergenceValue())).size() == currentProgram.getChildList().size()) {
                    convergenceValue = currentProgram.getChildList().get(0).getConvergenceValue();
                }

                if (currentProgram.getChildList().filtered(item -> item.getSlideValue().equals(currentProgram.getChildList().get(0).getSlideValue())).size() == currentProgram.getChildList().size()) {
                    slideValue = currentProgram.getChildList().get(0).getSlideValue();
                }

                currentProgram.setConvergenceValue(convergenceValue);
                currentProgram.setSlideValue(slideValue);
                currentProgram.setStrobingValue(strobingValue);


                // A user program is saved under its parent in MainController's user complex list.
                // A USB-device program is written back into its parent complex and, when a port
                // device is connected, into the device.
                if (currentProgram.getItemType() != ItemType.UsbDevice) {

                    boolean isProgCount1 = false;
                    // Only the first complex whose id matches the program's parent id is searched.
                    // The break after its inner loop stops the outer loop.
                    for (BaseItem<?> selectedComplex : mainController.getUserFullComplexList()) {

                        if (selectedComplex.getId() == currentProgram.getParentId()) {
                            if (selectedComplex.getChildList().size() == 1) {
                                isProgCount1 = true;
                            }
                            for (BaseItem<?> selectedProgram : selectedComplex.getChildList()) {
                                if (selectedProgram.getId() == currentProgram.getId()) {
                                    // Stores by deleting the old record then saving the new one;
                                    // if the delete fails nothing is saved or changed, and the
                                    // editor stays open with the edit.
                                    if (Main.getUserProgramService().deleteProgramModel(currentProgram)) {
                                        ((ProgramModel) selectedProgram).setChildList(currentProgram.getChildList());
                                        // Once the delete succeeds, the list entry takes the
                                        // edited rows, the program is saved again, and
                                        // currentProgram's id is copied onto the entry after the
                                        // save.
                                        System.out.println("Program was deleted " + currentProgram.getId());
                                        Main.getUserProgramService().saveProgramModel(currentProgram);
                                        System.out.println("Program was saved " + currentProgram.getId());
                                        selectedProgram.setId(currentProgram.getId());
                                    } else {
                                        System.out.println("Program cann't deleted " + currentProgram.getId());
                                        // On failure, needToCheck is restored before the early
                                        // return, so the flag is not left false.
                                        mainController.getSnackBarService().getWarningSnackBar("The program could not be saved");
                                        needToCheck = true;
                                        return;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                } else if (currentProgram.getParentItem() instanceof ComplexModel) {
                    ComplexModel updatedComplex = (ComplexModel) currentProgram.getParentItem();
                    // For a device program the id is used as its index in the parent complex's
                    // list; an id past the end skips the update. A session is written back as a
                    // session.
                    if (currentProgram.getId() < updatedComplex.getChildList().size()) {
                        // The slot is replaced with the edited program before the device is
                        // updated, so the device receives the complex that already holds the
                        // change.
                        updatedComplex.getChildList().set(currentProgram.getId(), currentProgram);
                        if (mainController.getComPortDevice() != null) {
                            try {
                                mainController.updateComplexModelInDevice(updatedComplex);
                            } catch (Exception e) {
                                // Any failure while updating the device is rethrown unchecked and
                                // ends this action.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
                // With false the editor stays open after saving, and only needToCheck is restored.
                if (backToEditingProgram) {
                    cancelButtonTask.run();
                }
                needToCheck = true;
            }
        } else {
            SaveProgramDialog saveProgramDialog = new SaveProgramDialog(CreateNewProgramSceneController.this);
            saveProgramDialog.showAndWait();
        }

    }


    /**
     * Reports whether a cancel or a save is in progress. It is false only while one of those runs.
     */
    public boolean isNeedToCheck() {
        return needToCheck;
    }

    public void setNeedToCheck(boolean needToCheck) {
        this.needToCheck = needToCheck;
    }


    /**
     * Called when the total-duration field changes. It parses the text and spreads the total over
     * the rows, giving the same value to all three channels. For example, 100 over 3 rows gives
     * 33, 33 and 34. An empty table is left unchanged.
     */
    public class ProgramTimeTextFieldListener implements ChangeListener<String> {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            int fullTime = StaticHelpers.stringTimeToSecLong(newValue);
            int frequencyCount = frequency_model_table_view.getItems().size();


            if (frequencyCount <= 0) {
                return;
            }


            // Spread the total time evenly; the last frequency takes the remainder
            int frequencyDuration = fullTime / frequencyCount;
            // The last row absorbs the remainder, so the durations always add up to the parsed
            // total on each channel.
            int lastItemValue = fullTime % frequencyCount;

            for (int i = 0; i < frequencyCount - 1; i++) {

                frequency_model_table_view.getItems().get(i).setFirstChannelDuration(frequencyDuration);
                frequency_model_table_view.getItems().get(i).setSecondChannelDuration(frequencyDuration);
                frequency_model_table_view.getItems().get(i).setThirdChannelDuration(frequencyDuration);
            }

            if (lastItemValue == 0) {
                frequency_model_table_view.getItems().get(frequencyCount - 1).setFirstChannelDuration(frequencyDuration);
                frequency_model_table_view.getItems().get(frequencyCount - 1).setSecondChannelDuration(frequencyDuration);
                frequency_model_table_view.getItems().get(frequencyCount - 1).setThirdChannelDuration(frequencyDuration);

            } else {
                frequency_model_table_view.getItems().get(frequencyCount - 1).setFirstChannelDuration(frequencyDuration + lastItemValue);
                frequency_model_table_view.getItems().get(frequencyCount - 1).setSecondChannelDuration(frequencyDuration + lastItemValue);
                frequency_model_table_view.getItems().get(frequencyCount - 1).setThirdChannelDuration(frequencyDuration + lastItemValue);
            }

            // refreshTotalDurationValue rewrites this field with the listener detached, so this
            // listener does not fire again from its own refresh.
            frequency_model_table_view.refresh();
            refreshTotalDurationValue();

        }
    }


    /**
     * Pushes the global toggle's value into every row's modulation flag. Code that only reflects
     * the rows onto the toggle removes this listener first.
     */
    public class ModulationPropertyListener implements ChangeListener<Boolean> {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            frequency_model_table_view.getItems().forEach(item -> item.setModulationValue(newValue));
            frequency_model_table_view.refresh();
        }
    }


    /**
     * Called when the per-frequency time field changes. It gives every row's three channels the
     * same parsed duration, so with three rows and value t each channel sums to 3t, before the
     * refresh recomputes the total.
     */
    public class TimeForFrequencyTextFieldListener implements ChangeListener<String> {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            int timeForFrequency = StaticHelpers.stringTimeToSecLong(newValue);

            for (FrequencyModel frequencyModel : frequency_model_table_view.getItems()) {
                frequencyModel.setSecondChannelDuration(timeForFrequency);
                frequencyModel.setFirstChannelDuration(timeForFrequency);
                frequencyModel.setThirdChannelDuration(timeForFrequency);
            }
            frequency_model_table_view.refresh();
            refreshTotalDurationValue();
        }
    }


    /**
     * Stores the action run on cancel and after saving. It must be set before either is used.
     */
    public void setCancelButtonTask(Runnable runnable) {
        cancelButtonTask = runnable;
    }


    public ProgramModel getCurrentProgram() {
        return currentProgram;
    }


    /**
     * Adds the edited program to the user complex list under complexModel, renaming it first when
     * the name differs. Afterwards the editor is reset to an empty program.
     */
    public void saveProgramModel(String programName, ComplexModel complexModel) {
        if (!currentProgram.getLocaleName().equals(programName)) {
            currentProgram.setName(programName);
            currentProgram.setLocaleName(programName);
        }
        // Whatever type it had before, the program is saved as a user program and points at the
        // given complex as its parent.
        currentProgram.setItemType(ItemType.UserProgram);
        currentProgram.setParentId(complexModel.getId());
        currentProgram.setParentItem(complexModel);
        currentProgram.setChildList(frequency_model_table_view.getItems());


        // When the target complex is not user-owned, a ComplexModel is built from it, marked as a
        // user item with id -1, added to the user list, and made the program's parent item
        // instead.
        if (complexModel.getItemType() != ItemType.UserProgram) {
            ComplexModel complexModelNew = new ComplexModel(complexModel, true);
            complexModelNew.setItemType(ItemType.UserProgram);
            complexModelNew.setId(-1);
            currentProgram.setParentItem(complexModelNew);
            getMainController().addComplexToUserComplexList(complexModelNew);

        }

        try {
            // The -1 argument is passed as the target index to MainController, and the program's
            // parent item is then selected.
            mainController.addProgramToUserComplexList(-1, currentProgram);
            mainController.setSelectedItem(currentProgram.getParentItem());

            Runnable task = () -> {
                mainController.setUserComplexListScene();
                mainController.setSelectedItem(null);


            };

            String informationString = I18N.get("program_was_added_to_complex", true, currentProgram.getLocaleName());
            mainController.getSnackBarService().getAddItemLinkedInformationSnackBar(informationString, complexModel.getLocaleName(), task);
            // The task also runs right away, so the scene switches to the user complex list
            // without waiting for the snack bar link.
            task.run();
        } catch (Exception exception) {
            // Any exception during the add is shown as a warning with its message, and the editor
            // is still reset below.
            mainController.getSnackBarService().getWarningSnackBar(exception.getMessage());
        }
        // The reset goes through setCurrentProgram, which clears the table and switches the title
        // to the default key because the name is empty.
        setCurrentProgram(new ProgramModel(""));
    }


    /**
     * Returns the longest channel total. For each channel it sums the durations of rows up to and
     * including the last row whose value is above 0. For example, first values 100, 200, 0 with
     * durations of 300 give 600, because row 2 is left out.
     */
    private long getProgramDuration() {

        long lastFirstChannelValue = 0;
        long lastSecondChannelValue = 0;
        long lastThirdChannelValue = 0;

        long firstChannelTotalTime = 0;
        long secondChannelTotalTime = 0;
        long thirdChannelTotalTime = 0;

        // Find the last index with a non-zero frequency on each channel
        for (int i = 0; i < frequency_model_table_view.getItems().size(); i++) {
            // When no row on a channel is above 0, its last index stays 0, so row 0's duration is
            // still counted for that channel.
            if (FrequencyModelService.getFirstChannelDoubleValue(frequency_model_table_view.getItems().get(i)) > 0) {
                lastFirstChannelValue = i;
            }

            if (FrequencyModelService.getSecondChannelDoubleValue(frequency_model_table_view.getItems().get(i)) > 0) {
                lastSecondChannelValue = i;
            }

            if (FrequencyModelService.getThirdChannelDoubleValue(frequency_model_table_view.getItems().get(i)) > 0) {
                lastThirdChannelValue = i;
            }
        }

        for (int i = 0; i < frequency_model_table_view.getItems().size(); i++) {
            if (i <= lastFirstChannelValue) {
                firstChannelTotalTime += frequency_model_table_view.getItems().get(i).getFirstChannelDuration();
            }

            if (i <= lastSecondChannelValue) {
                secondChannelTotalTime += frequency_model_table_view.getItems().get(i).getSecondChannelDuration();
            }

            if (i <= lastThirdChannelValue) {
                thirdChannelTotalTime += frequency_model_table_view.getItems().get(i).getThirdChannelDuration();
            }
        }

        // Pause values are not part of the total. Only the three channel sums are compared.
        long firstMax = Math.max(firstChannelTotalTime, secondChannelTotalTime);

        return Math.max(firstMax, thirdChannelTotalTime);
    }


    /**
     * The listener is removed while the text is set, so writing the computed total does not
     * redistribute durations across the rows. The per-frequency field is refreshed the same way.
     */
    void refreshTotalDurationValue() {
        long totalProgramTime = getProgramDuration();
        program_duration_text_field.textProperty().removeListener(programTimeTextFieldListener);
        program_duration_text_field.setText(StaticHelpers.longFormatTime(totalProgramTime));

        program_duration_text_field.textProperty().addListener(programTimeTextFieldListener);
        refreshTimeForFrequencyValue();
    }


    void refreshTimeForFrequencyValue() {
        time_for_frequency_text_field.textProperty().removeListener(timeForFrequencyTextFieldListener);
        // Shows the shared per-row duration, or the formatted value of 0 when the rows differ.
        time_for_frequency_text_field.setText(StaticHelpers.longFormatTime(getTimeForFrequency()));
        time_for_frequency_text_field.textProperty().addListener(timeForFrequencyTextFieldListener);
    }

    /**
     * Returns the duration shared by every channel of every row, or 0 if any value differs. For
     * example, rows of 300, 300, 300 give 300, while a row of 300, 0, 0 gives 0. An empty table
     * gives 0.
     */
    int getTimeForFrequency() {

        if (frequency_model_table_view.getItems().isEmpty()) {
            return 0;
        }

        int firstChannelDuration = frequency_model_table_view.getItems().get(0).getFirstChannelDuration();
        int secondChannelDuration = frequency_model_table_view.getItems().get(0).getSecondChannelDuration();
        int thirdChannelDuration = frequency_model_table_view.getItems().get(0).getThirdChannelDuration();
        if (firstChannelDuration == secondChannelDuration && firstChannelDuration == thirdChannelDuration) {
            for (FrequencyModel frequencyModel : frequency_model_table_view.getItems()) {
                if (frequencyModel.getFirstChannelDuration() != firstChannelDuration || frequencyModel.getSecondChannelDuration() != firstChannelDuration || frequencyModel.getThirdChannelDuration() != firstChannelDuration) {
                    return 0;
                }
            }
            return firstChannelDuration;
        } else {
            return 0;
        }
    }

    /**
     * Syncs the shared polarity, modulation and output-type controls with the current rows on a
     * SWEEPER_CT_4 device. An empty table leaves every control as it is.
     */
    private void checkOptionalBoxes() {
        if(frequency_model_table_view.getItems().isEmpty()) {
            return;
        }
        if (Main.getDeviceType() == DeviceType.SWEEPER_CT_4) {
            // Polarity is selected only when all rows share row 0's value, and is cleared
            // otherwise.
            if (verifyOptionsButtonsForTwoChannels(0)) {
                polarityOptionalBox.setSelectedItem(frequency_model_table_view.getItems().get(0).getPolarityValue());
            } else {
                polarityOptionalBox.unselectAllItems();
            }


            // Detaching the listener means that setting the toggle here only reflects the rows and
            // does not rewrite their modulation flags.
            modulationButton.selectedProperty().removeListener(modulationPropertyListener);
            if (verifyOptionsButtonsForTwoChannels(2)) {
                modulationButton.setSelected(frequency_model_table_view.getItems().get(0).getModulationValue());
            } else {
                modulationButton.setSelected(false);
            }
            modulationButton.selectedProperty().addListener(modulationPropertyListener);
        }

        if (Main.getDeviceType() == DeviceType.SWEEPER_CT_4) {

            // Maps the first row between 0 and inductorMaxValue from output type 1, 3, 5 to option index
            // 0, 1, 2. The chain runs in order, so 3 becomes 1 but is not remapped again, and 5
            // becomes 2. Unmapped types above 2 clear the box. With no such row temp stays 1 and
            // maps to option 0.
            if (verifyOptionsButtonsForThreeChannels(1)) {
                int temp = 1;
                for (FrequencyModel frequencyModel : frequency_model_table_view.getItems()) {
                    if(FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) < inductorMaxValue && FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) > 0){
                        temp = frequencyModel.getOutputTypeThirdChannelValue();
                        break;
                    }
                }
                if(temp == 1){
                    temp = 0;
                }

                if(temp == 3){
                    temp = 1;
                }

                if(temp == 5){
                    temp = 2;
                }

                if (temp > 2) {
                    outputOptionalThirdChannelBox.unselectAllItems();
                } else {
                    outputOptionalThirdChannelBox.setSelectedItem(temp);
                }
            } else {
                // Rows in range disagree on their third-channel type, so no single option applies.
                outputOptionalThirdChannelBox.unselectAllItems();
            }


            // Row 0's second-channel type maps to an option: any type above 0 becomes 1, and 0
            // stays 0. For example, all rows of type 5 select option 1.
            if (verifyOptionsButtonsForThreeChannels(3)) {
                int temp = frequency_model_table_view.getItems().get(0).getOutputTypeSecondChannelValue();
                if(temp > 0){
                    temp = 1;
                }
                outputOptionalSecondChannelBox.setSelectedItem(temp);
            } else {
                outputOptionalSecondChannelBox.unselectAllItems();
            }
        }


    }



    /**
     * A null argument is ignored and leaves the editor unchanged. Otherwise the table is loaded
     * from a ProgramModel built from the argument, and the selection state and title are reset.
     * Because it resets the header button, the table columns must already be built.
     */
    public void setCurrentProgram(ProgramModel currentProgram) {
        if (currentProgram == null) {
            return;
        }

        this.currentProgram = new ProgramModel(currentProgram, true);

        // Rows with neither a value nor a range on the first channel get polarity 3. Rows with
        // neither on the second channel get output type 5.
        for (FrequencyModel frequencyModel : this.currentProgram.getChildList()) {
            if (FrequencyModelService.getFirstChannelDoubleValue(frequencyModel) == 0 && FrequencyModelService.getFirstChannelRangeValue(frequencyModel) == -1) {
                frequencyModel.setPolarityValue(3);
            }

            if (FrequencyModelService.getSecondChannelDoubleValue(frequencyModel) == 0 && FrequencyModelService.getSecondChannelRangeValue(frequencyModel) == -1) {
                frequencyModel.setOutputTypeSecondChannelValue(5);
            }
        }


        // The rows are renumbered by position before they are added, so a loaded program always
        // starts with orders 0 to n-1.
        frequency_model_table_view.getItems().clear();
        for (int i = 0; i < this.currentProgram.getChildList().size(); i++) {
            this.currentProgram.getChildList().get(i).setOrderNumber(i);
        }
        frequency_model_table_view.getItems().addAll(this.currentProgram.getChildList());

        // Rewrites both duration fields from the loaded rows with their listeners detached, so
        // loading never changes the rows' durations.
        refreshTotalDurationValue();

        frequency_model_table_view.refresh();
        // The items listener scrolled to the last row during the add, so this brings the view back
        // to the top.
        frequency_model_table_view.scrollTo(0);

        edit_frequency_button.setDisable(true);
        setCheckBoxStates(CheckBoxStates.UnSelected);
        selectedItemProperty.set(false);
        // Only the table's own selection model is cleared here. The rows' select flags are what
        // edit and delete use.
        frequency_model_table_view.getSelectionModel().clearSelection();

        if (this.currentProgram.getLocaleName().isEmpty()) {
            title_label.setText(I18N.get("frequency_program", true));
        } else {
            // A named program's name is passed to I18N.get as the key for the title.
            title_label.setText(I18N.get(this.currentProgram.getLocaleName(), false));
        }
    }


    /**
     * Renames the current program and shows the name as the title. currentProgram must be
     * non-null.
     */
    public void setCurrentProgramName(String currentProgramName) {
        currentProgram.setName(currentProgramName);
        currentProgram.setLocaleName(currentProgramName);
        title_label.setText(I18N.get(currentProgram.getLocaleName(), false));
    }


    private static final DataFormat SERIALIZED_MIME_TYPE =
            new DataFormat("application/x-java-serialized-object");


    private final ArrayList<FrequencyModel> selections = new ArrayList<>();

    /**
     * Clearing every style class first means the button carries exactly one state class
     * afterwards. Any other class it had is removed as well.
     */
    void setCheckBoxStates(CheckBoxStates state) {
        selectAllCheckBox.getStyleClass().clear();

        switch (state) {
            case UnSelected -> {
                selectAllCheckBox.getStyleClass().add("check_box_unselected_button");
                checkBoxStates = CheckBoxStates.UnSelected;
            }
            case Selected -> {
                selectAllCheckBox.getStyleClass().add("check_box_selected_button");
                checkBoxStates = CheckBoxStates.Selected;
            }
            case Minus -> {
                selectAllCheckBox.getStyleClass().add("check_box_minus_button");
                checkBoxStates = CheckBoxStates.Minus;
            }
        }
    }

    /**
     * Rebuilds the table for three channels. Columns are cleared first so a second call does not
     * duplicate them. The three channel headers are groups of nested value, duration and option
     * columns, and the cells create their controls each time they update.
     */
    public void initializeTableForThreeChannelFrequencies() {
        frequency_model_table_view.getColumns().clear();
        frequency_model_table_view.setPlaceholder(new Label(""));
        frequency_model_table_view.setEditable(false);
        // Multiple selection is set on the table's selection model, but row selection for edit and
        // delete is tracked through each row's select flag.
        frequency_model_table_view.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);


        TableColumn<FrequencyModel, Integer> columnCount = new TableColumn<>();

        TableColumn<FrequencyModel, Boolean> columnSelected = new TableColumn<>();


        TableColumn<FrequencyModel, String> columnChannel1 = new TableColumn<>();
        columnChannel1.textProperty().bind(I18N.createStringBinding("channel1", true));

        TableColumn<FrequencyModel, Void> columnChannel2 = new TableColumn<>();
        columnChannel2.textProperty().bind(I18N.createStringBinding("channel2", true));

        TableColumn<FrequencyModel, Void> columnChannel3 = new TableColumn<>();
        columnChannel3.textProperty().bind(I18N.createStringBinding("channel3", true));

        TableColumn<FrequencyModel, String> columnChannel1Value = new TableColumn<>();
        columnChannel1Value.textProperty().bind(I18N.createStringBinding("value_hz", true));

        TableColumn<FrequencyModel, String> columnChannel2Value = new TableColumn<>();
        columnChannel2Value.textProperty().bind(I18N.createStringBinding("value_hz", true));


        TableColumn<FrequencyModel, String> columnChannel3Value = new TableColumn<>();
        columnChannel3Value.textProperty().bind(I18N.createStringBinding("value_hz", true));

        TableColumn<FrequencyModel, Integer> columnChannel1Duration = new TableColumn<>();
        columnChannel1Duration.textProperty().bind(I18N.createStringBinding("time_min", true));

        TableColumn<FrequencyModel, Integer> columnChannel2Duration = new TableColumn<>();
        columnChannel2Duration.textProperty().bind(I18N.createStringBinding("time_min", true));


        TableColumn<FrequencyModel, Integer> columnChannel3Duration = new TableColumn<>();
        columnChannel3Duration.textProperty().bind(I18N.createStringBinding("time_min", true));

        TableColumn<FrequencyModel, Boolean> columnModulation = new TableColumn<>();
        columnModulation.textProperty().bind(I18N.createStringBinding("modulation", true));

        TableColumn<FrequencyModel, Integer> columnSliding = new TableColumn<>();
        columnSliding.textProperty().bind(I18N.createStringBinding("deviation_hz", true));


        TableColumn<FrequencyModel, Integer> columnSlidingSecond = new TableColumn<>();
        columnSlidingSecond.textProperty().bind(I18N.createStringBinding("deviation_hz", true));


        TableColumn<FrequencyModel, Integer> columnSlidingThird = new TableColumn<>();
        columnSlidingThird.textProperty().bind(I18N.createStringBinding("deviation_hz", true));

        TableColumn<FrequencyModel, Integer> columnPolarity = new TableColumn<>();
        columnPolarity.textProperty().bind(I18N.createStringBinding("polarity", true));

        TableColumn<FrequencyModel, Integer> columnOutputTypeThirdChannel = new TableColumn<>();
        columnOutputTypeThirdChannel.textProperty().bind(I18N.createStringBinding("output_type", true));

        TableColumn<FrequencyModel, Integer> columnOutputTypeSecondChannel = new TableColumn<>();
        columnOutputTypeSecondChannel.textProperty().bind(I18N.createStringBinding("output_type", true));


        TableColumn<FrequencyModel, Integer> columnConvergence = new TableColumn<>();
        columnConvergence.textProperty().bind(I18N.createStringBinding("convergence", true));

        TableColumn<FrequencyModel, Integer> columnPause = new TableColumn<>();
        columnPause.textProperty().bind(I18N.createStringBinding("pause", true));


        // A plain Button is styled as a three-state checkbox through the style class that
        // setCheckBoxStates swaps.
        selectAllCheckBox = new Button();
        selectAllCheckBox.getStyleClass().add("check_box_unselected_button");
        selectAllCheckBox.setPadding(new Insets(0));


        // Clicking from UnSelected selects every row. Clicking from Selected or Minus clears every
        // row. On an empty table the button is only reset.
        selectAllCheckBox.setOnAction(event -> {

            if (frequency_model_table_view.getItems().isEmpty()) {
                setCheckBoxStates(CheckBoxStates.UnSelected);
                return;
            }

            switch (checkBoxStates) {
                case UnSelected -> {
                    setCheckBoxStates(CheckBoxStates.Selected);
                    frequency_model_table_view.getItems().forEach(frequencyModel -> frequencyModel.setSelect(true));
                    selectedItemProperty.set(true);
                }
                case Selected, Minus -> {
                    setCheckBoxStates(CheckBoxStates.UnSelected);
                    frequency_model_table_view.getItems().forEach(frequencyModel -> frequencyModel.setSelect(false));
                    selectedItemProperty.set(false);
                }

            }

        });


        columnSelected.setEditable(true);
        columnSelected.setGraphic(selectAllCheckBox);


        // Shows the row's 1-based position in the view, not its orderNumber, so row 0 displays 1.
        Callback<TableColumn<FrequencyModel, Integer>, TableCell<FrequencyModel, Integer>> countCellFactory = new Callback<>() {
            @Override
            public TableCell<FrequencyModel, Integer> call(final TableColumn<FrequencyModel, Integer> param) {
                return new TableCell<>() {

                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(Integer.toString(getIndex() + 1));
                        }
                    }
                };
            }
        };


        // Each update builds a new checkbox from the row's select flag. Its listener recounts the
        // selected rows to set the edit, delete and header states.
        Callback<TableColumn<FrequencyModel, Boolean>, TableCell<FrequencyModel, Boolean>> selectedCellFactory = new Callback<>() {
            @Override
            public TableCell<FrequencyModel, Boolean> call(final TableColumn<FrequencyModel, Boolean> param) {

                return new TableCell<>() {

                    @Override
                    public void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {

                            HBox rootBox = new HBox();
                            rootBox.setAlignment(Pos.CENTER);

                            CheckBox selectedCheckBox = new CheckBox();
                            // The initial value is set before the listener is attached, so drawing
                            // the cell does not count as a user change.
                            selectedCheckBox.setSelected(item);

                            selectedCheckBox.getStyleClass().add("check_box");
                            selectedCheckBox.selectedProperty().addListener((ov, oldValue, newValue) -> {

                                getTableRow().getItem().setSelect(newValue);

                                int selectedItemCount = frequency_model_table_view.getItems().filtered(BaseItem::isSelect).size();

                                // Edit is enabled only when exactly one row is selected. For
                                // example, with 5 rows, 1 selected enables edit, and 2 selected
                                // disables it and shows Minus.
                                edit_frequency_button.setDisable((selectedItemCount != 1));


                                if (selectedItemCount > 0) {
                                    selectedItemProperty.set(true);
                                    setCheckBoxStates(CheckBoxStates.Minus);
                                } else {
                                    selectedItemProperty.set(false);
                                    setCheckBoxStates(CheckBoxStates.UnSelected);
                                }

                                // Applied after the branch above, so selecting every row replaces
                                // Minus with Selected.
                                if (selectedItemCount == frequency_model_table_view.getItems().size()) {
                                    setCheckBoxStates(CheckBoxStates.Selected);
                                }
                            });

                            rootBox.getChildren().add(selectedCheckBox);
                            setGraphic(rootBox);
                        }
                    }
                };
            }
        };


        Callback<TableColumn<FrequencyModel, String>, TableCell<FrequencyModel, String>> firstChannelFreqCellFactory = new Callback<>() {
            @Override
            public TableCell<FrequencyModel, String> call(final TableColumn<FrequencyModel, String> param) {
                return new TableCell<>() {

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(item);
                        }
                    }
                };
            }
        };


        // Reads the value from the row model at the cell's index rather than from item, and shows
        // it as a Label graphic.
        Callback<TableColumn<FrequencyModel, String>, TableCell<FrequencyModel, String>> secondChannelFreqCellFactory = new Callback<>() {
            @Override
            public TableCell<FrequencyModel, String> call(final TableColumn<FrequencyModel, String> param) {
                return new TableCell<>() {

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {

                            // The model is looked up by the cell's index at draw time, so the
                            // label always follows the row currently shown.
                            FrequencyModel frequencyModel = getTableView().getItems().get(getIndex());
                            Label frequencyLabel = new Label(frequencyModel.getSecondChannelValue());
                            setGraphic(frequencyLabel);
                        }
                    }
                };
            }
        };


        Callback<TableColumn<FrequencyModel, String>, TableCell<FrequencyModel, String>> thirdChannelFreqCellFactory = new Callback<>() {
            @Override
            public TableCell<FrequencyModel, String> call(final TableColumn<FrequencyModel, String> param) {
                return new TableCell<>() {

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {

                            FrequencyModel frequencyModel = getTableView().getItems().get(getIndex());
                            Label frequencyLabel = new Label(frequencyModel.getThirdChannelValue());
                            // Frequencies above the inductor limit are shown in red
                            if(FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) > inductorMaxValue){
                                frequencyLabel.setStyle("-fx-text-fill: red;");
                            }

                            setGraphic(frequencyLabel);
                        }
                    }
                };
            }
        };


        // Shared by all three duration columns. A null or empty item shows nothing, and otherwise
        // the seconds are formatted with longFormatTime.
        Callback<TableColumn<FrequencyModel, Integer>, TableCell<FrequencyModel, Integer>> durationCellFactory = new Callback<>() {
            @Override
            public TableCell<FrequencyModel, Integer> call(final TableColumn<FrequencyModel, Integer> param) {
                return new TableCell<>() {

                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(StaticHelpers.longFormatTime(item));

                        }
                    }
                };
            }
        };


        Callback<TableColumn<FrequencyModel, Integer>, TableCell<FrequencyModel, Integer>> pauseCellFactory = new Callback<>() {
            @Override
            public TableCell<FrequencyModel, Integer> call(final TableColumn<FrequencyModel, Integer> param) {
                return new TableCell<>() {

                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {

                            FrequencyModel frequencyModel = getTableView().getItems().get(getIndex());
                            String pauseString = StaticHelpers.shortFormatTime(frequencyModel.getPauseValue());


                            TextField pauseTextField = new TextField();
                            pauseTextField.setTextFormatter(TextFormatterService.getShortTimeTextFormatter());
                            pauseTextField.getStyleClass().add("pause_value_text_field");
                            pauseTextField.setText(pauseString);
                            pauseTextField.textProperty().addListener((observ, oldValue, newValue) -> {
                                int newIntValue = StaticHelpers.stringTimeToSecShort(newValue);
                                frequencyModel.setPauseValue(newIntValue);
                                refreshTotalDurationValue();
                            });

                            setGraphic(pauseTextField);
                        }
                    }
                };
            }
        };


        // Each update builds a new polarity box for the row. Choices go straight into the row's
        // polarity, and then the shared polarity box and the auto-alternate button are resynced.
        Callback<TableColumn<FrequencyModel, Integer>, TableCell<FrequencyModel, Integer>> polarityCellFactory = new Callback<>() {
            @Override
            public TableCell<FrequencyModel, Integer> call(final TableColumn<FrequencyModel, Integer> param) {
                return new TableCell<>() {

                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            HBox rootBox = new HBox();
                            rootBox.setAlignment(Pos.CENTER);


                            FrequencyModel frequencyModel = getTableView().getItems().get(getIndex());
                            OptionalsBoxControl currentPolarityOptionalBox = OptionalsBoxControl.getPolarityCustomBox();

                            // Rows with neither a first-channel value nor a range are set to the
                            // box's last option index before it is shown.
                            if (FrequencyModelService.getFirstChannelDoubleValue(frequencyModel) == 0 && FrequencyModelService.getFirstChannelRangeValue(frequencyModel) == -1) {
                                frequencyModel.setPolarityValue(currentPolarityOptionalBox.getItems().size() - 1);
                            }


                            currentPolarityOptionalBox.selectedItemIndexProperty().addListener((options, oldValue, newValue) -> {

                                // A negative index means the cell's box was cleared, so the row
                                // keeps its polarity but the shared controls are still rechecked.
                                if (newValue.intValue() > -1) {
                                    frequencyModel.setPolarityValue((Integer) newValue);
                                }

                                // Alternating 0/1 polarity matches the auto polarity change pattern
                                boolean biPolarFlag = false;
                                // A single row is never treated as alternating. For example, rows
                                // 0, 1, 0 count as alternating, while 0, 0 do not, and for 0, 0
                                // the shared box selects 0.
                                if (frequency_model_table_view.getItems().size() > 1) {
                                    biPolarFlag = true;
                                    for (int i = 0; i < frequency_model_table_view.getItems().size(); i++) {

                                        if (i % 2 == 0 && frequency_model_table_view.getItems().get(i).getPolarityValue() != 0) {
                                            biPolarFlag = false;
                                            break;
                                        }

                                        if (i % 2 != 0 && frequency_model_table_view.getItems().get(i).getPolarityValue() != 1) {
                                            biPolarFlag = false;
                                            break;
                                        }
                                    }
                                }

                                if (biPolarFlag) {
                                    polarityOptionalBox.unselectAllItems();
                                    autoPolarityChangeButton.setSelected(true);
                                } else {
                                    autoPolarityChangeButton.setSelected(false);
                                    // When the rows do not alternate, the shared box shows row 0's
                                    // polarity only if all rows agree.
                                    if (!verifyOptionsButtonsForThreeChannels(0)) {
                                        polarityOptionalBox.unselectAllItems();
                                    } else {
                                        polarityOptionalBox.setSelectedItem(frequency_model_table_view.getItems().get(0).getPolarityValue());
                                    }
                                }

                            });


                            // The row's current polarity is selected only after the listener is
                            // attached.
                            currentPolarityOptionalBox.setSelectedItem(frequencyModel.getPolarityValue());
                            rootBox.getChildren().add(currentPolarityOptionalBox);
                            setGraphic(rootBox);
                        }
                    }
                };
            }
        };


        // Each update builds a new second-channel box for the row. Index 0 writes type 0 and index
        // 1 writes type 5, and then the shared second-channel box is resynced from all rows.
        Callback<TableColumn<FrequencyModel, Integer>, TableCell<FrequencyModel, Integer>> outputTypeSecondChannelCellFactory = new Callback<>() {
            @Override
            public TableCell<FrequencyModel, Integer> call(final TableColumn<FrequencyModel, Integer> param) {
                return new TableCell<>() {

                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {


                            FrequencyModel frequencyModel = getTableView().getItems().get(getIndex());
                            OptionalsBoxControl currentOutputTypeOptionalBox = OptionalsBoxControl.getOutPutSecondChannelTypeOptionalBox();

                            currentOutputTypeOptionalBox.selectedItemIndexProperty().addListener((options, oldValue, newValue) -> {
                                if (newValue.intValue() > -1) {
                                    if (newValue.intValue() == 0) {
                                        frequencyModel.setOutputTypeSecondChannelValue(0);
                                    }

                                    if (newValue.intValue() == 1) {
                                        frequencyModel.setOutputTypeSecondChannelValue(5);
                                    }
                                }


                                if (verifyOptionsButtonsForThreeChannels(3)) {
                                    // The shared box follows row 0 only for types 5 and 0. Any
                                    // other shared type leaves its selection unchanged.
                                    if (frequency_model_table_view.getItems().get(0).getOutputTypeSecondChannelValue() == 5) {
                                        outputOptionalSecondChannelBox.setSelectedItem(1);
                                    }

                                    if (frequency_model_table_view.getItems().get(0).getOutputTypeSecondChannelValue() == 0) {
                                        outputOptionalSecondChannelBox.setSelectedItem(0);
                                    }
                                } else {
                                    outputOptionalSecondChannelBox.unselectAllItems();
                                }
                            });

                            currentOutputTypeOptionalBox.setSelectedItem(OptionalsBoxControl.secondChannelOutPutTypeToOption(frequencyModel.getOutputTypeSecondChannelValue()));


                            // Rows with neither a second-channel value nor a range are shown with
                            // option 1, which through the listener sets their type to 5.
                            if (FrequencyModelService.getSecondChannelDoubleValue(frequencyModel) == 0 && FrequencyModelService.getSecondChannelRangeValue(frequencyModel) == -1) {
                                currentOutputTypeOptionalBox.setSelectedItem(1);
                            }


                            setGraphic(currentOutputTypeOptionalBox);
                        }

                    }
                };
            }
        };


        // Each update builds a new third-channel box for the row. Index 0 and 1 write types 1 and
        // 3 only while the value is below inductorMaxValue, and index 2 always writes 5.
        Callback<TableColumn<FrequencyModel, Integer>, TableCell<FrequencyModel, Integer>> outputTypeThirdChannelCellFactory = new Callback<>() {
            @Override
            public TableCell<FrequencyModel, Integer> call(final TableColumn<FrequencyModel, Integer> param) {
                return new TableCell<>() {

                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            FrequencyModel frequencyModel = getTableView().getItems().get(getIndex());
                            OptionalsBoxControl currentOutputTypeOptionalBox = OptionalsBoxControl.getInductorOutPutTypeOptionalBox();

                            currentOutputTypeOptionalBox.selectedItemIndexProperty().addListener((options, oldValue, newValue) -> {
                                if (newValue.intValue() > -1) {
                                    if (newValue.intValue() == 0 && FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) < inductorMaxValue ) {
                                        frequencyModel.setOutputTypeThirdChannelValue(1);
                                    }

                                    if (newValue.intValue() == 1 && FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) < inductorMaxValue ) {
                                        frequencyModel.setOutputTypeThirdChannelValue(3);
                                    }

                                    if (newValue.intValue() == 2) {
                                        frequencyModel.setOutputTypeThirdChannelValue(5);
                                    }
                                }

                                // The shared third-channel box listener is removed while a row's
                                // choice is mirrored into it, so setting the box here does not
                                // push the option onto all rows; it is added back right after.
                                outputOptionalThirdChannelBox.selectedItemIndexProperty().removeListener(outputOptionalThirdChannelBoxSelectedItemListener);



                                // Only rows below inductorMaxValue mirror their type into the
                                // shared box. A row above it leaves the shared box untouched.
                                if(FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) < inductorMaxValue ) {
                                    if (verifyOptionsButtonsForThreeChannels(1)) {
                                        if (frequencyModel.getOutputTypeThirdChannelValue() == 1) {
                                            outputOptionalThirdChannelBox.setSelectedItem(0);
                                        }
                                        if (frequencyModel.getOutputTypeThirdChannelValue() == 3) {
                                            outputOptionalThirdChannelBox.setSelectedItem(1);
                                        }

                                        if (frequencyModel.getOutputTypeThirdChannelValue() == 5) {
                                            outputOptionalThirdChannelBox.setSelectedItem(2);
                                        }
                                    } else {
                                        outputOptionalThirdChannelBox.unselectAllItems();
                                    }
                                }
                                outputOptionalThirdChannelBox.selectedItemIndexProperty().addListener(outputOptionalThirdChannelBoxSelectedItemListener);
                            });

                            // A value exactly equal to inductorMaxValue is not above it, so it
                            // takes the else branch and stays editable unless it is 0 with no
                            // range.
                            if (FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) > inductorMaxValue ) {
                                currentOutputTypeOptionalBox.setDisable(true);
                                currentOutputTypeOptionalBox.setSelectedItem(2);
                                frequencyModel.setOutputTypeThirdChannelValue(5);
                            } else {
                                // A row with neither a third-channel value nor a range is locked
                                // the same way as an out-of-range row: option 2, type 5.
                                if(FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) == 0 && FrequencyModelService.getThirdChannelRangeValue(frequencyModel) == -1){
                                    currentOutputTypeOptionalBox.setDisable(true);
                                    currentOutputTypeOptionalBox.setSelectedItem(2);
                                    frequencyModel.setOutputTypeThirdChannelValue(5);
                                }else {
                                    // In-range rows show their stored type translated into an
                                    // option index by OptionalsBoxControl.
                                    currentOutputTypeOptionalBox.setSelectedItem(OptionalsBoxControl.inductorOutPutTypeToOption(frequencyModel.getOutputTypeThirdChannelValue()));
                                }

                            }

                            setGraphic(currentOutputTypeOptionalBox);
                        }

                    }
                };
            }
        };


        Callback<TableColumn<FrequencyModel, Integer>, TableCell<FrequencyModel, Integer>> slidingCellFactory = new Callback<>() {
            @Override
            public TableCell<FrequencyModel, Integer> call(final TableColumn<FrequencyModel, Integer> param) {
                return new TableCell<>() {

                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {

                            ComboBox<Integer> slidingComboBox = TableViewService.getAdditionOptionComboBox();
                            FrequencyModel frequencyModel = getTableView().getItems().get(getIndex());

                            slidingComboBox.valueProperty().bindBidirectional(frequencyModel.slideValueProperty());

                            slidingComboBox.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
                                if (newValue > 0) {
                                    frequencyModel.setConvergenceValue(0);
                                }
                            });


                            HBox hBox = new HBox();

                            HBox.setHgrow(slidingComboBox, Priority.ALWAYS);
                            hBox.setAlignment(Pos.CENTER_RIGHT);
                            hBox.getChildren().add(slidingComboBox);


                            setGraphic(hBox);
                        }
                    }
                };
            }
        };


        Callback<TableColumn<FrequencyModel, Integer>, TableCell<FrequencyModel, Integer>> slidingSecondCellFactory = new Callback<>() {
            @Override
            public TableCell<FrequencyModel, Integer> call(final TableColumn<FrequencyModel, Integer> param) {
                return new TableCell<>() {

                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            ComboBox<Integer> slidingComboBox = TableViewService.getAdditionOptionComboBox();

                            FrequencyModel frequencyModel = getTableView().getItems().get(getIndex());

                            slidingComboBox.valueProperty().bindBidirectional(frequencyModel.slideSecondValueProperty());

                            slidingComboBox.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
                                if (newValue > 0) {
                                    frequencyModel.setConvergenceValue(0);
                                }
                            });
                            HBox hBox = new HBox();

                            HBox.setHgrow(slidingComboBox, Priority.ALWAYS);
                            hBox.setAlignment(Pos.CENTER_RIGHT);
                            hBox.getChildren().add(slidingComboBox);


                            setGraphic(hBox);
                        }
                    }
                };
            }
        };

        Callback<TableColumn<FrequencyModel, Integer>, TableCell<FrequencyModel, Integer>> slidingThirdCellFactory = new Callback<>() {
            @Override
            public TableCell<FrequencyModel, Integer> call(final TableColumn<FrequencyModel, Integer> param) {
                return new TableCell<>() {

                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {

                            ComboBox<Integer> slidingComboBox = TableViewService.getAdditionOptionComboBox();
                            FrequencyModel frequencyModel = getTableView().getItems().get(getIndex());

                            slidingComboBox.valueProperty().bindBidirectional(frequencyModel.slideThirdValueProperty());

                            slidingComboBox.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
                                if (newValue > 0) {
                                    frequencyModel.setConvergenceValue(0);
                                }
                            });
                            HBox hBox = new HBox();

                            HBox.setHgrow(slidingComboBox, Priority.ALWAYS);
                            hBox.setAlignment(Pos.CENTER_RIGHT);
                            hBox.getChildren().add(slidingComboBox);


                            setGraphic(hBox);
                        }
                    }
                };
            }
        };

        Callback<TableColumn<FrequencyModel, Integer>, TableCell<FrequencyModel, Integer>> convergenceCellFactory = new Callback<>() {
            @Override
            public TableCell<FrequencyModel, Integer> call(final TableColumn<FrequencyModel, Integer> param) {
                return new TableCell<>() {

                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {

                            ComboBox<Integer> convergenceComboBox = TableViewService.getAdditionOptionComboBox();
                            convergenceComboBox.getStyleClass().add("program_option_combobox");
                            FrequencyModel frequencyModel = getTableView().getItems().get(getIndex());
                            convergenceComboBox.valueProperty().bindBidirectional(frequencyModel.convergenceValueProperty());

                            convergenceComboBox.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
                                if (newValue > 0) {
                                    frequencyModel.setSlideValue(0);
                                }
                            });

                            setGraphic(convergenceComboBox);
                        }
                    }
                };
            }
        };


        // Each update builds a new modulation button for the row. A toggle writes only that row
        // and then reflects all rows onto the global button.
        Callback<TableColumn<FrequencyModel, Boolean>, TableCell<FrequencyModel, Boolean>> strobingCellFactory = new Callback<>() {
            @Override
            public TableCell<FrequencyModel, Boolean> call(final TableColumn<FrequencyModel, Boolean> param) {
                return new TableCell<>() {

                    @Override
                    public void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {

                            HBox rootBox = new HBox();
                            rootBox.setAlignment(Pos.CENTER);


                            CustomImageButtonControl strobing = CustomImageButtonControl.getModulationButton();
                            // The initial state is set before the listener is attached, so drawing
                            // the cell does not write the row.
                            strobing.setSelected(item);

                            strobing.selectedProperty().addListener((observ, oldValue, newValue) -> {

                                // The row is looked up by the cell's index when the toggle fires,
                                // not when the cell was drawn.
                                getTableView().getItems().get(getIndex()).setModulationValue(newValue);
                                // Update the global button without pushing its value back to every row
                                modulationButton.selectedProperty().removeListener(modulationPropertyListener);

                                // The global button shows row 0's flag only when every row agrees,
                                // and is off otherwise.
                                if (verifyOptionsButtonsForTwoChannels(2)) {
                                    modulationButton.setSelected(frequency_model_table_view.getItems().get(0).getModulationValue());
                                } else {
                                    modulationButton.setSelected(false);
                                }
                                modulationButton.selectedProperty().addListener(modulationPropertyListener);

                            });

                            rootBox.getChildren().add(strobing);
                            setGraphic(rootBox);
                        }
                    }
                };
            }
        };


        columnCount.setCellFactory(countCellFactory);

        columnChannel1Value.setCellFactory(firstChannelFreqCellFactory);
        columnChannel2Value.setCellFactory(secondChannelFreqCellFactory);

        columnChannel3Value.setCellFactory(thirdChannelFreqCellFactory);

        // One factory serves all three duration columns because it holds no per-column state.
        columnChannel2Duration.setCellFactory(durationCellFactory);
        columnChannel1Duration.setCellFactory(durationCellFactory);
        columnChannel3Duration.setCellFactory(durationCellFactory);


        columnSliding.setCellFactory(slidingCellFactory);
        columnSlidingSecond.setCellFactory(slidingSecondCellFactory);
        columnSlidingThird.setCellFactory(slidingThirdCellFactory);


        columnConvergence.setCellFactory(convergenceCellFactory);
        columnModulation.setCellFactory(strobingCellFactory);
        columnPolarity.setCellFactory(polarityCellFactory);
        columnOutputTypeSecondChannel.setCellFactory(outputTypeSecondChannelCellFactory);
        columnOutputTypeThirdChannel.setCellFactory(outputTypeThirdChannelCellFactory);


        columnSelected.setCellFactory(selectedCellFactory);
        columnPause.setCellFactory(pauseCellFactory);


        // PropertyValueFactory looks up a property method with the given name, or falls back to a
        // getter, on FrequencyModel. A name that matches neither leaves the cell's item null.
        columnSelected.setCellValueFactory(new PropertyValueFactory<>("select"));
        columnChannel1Value.setCellValueFactory(new PropertyValueFactory<>("firstChannelValue"));
        columnChannel2Value.setCellValueFactory(new PropertyValueFactory<>("secondChannelValue"));
        columnChannel3Value.setCellValueFactory(new PropertyValueFactory<>("thirdChannelValue"));
        columnChannel1Duration.setCellValueFactory(new PropertyValueFactory<>("firstChannelDuration"));
        columnChannel2Duration.setCellValueFactory(new PropertyValueFactory<>("secondChannelDuration"));
        columnChannel3Duration.setCellValueFactory(new PropertyValueFactory<>("thirdChannelDuration"));
        columnSliding.setCellValueFactory(new PropertyValueFactory<>("slideValue"));
        columnSlidingSecond.setCellValueFactory(new PropertyValueFactory<>("slideSecondValue"));
        columnSlidingSecond.setCellValueFactory(new PropertyValueFactory<>("slideThirdValue"));
        columnConvergence.setCellValueFactory(new PropertyValueFactory<>("convergenceValue"));
        columnModulation.setCellValueFactory(new PropertyValueFactory<>("modulationValue"));
        columnPolarity.setCellValueFactory(new PropertyValueFactory<>("polarityValue"));
        columnOutputTypeSecondChannel.setCellValueFactory(new PropertyValueFactory<>("outputTypeSecondChannelValue"));
        columnOutputTypeThirdChannel.setCellValueFactory(new PropertyValueFactory<>("outputTypeThirdChannelValue"));
        columnPause.setCellValueFactory(new PropertyValueFactory<>("pauseValue"));


        // Polarity and modulation sit under channel 1. Each other channel group holds only its
        // value, duration and output type.
        columnChannel1.getColumns().addAll(columnChannel1Value, columnChannel1Duration, columnPolarity, columnModulation);
        columnChannel2.getColumns().addAll(columnChannel2Value, columnChannel2Duration, columnOutputTypeSecondChannel);
        columnChannel3.getColumns().addAll(columnChannel3Value, columnChannel3Duration, columnOutputTypeThirdChannel);


        // Only these five columns are top level. The columns built above that are not in a group
        // or in this list are not shown.
        frequency_model_table_view.getColumns().addAll(columnCount, columnSelected, columnChannel1, columnChannel2, columnChannel3);


        // Widths follow the table's width, so proportions hold on resize. For a 1000 px table the
        // count column is 50 px and channel 1's value column is 90 px.
        columnCount.prefWidthProperty().bind(frequency_model_table_view.widthProperty().multiply(0.05));
        columnSelected.prefWidthProperty().bind(frequency_model_table_view.widthProperty().multiply(0.05));
        columnChannel1.prefWidthProperty().bind(frequency_model_table_view.widthProperty().multiply(0.39));
        columnChannel2.prefWidthProperty().bind(frequency_model_table_view.widthProperty().multiply(0.27));
        columnChannel3.prefWidthProperty().bind(frequency_model_table_view.widthProperty().multiply(0.35));

        columnChannel1Value.prefWidthProperty().bind(frequency_model_table_view.widthProperty().multiply(0.09));
        columnChannel1Duration.prefWidthProperty().bind(frequency_model_table_view.widthProperty().multiply(0.10));
        columnModulation.prefWidthProperty().bind(frequency_model_table_view.widthProperty().multiply(0.05));
        columnPolarity.prefWidthProperty().bind(frequency_model_table_view.widthProperty().multiply(0.14));

        columnChannel2Value.prefWidthProperty().bind(frequency_model_table_view.widthProperty().multiply(0.07));
        columnChannel2Duration.prefWidthProperty().bind(frequency_model_table_view.widthProperty().multiply(0.08));
        columnOutputTypeSecondChannel.prefWidthProperty().bind(frequency_model_table_view.widthProperty().multiply(0.11));

        columnChannel3Value.prefWidthProperty().bind(frequency_model_table_view.widthProperty().multiply(0.07));
        columnChannel3Duration.prefWidthProperty().bind(frequency_model_table_view.widthProperty().multiply(0.08));
        columnOutputTypeThirdChannel.prefWidthProperty().bind(frequency_model_table_view.widthProperty().multiply(0.11));


        columnChannel1Value.setReorderable(false);
        columnChannel2Value.setReorderable(false);
        columnChannel1Duration.setReorderable(false);
        columnChannel2Duration.setReorderable(false);


        columnChannel1Value.setSortable(false);
        columnChannel2Value.setSortable(false);
        columnChannel1Duration.setSortable(false);
        columnChannel2Duration.setSortable(false);


        columnChannel3Value.setSortable(false);
        columnChannel3Duration.setSortable(false);


        // Locks the top-level columns against resizing, sorting and reordering. Nested columns
        // keep only the explicit settings made above.
        for (TableColumn<FrequencyModel, ?> column : frequency_model_table_view.getColumns()) {
            column.setResizable(false);
            column.setSortable(false);
            column.setReorderable(false);
        }
    }


    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }


    public MainController getMainController() {
        return mainController;
    }

    /**
     * Takes a row back from the add or edit dialog. An orderNumber of -1 appends it at the end.
     * Otherwise it replaces the row at that position, clamped to the last index, with a
     * FrequencyModel built from it. For example, with 3 rows, order 5 replaces index 2.
     */
    public void addFrequencyToList(FrequencyModel frequencyModel) {

        if (frequencyModel.getOrderNumber() == -1) {

            // The new row's orderNumber is the current size, which is its index once appended.
            frequencyModel.setOrderNumber(frequency_model_table_view.getItems().size());
            frequency_model_table_view.getItems().add(frequencyModel);
        } else {
            int index = frequencyModel.getOrderNumber();
            if(index >= frequency_model_table_view.getItems().size()){
                index = frequency_model_table_view.getItems().size() - 1;
            }
            frequency_model_table_view.getItems().set(index, new FrequencyModel(frequencyModel));
            // The items listener scrolls to the end after the set, so the view is sent back to the
            // top.
            frequency_model_table_view.scrollTo(0);

        }
        frequency_model_table_view.refresh();

        refreshTotalDurationValue();
        // The shared option boxes are resynced because the new or edited row may now differ from
        // the others.
        checkOptionalBoxes();

    }

    /**
     * Appends rows and numbers them from the current size, so 3 new rows after 4 existing ones get
     * orders 4, 5 and 6. The orderNumbers are set on the passed models themselves.
     */
    public void addFrequencyListToList(List<FrequencyModel> frequencyModelList) {
        int startIndex = frequency_model_table_view.getItems().size();
        for (int i = 0; i < frequencyModelList.size(); i++) {
            frequencyModelList.get(i).setOrderNumber(startIndex + i);
        }

        frequency_model_table_view.getItems().addAll(frequencyModelList);
        frequency_model_table_view.refresh();
        refreshTotalDurationValue();
    }


    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    /**
     * Hands the table itself to callers, not a copy, so any changes they make to its items appear
     * in this editor.
     */
    public TableView<FrequencyModel> getFrequency_model_table_view() {
        return frequency_model_table_view;
    }
}
