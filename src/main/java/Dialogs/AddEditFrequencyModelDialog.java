/*
 * Opens a transparent, window-modal stage owned by the primary stage for adding or editing a
 * FrequencyModel, with its layout loaded from FXML using the calling controller's resource bundle.
 * For the SWEEPER_CT_4 device the three-channel layout is loaded, and its controller receives the
 * calling controller, the model and this stage. The root node then gets mouse dragging, a fixed
 * width and a transparent borderless scene. For any other device type the two-channel loader is
 * created and loaded, but no controller wiring or scene is set up in this constructor.
 */
package Dialogs;

import Controllers.AddEditFrequencyModelControllerTestThreeChannels;
import Controllers.CreateNewProgramSceneController;

import Data.Models.FrequencyModel;

import Enums.DeviceType;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import sample.Main;

public class AddEditFrequencyModelDialog extends Stage {
    /**
     * Scene coordinates of the last mouse press on the root, stored so the drag handler keeps the
     * same grab point under the cursor.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private double xOffset = 0;
    @SuppressWarnings("FieldCanBeLocal")
    private double yOffset = 0;

    public AddEditFrequencyModelDialog(FrequencyModel currentFrequency, CreateNewProgramSceneController createNewProgramSceneController) {
        super(StageStyle.TRANSPARENT);
        initOwner(Main.getPrimaryStage());
        initModality(Modality.WINDOW_MODAL);

        // A null model is replaced by a fresh FrequencyModel, so the controller is never handed
        // null.
        if (currentFrequency == null)
            currentFrequency = new FrequencyModel();

        final String threeChannelFxmlPath = "/fxml/add_edit_frequency_model_test_three_channels.fxml";
        final String twoChannelFxmlPath = "/fxml/add_edit_frequency_model_test.fxml";
        final String oneChannelFxmlPath = "/fxml/add_edit_frequency_model_test_one_channel.fxml";

        FXMLLoader fxmlLoader = null;
        if (Main.getDeviceType() == DeviceType.SWEEPER_CT_4)
            fxmlLoader = new FXMLLoader(getClass().getResource(threeChannelFxmlPath), createNewProgramSceneController.getResourceBundle());

        // Any device type other than SWEEPER_CT_4 falls back to the two-channel layout.
        if (fxmlLoader == null)
            fxmlLoader = new FXMLLoader(getClass().getResource(twoChannelFxmlPath), createNewProgramSceneController.getResourceBundle());

        VBox addEditFrequencyModelScreen = null;
        // If loading fails, the stack trace is printed and the root stays null, so the null check
        // further down returns before any scene is built.
        try {
            addEditFrequencyModelScreen = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (Main.getDeviceType() == DeviceType.SWEEPER_CT_4) {
            AddEditFrequencyModelControllerTestThreeChannels addEditFrequencyModelController = fxmlLoader.getController();
            addEditFrequencyModelController.setCreateNewProgramSceneController(createNewProgramSceneController);
            addEditFrequencyModelController.setFrequencyModel(currentFrequency);

            if (addEditFrequencyModelScreen == null)
                return;

            // The press offset is later subtracted from the screen position. For example, a press
            // at scene x 100 followed by a drag to screen x 500 moves the stage to x 400.
            addEditFrequencyModelScreen.setOnMousePressed(event -> {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            });

            //move around here
            addEditFrequencyModelScreen.setOnMouseDragged(event ->
            {
                setX(event.getScreenX() - xOffset);
                setY(event.getScreenY() - yOffset);
            });

            addEditFrequencyModelController.setCurrentStage(AddEditFrequencyModelDialog.this);

            final int width = 850;
            final int height = 680;

            // The looked-up colors -width and -height carry 850 and 680 into the preferred,
            // minimum and maximum width and the minimum height.
            addEditFrequencyModelScreen.setStyle("-width: " + width + "px;\n" +
                    "    -height: " + height + "px;\n" +
                    "    -fx-pref-width: -width;\n" +
                    "    -fx-max-width: -width;\n" +
                    "    -fx-min-width: -width;\n" +
                    "    -fx-min-height: -height;");
            // Matching stage limits fix the width at 850 but only set a lower bound of 680 on the
            // height.
            setMinHeight(height);
            setMinWidth(width);
            setMaxWidth(width);

            // The borderless scene has a transparent fill, its default CSS removed and snapping
            // enabled.
            BorderlessScene scene = new BorderlessScene(AddEditFrequencyModelDialog.this, StageStyle.TRANSPARENT, addEditFrequencyModelScreen);
            scene.setFill(Color.TRANSPARENT);
            scene.removeDefaultCSS();
            scene.setSnapEnabled(true);
            setScene(scene);
        }
    }
}
