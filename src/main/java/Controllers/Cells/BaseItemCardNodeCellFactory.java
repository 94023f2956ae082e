/*
 * Builds the card node of one complex for a flow list, with its name and program count. The
 * constructor picks the mode: built from the user list controller, a card also gets a select box,
 * dragging and, for user programs, a rename menu; built from the base directory controller, it
 * only opens the complex. A primary click on the name and count opens the complex through
 * openComplexAction, bound to the matching controller's setSelectedComplexModel.
 */
package Controllers.Cells;

import Controllers.MainBaseProgramsListSceneController;
import Controllers.UserComplexListController;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;

import Dialogs.RenameDialog;

import Enums.ItemType;

import Helpers.I18N;
import Helpers.StaticHelpers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * Builds the card of a complex for a FlowListView: its name and program count. A click on the card
 * opens the complex. On the user list screens the card also has a select check box, and it can be
 * dragged (the JSON of the complex goes on the dragboard, the selected complexes into the drag
 * source, for a drop on the program table or on the menu).
 */
public class BaseItemCardNodeCellFactory implements Callback<BaseItem<?>, Node> {
    /**
     * Null for the base directory, and that null is what leaves out the select box, the context
     * menu and dragging.
     */
    private final UserComplexListController userComplexListController;
    private final Consumer<ComplexModel> openComplexAction;

    public BaseItemCardNodeCellFactory(UserComplexListController userComplexListController) {
        this.userComplexListController = userComplexListController;
        this.openComplexAction = userComplexListController::setSelectedComplexModel;
    }

    public BaseItemCardNodeCellFactory(MainBaseProgramsListSceneController mainBaseProgramsListSceneController) {
        this.userComplexListController = null;
        this.openComplexAction = mainBaseProgramsListSceneController::setSelectedComplexModel;
    }

    @Override
    public Node call(BaseItem<?> item) {
        // Only complexes may be passed; any other item type fails this cast.
        ComplexModel complexModel = (ComplexModel) item;
        VBox cardBox = new VBox(6);
        cardBox.getStyleClass().add("complex_card");
        cardBox.setPadding(new Insets(10));
        cardBox.setPrefSize(200, 110);

        VBox informationBox = new VBox(6);
        VBox.setVgrow(informationBox, Priority.ALWAYS);
        Label nameLabel = new Label(I18N.get(item.getLocaleName(), false));
        nameLabel.getStyleClass().add("complex_card_name_label");
        nameLabel.setWrapText(true);
        // Complexes read from the device list only their program count until the programs are
        // loaded.
        int programCount = complexModel.getChildList().isEmpty()
                ? complexModel.getChildCount() : complexModel.getChildList().size();
        // The word form after the number comes from getQuantityString for that count, then through
        // I18N.
        Label countLabel = new Label(programCount + " "
                + I18N.get(StaticHelpers.getQuantityString("program", programCount), false));
        countLabel.getStyleClass().add("complex_card_count_label");
        informationBox.getChildren().addAll(nameLabel, countLabel);
        // The click handler sits on the information box rather than the card, so clicks on the
        // select box do not open the complex.
        informationBox.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                openComplexAction.accept(complexModel);
            }
        });

        if (userComplexListController != null) {
            CheckBox selectCheckBox = new CheckBox();
            selectCheckBox.getStyleClass().add("check_box");
            selectCheckBox.setSelected(item.isSelect());
            // The item's flag is set first so that the controller's recount and the selected
            // property both see the new state.
            selectCheckBox.setOnAction(event -> {
                item.setSelect(selectCheckBox.isSelected());
                userComplexListController.checkSelectedItemCount();
                userComplexListController.setSelectedItemProperty(userComplexListController.isSomeComplexSelected());
            });
            cardBox.getChildren().add(selectCheckBox);

            // In My programs the card's context menu renames the complex.
            if (item.getItemType() == ItemType.UserProgram) {
                MenuItem renameItem = new MenuItem(I18N.get("edit", true));
                renameItem.setOnAction(event -> {
                    RenameDialog renameDialog = new RenameDialog(item.getLocaleName(), I18N.get("edit", true),
                            I18N.get("complex_name", true), "");
                    renameDialog.showAndWait();
                    // Cancel or an empty name changes nothing; otherwise the stored name is
                    // updated by item id before the item and the label change.
                    if (renameDialog.isSaveButtonClick() && !renameDialog.getCurrentName().isEmpty()) {
                        userComplexListController.getMainController().updateComplexName(renameDialog.getCurrentName(), item.getId());
                        item.setName(renameDialog.getCurrentName());
                        item.setLocaleName(renameDialog.getCurrentName());
                        nameLabel.setText(renameDialog.getCurrentName());
                    }
                });
                ContextMenu contextMenu = new ContextMenu(renameItem);
                cardBox.setOnContextMenuRequested(event -> contextMenu.show(cardBox, event.getScreenX(), event.getScreenY()));
            }

            cardBox.setOnDragDetected(event -> {
                // A selected card drags every selected complex; any other card drags itself.
                List<BaseItem<?>> dragItems = item.isSelect()
                        ? userComplexListController.getComplexFlowListController().getItems().stream()
                        .filter(BaseItem::isSelect).collect(Collectors.toList())
                        : List.of(item);
                // The drag source is set before the drag starts so that drop targets can read the
                // item list.
                userComplexListController.dragSourceProperty().set(dragItems);
                Dragboard dragboard = cardBox.startDragAndDrop(TransferMode.COPY);
                dragboard.setDragView(cardBox.snapshot(null, null));
                ClipboardContent content = new ClipboardContent();
                try {
                    // Only the dragged card's complex goes on the dragboard as JSON; if
                    // serializing fails, the stack trace is printed and the content holds no
                    // string.
                    content.putString(new ObjectMapper().writeValueAsString(complexModel));
                } catch (JsonProcessingException exception) {
                    exception.printStackTrace();
                }
                dragboard.setContent(content);
                event.consume();
            });
        }
        // The information box is added last, so the select box sits above the name and count.
        cardBox.getChildren().add(informationBox);
        return cardBox;
    }
}
