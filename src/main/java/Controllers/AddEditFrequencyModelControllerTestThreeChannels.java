/*
 * Edits a copy of one three-channel frequency row in its own stage and, on Save, hands that copy
 * back to the program editor. The caller must set the stage, the editor controller and the row
 * before the user acts; initialize only installs the time formatters, places the option boxes and
 * wires the buttons. setFrequencyModel copies the row and fills the fields from it. saveAction
 * writes the fields back into the copy, turns option indices into output codes and passes the copy
 * to addFrequencyToList.
 */
package Controllers;

import Controls.OptionalsBoxControl;

import Data.Models.FrequencyModel;

import Helpers.I18N;
import Helpers.StaticHelpers;
import Helpers.TextFormatterService;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Edits one row of three-channel frequencies. The dialog works on a copy of the row, which Save
 * hands to the program editor.
 */
public class AddEditFrequencyModelControllerTestThreeChannels implements Initializable {

    @FXML
    private Label title_label;

    @FXML
    private Button close_button;

    @FXML
    private TextField first_channel_value_text_field;

    @FXML
    private TextField second_channel_value_text_field;

    @FXML
    private TextField third_channel_value_text_field;

    @FXML
    private TextField first_channel_duration_text_field;

    @FXML
    private TextField second_channel_duration_text_field;

    @FXML
    private TextField third_channel_duration_text_field;

    @FXML
    private HBox polarity_box;

    @FXML
    private HBox output_second_channel_type_box;

    @FXML
    private HBox output_third_channel_type_box;

    @FXML
    private CheckBox modulation_check_box;

    @FXML
    private TextField pause_text_field;

    @FXML
    private Button cancel_button;

    @FXML
    private Button save_button;

    /**
     * The option boxes are built with the controller, before FXML injection, so initialize can put
     * them into their host boxes; saveAction treats a selected index of -1 as no choice and keeps
     * the row's old value.
     */
    private final OptionalsBoxControl polarityOptionalBox = OptionalsBoxControl.getPolarityCustomBox();
    private final OptionalsBoxControl outputSecondChannelOptionalBox = OptionalsBoxControl.getOutPutSecondChannelTypeOptionalBox();
    private final OptionalsBoxControl outputThirdChannelOptionalBox = OptionalsBoxControl.getInductorOutPutTypeOptionalBox();

    /**
     * These three are set only through the setters below; Save, Close and Cancel need them set
     * before they are clicked.
     */
    private CreateNewProgramSceneController createNewProgramSceneController;
    private FrequencyModel frequencyModel;
    private Stage currentStage;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Durations use the long time format to match longFormatTime and stringTimeToSecLong; the
        // pause uses the short format to match shortFormatTime and stringTimeToSecShort, so a
        // formatter and its conversions must change together.
        first_channel_duration_text_field.setTextFormatter(TextFormatterService.getLocalTimeFormatter());
        second_channel_duration_text_field.setTextFormatter(TextFormatterService.getLocalTimeFormatter());
        third_channel_duration_text_field.setTextFormatter(TextFormatterService.getLocalTimeFormatter());
        pause_text_field.setTextFormatter(TextFormatterService.getShortTimeTextFormatter());

        polarity_box.getChildren().add(polarityOptionalBox);
        output_second_channel_type_box.getChildren().add(outputSecondChannelOptionalBox);
        output_third_channel_type_box.getChildren().add(outputThirdChannelOptionalBox);

