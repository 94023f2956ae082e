package Dialogs;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import sample.Main;

/**
 * Two choices: getChoice() is 1 for the first button, 2 for the second and 0 when closed.
 */
public class Customu421hoiceDialog extends Stage {
    private int choice = 0;

    public Customu421hoiceDialog(String title, String message, String firstText, String secondText) {
        super(StageStyle.TRANSPARENT);
        initOwner(Main.getPrimaryStage());
        initModality(Modality.APPLICATION_MODAL);

        Label messageLabel = new Label(message);
        messageLabel.setWrapText(true);
        VBox.setMargin(messageLabel, new Insets(30, 30, 0, 30));

        Button firstButton = new Button(firstText);
        firstButton.getStyleClass().add("dialog_save_button_style");
        firstButton.setOnAction(event -> {
            choice = 1;
            close();
        });
        Button secondButton = new Button(secondText);
        secondButton.getStyleClass().add("dialog_save_button_style");
        secondButton.setOnAction(event -> {
            choice = 2;
            close();
        });
        HBox buttonPanel = new HBox(20, firstButton, secondButton);
        buttonPanel.setAlignment(Pos.CENTER);
        VBox.setMargin(buttonPanel, new Insets(40, 0, 28, 0));

        VBox root = new VBox(getTopPane(title), messageLabel, buttonPanel);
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

    public int getChoice() {
        return choice;
    }
}
