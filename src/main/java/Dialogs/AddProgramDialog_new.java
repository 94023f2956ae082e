package Dialogs;

import Controllers.MainController;

import Data.Models.BaseItem;
import Data.Models.ProgramModel;

import Enums.ItemType;

import Helpers.I18N;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import sample.Main;

/**
 * Copies the given programs into the user complex picked here.
 */
public class AddProgramDialog_new extends Stage {

    public AddProgramDialog_new(List<BaseItem<?>> programs, MainController mainController) {
        super(StageStyle.TRANSPARENT);
        initOwner(Main.getPrimaryStage());
        initModality(Modality.APPLICATION_MODAL);

        Label complexLabel = new Label();
        complexLabel.textProperty().bind(I18N.createStringBinding("complex", true));
        complexLabel.getStyleClass().add("information_label_style");
        ComboBox<BaseItem<?>> complexComboBox = new ComboBox<>();
        complexComboBox.getStyleClass().add("program_option_combobox");
        complexComboBox.setMaxWidth(Double.MAX_VALUE);
        for (BaseItem<?> complex : mainController.getUserFullComplexList()) {
            if (complex.getItemType() == ItemType.UserProgram) {
                complexComboBox.getItems().add(complex);
            }
        }
        complexComboBox.setCellFactory(listView -> new ComplexCell());
        complexComboBox.setButtonCell(new ComplexCell());
        VBox contentBox = new VBox(4, complexLabel, complexComboBox);
        VBox.setMargin(contentBox, new Insets(30, 30, 0, 30));

        Button cancelButton = new Button();
        cancelButton.textProperty().bind(I18N.createStringBinding("cancel", true));
        cancelButton.getStyleClass().add("dialog_save_button_style");
        cancelButton.setOnAction(event -> close());
        Button addButton = new Button();
        addButton.textProperty().bind(I18N.createStringBinding("add", true));
        addButton.getStyleClass().add("dialog_save_button_style");
        addButton.disableProperty().bind(complexComboBox.valueProperty().isNull());
        addButton.setOnAction(event -> {
            List<ProgramModel> programModelList = new ArrayList<>();
            for (BaseItem<?> program : programs) {
                ProgramModel programModel = new ProgramModel((ProgramModel) program, false);
                programModel.setId(-1);
                programModel.setItemType(ItemType.UserProgram);
                programModel.setParentItem(complexComboBox.getValue());
                programModelList.add(programModel);
            }
            if (!programModelList.isEmpty()) {
                mainController.addProgramListToUserComplexList(-1, programModelList);
            }
            close();
        });
        HBox buttonPanel = new HBox(20, cancelButton, addButton);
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
        titleLabel.textProperty().bind(I18N.createStringBinding("copy", true));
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
