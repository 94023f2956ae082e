package Converters.ComPortDevice.Enums;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Slots of the languages in the device name arrays: ru 0, uk 1, pl 2, en 4, cz 8, ro 11 (the keys
 * of I18N.getSupportedLocales).
 */
public class Languages {

    /**
     * Matches on the language only; a language without a slot uses the English one.
     */
    public static int getLanguageIndex(Locale locale) {
        // Only the language code is compared, so the country and variant of the locale make no
        // difference.
        switch (locale.getLanguage()) {
            case "ru":
                return 0;
            case "uk":
                return 1;
            case "pl":
                return 2;
            case "cz":
                return 8;
            case "ro":
                return 11;
            default:
                return 4;
        }
    }

    /**
     * Reads a zero-terminated UTF-8 name starting at the given position; without a terminator it
     * runs to the end of the buffer.
     */
    public static String readName(byte[] buffer, int offset) {
        int end = offset;
        while (end < buffer.length && buffer[end] != 0) {
            end++;
        }
        // An offset that points at a zero byte gives an empty name. A zero byte never occurs
        // inside a UTF-8 sequence, so characters are never cut in half.
        return new String(buffer, offset, end - offset, StandardCharsets.UTF_8);
    }
}
