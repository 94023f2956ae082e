/*
 * Shows a read-only text message in an application-modal, transparent, borderless stage owned by
 * the primary stage. The constructor stores the title and content first and then builds the layout
 * through getRootPane, which calls getTopPane; both read those fields, so the assignments must
 * come before the build. Look and sizes come from style classes in main_style.css plus a few
 * inline values. Both the Ok button and the close button in the title bar close the stage.
 */
package Dialogs;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import sample.Main;

public class InformationDialog extends Stage {
    /**
     * The empty defaults are always overwritten in the constructor before the layout reads them.
     */
    private String contentString = "";
    private String titleString = "";

    public InformationDialog(String contentString, String titleString) {
        super(StageStyle.TRANSPARENT);
        initOwner(Main.getPrimaryStage());
        initModality(Modality.APPLICATION_MODAL);
        // These assignments must stay above getRootPane, because the text area and the title label
        // copy the fields when they are created.
        this.titleString = titleString;
        this.contentString = contentString;

        VBox root = getRootPane();
        BorderlessScene scene = new BorderlessScene(this, StageStyle.TRANSPARENT, root);
        // The stylesheet supplies every style class added in the builder methods below.
        scene.getStylesheets().add(getClass().getResource("/styles/main_style.css").toExternalForm());

        scene.setFill(Color.TRANSPARENT);
        scene.removeDefaultCSS();
        scene.setSnapEnabled(true);
        // The dialog cannot be resized, so its width comes from the 680px preferred width of the
        // root.
        scene.setResizable(false);
        setScene(scene);
    }

    /**
     * Stacks the title bar, the content box and the button panel vertically, in that order.
     */
    VBox getRootPane() {

        //
        // Top level root pane
        //
        VBox root = new VBox();
        root.getStyleClass().add("dialog_scene_root_pane");
        root.setStyle("-fx-pref-width: 680px");

        //----
        // Content
        //----
        VBox contentBox = new VBox();
        TextArea contextTextArea = new TextArea(contentString);
        contextTextArea.getStyleClass().add("main_text_area");
        // The message can be read and scrolled but not edited.
        contextTextArea.setEditable(false);
        // Always-grow lets the text area take any spare height in the content box.
        VBox.setVgrow(contextTextArea, Priority.ALWAYS);
        contentBox.getChildren().addAll(contextTextArea);

        //----
        // Button Panel
        //----
        Button okButton = new Button("Ok");
        okButton.getStyleClass().add("dialog_save_button_style");
        okButton.setOnAction(event -> {
            close();
        });
        HBox buttonPanel = new HBox();
        buttonPanel.setAlignment(Pos.CENTER);
        // The 55px right margin is part of the centered content, so the Ok button sits 27.5px left
        // of the true center.
        HBox.setMargin(okButton, new Insets(0, 55, 0, 0));
        buttonPanel.getChildren().addAll(okButton);
        // Leaves 63px above the button row and 28px below it.
        VBox.setMargin(buttonPanel, new Insets(63, 0, 28, 0));

        //
        // Final assembly
        //
        root.getChildren().addAll(getTopPane(), contentBox, buttonPanel);
        return root;
    }

    /**
     * Builds the title bar: an icon and the title on the left, and a close button on the right.
     */
    HBox getTopPane() {
        HBox topPane = new HBox();
        topPane.getStyleClass().add("dialog_top_pane_style");

        //----
        // Exit Button
        //----
        Button closeButton = new Button();
        //----
        // Title Label
        //----
        Label titleLabel = new Label();

        ImageView titleImageView = new ImageView(new Image("/assets/icons/add_ico_lavender.png"));
        HBox.setMargin(titleImageView, new Insets(0, 0, 0, 20));
        titleLabel.getStyleClass().add("dialog_title_Label");
        titleLabel.setText(titleString);
        HBox.setMargin(titleLabel, new Insets(0, 0, 0, 15));

        closeButton.getStyleClass().add("close_button");
        closeButton.setOnAction(event -> {
            close();
        });

        HBox leftNodes = new HBox(titleImageView, titleLabel);
        leftNodes.setAlignment(Pos.CENTER_LEFT);
        // Letting the left group take all spare width pushes the close button to the right edge.
        HBox.setHgrow(leftNodes, Priority.ALWAYS);

        topPane.getChildren().addAll(leftNodes, closeButton);
        // Keeps the close button 24px from the right edge.
        HBox.setMargin(closeButton, new Insets(0, 24, 0, 0));
        return topPane;
    }
}
