/*
 * Builds and drives a JavaFX table of program items for a list screen. createTableOfPrograms sets
 * up the columns, their cell factories, a row factory with drag-and-drop handlers and table-level
 * drop handlers, then returns the finished table. Per-row check boxes and a header button tick
 * items; checkTableSelectedItems recounts the ticks, writes the count and a flag into
 * caller-supplied properties, restyles the header button through setCheckBoxState and hands a lone
 * ticked item to the main controller. Row drops either reorder the dragged rows or insert programs
 * parsed from JSON text, then renumber every item, store the order and rebuild the selected
 * complex's child list. createTableOfPrograms must run before setCheckBoxState or
 * checkTableSelectedItems, because both use the header button it creates.
 */
package Helpers;

import Controllers.BaseItemListSceneController;
import Controllers.MainController;

import Data.Helpers.ProgramModelService;
import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.ProgramModel;

import Enums.CheckBoxStates;
import Enums.ItemType;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.Duration;

import sample.Main;

/**
 *Класс вспомогательных методов для таблицы
 */
public class TableViewService {
    /**
     * Used only by the name cell, to warn when a renamed program's name is left empty.
     */
    private final SnackBarService snackBarService;
    //Кнопка выделения всех программ
    private Button selectAllProgramsCheckBox;
    /**
     * Read once from the list controller in the constructor. It receives the selected item and
     * owns the navigation menu, whose edit button is enabled only when exactly one item is ticked.
     */
    private final MainController mainController;
    private final BaseItemListSceneController baseItemController;
    /**
     * Current state of the header button. setCheckBoxState keeps it in step with the button's
     * style class, and the header button's click handler switches on it to decide between ticking
     * all and unticking all.
     */
    private CheckBoxStates checkBoxStates = CheckBoxStates.UnSelected;

    /**
     * The list controller must already return its main controller here, because the reference is
     * read once and then reused by every handler.
     */
    public TableViewService(BaseItemListSceneController baseItemListSceneController, SnackBarService snackBarService) {
        this.baseItemController = baseItemListSceneController;
        this.mainController = baseItemController.getMainController();
        this.snackBarService = snackBarService;
    }

    /**
     * Key under which a row drag puts its row index. On a row drop, the presence of this format
     * separates an in-table reorder from a drop of outside JSON text.
     */
    private static final DataFormat SERIALIZED_MIME_TYPE_PROGRAM_MODEL =
            new DataFormat("application/x-java-serialized-object/program_model");
    /**
     * Items that were selected in the table's selection model when a row drag began. The
     * drag-detect handler fills it, the row drop handler reads it to move the block, and a
     * finished reorder empties it again.
     */
    private final ArrayList<BaseItem<?>> selections = new ArrayList<>();

    /** Метод проверки выделенных программ и переключения состояния кнопок
     * @param programTableView таблица с выделенными программами
     * @param selectedProperty свойство для флага выделения
     * @param selectedCountProperty свойство для кол-во выделенных
     */
    public void checkTableSelectedItems(TableView<BaseItem<?>> programTableView, SimpleBooleanProperty selectedProperty,
                                        SimpleIntegerProperty selectedCountProperty) {
        // The filtered view holds only items whose select flag is set. Example: 5 items with 2
        // ticked give a count of 2, the flag true, the Minus style, a disabled edit button and a
        // null selected item.
        List<BaseItem<?>> selectedItemsList = programTableView.getItems().filtered(BaseItem::isSelect);
        selectedCountProperty.set(selectedItemsList.size());
        System.out.println("Selected programs count: " + selectedCountProperty.get());
        // Any tick first gives the Minus state; the full-table check at the end may then raise it
        // to Selected.
        if (selectedCountProperty.get() > 0) {
            selectedProperty.set(true);
            setCheckBoxState(CheckBoxStates.Minus);
        } else {
            selectedProperty.set(false);
            setCheckBoxState(CheckBoxStates.UnSelected);
        }
        // The edit button and the main controller's selected item follow a single tick only. With
        // zero ticks or with two or more, the button is disabled and the selected item is cleared.
        if (selectedItemsList.size() == 1) {
            mainController.getNavigationSlideMenu().getEditProgramButton().setDisable(false);
            mainController.setSelectedItem(selectedItemsList.get(0));
        } else {
            mainController.getNavigationSlideMenu().getEditProgramButton().setDisable(true);
            mainController.setSelectedItem(null);
        }
        // Ticking every row raises the state to Selected. On an empty table both numbers are zero,
        // so the state also ends as Selected.
        if (selectedCountProperty.get() == programTableView.getItems().size()) {
            setCheckBoxState(CheckBoxStates.Selected);
        }
    }

