/*
 * Keeps the application's current locale in a JavaFX property and looks up localized strings in
 * the "bundles.strings" resource bundle for that locale. At startup the locale matches the system
 * language if it is supported and falls back to English otherwise. Each change to the property
 * also sets the JVM default locale. The getAllNames methods collect one key's translations by
 * switching the shared locale to each language in turn and then restoring it, so listeners fire on
 * every switch.
 */
package Helpers;

import Converters.ComPortDevice.Enums.Languages;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class I18N {
    private static final ObjectProperty<Locale> locale;    

    static {
        locale = new SimpleObjectProperty<>(getDefaultLocale());
        locale.addListener((observable, oldValue, newValue) -> Locale.setDefault(newValue));
    }

    /**
     * A new map is built on every call, and its keys double as array positions in the second
     * getAllNames; for example, 4 maps to the English locale.
     */
    public static HashMap<Integer, Locale> getSupportedLocales() {
        return new HashMap<Integer, Locale>() {
            {
                put(1, new Locale("uk", "Ua"));
                put(2, new Locale("pl", "Pl"));
                put(4, new Locale("en", "En"));
                put(8, new Locale("cz", "Cz"));
                put(0, new Locale("ru", "Ru"));
                put(11, new Locale("ro", "Ro"));                
            }
        };
    }
    
    public static Locale getDefaultLocale() {
        Locale sysDefault = Locale.getDefault();
        System.out.println("Current locale is " + sysDefault.getLanguage());
        
        // Only the language code is compared, so a system locale of en_US matches the stored
        // English entry.
        for (Locale locale : getSupportedLocales().values()) {
            if (locale.getLanguage().equals(sysDefault.getLanguage())) {
                return locale;
            }
        }
        
        return new Locale("en", "En");
    }

    public static Locale getLocale() {
        return locale.get();
    }
    
    /**
     * get returns the key itself when the bundle lacks it, so the first branch runs only when the
     * key or its translation is empty, and then all 15 slots hold the name.
     */
    public static String[] getAllNames(String name) {
        String[] allNames = new String[15];
        Arrays.fill(allNames, "");
        
        if (get(name, false).isEmpty()) {
            Arrays.fill(allNames, name);
        } else {
            Locale currentLocale = getLocale();

            for (Locale l : getSupportedLocales().values()) {
                // Each switch notifies every locale listener and binding, not just this lookup.
                setLocale(l);
                allNames[Languages.getLanguageIndex(l)] = get(name, false);
            }
            
            // The caller's locale is restored, so a net change is visible only through the
            // listener calls.
            setLocale(currentLocale); 
        }
        
        return allNames;
    }
    
    /**
     * With languageIndex [1, 3, 20] and arraySize 15, slot 1 gets the Ukrainian text, slot 3 stays
     * "" because no locale has key 3, and 20 is skipped.
     */
    public static String[] getAllNames(String name, List<Integer> languageIndex, int arraySize) {
        String[] allNames = new String[arraySize];
        Arrays.fill(allNames, "");
        
        if (get(name, false).isEmpty()) {            
            for (int index : languageIndex) {
                if (index < arraySize) allNames[index] = name;
            }
        } else {
            Locale currentLocale = getLocale();   
            
            for (int index : languageIndex) {
                if (index < arraySize && getSupportedLocales().containsKey(index)) {                    
                    setLocale(getSupportedLocales().get(index));
                    allNames[index] = get(name, false);
                }                                
            }
            
            setLocale(currentLocale); 
        }        
        
        return allNames;
    }

    public static void setLocale(Locale newLocale) {
        I18N.localeProperty().set(newLocale);
        Locale.setDefault(newLocale);
    }
    
    public static ObjectProperty<Locale> localeProperty() {
        return locale;
    }
    
    public static String get(String key, boolean capitalize, Object... args) {
        ResourceBundle bundle = ResourceBundle.getBundle("bundles.strings", getLocale());
        
        String resultString = bundle.containsKey(key) ? bundle.getString(key) : key;

        if (capitalize) resultString = StaticHelpers.capitalize(resultString);
        
        try {
            // A pattern such as "%d items" with argument 3 becomes "3 items", and if formatting
            // fails the unformatted text is kept.
            resultString = String.format(resultString, args);
        } catch (Exception ex) {
            System.out.println("Get string error " + ex.getMessage());
        }
        
        return StaticHelpers.replaceNonPrintable(resultString);
    }
    
    public static StringBinding createStringBinding(String key, boolean capitalize, Object... args) {
        // The binding depends only on the locale, so the args captured here are reused on every
        // recompute.
        return Bindings.createStringBinding(() -> get(key, capitalize, args), locale);
    }

    public static StringBinding createStringBinding(Callable<String> func) {
        return Bindings.createStringBinding(func, locale);
    }
}
