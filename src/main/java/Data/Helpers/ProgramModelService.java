/*
 * Static helpers that derive display and size data from a ProgramModel's list of frequency items:
 * the total run time, the range of item durations, text summaries, a byte size and JavaFX tooltip
 * nodes. Each method reads the model's child list fresh on each call, and the class keeps no state
 * of its own. getBinSize can write the model's names array when it is null, and
 * getInformationToolTipGraphic calls getBinSize, so building that tooltip runs a full conversion
 * of the program and may change the model.
 */
package Data.Helpers;

import Converters.ComPortDevice.Data.ComPortDataConverter;
import Converters.ComPortDevice.Models.Sweeper_CT.ProgramItemBodySweeper;

import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import Enums.DeviceType;

import Helpers.I18N;
import Helpers.StaticHelpers;

import java.util.Comparator;
import java.util.Optional;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import sample.Main;

public class ProgramModelService {
    /**
     * get program time as the longest channel total duration
     * (each channel counted up to its last non-zero value)
     *
     * @return program time in seconds (int)
     */
    public static int getProgramTimeSec(ProgramModel programModel) {
        // These start at -1, so a channel that is zero everywhere adds no duration.
        short lastFirstChannelIndex = -1;
        short lastSecondChannelIndex = -1;
        short lastThirdChannelIndex = -1;

        int firstChannelTotalTime = 0;
        int secondChannelTotalTime = 0;
        int thirdChannelTotalTime = 0;

        // First pass: for each channel, remember the index of the last item whose value is above
        // zero; items after it will not count toward that channel's time.
        for (short i = 0; i < programModel.getChildList().size(); i++) {
            if (FrequencyModelService.getFirstChannelDoubleValue(programModel.getChildList().get(i)) > 0) {
                lastFirstChannelIndex = i;
            }

            if (FrequencyModelService.getSecondChannelDoubleValue(programModel.getChildList().get(i)) > 0) {
                lastSecondChannelIndex = i;
            }

            if (FrequencyModelService.getThirdChannelDoubleValue(programModel.getChildList().get(i)) > 0) {
                lastThirdChannelIndex = i;
            }
        }

        // Second pass: sum each channel's durations up to and including its last non-zero index.
        // Zero-valued items before that index still count. Example: first channel values 5, 0, 3,
        // 0, each with duration 10, give a last index of 2 and a total of 30.
        for (int i = 0; i < programModel.getChildList().size(); i++) {
            if (i <= lastFirstChannelIndex) {
                firstChannelTotalTime += programModel.getChildList().get(i).getFirstChannelDuration();
            }

            if (i <= lastSecondChannelIndex) {
                secondChannelTotalTime += programModel.getChildList().get(i).getSecondChannelDuration();
            }

            if (i <= lastThirdChannelIndex) {
                thirdChannelTotalTime += programModel.getChildList().get(i).getThirdChannelDuration();
            }
        }

        // The channels are compared rather than added, so the result is the largest single-channel
        // total; three totals of 30, 50 and 20 give 50.
        int firstMax = Math.max(firstChannelTotalTime, secondChannelTotalTime);
        return Math.max(firstMax, thirdChannelTotalTime);
    }

    /**
     * get duration string (without pause) for program frequencies, as a range if they differ
     */
    public static String getTimeForFrequency(ProgramModel programModel) {
        // An empty program returns an empty string rather than a zero time.
        if (programModel.getChildList().isEmpty()) {
            return "";
        }

        // Both picks compare the main duration without the pause, as it is shown.
        Optional<FrequencyModel> optionalFrequencyModelMax = programModel.getChildList()
                .stream()
                .max(Comparator.comparing(item -> item.getMainDuration() - item.getPauseValue()));

        Optional<FrequencyModel> optionalFrequencyModelMin = programModel.getChildList()
                .stream()
                .min(Comparator.comparing(item -> item.getMainDuration() - item.getPauseValue()));

        // These defaults of zero are only kept if an Optional is empty, which cannot happen once
        // the list is known to be non-empty.
        int maxValue = 0;
        int minValue = 0;

        if (optionalFrequencyModelMax.isPresent()) {
            maxValue = optionalFrequencyModelMax.get().getMainDuration() - optionalFrequencyModelMax.get().getPauseValue();
        }

        if (optionalFrequencyModelMin.isPresent()) {
            minValue = optionalFrequencyModelMin.get().getMainDuration() - optionalFrequencyModelMin.get().getPauseValue();
        }

        // When every item has the same duration, a single time is shown; otherwise the larger
        // value comes first, e.g. durations 120 and 60 show as the formatted 120 followed by " - "
        // and the formatted 60.
        if (maxValue == minValue) {
            return StaticHelpers.longFormatTime(maxValue);
        } else {
            return StaticHelpers.longFormatTime(maxValue) + " - " + StaticHelpers.longFormatTime(minValue);
        }
    }

    /**
     * return program time string in UI (long format)
     */
    public static String getProgramTimeString(ProgramModel programModel) {
        return StaticHelpers.longFormatTime(getProgramTimeSec(programModel));
    }

