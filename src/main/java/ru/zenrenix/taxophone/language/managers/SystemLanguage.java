/*
 * Returns the device-wide locale's language code, ignoring any locale the app applies to its own
 * contexts.
 */
package ru.zenrenix.taxophone.language.managers;

import android.content.res.Resources;

public class SystemLanguage {
    public static String readSystemLanguageCode(){
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }
}
