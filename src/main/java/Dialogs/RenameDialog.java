package Dialogs;

import Helpers.I18N;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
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
 * Asks for a name; getCurrentName() is "" unless Save was clicked.
 */
public class RenameDialog extends Stage {
    private String currentName = "";
    private boolean saveButtonClick = false;

    public RenameDialog(String initialText, String title, String label, String prompt) {
        super(StageStyle.TRANSPARENT);
        initOwner(Main.getPrimaryStage());
        initModality(Modality.APPLICATION_MODAL);

        Label nameLabel = new Label(label);
        nameLabel.getStyleClass().add("information_label_style");
        TextField nameTextField = new TextField(initialText);
        nameTextField.setPromptText(prompt);
        nameTextField.getStyleClass().add("simple_text-field_style");
        VBox contentBox = new VBox(4, nameLabel, nameTextField);
        VBox.setMargin(contentBox, new Insets(30, 30, 0, 30));

        Button cancelButton = new Button();
        cancelButton.textProperty().bind(I18N.createStringBinding("cancel", true));
        cancelButton.getStyleClass().add("dialog_save_button_style");
        cancelButton.setOnAction(event -> close());
        Button saveButton = new Button();
        saveButton.textProperty().bind(I18N.createStringBinding("save", true));
        saveButton.getStyleClass().add("dialog_save_button_style");
        saveButton.disableProperty().bind(nameTextField.textProperty().isEmpty());
        saveButton.setDefaultButton(true);
        saveButton.setOnAction(event -> {
            currentName = nameTextField.getText();
            saveButtonClick = true;
            close();
        });
        HBox buttonPanel = new HBox(20, cancelButton, saveButton);
        buttonPanel.setAlignment(Pos.CENTER);
        VBox.setMargin(buttonPanel, new Insets(40, 0, 28, 0));

        VBox root = new VBox(getTopPane(title), contentBox, buttonPanel);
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

    HBox getTopPane(String title) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("dialog_title_Label");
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

    public String getCurrentName() {
        return currentName;
    }

    public boolean isSaveButtonClick() {
        return saveButtonClick;
    }
}
