package Helpers;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

/**
 * Input masks for text fields. Each call gives a new formatter, since a formatter belongs to one
 * field.
 */
public class TextFormatterService {

    // long time: hours:minutes:seconds (StaticHelpers.longFormatTime / stringTimeToSecLong)
    public static TextFormatter<String> getLocalTimeFormatter() {
        return new TextFormatter<>(getFilter("\\d*(:\\d{0,2}){0,2}"));
    }

    // short time: minutes:seconds (StaticHelpers.shortFormatTime / stringTimeToSecShort)
    public static TextFormatter<String> getShortTimeTextFormatter() {
        return new TextFormatter<>(getFilter("\\d{0,3}(:\\d{0,2})?"));
    }

    // whole percent 0..100, "%" allowed at the end
    public static TextFormatter<String> getIntPercentTextFormatter() {
        return new TextFormatter<>(getFilter("((100|\\d{1,2})%?)?"));
    }

    private static UnaryOperator<TextFormatter.Change> getFilter(String pattern) {
        return change -> change.getControlNewText().matches(pattern) ? change : null;
    }
}
