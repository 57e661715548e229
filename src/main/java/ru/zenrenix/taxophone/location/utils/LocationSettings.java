/*
 * Reads two location options from the cached settings: whether GPS positioning is on, and the
 * location API type that LocationState compares against 0 to 3.
 */
package ru.zenrenix.taxophone.location.utils;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;

public class LocationSettings {

    public static boolean isGpsLocationEnabled() {
        return SettingsManager.getInstance().getBoolean("get_location_by_gps");
    }

    public static int getLocationApiType() {
        return SettingsManager.getInstance().getInt("android_location_api");
    }
}
