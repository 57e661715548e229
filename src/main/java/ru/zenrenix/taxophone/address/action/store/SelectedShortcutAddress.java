/*
 * Keeps one selected shortcut address id in AppPreferences under one fixed key, with static
 * methods to store, read and remove it.
 */
package ru.zenrenix.taxophone.address.action.store;

import ru.zenrenix.taxophone.preferences.AppPreferences;

public class SelectedShortcutAddress {

    // Only positive ids are stored
    public static void setId(long value) {
        if (value > 0)
            AppPreferences.putLong("SelectedShortcutAddrId", value);
    }

    public static long getId() {
        // Reads the stored id through AppPreferences.getLong2.
        return AppPreferences.getLong2("SelectedShortcutAddrId");
    }

    public static void clear() {
        AppPreferences.remove("SelectedShortcutAddrId");
    }

}