    /**Метод создания таблицы
     * @param selectedItemProperty свойство для флага выделения
     * @param selectedItemsCountProperty свойство для кол-во выделенных
     * @param backButton кнопка назад
     * @param titleTextProperty свойство заголовка окна
     * @return таблица
     */
    public TableView<BaseItem<?>> createTableOfPrograms(SimpleBooleanProperty selectedItemProperty,
                                                                 SimpleIntegerProperty selectedItemsCountProperty,
                                                                 Button backButton,
                                                                 SimpleStringProperty titleTextProperty) {

        //Таблица программ Пользователя
        TableView<BaseItem<?>> programModelTableView = new TableView<>();
        // The hover listener further down swaps this class with the without-scroll class.
        programModelTableView.getStyleClass().add("program_table_view");
        // An empty label makes an empty table show nothing instead of the default placeholder
        // text.
        programModelTableView.setPlaceholder(new Label(""));
        programModelTableView.setEditable(false);
        // Multiple selection lets one row drag carry every selected row, since the drag handler
        // copies the whole selection.
        programModelTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Holds the id of the row under the cursor, or -1 when no filled row is hovered; the row
        // hover listener writes it.
        LongProperty hoveredID = new SimpleLongProperty(-1);

        //Столбцы таблицы
        TableColumn<BaseItem<?>, Boolean> columnSelected = new TableColumn<>();
        // Cells of this column write the row's position themselves, so no value factory is needed.
        TableColumn<BaseItem<?>, Integer> columnOrderNumber = new TableColumn<>("#");
        // Typed Void because its cells never use a cell value; they fetch their ProgramModel from
        // the table by row index.
        TableColumn<BaseItem<?>, Void> columnProgramName = new TableColumn<>();
        columnProgramName.textProperty().bind(I18N.createStringBinding("program_name", true));
        // Cells receive the item id as their value but read the model by index, the same way the
        // name cells do.
        TableColumn<BaseItem<?>, Number> columnEditButton = new TableColumn<>();
        TableColumn<BaseItem<?>, String> columnTotalDuration = new TableColumn<>();
        columnTotalDuration.textProperty().bind(I18N.createStringBinding("total_time", true));
        TableColumn<BaseItem<?>, String> columnTimeForFrequency = new TableColumn<>();
        columnTimeForFrequency.textProperty().bind(I18N.createStringBinding("time_for_frequency", true));
        TableColumn<BaseItem<?>, Boolean> columnStrobing = new TableColumn<>();
        columnStrobing.textProperty().bind(I18N.createStringBinding("modulation", true));
        TableColumn<BaseItem<?>, Integer> columnSliding = new TableColumn<>();
        columnSliding.textProperty().bind(I18N.createStringBinding("deviation_hz", true));
        TableColumn<BaseItem<?>, Integer> columnConvergence = new TableColumn<>();
        columnConvergence.textProperty().bind(I18N.createStringBinding("convergence", true));
        TableColumn<BaseItem<?>, Integer> columnPauseValue = new TableColumn<>();
        columnPauseValue.textProperty().bind(I18N.createStringBinding("pause", true));

        // The header "check box" is a Button whose look comes from one of three style classes,
        // which setCheckBoxState swaps.
        selectAllProgramsCheckBox = new Button();
         selectAllProgramsCheckBox.getStyleClass().add("check_box_unselected_button");
         selectAllProgramsCheckBox.setPadding(new Insets(0));
         // An empty table just resets the header to UnSelected. Otherwise UnSelected ticks every
         // item, while Selected and Minus untick every item. Example: with 2 of 5 rows ticked
         // (Minus), a click unticks all 5.
         selectAllProgramsCheckBox.setOnAction(event -> {
             if (programModelTableView.getItems().isEmpty()) {
                 setCheckBoxState(CheckBoxStates.UnSelected);
                 return;
             }
             switch (checkBoxStates) {
                 case UnSelected:
                     setCheckBoxState(CheckBoxStates.Selected);
                     programModelTableView.getItems().forEach(programModel -> programModel.setSelect(true));
                     selectedItemProperty.set(true);
                     break;
                 case Selected:
                 case Minus:
                     setCheckBoxState(CheckBoxStates.UnSelected);
                     programModelTableView.getItems().forEach(programModel -> programModel.setSelect(false));
                     selectedItemProperty.set(false);
                     break;
             }
             // Check box cells copy the select value only in updateItem, so a refresh is needed
             // for them to show the new ticks.
             programModelTableView.refresh();
             // The count, the edit button and mainController's selected program follow the new ticks.
             checkTableSelectedItems(programModelTableView, selectedItemProperty, selectedItemsCountProperty);
         });
        // Marked editable although the ticks are written back by the cell's own listener rather
        // than by table editing.
        columnSelected.setEditable(true);
        columnSelected.setGraphic(selectAllProgramsCheckBox);

        // Every redraw builds a fresh CheckBox seeded from the item's select value. Its listener
        // writes a click back into the row's item and then recounts the ticks through
        // checkTableSelectedItems.
        Callback<TableColumn<BaseItem<?>, Boolean>, TableCell<BaseItem<?>, Boolean>>
                selectedCellFactory = new Callback<>() {
            @Override
            public TableCell<BaseItem<?>, Boolean> call(TableColumn<BaseItem<?>, Boolean> param) {
                final TableCell<BaseItem<?>, Boolean> cell = new TableCell<>() {
                    @Override
                    public void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            HBox rootBox = new HBox();
                            rootBox.setAlignment(Pos.CENTER);
                            CheckBox selectedCheckBox = new CheckBox();
                            selectedCheckBox.setSelected(item);
                            selectedCheckBox.getStyleClass().add("check_box");
                            // Queued on the FX thread, so the table takes focus after the current
                            // update rather than during it. This happens on every non-empty
                            // redraw.
                            Platform.runLater(programModelTableView::requestFocus);
                            BooleanProperty property = selectedCheckBox.selectedProperty();
                            // The listener is attached after the check box is seeded, so the
                            // initial value does not write back or trigger a recount.
                            property.addListener((ov, oldValue, newValue) -> {
                                // Uses the row's item at the moment of the click, which is the
                                // item the cell shows.
                                getTableRow().getItem().setSelect(newValue);
                                checkTableSelectedItems(programModelTableView, selectedItemProperty, selectedItemsCountProperty);
                            });
                            rootBox.getChildren().add(selectedCheckBox);
                            setGraphic(rootBox);
                        }
                    }
                };
                return cell;
            }
        };

        // Shows the 1-based row position followed by a dot, so row index 0 shows "1." and index 4
        // shows "5.". It does not depend on the item's own order number.
        Callback<TableColumn<BaseItem<?>, Integer>, TableCell<BaseItem<?>, Integer>>
                orderCellFactory = new Callback<>() {
            @Override
            public TableCell<BaseItem<?>, Integer> call(TableColumn<BaseItem<?>, Integer> param) {
                final TableCell<BaseItem<?>, Integer> cell = new TableCell<>() {
                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            setText((getIndex() + 1) + ".");
                        }
                    }
                };
                return cell;
            }
        };

        // Each filled cell shows an editable name field above an information label, both with
        // tooltips. The field is enabled only while the screen title equals the localized
        // "my_programs" text, and losing focus either commits the name or blocks navigation.
        Callback<TableColumn<BaseItem<?>, Void>, TableCell<BaseItem<?>, Void>>
                programNameCellFactory = new Callback<>() {
            @Override
            public TableCell<BaseItem<?>, Void> call(TableColumn<BaseItem<?>, Void> param) {
                final TableCell<BaseItem<?>, Void> cell = new TableCell<>() {
                    // The title listener of the name field shown now; a redraw replaces it.
                    private ChangeListener<String> titleListener;

                    @Override
                    public void updateItem(Void item, boolean empty) {
                        super.updateItem(item, empty);
                        // This runs before the empty check, so a cell that becomes empty also
                        // drops its listener. Otherwise every redraw would leave one more listener
                        // on the shared title property.
                        if (titleListener != null) {
                            titleTextProperty.removeListener(titleListener);
                            titleListener = null;
                        }
                        if (empty) {
                            setGraphic(null);
                        } else {
                            //Gets data model
                            ProgramModel programModel = (ProgramModel) getTableView().getItems().get(getIndex());
                            HBox rootHBox = new HBox();
                            VBox rootVBox = new VBox();
                            rootHBox.setAlignment(Pos.CENTER);
                            rootVBox.getStyleClass().add("program_name_panel");
                            TextField nameTextField = new TextField();
                            nameTextField.setText(I18N.get(programModel.getLocaleName(), false));
                            // The model's information string acts as a format pattern. Its
                            // argument is the localized word for "frequency", with the plural key
                            // picked from the child count.
                            Label informationLabel = new Label(
                                    String.format(programModel.getInformationString(),
                                            I18N.get(StaticHelpers.getQuantityString("frequency",
                                            programModel.getChildList().size()), false)));
                            nameTextField.getStyleClass().add("program_name_textfield");
                            //Tooltip of program name
                            Tooltip nameToolTip = new Tooltip();
                            nameToolTip.setStyle("-fx-background-color: transparent;");
                            nameToolTip.setShowDelay(Duration.millis(500));
                            nameToolTip.setGraphic(ProgramModelService.getNameToolTipGraphic(programModel));
                            nameTextField.setTooltip(nameToolTip);
                            // The width is 7 units per character, so a 12-character name gets 84.
                            // The text listener below keeps this rule while typing.
                            nameTextField.setPrefWidth(nameTextField.getText().length() *7);
                            //Tooltip of program information
                            Tooltip informationToolTip = new Tooltip();
                            informationToolTip.setStyle("-fx-background-color: transparent;");
                            informationToolTip.setShowDelay(Duration.millis(500));
                            informationToolTip.setGraphic(programModel.getInformationToolTipGraphic());
                            informationLabel.setTooltip(informationToolTip);
                            //Имя можно менять только в разделе пользовательских программ
                            nameTextField.setDisable(!titleTextProperty.get().equals(I18N.get("my_programs", true)));
                            // Keeps the field's enabled state in step with later title changes.
                            // The field reference is removed again on the next redraw.
                            titleListener = (observableValue, oldValue, newValue) ->
                                    nameTextField.setDisable(!newValue.equals(I18N.get("my_programs", true)));
                            titleTextProperty.addListener(titleListener);

                            informationLabel.getStyleClass().add("program_inf_label");
                            VBox.setMargin(informationLabel, new Insets(0, 0, 0, 5));
                            VBox.setMargin(nameTextField, new Insets(0, 5, 0, 2));

                            rootVBox.getChildren().addAll(nameTextField, informationLabel);
                            rootHBox.getChildren().add(rootVBox);

                            //Ширина поля подстраивается под длину имени
                            nameTextField.textProperty()
                                    .addListener((observableValue, oldValue, newValue) ->
                                            nameTextField.setPrefWidth(nameTextField.getText().length() * 7));
                            //При потери фокуса меняем имя программы
                            nameTextField.focusedProperty().addListener((observableValue, oldValue, newValue) -> {
                                // Acts only when focus is lost. An empty name turns the border
                                // red, shows a warning, takes focus back, and disables the add
                                // button, back button and navigation menu, so the user cannot
                                // leave until the name is filled.
                                if (!newValue) {
                                    if (nameTextField.getText().isEmpty()) {
                                        nameTextField.setStyle("-fx-border-color: red;");
                                        snackBarService.getWarningSnackBar(I18N.get("warning_program_name", true));
                                        nameTextField.requestFocus();
                                        baseItemController.getAddItemButton().setDisable(true);
                                        backButton.setDisable(true);
                                        mainController.getNavigationSlideMenu().setDisable(true);
                                    } else {
                                        // The same text is written to all four name variants
                                        // before updateName stores the program, and then the
                                        // controls are enabled again.
                                        programModel.setName(nameTextField.getText());
                                        programModel.setShortName(nameTextField.getText());
                                        programModel.setLocaleName(nameTextField.getText());
                                        programModel.setLocaleShortName(nameTextField.getText());
                                        nameTextField.setStyle("-fx-border-color: transparent;");
                                        Main.getUserProgramService().updateName(programModel);
                                        backButton.setDisable(false);
                                        baseItemController.getAddItemButton().setDisable(false);
                                        mainController.getNavigationSlideMenu().setDisable(false);
                                    }
                                }
                            });
                            setGraphic(rootVBox);
                        }
                    }
                };
                return cell;
            }
        };

        // Each filled cell gets an edit button. A click makes this program the main controller's
        // selected item and then fires the navigation menu's edit button.
        Callback<TableColumn<BaseItem<?>, Number>, TableCell<BaseItem<?>, Number>>
                editProgramButtonCellFactory = new Callback<>() {
            @Override
            public TableCell<BaseItem<?>, Number> call(TableColumn<BaseItem<?>, Number> param) {
                final TableCell<BaseItem<?>, Number> cell = new TableCell<>() {
                    @Override
                    public void updateItem(Number item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            //Gets data model
                            ProgramModel programModel = (ProgramModel) getTableView().getItems().get(getIndex());
                            Button editButton = new Button();
                            editButton.getStyleClass().add("edit_button");
                            //Editing by button
                            editButton.setOnAction(event -> {
                                mainController.setSelectedItem(programModel);
                                mainController.getNavigationSlideMenu().getEditProgramButton().setDisable(false);
                                // The button is enabled first, because firing a disabled button
                                // sends no action event.
                                mainController.getNavigationSlideMenu().getEditProgramButton().fire();
                            });

                            HBox rootBox = new HBox();
                            rootBox.setAlignment(Pos.CENTER);
                            rootBox.getChildren().add(editButton);
                            // Items of type FromArchive get an empty cell, so they have no edit
                            // button.
                            if (programModel.getItemType() != ItemType.FromArchive) {
                                setGraphic(rootBox);
                            } else {
                                setGraphic(null);
                            }
                        }
                    }
                };
                return cell;
            }
        };

        // The check box is seeded from strobingValue. A toggle sets the program's strobing flag
        // and the modulation flag of every child; nothing is stored from here.
        Callback<TableColumn<BaseItem<?>, Boolean>, TableCell<BaseItem<?>, Boolean>>
                strobingCellFactory = new Callback<>() {
            @Override
            public TableCell<BaseItem<?>, Boolean> call(TableColumn<BaseItem<?>, Boolean> param) {
                final TableCell<BaseItem<?>, Boolean> cell = new TableCell<>() {
                    @Override
                    public void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            HBox rootBox = new HBox();
                            rootBox.setAlignment(Pos.CENTER);
                            CheckBox strobing = new CheckBox();
                            // The listener is added after this, so the seed value does not change
                            // the model.
                            strobing.setSelected(item);
                            strobing.getStyleClass().add("check_box");
                            //Gets data model
                            ProgramModel programModel = (ProgramModel) getTableView().getItems().get(getIndex());
                            strobing.selectedProperty().addListener((observ, oldValue, newValue) -> {
                                programModel.setStrobingValue(newValue);
                                programModel.getChildList().forEach(frequencyModel ->
                                        frequencyModel.setModulationValue(newValue));
                            });
                            rootBox.getChildren().add(strobing);
                            setGraphic(rootBox);
                        }
                    }
                };
                return cell;
            }
        };

        // The combo box offers 0 to 100 in steps of 5 and is bound both ways to the program's
        // slide value. A new selection is copied to every child, and then the whole program is
        // stored.
        Callback<TableColumn<BaseItem<?>, Integer>, TableCell<BaseItem<?>, Integer>>
                slidingCellFactory = new Callback<>() {
            @Override
            public TableCell<BaseItem<?>, Integer> call(TableColumn<BaseItem<?>, Integer> param) {
                final TableCell<BaseItem<?>, Integer> cell = new TableCell<>() {
                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            ComboBox<Integer> slidingComboBox = getAdditionOptionComboBox();
                            //Gets data model
                            ProgramModel programModel = (ProgramModel) getTableView().getItems().get(getIndex());
                            // With the bidirectional binding, the combo box takes the model's
                            // current value at once and writes user choices straight back into the
                            // model.
                            slidingComboBox.valueProperty().bindBidirectional(programModel.slideValueProperty());
                            slidingComboBox.getSelectionModel().selectedItemProperty().addListener((options,
                                                                                                    oldValue,
                                                                                                    newValue) -> {

                                // Example: choosing 15 gives the program and each of its
                                // frequencies a slide value of 15, then updateProgramModel stores
                                // the program.
                                programModel.getChildList().forEach(frequency -> frequency.setSlideValue(newValue));
                                programModel.setSlideValue(newValue);
                                Main.getUserProgramService().updateProgramModel(programModel);
                            });
                            setGraphic(slidingComboBox);
                        }
                    }
                };
                return cell;
            }
        };

        // The combo box is bound both ways to the program's convergence value. A positive choice
        // also zeroes slide values and copies the convergence to the children; nothing is stored
        // from here.
        Callback<TableColumn<BaseItem<?>, Integer>, TableCell<BaseItem<?>, Integer>>
                convergenceCellFactory = new Callback<>() {
            @Override
            public TableCell<BaseItem<?>, Integer> call(TableColumn<BaseItem<?>, Integer> param) {
                final TableCell<BaseItem<?>, Integer> cell = new TableCell<>() {
                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            ComboBox<Integer> convergenceComboBox = getAdditionOptionComboBox();
                            //Gets data model
                            ProgramModel programModel = (ProgramModel) getTableView().getItems().get(getIndex());
                            convergenceComboBox.valueProperty().bindBidirectional(programModel.convergenceValueProperty());
                            convergenceComboBox.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
                                //Обнуляем бегущие частоты при выборе конвергенции
                                if (newValue > 0) {
                                    // Example: choosing 10 sets the program's slide to 0 and gives
                                    // each child slide 0 and convergence 10. Choosing 0 leaves the
                                    // children unchanged.
                                    programModel.setSlideValue(0);
                                    programModel.getChildList().forEach(frequency -> {
                                        frequency.setSlideValue(0);
                                        //Устанавливаем величину конвергенции
                                        frequency.setConvergenceValue(newValue);
                                    });
                                }
                            });
                            setGraphic(convergenceComboBox);
                        }
                    }
                };
                return cell;
            }
        };

        // Shows the pause value as a short time string in a formatted text field. Each text change
        // is parsed back to seconds and stored at once.
        Callback<TableColumn<BaseItem<?>, Integer>, TableCell<BaseItem<?>, Integer>>
                pauseOptionCellFactory = new Callback<>() {
            @Override
            public TableCell<BaseItem<?>, Integer> call(TableColumn<BaseItem<?>, Integer> param) {
                final TableCell<BaseItem<?>, Integer> cell = new TableCell<>() {
                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            HBox rootBox = new HBox();
                            rootBox.setAlignment(Pos.CENTER);
                            //Gets data model
                            ProgramModel programModel = (ProgramModel) getTableView().getItems().get(getIndex());
                            // Formats the stored seconds for display; stringTimeToSecShort in the
                            // listener converts the text back.
                            String pauseString = StaticHelpers.shortFormatTime(programModel.getPauseValue());
                            TextField pauseTextField = new TextField();
                            // The short-time formatter from TextFormatterService controls what the
                            // user may type.
                            pauseTextField.setTextFormatter(TextFormatterService.getShortTimeTextFormatter());
                            pauseTextField.getStyleClass().add("pause_value_text_field");
                            // The text is set before the listener exists, so showing the value
                            // does not trigger a store.
                            pauseTextField.setText(pauseString);
                            pauseTextField.textProperty().addListener((observ, oldValue, newValue) -> {
                                // This runs on every text change, so each edit writes the parsed
                                // value to the model and the database.
                                int newIntValue = StaticHelpers.stringTimeToSecShort(newValue);
                                programModel.setPauseValue(newIntValue);
                                //Обновляем время паузы в бд
                                Main.getUserProgramService().updateProgramPauseValue(programModel);
                            });
                            rootBox.getChildren().add(pauseTextField);
                            setGraphic(rootBox);
                        }
                    }
                };
                return cell;
            }
        };
        // Each factory above makes only cell visuals; the value factories below supply what
        // updateItem receives.
        columnOrderNumber.setCellFactory(orderCellFactory);
        columnSelected.setCellFactory(selectedCellFactory);
        columnProgramName.setCellFactory(programNameCellFactory);
        columnEditButton.setCellFactory(editProgramButtonCellFactory);
        columnStrobing.setCellFactory(strobingCellFactory);
        columnSliding.setCellFactory(slidingCellFactory);
        columnConvergence.setCellFactory(convergenceCellFactory);
        columnPauseValue.setCellFactory(pauseOptionCellFactory);
        // These names must match property names on the items: select, strobingValue,
        // convergenceValue, slideValue and pauseValue.
        columnSelected.setCellValueFactory(new PropertyValueFactory<>("select"));
        columnStrobing.setCellValueFactory(new PropertyValueFactory<>("strobingValue"));
        columnConvergence.setCellValueFactory(new PropertyValueFactory<>("convergenceValue"));
        columnSliding.setCellValueFactory(new PropertyValueFactory<>("slideValue"));
        columnPauseValue.setCellValueFactory(new PropertyValueFactory<>("pauseValue"));
        // Both time columns hold strings computed from the ProgramModel at display time, so they
        // change only when the cell value is requested again.
        columnTotalDuration.setCellValueFactory(cellData ->
                new SimpleObjectProperty<>(ProgramModelService.getProgramTimeString((ProgramModel) cellData.getValue())));
        columnTimeForFrequency.setCellValueFactory(cellData ->
                new SimpleObjectProperty<>(ProgramModelService.getTimeForFrequency((ProgramModel) cellData.getValue())));
        // The edit column gets the item id as its value.
        columnEditButton.setCellValueFactory(cellData ->
                new SimpleObjectProperty<>(cellData.getValue().getId()));


        //Функция установки цвета выделенной строки
        programModelTableView.setRowFactory(tv -> {
            // Each row gets a hover tracker and three drag handlers: detect starts a move of the
            // selection, over accepts drags, and dropped either reorders or inserts programs
            // parsed from JSON.
            TableRow<BaseItem<?>> row = new TableRow<>();
            ProgramModel currentItem = (ProgramModel) row.getItem();
            if (currentItem != null) {
                if (row.getItem().isSelect()) {
                    row.setStyle("-fx-background-color: #CFDEF8;");
                } else {
                    row.setStyle("-fx-background-color: transparent;");
                }
            }
            // hoveredID holds the id of the filled row under the cursor; leaving the row, or
            // hovering an empty one, sets it back to -1.
            row.hoverProperty().addListener((obs, wasHovered, isNowHovered) -> {
                if (isNowHovered && !(row.isEmpty())) {
                    hoveredID.set(row.getItem().getId());
                } else {
                    hoveredID.set(-1);
                }
            });

            // Copies the current selection into selections, starts a MOVE drag with a snapshot of
            // the row as the drag image, and puts the row index under the custom format that the
            // drop handler tests for.
            row.setOnDragDetected(event -> {
                if (!row.isEmpty()) {
                    Integer index = row.getIndex();
                    selections.clear();
                    ObservableList<BaseItem<?>> items = programModelTableView.getSelectionModel().getSelectedItems();
                    selections.addAll(items);
                    Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                    db.setDragView(row.snapshot(null, null));
                    ClipboardContent cc = new ClipboardContent();
                    cc.put(SERIALIZED_MIME_TYPE_PROGRAM_MODEL, index);
                    db.setContent(cc);
                    event.consume();
                }
            });

            row.setOnDragOver(event -> {
                // Drops are allowed only when the complex selected in the complex list is a user
                // program folder; otherwise the drag is not accepted and no drop happens on this
                // row.
                if (mainController.getUserComplexListController().getSelectedComplexModel().getItemType()
                        != ItemType.UserProgram) {
                    return;
                }
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                event.consume();
            });

            row.setOnDragDropped(event -> {
                Dragboard db = event.getDragboard();
                BaseItem<?> droppedProgram = null;
                int dropIndex;
                // An empty row means the drop landed below the last item, so the index is the list
                // size and there is no anchor item.
                if (row.isEmpty()) {
                    dropIndex = programModelTableView.getItems().size();
                } else {
                    dropIndex = row.getIndex();
                    droppedProgram = programModelTableView.getItems().get(dropIndex);
                }
                int delta = 0;
                // An in-table reorder. When the anchor row is itself being dragged, the loop walks
                // up to the nearest row that is not dragged, and delta 1 puts the block after it.
                if (db.hasContent(SERIALIZED_MIME_TYPE_PROGRAM_MODEL)) {
                    if (droppedProgram != null) {
                        // Example: with A B C D E, dragging B and C onto C walks from C past B to
                        // A, so the index is indexOf(A)+1 = 1. Removing B and C leaves A D E, and
                        // inserting again gives A B C D E.
                        while (selections.contains(droppedProgram)) {
                            delta = 1;
                            dropIndex--;
                            // Walking above the first row leaves no anchor, and index 0 puts the
                            // block at the front. Example: dragging A and B onto B ends here.
                            if (dropIndex < 0) {
                                droppedProgram = null;
                                dropIndex = 0;
                                break;
                            }
                            droppedProgram = programModelTableView.getItems().get(dropIndex);
                        }
                    }

                    if (droppedProgram != null) {
                        // Example: dragging D and E onto A gives index 0, no delta, and the result
                        // D E A B C.
                        dropIndex = programModelTableView.getItems().indexOf(droppedProgram) + delta;
                    } else {
                        // No anchor row. Unless the drop resolved to index 0, the block goes to
                        // size()-1; once the dragged rows are removed, the limit below makes it
                        // the end.
                        if (dropIndex != 0) {
                            dropIndex = programModelTableView.getItems().size() -1;
                        }
                    }

                    // All dragged rows are removed before any are re-added, so the insert indexes
                    // below refer to the list without them. An index read from the full list past
                    // the end of the shortened one appends the block.
                    for (BaseItem<?> selectedItem : selections) {
                        programModelTableView.getItems().remove(selectedItem);
                    }
                    dropIndex = Math.min(dropIndex, programModelTableView.getItems().size());
                    // The selection is cleared and then each inserted index is selected, so the
                    // moved block stays selected after the drop.
                    programModelTableView.getSelectionModel().clearSelection();
                    for (BaseItem<?> sI : selections) {
                        programModelTableView.getItems().add(dropIndex, sI);
                        programModelTableView.getSelectionModel().select(dropIndex);
                        dropIndex++;
                    }

                    //Присваиваем порядковые номера
                    for (int i = 0; i < programModelTableView.getItems().size(); i++) {
                        // Order numbers are the 0-based table positions, and updateOrderNumber
                        // stores the whole list in that order.
                        programModelTableView.getItems().get(i).setOrderNumber(i);
                    }
                    Main.getUserProgramService().updateOrderNumber(programModelTableView.getItems());

                    //Добавляем элементы в комплекс
                    ComplexModel complexModel = (ComplexModel) mainController.getUserComplexListController()
                            .getSelectedComplexModel();
                    // Both the selected complex in the complex list and mainController's selected
                    // item, when that is a complex, are rebuilt from the table order. This keeps
                    // their child lists in step with the new order.
                    complexModel.getChildList().clear();
                    // Taken only when the main controller's selected item is a complex.
                    ComplexModel selectedItem = mainController.getSelectedItem() instanceof ComplexModel
                            ? (ComplexModel) mainController.getSelectedItem() : null;
                    if (selectedItem != null) {
                        selectedItem.getChildList().clear();
                    }
                    for (BaseItem<?> program : programModelTableView.getItems()) {
                        // The cast needs every table item to be a ProgramModel.
                        complexModel.getChildList().add((ProgramModel) program);
                        if (selectedItem != null) {
                            selectedItem.getChildList().add((ProgramModel) program);
                        }
                    }
                    // Emptied so a later drop does not move rows from an earlier drag.
                    selections.clear();
                } else {
                    // A drop of outside content, which is read as JSON text from the dragboard.
                    ComplexModel complexModel = (ComplexModel) mainController.getUserComplexListController()
                            .getSelectedComplexModel();
                    //Если тип комплекса не из пользовательской папки выходим
                    if (complexModel.getItemType() != ItemType.UserProgram) {
                        // Returning here leaves the drop not completed and the event not consumed.
                        return;
                    }
                    boolean success = false;
                    if (db.hasString()) {
                        ObjectMapper mapper = new ObjectMapper();
                        BaseItem<?> baseItemDraged = null;
                        String dragboardString = db.getString();
                        try {
                            // Text containing "deviceType" is read as a complex and anything else
                            // as a program. A parse failure is printed and nothing is added, but
                            // the drop is still reported as completed below.
                            if (dragboardString.contains("deviceType")) {
                                baseItemDraged = mapper.readValue(dragboardString, ComplexModel.class);
                            } else {
                                baseItemDraged = mapper.readValue(dragboardString, ProgramModel.class);
                            }
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }
                        if (baseItemDraged != null) {
                            List<BaseItem<?>> programModelList = new ArrayList<>();
                            // A dropped program is added as itself; a dropped complex adds its
                            // children instead.
                            if (baseItemDraged instanceof ProgramModel) {
                                programModelList.add(baseItemDraged);
                            }
                            if (baseItemDraged instanceof ComplexModel) {
                                programModelList.addAll(baseItemDraged.getChildList());
                            }
                            //Изменяем тип передаваемых моделей программ
                            for (BaseItem<?> programModel : programModelList) {
                                // Every moved model becomes a user program inside the selected
                                // complex: parent and parent id set, tick cleared, and search path
                                // set to the complex path plus "/" plus the locale name.
                                programModel.setItemType(ItemType.UserProgram);
                                programModel.setParentItem(complexModel);
                                programModel.setParentId(complexModel.getId());
                                programModel.setSelect(false);
                                programModel.setItemSearchPathProperty(complexModel
                                        .getItemSearchPathProperty() +"/"+ programModel.getLocaleName());
                            }
                            List<ProgramModel> tempProgramModelList = programModelList.stream()
                                    .map(item -> (ProgramModel)item).collect(Collectors.toList());
                            //Добавляем программы в конец комплекса или на место сброса
                            if (dropIndex == programModelTableView.getItems().size()) {
                                mainController.addProgramListToUserComplexList(-1, tempProgramModelList);
                                programModelTableView.getItems().addAll(programModelList);
                            } else {
                                mainController.addProgramListToUserComplexList(dropIndex, tempProgramModelList);
                                programModelTableView.getItems().addAll(dropIndex, programModelList);
                            }
                            programModelTableView.refresh();

                            //Присваиваем порядковые номера
                            for (int i = 0; i < programModelTableView.getItems().size(); i++) {
                                // The renumbering and storing steps are the same as after a
                                // reorder: 0-based positions saved through updateOrderNumber.
                                programModelTableView.getItems().get(i).setOrderNumber(i);
                            }
                            Main.getUserProgramService().updateOrderNumber(programModelTableView.getItems());
                            //Добавляем дочерние программы в комплекс
                            complexModel.getChildList().addAll(tempProgramModelList);
                            // Queued on the FX thread, so the subtitle is updated with the new
                            // child count after this handler returns.
                            Platform.runLater(() -> baseItemController.getScreenSubTitleLabel()
                                    .setText(complexModel.getChildrenCountString()));
                        }
                    }
                }
                // Reached by both branches, including a failed parse, and consuming the event
                // keeps the drop from reaching the table's own handler.
                event.setDropCompleted(true);
                event.consume();
            });

            return row;
        });

        // Only these five columns are placed in the table. Their widths are fractions of the table
        // width adding up to 1: 0.05 + 0.3 + 0.11 + 0.27 + 0.27.
        programModelTableView.getColumns().addAll(columnSelected, columnProgramName, columnEditButton, columnTotalDuration, columnTimeForFrequency);
        columnSelected.prefWidthProperty().bind(programModelTableView.widthProperty().multiply(0.05));
        columnProgramName.prefWidthProperty().bind(programModelTableView.widthProperty().multiply(0.3));
        columnEditButton.prefWidthProperty().bind(programModelTableView.widthProperty().multiply(0.11));
        columnTotalDuration.prefWidthProperty().bind(programModelTableView.widthProperty().multiply(0.27));
        columnTimeForFrequency.prefWidthProperty().bind(programModelTableView.widthProperty().multiply(0.27));
        columnSliding.prefWidthProperty().bind(programModelTableView.widthProperty().multiply(0.14));
        columnPauseValue.prefWidthProperty().bind(programModelTableView.widthProperty().multiply(0.16));

        for (TableColumn<BaseItem<?>, ?> column : programModelTableView.getColumns()) {
            // Fixed width, no sorting and no reordering, so row positions always match the stored
            // order numbers.
            column.setResizable(false);
            column.setSortable(false);
            column.setReorderable(false);
        }

        //Изменяем стили скрола при помещении курсора
        programModelTableView.hoverProperty().addListener((observableValue, oldValue, newValue) -> {
            // All classes are cleared, so only one remains: the scrolled style while hovered and
            // the without-scroll style otherwise.
            programModelTableView.getStyleClass().clear();
            if (newValue) {
                programModelTableView.getStyleClass().add("program_table_view");
            } else {
                programModelTableView.getStyleClass().add("program_table_view_without_scroll");
            }
        });

        //Событие происходящее когда курсор с перетаскиваемым объектом находится над TableView
        programModelTableView.setOnDragOver(event -> {
            System.out.println("onDragOver");
            // Table-level drag over accepts only string content, and only while the selected
            // complex is a user program folder.
            if (mainController.getUserComplexListController().getSelectedComplexModel().getItemType()
                    != ItemType.UserProgram) {
                return;
            }
            if (event.getDragboard().hasString()) {
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
            event.consume();
        });

        //Событие происходящее когда перетаскиваемый объект помещается внутрь TableView
        programModelTableView.setOnDragEntered(event -> {
            System.out.println("onDragEntered");
            event.consume();
        });

        //Событие происходящее когда перетаскиваемый объект выходит за пределы TableView
        programModelTableView.setOnDragExited(event -> event.consume());

        //Событие происходящее когда объект отпускается внутри TableView
        programModelTableView.setOnDragDropped(event -> {
            // Handles drops that no row handler consumed. Parsed programs are always appended to
            // the end of the selected complex, and the table is then reloaded from that complex's
            // child list.
            Dragboard db = event.getDragboard();
            if (db.hasString()) {
                ObjectMapper mapper = new ObjectMapper();
                BaseItem<?> baseItemDraged = null;
                String dragboardString = db.getString();
                try {
                    // The same rule as in the row handler: text with "deviceType" is read as a
                    // complex, anything else as a program. A failure is printed and leaves nothing
                    // to add.
                    if (dragboardString.contains("deviceType")) {
                        baseItemDraged = mapper.readValue(dragboardString, ComplexModel.class);
                    } else {
                        baseItemDraged = mapper.readValue(dragboardString, ProgramModel.class);
                    }
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                if (baseItemDraged != null) {
                    ComplexModel complexModel = (ComplexModel)mainController.getUserComplexListController()
                            .getSelectedComplexModel();
                    if (complexModel == null) {
                        // No selected complex ends the handler without completing the drop.
                        return;
                    }
                    List<BaseItem<?>> programModelList = new ArrayList<>();
                    if (baseItemDraged instanceof ProgramModel) {
                        programModelList.add(baseItemDraged);
                    }
                    if (baseItemDraged instanceof ComplexModel) {
                        programModelList.addAll(baseItemDraged.getChildList());
                    }
                    //Изменяем тип передаваемых моделей программ
                    for (BaseItem<?> programModel : programModelList) {
                        // The same re-typing as in the row drop: user program type, new parent and
                        // parent id, tick cleared, search path built from the complex path and the
                        // locale name.
                        programModel.setItemType(ItemType.UserProgram);
                        programModel.setParentItem(complexModel);
                        programModel.setParentId(complexModel.getId());
                        programModel.setSelect(false);
                        programModel.setItemSearchPathProperty(complexModel
                                .getItemSearchPathProperty() +"/"+ programModel.getLocaleName());
                    }
                    List<ProgramModel> tempProgramModelList = programModelList.stream()
                            .map(item -> (ProgramModel)item).collect(Collectors.toList());
                    //Добавляем перетаскиваемые программы в конец выбранного комплекса
                    mainController.addProgramListToUserComplexList(-1, tempProgramModelList);
                    complexModel.getChildList().addAll(tempProgramModelList);
                    // The table keeps its own list: it gets a copy of the complex's programs.
                    programModelTableView.getItems().clear();
                    // This cast needs the complex's child list to be an ObservableList at runtime.
                    programModelTableView.getItems().addAll((ObservableList<BaseItem<?>>) mainController
                            .getUserComplexListController()
                            .getSelectedComplexModel()
                            .getChildList());
                    Platform.runLater(() -> baseItemController.getScreenSubTitleLabel()
                            .setText(complexModel.getChildrenCountString()));
                }
            }
            event.setDropCompleted(true);
            event.consume();
        });
        return programModelTableView;
    }

    /** Метод состояния кнопки Выделить все программы
     * @param state состояние кнопки
     */
    public void setCheckBoxState(CheckBoxStates state) {
        // Clearing removes every class, including the Button's default one, so exactly one of the
        // three check box classes remains. The stored state changes together with it.
        selectAllProgramsCheckBox.getStyleClass().clear();
        switch (state) {
            case UnSelected:
                selectAllProgramsCheckBox.getStyleClass().add("check_box_unselected_button");
                checkBoxStates = CheckBoxStates.UnSelected;
                break;
            case Selected:
                selectAllProgramsCheckBox.getStyleClass().add("check_box_selected_button");
                checkBoxStates = CheckBoxStates.Selected;
                break;
            case Minus:
                selectAllProgramsCheckBox.getStyleClass().add("check_box_minus_button");
                checkBoxStates = CheckBoxStates.Minus;
                break;
        }
    }

    /**
     * Метод возвращает выпадающий список полярности
     * @param selectedIndex индекс выбранного элемента
     * @return выпадающий список
     */
    public static ComboBox<String> getPolarityComboBox(int selectedIndex) {
        // The entries are positive, negative, bipolarity and null_out at indexes 0 to 3.
        // selectedIndex picks the initial value, and an index outside 0 to 3 throws.
        List<String> polarityItemList = new ArrayList<>();
        polarityItemList.add(I18N.get("positive", true));
        polarityItemList.add(I18N.get("negative", true));
        polarityItemList.add(I18N.get("bipolarity", true));
        polarityItemList.add(I18N.get("null_out", true));
        ObservableList<String> polarityItemObservableList = FXCollections.observableList(polarityItemList);
        ComboBox<String> polarityComboBox = new ComboBox<>();
        polarityComboBox.setItems(polarityItemObservableList);
        polarityComboBox.setValue(polarityItemObservableList.get(selectedIndex));
        polarityComboBox.getStyleClass().add("program_option_combobox_test");

        return polarityComboBox;
    }

    /**
     * Метод инициалиции выпадающего списка полярности
     * @param polarityComboBox выпадающий список полярности
     */
    public static void initializePolarityComboBox(ComboBox<String> polarityComboBox) {
        // Fills a caller's combo box with the same four entries in the same order as
        // getPolarityComboBox, so indexes match, but leaves the value for the caller to set.
        List<String> polarityItemList = new ArrayList<>();
        polarityItemList.add(I18N.get("positive", true));
        polarityItemList.add(I18N.get("negative", true));
        polarityItemList.add(I18N.get("bipolarity", true));
        polarityItemList.add(I18N.get("null_out", true));
        ObservableList<String> polarityItemObservableList = FXCollections.observableList(polarityItemList);
        polarityComboBox.setItems(polarityItemObservableList);
        polarityComboBox.getStyleClass().add("program_option_combobox_test");
    }

    /**
     * Метод возвращает выпадающий список выходных характеристик
     * @param selectedIndex индекс выбранного элемента
     * @return выпадающий список
     */
    public static ComboBox<String> getOutputTypeComboBox(int selectedIndex) {
        // Index 0 is electrodes and 1 is inductor. Index 2 joins both names with "/", and index 3
        // is null_out. selectedIndex must be 0 to 3.
        List<String> outputTypeItemList = new ArrayList<>();
        String electrodesString = I18N.get("electrodes", true);
        String inductorString = I18N.get("inductor", true);
        outputTypeItemList.add(electrodesString);
        outputTypeItemList.add(inductorString);
        //Третья опция - оба выхода вместе
        outputTypeItemList.add(electrodesString + "/" + inductorString);
        outputTypeItemList.add(I18N.get("null_out", true));

        ObservableList<String> outputTypeObservableList = FXCollections.observableList(outputTypeItemList);
        ComboBox<String> outputTypeComboBox = new ComboBox<>();
        outputTypeComboBox.setItems(outputTypeObservableList);
        outputTypeComboBox.setValue(outputTypeObservableList.get(selectedIndex));
        outputTypeComboBox.getStyleClass().add("program_option_combobox_test");
        return outputTypeComboBox;
    }

    /**
     * Метод возвращает выпадающий список скольжения и конвергенции (0..100 с шагом 5)
     * @return список
     */
    public static ComboBox<Integer> getAdditionOptionComboBox() {

        // Steps of 5 from 0 to 100 inclusive give 21 values. No value is set here; the table cells
        // bind it to the model instead.
        List<Integer> itemList = new ArrayList<>();
        for (int i = 0; i <= 100; i = i + 5) {
            itemList.add(i);
        }
        ObservableList<Integer> observableList = FXCollections.observableList(itemList);

        ComboBox<Integer> additionOptionComboBox = new ComboBox<>();
        additionOptionComboBox.getStyleClass().add("program_option_combobox");
        additionOptionComboBox.setItems(observableList);

        return additionOptionComboBox;
    }
}
