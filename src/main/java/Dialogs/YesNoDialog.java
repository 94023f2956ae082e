package Dialogs;

import Helpers.I18N;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

import javafx.beans.binding.StringBinding;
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

public class YesNoDialog extends Stage {
    private boolean result = false;
    private final VBox root = new VBox();

    public YesNoDialog(StringBinding title, StringBinding message) {
        super(StageStyle.TRANSPARENT);
        initOwner(Main.getPrimaryStage());
        initModality(Modality.APPLICATION_MODAL);

        root.getStyleClass().add("dialog_scene_root_pane");
        root.setStyle("-fx-pref-width: 680px");

        Label messageLabel = new Label();
        messageLabel.textProperty().bind(message);
        messageLabel.setWrapText(true);
        VBox.setMargin(messageLabel, new Insets(30, 30, 0, 30));

        Button yesButton = new Button();
        yesButton.textProperty().bind(I18N.createStringBinding("yes", true));
        yesButton.getStyleClass().add("dialog_save_button_style");
        yesButton.setOnAction(event -> {
            result = true;
            close();
        });
        Button noButton = new Button();
        noButton.textProperty().bind(I18N.createStringBinding("no", true));
        noButton.getStyleClass().add("dialog_save_button_style");
        noButton.setOnAction(event -> close());

        HBox buttonPanel = new HBox(20, noButton, yesButton);
        buttonPanel.setAlignment(Pos.CENTER);
        VBox.setMargin(buttonPanel, new Insets(40, 0, 28, 0));

        root.getChildren().addAll(getTopPane(title), messageLabel, buttonPanel);

        BorderlessScene scene = new BorderlessScene(this, StageStyle.TRANSPARENT, root);
        scene.getStylesheets().add(getClass().getResource("/styles/main_style.css").toExternalForm());
        scene.setFill(Color.TRANSPARENT);
        scene.removeDefaultCSS();
        scene.setSnapEnabled(true);
        scene.setResizable(false);
        setScene(scene);
    }

    HBox getTopPane(StringBinding title) {
        Label titleLabel = new Label();
        titleLabel.getStyleClass().add("dialog_title_Label");
        titleLabel.textProperty().bind(title);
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

    public boolean isResult() {
        return result;
    }

    public VBox getRoot() {
        return root;
    }
}
