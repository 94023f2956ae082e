package Controllers;

import Controllers.Cells.BaseItemCardNodeCellFactory;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.ProgramModel;

import Enums.CheckBoxStates;

import FlowListViewController.FlowListView;

import Helpers.I18N;
import Helpers.TableViewService;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Base directory: the groups of the main database on the left; the complexes of the chosen group
 * as cards, or the programs of the opened complex in the program table, on the right. The screen
 * is read-only; programs are taken from here through the editor.
 */
public class MainBaseProgramsListSceneController implements Initializable {
    @FXML
    private HBox main_base_programs_list_root_box;
    @FXML
    private ListView<BaseItem<?>> group_listView;
    @FXML
    private VBox base_items_box;

    /**
     * Set once the groups are filled; isMainBaseListInitialize reports it.
     */
    private boolean mainBaseListInitialize = false;
    private BaseItemListSceneController baseItemListSceneController;
    private FlowListView<BaseItem<?>> complexFlowListController;
    private ScrollPane complexFlowListParent;
    private TableView<BaseItem<?>> programModelTableView;
    private TableViewService tableViewService;
    private final SimpleBooleanProperty selectedItemProperty = new SimpleBooleanProperty(false);
    private final SimpleIntegerProperty selectedItemsCountProperty = new SimpleIntegerProperty(0);
    private final SimpleStringProperty titleTextProperty = new SimpleStringProperty("");
    private final Button backButton = new Button();
    private BaseItem<?> selectedGroup;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/controls/flow_list_view.fxml"));
        try {
            complexFlowListParent = fxmlLoader.load();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        complexFlowListController = fxmlLoader.getController();
        // Cards built with this constructor get no check box, rename menu or drag.
        complexFlowListController.setCellFactory(new BaseItemCardNodeCellFactory(this));
        VBox.setVgrow(complexFlowListParent, Priority.ALWAYS);
        base_items_box.getChildren().add(complexFlowListParent);

        group_listView.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(BaseItem<?> item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : I18N.get(item.getLocaleName(), false));
            }
        });
        // clickItemEvent selects the group itself, so this guard keeps the listener from opening
        // the group that is already open a second time.
        group_listView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && newValue != selectedGroup) {
                clickItemEvent(newValue);
            }
        });

        backButton.getStyleClass().add("back_button");
        HBox.setMargin(backButton, new Insets(0, 12, 0, 0));
        // Back reopens the group last opened; every clickItemEvent updates selectedGroup.
        backButton.setOnAction(event -> clickItemEvent(selectedGroup));
        // The back button belongs to this screen only; it leaves the shared title box together
        // with the screen.
        main_base_programs_list_root_box.parentProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                baseItemListSceneController.getTitleBox().getChildren().remove(backButton);
            }
        });
    }

    public boolean isMainBaseListInitialize() {
        return mainBaseListInitialize;
    }

    public void setMainBaseItemObservableList(List<BaseItem<?>> groupList) {
        group_listView.getItems().setAll(groupList);
        mainBaseListInitialize = true;
    }

    /**
     * The program table is built on the first call, when the frame gives access to the main
     * controller.
     */
    public void setBaseItemListSceneController(BaseItemListSceneController baseItemListSceneController) {
        this.baseItemListSceneController = baseItemListSceneController;
        titleTextProperty.set(I18N.get("base_directory", true));
        // The table and its service are built only once, and they keep the first frame and snack
        // bar. Later calls only replace the frame and the title.
        if (tableViewService == null) {
            tableViewService = new TableViewService(baseItemListSceneController,
                    baseItemListSceneController.getMainController().getSnackBarService());
            // The table shares the selection properties, the back button and the title property
            // with this screen.
            programModelTableView = tableViewService.createTableOfPrograms(selectedItemProperty,
                    selectedItemsCountProperty, backButton, titleTextProperty);
            VBox.setVgrow(programModelTableView, Priority.ALWAYS);
        }
    }

    public ListView<BaseItem<?>> getGroup_listView() {
        return group_listView;
    }

    /**
     * Opens a group: its complexes are shown as cards, and the title box shows the screen title,
     * the complex count and no back or add button.
     */
    public void clickItemEvent(BaseItem<?> group) {
        // Set before the selection changes, so the selection listener sees this group as already
        // open.
        selectedGroup = group;
        group_listView.getSelectionModel().select(group);
        complexFlowListController.getItems().setAll(group.getChildList());
        // Replaces the program table, if shown, with the cards.
        base_items_box.getChildren().setAll(complexFlowListParent);
        baseItemListSceneController.getTitleBox().getChildren().remove(backButton);
        baseItemListSceneController.getScreenTitleLabel().setText(titleTextProperty.get());
        baseItemListSceneController.getScreenSubTitleLabel().setText(group.getChildrenCountString());
        baseItemListSceneController.getScreenSubTitleLabel().setVisible(true);
        baseItemListSceneController.getAddItemButton().setVisible(false);
    }

    /**
     * Opens a complex: its programs are shown in the program table, and the back button in front
     * of the title returns to the cards of its group.
     */
    public void setSelectedComplexModel(ComplexModel complexModel) {
        // The table opens with no program ticked. The header check box and both counters are reset
        // to match.
        complexModel.getChildList().forEach(program -> program.setSelect(false));
        programModelTableView.getItems().setAll(complexModel.getChildList());
        tableViewService.setCheckBoxState(CheckBoxStates.UnSelected);
        selectedItemProperty.set(false);
        selectedItemsCountProperty.set(0);
        base_items_box.getChildren().setAll(programModelTableView);
        baseItemListSceneController.getScreenTitleLabel().setText(I18N.get(complexModel.getLocaleName(), false));
        baseItemListSceneController.getScreenSubTitleLabel().setText(complexModel.getChildrenCountString());
        baseItemListSceneController.getScreenSubTitleLabel().setVisible(true);
        // The contains check keeps a single back button when moving from one complex to another;
        // index 0 puts it before the title.
        if (!baseItemListSceneController.getTitleBox().getChildren().contains(backButton)) {
            baseItemListSceneController.getTitleBox().getChildren().add(0, backButton);
        }
    }

    /**
     * Shows a search result: its group and complex are opened, and a program is also ticked and
     * scrolled to in the table.
     */
    public void searchClickItemEvent(BaseItem<?> baseItem) {
        // A program result opens its parent complex, and a complex result opens itself.
        BaseItem<?> complexModel = baseItem instanceof ProgramModel ? baseItem.getParentItem() : baseItem;
        for (BaseItem<?> group : group_listView.getItems()) {
            // The group is found by the list's contains test. If no group holds the complex,
            // nothing is shown.
            if (group.getChildList().contains(complexModel)) {
                clickItemEvent(group);
                group_listView.scrollTo(group);
                // This clears every select flag, so the program is ticked only after it.
                setSelectedComplexModel((ComplexModel) complexModel);
                if (baseItem instanceof ProgramModel) {
                    baseItem.setSelect(true);
                    programModelTableView.scrollTo(baseItem);
                    // Recounts after the tick, so the header check box and the counters include
                    // the found program.
                    tableViewService.checkTableSelectedItems(programModelTableView, selectedItemProperty,
                            selectedItemsCountProperty);
                }
                return;
            }
        }
    }
}
