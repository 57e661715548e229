/*
 * Stores and reads a long under the "SettingsDialogTimeout" preference key; LocationState treats
 * it as an epoch-millisecond time when deciding location expiry.
 */
package ru.zenrenix.taxophone.location.utils;

import ru.zenrenix.taxophone.preferences.AppPreferences;

public class DialogTimeoutSettings {

    public static long getDialogTimeout() {
        return AppPreferences.getLong2("SettingsDialogTimeout");
    }

    public static void setDialogTimeout(long dialogTimeout) {
        AppPreferences.putLong("SettingsDialogTimeout", dialogTimeout);
    }
}
