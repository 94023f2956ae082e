package Helpers;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

/**
 * Input masks for text fields. Each call gives a new formatter, since a formatter belongs to one
 * field.
 */
public class TextFormatterService {

    // long time: hours:minutes:seconds (StaticHelpers.longFormatTime / stringTimeToSecLong).
    // A digit typed at the caret, or over a selection, into a whole time overwrites the digit there (the
    // selection's first), since the editor rewrites these fields on every change and the text must keep
    // its shape.
    public static TextFormatter<String> getLocalTimeFormatter() {
        UnaryOperator<TextFormatter.Change> filter = getFilter("\\d*(:\\d{0,2}){0,2}");
        return new TextFormatter<>(change -> {
            String text = change.getControlText();
            int position = change.getRangeStart();
            // The overwrite applies only to a complete H:MM:SS text with one typed digit. Every
            // other edit goes to the pattern as typed.
            if (text.matches("\\d+:\\d{2}:\\d{2}") && change.getText().matches("\\d")
                    && position < text.length()) {
                // A caret before a colon moves past it. Example: "01:23:45" with the caret at 2
                // and "9" typed gives "01:93:45".
                position += text.charAt(position) == ':' ? 1 : 0;
                change.setRange(position, position + 1);
                change.selectRange(position + 1, position + 1);
            }
            // The overwritten text must still match the pattern. Hours may have any number of
            // digits.
            return filter.apply(change);
        });
    }

    // short time: minutes:seconds (StaticHelpers.shortFormatTime / stringTimeToSecShort)
    public static TextFormatter<String> getShortTimeTextFormatter() {
        // At most three minute digits, e.g. "999:59".
        return new TextFormatter<>(getFilter("\\d{0,3}(:\\d{0,2})?"));
    }

    // whole percent 0..100, "%" allowed at the end
    public static TextFormatter<String> getIntPercentTextFormatter() {
        // "", "7" and "100%" pass; "101" and "%" are refused.
        return new TextFormatter<>(getFilter("((100|\\d{1,2})%?)?"));
    }

    private static UnaryOperator<TextFormatter.Change> getFilter(String pattern) {
        // Returning null rejects the change, so the field keeps its previous text.
        return change -> change.getControlNewText().matches(pattern) ? change : null;
    }
}