        // Close and Cancel only close the stage, so the copy is dropped and the editor's row stays
        // as it was.
        close_button.setOnAction(event -> currentStage.close());
        cancel_button.setOnAction(event -> currentStage.close());
        save_button.setOnAction(event -> saveAction());
    }

    public void setCreateNewProgramSceneController(CreateNewProgramSceneController createNewProgramSceneController) {
        this.createNewProgramSceneController = createNewProgramSceneController;
    }

    public void setFrequencyModel(FrequencyModel frequencyModel) {
        // The editor passes its live row when editing, so the dialog works on a copy
        this.frequencyModel = new FrequencyModel(frequencyModel);

        // An order number of -1 marks a new row and gives the "add_frequencies" title; any other
        // number gives "edit".
        title_label.setText(I18N.get(frequencyModel.getOrderNumber() == -1 ? "add_frequencies" : "edit", true));
        first_channel_value_text_field.setText(frequencyModel.getFirstChannelValue());
        second_channel_value_text_field.setText(frequencyModel.getSecondChannelValue());
        third_channel_value_text_field.setText(frequencyModel.getThirdChannelValue());
        first_channel_duration_text_field.setText(StaticHelpers.longFormatTime(frequencyModel.getFirstChannelDuration()));
        second_channel_duration_text_field.setText(StaticHelpers.longFormatTime(frequencyModel.getSecondChannelDuration()));
        third_channel_duration_text_field.setText(StaticHelpers.longFormatTime(frequencyModel.getThirdChannelDuration()));
        polarityOptionalBox.setSelectedItem(frequencyModel.getPolarityValue());
        // Stored output codes are turned into option positions here, and saveAction turns the
        // positions back into codes.
        outputSecondChannelOptionalBox.setSelectedItem(OptionalsBoxControl.secondChannelOutPutTypeToOption(frequencyModel.getOutputTypeSecondChannelValue()));
        outputThirdChannelOptionalBox.setSelectedItem(OptionalsBoxControl.inductorOutPutTypeToOption(frequencyModel.getOutputTypeThirdChannelValue()));
        modulation_check_box.setSelected(frequencyModel.getModulationValue());
        pause_text_field.setText(StaticHelpers.shortFormatTime(frequencyModel.getPauseValue()));
    }

    public void setCurrentStage(Stage currentStage) {
        this.currentStage = currentStage;
    }

    private void saveAction() {
        frequencyModel.setFirstChannelValue(first_channel_value_text_field.getText());
        frequencyModel.setSecondChannelValue(second_channel_value_text_field.getText());
        frequencyModel.setThirdChannelValue(third_channel_value_text_field.getText());
        frequencyModel.setFirstChannelDuration(StaticHelpers.stringTimeToSecLong(first_channel_duration_text_field.getText()));
        frequencyModel.setSecondChannelDuration(StaticHelpers.stringTimeToSecLong(second_channel_duration_text_field.getText()));
        frequencyModel.setThirdChannelDuration(StaticHelpers.stringTimeToSecLong(third_channel_duration_text_field.getText()));
        // The polarity option index is stored as the polarity value itself.
        if (polarityOptionalBox.selectedItemIndexProperty().get() > -1) {
            frequencyModel.setPolarityValue(polarityOptionalBox.selectedItemIndexProperty().get());
        }
        // Option 0 of the second channel is output code 0, option 1 is code 5
        if (outputSecondChannelOptionalBox.selectedItemIndexProperty().get() > -1) {
            // Any index other than 0 gives code 5, so option 1 gives 5.
            frequencyModel.setOutputTypeSecondChannelValue(outputSecondChannelOptionalBox.selectedItemIndexProperty().get() == 0 ? 0 : 5);
        }
        // Options 0, 1, 2 of the third channel are output codes 1, 3, 5
        if (outputThirdChannelOptionalBox.selectedItemIndexProperty().get() > -1) {
            // Index times two plus one: option 2 gives 2 * 2 + 1 = 5.
            frequencyModel.setOutputTypeThirdChannelValue(outputThirdChannelOptionalBox.selectedItemIndexProperty().get() * 2 + 1);
        }
        frequencyModel.setModulationValue(modulation_check_box.isSelected());
        frequencyModel.setPauseValue(StaticHelpers.stringTimeToSecShort(pause_text_field.getText()));

        // The editor gets the copy first, and the stage closes only after that call returns.
        createNewProgramSceneController.addFrequencyToList(frequencyModel);
        currentStage.close();
    }
}
