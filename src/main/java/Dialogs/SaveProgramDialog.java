package Dialogs;

import Controllers.CreateNewProgramSceneController;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;

import Enums.ItemType;

import Helpers.I18N;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import sample.Main;

/**
 * Picks the user complex and the name for the edited program, then saves it there.
 */
public class SaveProgramDialog extends Stage {

    public SaveProgramDialog(CreateNewProgramSceneController createNewProgramSceneController) {
        super(StageStyle.TRANSPARENT);
        initOwner(Main.getPrimaryStage());
        initModality(Modality.APPLICATION_MODAL);

        Label nameLabel = new Label();
        nameLabel.textProperty().bind(I18N.createStringBinding("program_name", true));
        nameLabel.getStyleClass().add("information_label_style");
        TextField nameTextField = new TextField(createNewProgramSceneController.getCurrentProgram().getLocaleName());
        nameTextField.setPromptText(I18N.get("warning_program_name", true));
        nameTextField.getStyleClass().add("simple_text-field_style");

        Label complexLabel = new Label();
        complexLabel.textProperty().bind(I18N.createStringBinding("complex", true));
        complexLabel.getStyleClass().add("information_label_style");
        ComboBox<BaseItem<?>> complexComboBox = new ComboBox<>();
        complexComboBox.getStyleClass().add("program_option_combobox");
        complexComboBox.setMaxWidth(Double.MAX_VALUE);
        for (BaseItem<?> complex : createNewProgramSceneController.getMainController().getUserFullComplexList()) {
            if (complex.getItemType() == ItemType.UserProgram) {
                complexComboBox.getItems().add(complex);
            }
        }
        complexComboBox.setCellFactory(listView -> new ComplexCell());
        complexComboBox.setButtonCell(new ComplexCell());
        // The complex the editor was opened from is offered first.
        BaseItem<?> parentItem = createNewProgramSceneController.getCurrentProgram().getParentItem();
        for (BaseItem<?> complex : complexComboBox.getItems()) {
            if (parentItem != null && complex.getId() == parentItem.getId()) {
                complexComboBox.getSelectionModel().select(complex);
            }
        }
        VBox contentBox = new VBox(4, nameLabel, nameTextField, complexLabel, complexComboBox);
        VBox.setMargin(contentBox, new Insets(30, 30, 0, 30));

        Button cancelButton = new Button();
        cancelButton.textProperty().bind(I18N.createStringBinding("cancel", true));
        cancelButton.getStyleClass().add("dialog_save_button_style");
        cancelButton.setOnAction(event -> close());
        Button saveButton = new Button();
        saveButton.textProperty().bind(I18N.createStringBinding("save", true));
        saveButton.getStyleClass().add("dialog_save_button_style");
        saveButton.disableProperty().bind(nameTextField.textProperty().isEmpty().or(complexComboBox.valueProperty().isNull()));
        saveButton.setOnAction(event -> {
            close();
            createNewProgramSceneController.saveProgramModel(nameTextField.getText(), (ComplexModel) complexComboBox.getValue());
        });
        HBox buttonPanel = new HBox(20, cancelButton, saveButton);
        buttonPanel.setAlignment(Pos.CENTER);
        VBox.setMargin(buttonPanel, new Insets(40, 0, 28, 0));

        VBox root = new VBox(getTopPane(), contentBox, buttonPanel);
        root.getStyleClass().add("dialog_scene_root_pane");
        root.setStyle("-fx-pref-width: 680px");

        BorderlessScene scene = new BorderlessScene(this, StageStyle.TRANSPARENT, root);
        scene.getStylesheets().add(getClass().getResource("/styles/main_style.css").toExternalForm());
        scene.setFill(Color.TRANSPARENT);
        scene.removeDefaultCSS();
        scene.setSnapEnabled(true);
        scene.setResizable(false);
        setScene(scene);
    }

    HBox getTopPane() {
        Label titleLabel = new Label();
        titleLabel.getStyleClass().add("dialog_title_Label");
        titleLabel.textProperty().bind(I18N.createStringBinding("save_the_program", true));
        HBox.setMargin(titleLabel, new Insets(0, 0, 0, 20));
        HBox leftNodes = new HBox(titleLabel);
        leftNodes.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(leftNodes, Priority.ALWAYS);

        Button closeButton = new Button();
        closeButton.getStyleClass().add("close_button");
        closeButton.setOnAction(event -> close());
        HBox.setMargin(closeButton, new Insets(0, 24, 0, 0));

        HBox topPane = new HBox(leftNodes, closeButton);
        topPane.getStyleClass().add("dialog_top_pane_style");
        return topPane;
    }

    static class ComplexCell extends ListCell<BaseItem<?>> {
        @Override
        protected void updateItem(BaseItem<?> item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null : item.getLocaleName());
        }
    }
}
