package com.evvivio.webtop.drm;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up localized strings from the service's ResourceBundle
 */

public class Lookup {
    
    /**
     *
     * @param locale client language
     * @param key resource key
     * @return the localized string, or a placeholder containing the key if it is missing
     */
    public static String lookupResource(Locale locale, String key) {
        // This is returned when the key or the bundle is missing. For example, key "title" gives
        // "[...title...]".
        String value="[..." + key + "...]";
        try {
            value=ResourceBundle.getBundle("com/evvivio/webtop/drm/locale", locale).getString(key);
        } catch(MissingResourceException exc) {
            exc.printStackTrace();
        }
        return value;
    }
}
