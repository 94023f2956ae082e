package Data.Helpers;

import Data.Models.FrequencyModel;

import Helpers.StaticHelpers;

/**
 * Numbers read from the channel texts of a frequency. A text is a value "12.5" or a range
 * "10.0-20.0"; the setters of FrequencyModel have already normalised it.
 */
public class FrequencyModelService {
    /**
     * Gives the start of a range or the whole value, and 0 when that text does not parse.
     */
    public static double getFirstChannelDoubleValue(FrequencyModel frequencyModel) {
        return getStartValue(frequencyModel.getFirstChannelValue());
    }

    public static double getSecondChannelDoubleValue(FrequencyModel frequencyModel) {
        return getStartValue(frequencyModel.getSecondChannelValue());
    }

    public static double getThirdChannelDoubleValue(FrequencyModel frequencyModel) {
        return getStartValue(frequencyModel.getThirdChannelValue());
    }

    /**
     * The end of a range, or -1 when the value is not a range.
     */
    public static double getFirstChannelRangeValue(FrequencyModel frequencyModel) {
        return getRangeValue(frequencyModel.getFirstChannelValue());
    }

    public static double getSecondChannelRangeValue(FrequencyModel frequencyModel) {
        return getRangeValue(frequencyModel.getSecondChannelValue());
    }

    public static double getThirdChannelRangeValue(FrequencyModel frequencyModel) {
        return getRangeValue(frequencyModel.getThirdChannelValue());
    }

    /**
     * Change per second across a range, 0 without a range or a positive duration; the same rule
     * as FrequencyModel.getThirdChannelSlideValue.
     */
    public static double getFirstChannelSlideValue(FrequencyModel frequencyModel) {
        return getSlideValue(frequencyModel.getFirstChannelValue(), frequencyModel.getFirstChannelDuration());
    }

    public static double getSecondChannelSlideValue(FrequencyModel frequencyModel) {
        return getSlideValue(frequencyModel.getSecondChannelValue(), frequencyModel.getSecondChannelDuration());
    }

    /**
     * "10.0-20.0" gives 10.0 and "12.5" gives 12.5. Text that is not a number gives 0.
     */
    private static double getStartValue(String value) {
        try {
            return Double.parseDouble(value.contains("-") ? value.split("-")[0] : value);
        } catch (NumberFormatException numberFormatException) {
            return 0;
        }
    }

    /**
     * "10.0-20.0" gives 20.0. For "10.0-", split drops the trailing empty part, so index 1 is out
     * of bounds and the result is -1.
     */
    private static double getRangeValue(String value) {
        if (!value.contains("-")) {
            return -1;
        }
        try {
            return Double.parseDouble(value.split("-")[1]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException exception) {
            return -1;
        }
    }

    /**
     * A range whose end does not parse still gets past this check, and the helper then receives -1
     * as the end value.
     */
    private static double getSlideValue(String value, int duration) {
        if (!value.contains("-") || duration <= 0) {
            return 0;
        }
        return StaticHelpers.getStepValueForRange(getStartValue(value), getRangeValue(value), duration);
    }
}
