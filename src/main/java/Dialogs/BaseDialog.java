package Dialogs;

import Controllers.MainController;

import Data.Models.BaseItem;

import Enums.ItemType;

import Helpers.I18N;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

import java.util.List;

import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import sample.Main;

/**
 * What the dialogs share, laid out as in InformationDialog: a transparent modal window over the main
 * window, its BorderlessScene with main_style.css, the top pane with title and close button, and the
 * standard buttons and panels.
 */
abstract class BaseDialog extends Stage {
    /**
     * There is one close button per dialog. Calling getTopPane twice moves the same button and
     * adds its style class again.
     */
    final Button closeButton = new Button();

    BaseDialog() {
        // The transparent stage, together with the transparent scene fill, leaves only the styled
        // root pane visible.
        super(StageStyle.TRANSPARENT);
        initOwner(Main.getPrimaryStage());
        // Owned by the main window and application modal, so no other window takes input until
        // this one closes.
        initModality(Modality.APPLICATION_MODAL);
    }

    // the dialog's root pane, 680px wide, in the scene
    void setRootPane(VBox root) {
        root.getStyleClass().add("dialog_scene_root_pane");
        // The inline style fixes the width at 680px, whatever the content.
        root.setStyle("-fx-pref-width: 680px");
        setDialogScene(root);
    }

    void setDialogScene(Parent root) {
        BorderlessScene scene = new BorderlessScene(this, StageStyle.TRANSPARENT, root);
        scene.getStylesheets().add(getClass().getResource("/styles/main_style.css").toExternalForm());
        scene.setFill(Color.TRANSPARENT);
        scene.removeDefaultCSS();
        scene.setSnapEnabled(true);
        // Not resizable, so the fixed width holds.
        scene.setResizable(false);
        setScene(scene);
    }

    // the title on the left, the close button on the right
    HBox getTopPane(Label titleLabel) {
        HBox leftNodes = new HBox(getTitleLabel(titleLabel));
        leftNodes.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(leftNodes, Priority.ALWAYS);

        closeButton.getStyleClass().add("close_button");
        closeButton.setOnAction(event -> close());
        HBox.setMargin(closeButton, new Insets(0, 24, 0, 0));

        HBox topPane = new HBox(leftNodes, closeButton);
        topPane.getStyleClass().add("dialog_top_pane_style");
        return topPane;
    }

    // the title alone, for a dialog that closes when its work is done
    static HBox getTitlePane(Label titleLabel) {
        // There is no close button here, so the dialog has to be closed by its own work.
        HBox topPane = new HBox(getTitleLabel(titleLabel));
        topPane.setAlignment(Pos.CENTER_LEFT);
        topPane.getStyleClass().add("dialog_top_pane_style");
        return topPane;
    }

    private static Label getTitleLabel(Label titleLabel) {
        titleLabel.getStyleClass().add("dialog_title_Label");
        HBox.setMargin(titleLabel, new Insets(0, 0, 0, 20));
        return titleLabel;
    }

    // a label with the text of the key in the current language
    static Label getI18NLabel(String key) {
        Label label = new Label();
        // Binding keeps the text in the current language while the dialog is open.
        label.textProperty().bind(I18N.createStringBinding(key, true));
        return label;
    }

    // the label over a text field or picker
    static Label getInformationLabel(Label label) {
        label.getStyleClass().add("information_label_style");
        return label;
    }

    static Label getMessageLabel(Label messageLabel) {
        messageLabel.setWrapText(true);
        VBox.setMargin(messageLabel, new Insets(30, 30, 0, 30));
        return messageLabel;
    }

    static VBox getContentBox(double spacing, Node... nodes) {
        VBox contentBox = new VBox(spacing, nodes);
        VBox.setMargin(contentBox, new Insets(30, 30, 0, 30));
        return contentBox;
    }

    static Button getButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("dialog_save_button_style");
        return button;
    }

    // a button with the text of the key in the current language
    static Button getI18NButton(String key) {
        // Starts with empty text, which the binding replaces at once.
        Button button = getButton("");
        button.textProperty().bind(I18N.createStringBinding(key, true));
        return button;
    }

    Button getCancelButton() {
        Button cancelButton = getI18NButton("cancel");
        cancelButton.setOnAction(event -> close());
        return cancelButton;
    }

    static HBox getButtonPanel(Button... buttons) {
        HBox buttonPanel = new HBox(20, buttons);
        buttonPanel.setAlignment(Pos.CENTER);
        VBox.setMargin(buttonPanel, new Insets(40, 0, 28, 0));
        return buttonPanel;
    }

    // a picker of items that shows their names
    static ComboBox<BaseItem<?>> getItemComboBox(List<? extends BaseItem<?>> items) {
        ComboBox<BaseItem<?>> comboBox = new ComboBox<>();
        comboBox.getStyleClass().add("program_option_combobox");
        comboBox.setMaxWidth(Double.MAX_VALUE);
        comboBox.getItems().addAll(items);
        comboBox.setCellFactory(listView -> new ItemCell());
        // The button cell needs its own ItemCell, or the picked item would show its toString
        // instead of its name.
        comboBox.setButtonCell(new ItemCell());
        return comboBox;
    }

    // the user's own complexes, to put programs into
    static ComboBox<BaseItem<?>> getUserComplexComboBox(MainController mainController) {
        // Starts empty, then takes only complexes of item type UserProgram.
        ComboBox<BaseItem<?>> complexComboBox = getItemComboBox(List.of());
        for (BaseItem<?> complex : mainController.getUserFullComplexList()) {
            if (complex.getItemType() == ItemType.UserProgram) {
                complexComboBox.getItems().add(complex);
            }
        }
        return complexComboBox;
    }

    // the worker's progress and message
    static VBox getProgressBox(Worker<?> worker) {
        ProgressBar progressBar = new ProgressBar();
        progressBar.setPrefWidth(500);
        // Both controls are bound to the worker, so they follow it without further calls.
        progressBar.progressProperty().bind(worker.progressProperty());
        Label percentLabel = new Label();
        percentLabel.textProperty().bind(worker.messageProperty());
        VBox contentBox = new VBox(10, progressBar, percentLabel);
        contentBox.setAlignment(Pos.CENTER);
        VBox.setMargin(contentBox, new Insets(30));
        return contentBox;
    }

    static class ItemCell extends ListCell<BaseItem<?>> {
        @Override
        protected void updateItem(BaseItem<?> item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so empty or null cells must clear their text.
            setText(empty || item == null ? null : item.getLocaleName());
        }
    }
}
