package Dialogs;

import Helpers.I18N;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import sample.Main;

/**
 * Asks for the user's password to join the dialout group; getInputText() is "" when skipped.
 */
public class LogInDialog extends Stage {
    private String inputText = "";

    public LogInDialog() {
        super(StageStyle.TRANSPARENT);
        initOwner(Main.getPrimaryStage());
        initModality(Modality.APPLICATION_MODAL);

        Label messageLabel = new Label(I18N.get("enter_password_for_device_access", true));
        messageLabel.setWrapText(true);
        PasswordField passwordField = new PasswordField();
        passwordField.getStyleClass().add("simple_text-field_style");
        VBox contentBox = new VBox(10, messageLabel, passwordField);
        VBox.setMargin(contentBox, new Insets(30, 30, 0, 30));

        Button cancelButton = new Button();
        cancelButton.textProperty().bind(I18N.createStringBinding("cancel", true));
        cancelButton.getStyleClass().add("dialog_save_button_style");
        cancelButton.setOnAction(event -> close());
        Button okButton = new Button("Ok");
        okButton.getStyleClass().add("dialog_save_button_style");
        okButton.setDefaultButton(true);
        okButton.setOnAction(event -> {
            inputText = passwordField.getText();
            close();
        });
        HBox buttonPanel = new HBox(20, cancelButton, okButton);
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
        titleLabel.textProperty().bind(I18N.createStringBinding("usb_device", true));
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

    public String getInputText() {
        return inputText;
    }
}
