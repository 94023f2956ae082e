package Helpers;

import java.util.Locale;
import java.util.Objects;

/**
 * A supported locale as a combo box item: shown by its language name in that language; equal
 * when the locales are equal.
 */
public class LocaleLanguage {
    private final Locale locale;

    public LocaleLanguage(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        // "cz" is the program's code for Czech; the JDK knows the language as "cs"
        Locale language = new Locale(locale.getLanguage().equals("cz") ? "cs" : locale.getLanguage());
        // The name is in the language itself and starts with a capital, since getDisplayLanguage
        // may give it in lower case.
        return StaticHelpers.capitalize(language.getDisplayLanguage(language));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleLanguage && ((LocaleLanguage) o).locale.equals(locale);
    }

    @Override
    public int hashCode() {
        // Only the locale goes into the hash, as in equals, so two items for one locale count as
        // one entry in a set or map.
        return Objects.hash(locale);
    }
}
