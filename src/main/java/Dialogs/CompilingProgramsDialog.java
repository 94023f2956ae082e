package Dialogs;

import Controllers.UserComplexListController;

import Data.Models.BaseItem;
import Data.Models.ProgramModel;

import Helpers.BaseItemsManager;
import Helpers.I18N;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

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
 * Compiles an electrodes program and an inductor program of the open complex into a new program
 * of that complex.
 */
public class CompilingProgramsDialog extends Stage {

    public CompilingProgramsDialog(UserComplexListController userComplexListController) {
        super(StageStyle.TRANSPARENT);
        initOwner(Main.getPrimaryStage());
        initModality(Modality.APPLICATION_MODAL);

        BaseItem<?> complex = userComplexListController.getSelectedComplexModel();

        Label electrodesLabel = new Label();
        electrodesLabel.textProperty().bind(I18N.createStringBinding("electrodes", true));
        electrodesLabel.getStyleClass().add("information_label_style");
        ComboBox<BaseItem<?>> electrodesComboBox = getProgramComboBox(complex.getChildList());
        Label inductorLabel = new Label();
        inductorLabel.textProperty().bind(I18N.createStringBinding("inductor", true));
        inductorLabel.getStyleClass().add("information_label_style");
        ComboBox<BaseItem<?>> inductorComboBox = getProgramComboBox(complex.getChildList());
        VBox contentBox = new VBox(4, electrodesLabel, electrodesComboBox, inductorLabel, inductorComboBox);
        VBox.setMargin(contentBox, new Insets(30, 30, 0, 30));

        Button cancelButton = new Button();
        cancelButton.textProperty().bind(I18N.createStringBinding("cancel", true));
        cancelButton.getStyleClass().add("dialog_save_button_style");
        cancelButton.setOnAction(event -> close());
        Button compileButton = new Button();
        compileButton.textProperty().bind(I18N.createStringBinding("compile", true));
        compileButton.getStyleClass().add("dialog_save_button_style");
        compileButton.disableProperty().bind(electrodesComboBox.valueProperty().isNull().or(inductorComboBox.valueProperty().isNull()));
        compileButton.setOnAction(event -> {
            // Copies are passed, since compiling changes the durations of its inputs.
            ProgramModel electrodesProgram = new ProgramModel((ProgramModel) electrodesComboBox.getValue(), false);
            ProgramModel inductorProgram = new ProgramModel((ProgramModel) inductorComboBox.getValue(), false);
            ProgramModel compiledProgram = BaseItemsManager.compilingProgramModels(electrodesProgram, inductorProgram);
            compiledProgram.setName(electrodesProgram.getLocaleName() + " + " + inductorProgram.getLocaleName());
            compiledProgram.setLocaleName(compiledProgram.getName());
            compiledProgram.setItemType(complex.getItemType());
            compiledProgram.setParentItem(complex);
            compiledProgram.getChildList().forEach(frequencyModel -> frequencyModel.setParentItem(compiledProgram));
            close();
            userComplexListController.addProgramListToProgramTableView(List.of(compiledProgram));
        });
        HBox buttonPanel = new HBox(20, cancelButton, compileButton);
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

    ComboBox<BaseItem<?>> getProgramComboBox(List<? extends BaseItem<?>> programs) {
        ComboBox<BaseItem<?>> comboBox = new ComboBox<>();
        comboBox.getStyleClass().add("program_option_combobox");
        comboBox.setMaxWidth(Double.MAX_VALUE);
        comboBox.getItems().addAll(programs);
        comboBox.setCellFactory(listView -> new ProgramCell());
        comboBox.setButtonCell(new ProgramCell());
        return comboBox;
    }

    HBox getTopPane() {
        Label titleLabel = new Label();
        titleLabel.getStyleClass().add("dialog_title_Label");
        titleLabel.textProperty().bind(I18N.createStringBinding("compile", true));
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

    static class ProgramCell extends ListCell<BaseItem<?>> {
        @Override
        protected void updateItem(BaseItem<?> item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null : item.getLocaleName());
        }
    }
}