    /**
     * return full program information:
     * name, first and second channel values and description as single string
     *
     * @return full program information as single string
     */
    public static String getFullInformationString(ProgramModel programModel) {
        // The header holds the localized program name and the first channel title; the second
        // channel title is added after the first list.
        String informationString = programModel.getLocaleName() + "\n" + I18N.get("channel1", false) + "\n";

        StringBuilder electrodeStringList = new StringBuilder("[Hz]:");
        StringBuilder inductorStringList = new StringBuilder("[Hz]:");

        for (int i = 0; i < programModel.getChildList().size(); i++) {
            // A line break goes before the value at index 0 and before every sixth value after it,
            // so values are listed six per row; 8 items give one row of 6 and one of 2.
            if (i % 6 == 0) {
                electrodeStringList.append("\n");
                inductorStringList.append("\n");
            }

            electrodeStringList.append(programModel.getChildList().get(i).getFirstChannelValue());
            inductorStringList.append(programModel.getChildList().get(i).getSecondChannelValue());

            // Commas separate values, with none after the last one.
            if (i != programModel.getChildList().size() - 1) {
                electrodeStringList.append(",");
                inductorStringList.append(",");
            }
        }

        // Only the first two channels are listed here; the third channel's values are left out of
        // this string.
        informationString += electrodeStringList + "\n"
                + I18N.get("channel2", false) + "\n"
                + inductorStringList + "\n"
                + I18N.get("description", false) + "\n"
                + programModel.getDescription();

        return informationString;
    }

    /**
     * get current program bin file size
     *
     * @return program size in bytes
     */
    public static int getBinSize(ProgramModel programModel) {
        // The converter is given the names array, so it is filled from I18N when it is still null;
        // this writes to the model and stays set for later calls.
        if (programModel.getNamesArray() == null) {
            programModel.setNamesArray(I18N.getAllNames(programModel.getName()));
        }

        /* converting program to body item sweeper ct */
        ProgramItemBodySweeper programItemBodySweeper = ComPortDataConverter
                .programModelToBodyItemSweeper(programModel, "SWEEPER_CT_3", 140);

        // The size is the length of the converted body's bytes, always built with the
        // "SWEEPER_CT_3" type and 140, whatever device is currently selected.
        return programItemBodySweeper.getBytes().length;
    }

    /**
     * returns program name tooltip graphic (UI)
     *
     * @return tooltip layout with information
     */
    public static HBox getNameToolTipGraphic(ProgramModel programModel) {
        // A single label with the localized name, styled by the shared tooltip CSS classes.
        HBox root = new HBox();
        root.getStyleClass().add("tooltip_root");

        Label nameLabel = new Label(programModel.getLocaleName());
        nameLabel.getStyleClass().add("tooltip_content_label");

        root.getChildren().add(nameLabel);

        return root;
    }

    /**
     * returns program information tooltip graphic (UI)
     *
     * @return tooltip graphic with channel values and bin size
     */
    public static VBox getInformationToolTipGraphic(ProgramModel programModel) {
        VBox root = new VBox();
        root.getStyleClass().add("tooltip_root");

        StringBuilder firstChannelStringList = new StringBuilder("[Hz]:");
        StringBuilder secondChannelStringList = new StringBuilder("[Hz]:");
        StringBuilder thirdChannelStringList = new StringBuilder("[Hz]:");

        // Same six-per-row layout as getFullInformationString, but with semicolons as separators
        // and the third channel included.
        for (int i = 0; i < programModel.getChildList().size(); i++) {
            if (i % 6 == 0) {
                firstChannelStringList.append("\n");
                secondChannelStringList.append("\n");
                thirdChannelStringList.append("\n");
            }

            firstChannelStringList.append(programModel.getChildList().get(i).getFirstChannelValue());
            secondChannelStringList.append(programModel.getChildList().get(i).getSecondChannelValue());
            thirdChannelStringList.append(programModel.getChildList().get(i).getThirdChannelValue());

            if (i != programModel.getChildList().size() - 1) {
                firstChannelStringList.append(";");
                secondChannelStringList.append(";");
                thirdChannelStringList.append(";");
            }
        }

        // Title labels get their text only through the bindings set below, which follow locale
        // changes.
        Label firstChannelTitleLabel = new Label();
        firstChannelTitleLabel.getStyleClass().add("tooltip_title_label");

        Label firstChannelContentLabel = new Label(firstChannelStringList.toString());
        firstChannelContentLabel.getStyleClass().add("tooltip_content_label");

        Label secondChannelTitleLabel = new Label();
        secondChannelTitleLabel.getStyleClass().add("tooltip_title_label");

        Label secondChannelContentLabel = new Label(secondChannelStringList.toString());
        secondChannelContentLabel.getStyleClass().add("tooltip_content_label");

        Label thirdChannelTitleLabel = new Label();
        thirdChannelTitleLabel.getStyleClass().add("tooltip_title_label");

        Label thirdChannelContentLabel = new Label(thirdChannelStringList.toString());
        thirdChannelContentLabel.getStyleClass().add("tooltip_content_label");

        Label descriptionTitleLabel = new Label();
        descriptionTitleLabel.textProperty().bind(I18N.createStringBinding("description", false));
        descriptionTitleLabel.getStyleClass().add("tooltip_title_label");

        // Despite sitting under the description title, this label shows the program's byte size
        // from getBinSize.
        Label descriptionContentLabel = new Label("");
        descriptionContentLabel.getStyleClass().add("tooltip_content_label");
        descriptionContentLabel.setText(getBinSize(programModel) + " bytes");

        // Labels are added only for SWEEPER_CT_4; for any other device the returned VBox has no
        // children, though the lists and the byte size are still computed.
        if (Main.getDeviceType() == DeviceType.SWEEPER_CT_4) {
            firstChannelTitleLabel.textProperty().bind(I18N.createStringBinding("channel1_electrodes1", false));
            secondChannelTitleLabel.textProperty().bind(I18N.createStringBinding("channel2_electrodes", false));
            thirdChannelTitleLabel.textProperty().bind(I18N.createStringBinding("channel3_inductor", false));

            root.getChildren().addAll(
                    firstChannelTitleLabel, firstChannelContentLabel,
                    secondChannelTitleLabel, secondChannelContentLabel,
                    thirdChannelTitleLabel, thirdChannelContentLabel,
                    descriptionTitleLabel, descriptionContentLabel
            );
        }

        return root;
    }
}
