/*
 * Returns the raw "exclude_languages" value from the cached settings store; nothing here parses or
 * applies it.
 */
package ru.zenrenix.taxophone.language.managers;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;

public class ExcludedLanguages {

    public static String getExcludedLanguages() {
        return SettingsManager.getInstance().getString("exclude_languages");
    }
}
