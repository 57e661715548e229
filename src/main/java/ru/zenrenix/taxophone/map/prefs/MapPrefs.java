/*
 * Static accessors that each read one map setting from SettingsManager under a fixed key, with no
 * defaults or conversion applied here; MapConfig adds the fallbacks for zero and missing values.
 */
package ru.zenrenix.taxophone.map.prefs;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;

public class MapPrefs {
    public static String getCustomMapUrl() {
        return SettingsManager.getInstance().getString("custom_map_source");
    }

    public static int getMapZoom() {
        return SettingsManager.getInstance().getInt("map_zoom");
    }

    public static String getMapLatitude() {
        return SettingsManager.getInstance().getString("map_latitude");
    }

    public static String getMapLongitude() {
        return SettingsManager.getInstance().getString("map_longitude");
    }

    /**
     * The type is an int that MapConfig uses as an index into its MapSource enum, so its meaning
     * depends on the order of that enum's constants.
     */
    public static int getMapType() {
        return SettingsManager.getInstance().getInt("map_type");
    }

    public static int getMapMaxZoom() {
        return SettingsManager.getInstance().getInt("map_max_zoom");
    }

    public static int getMapMinZoom() {
        return SettingsManager.getInstance().getInt("map_min_zoom");
    }

    public static int getTaxiServiceRadius() {
        return SettingsManager.getInstance().getInt("radius_of_taxi_service");
    }

    public static boolean isZoomLimitsEnabled() {
        return SettingsManager.getInstance().getBoolean("use_map_zoom_limits");
    }
}
