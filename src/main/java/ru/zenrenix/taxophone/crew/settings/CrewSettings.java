/*
 * Static read-only accessors for options the server delivers, each looked up by a fixed key
 * through `SettingsManager`. When no snapshot is loaded, or a key is missing or has the wrong
 * type, booleans read as false, numbers as 0 and strings as null. Some numeric getters clamp
 * negative values to zero, and the two filter getters do not.
 */
package ru.zenrenix.taxophone.crew.settings;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;

public class CrewSettings {

    /**
     * The option is multiplied by 1000: 5 gives 5000, and -3 gives -3000, which is clamped to 0.
     */
    public static long getCoordinatesUpdateInterval() {
        return Math.max(SettingsManager.getInstance().getInt("update_interval_coordinates_on_main_screen") * 1000, 0);
    }

    public static String getAddDriverToFavoritesText() {
        return SettingsManager.getInstance().getString("add_driver_to_favorites_text");
    }

    public static String getNegativeFeedbackText() {
        return SettingsManager.getInstance().getString("negative_feedback_text");
    }

    public static String getPositiveFeedbackText() {
        return SettingsManager.getInstance().getString("positive_feedback_text");
    }

    /**
     * Returned as stored, with no clamping, so a negative value passes through.
     */
    public static int getCrewClassFilter() {
        return SettingsManager.getInstance().getInt("crew_class_filter");
    }

    /**
     * A negative radius becomes 0, and so does a missing one.
     */
    public static double getCrewDisplayRadius() {
        return Math.max(SettingsManager.getInstance().getDouble("crew_display_radius"), 0);
    }

    public static int getCrewStateFilter() {
        return SettingsManager.getInstance().getInt("crew_state_filter");
    }

    /**
     * Clamped the same way as the radius: -2 becomes 0.
     */
    public static int getMaxDriverMap() {
        return Math.max(SettingsManager.getInstance().getInt("max_driver_map"), 0);
    }

    public static boolean isAddDriversToBlacklistAllowed() {
        return SettingsManager.getInstance().getBoolean("allow_add_drivers_to_blacklist");
    }

    public static boolean isAddDriversToFavoritesAllowed() {
        return SettingsManager.getInstance().getBoolean("allow_add_drivers_to_favorites");
    }

    public static boolean isChooseCrewAllowed() {
        return SettingsManager.getInstance().getBoolean("allow_choose_crew");
    }

    public static boolean isCarPhotoAllowed() {
        return SettingsManager.getInstance().getBoolean("car_photo_allowed");
    }

    public static boolean isDriverPhotoAllowed() {
        return SettingsManager.getInstance().getBoolean("driver_photo_allowed");
    }

    public static boolean isCollapseVehicleList() {
        return SettingsManager.getInstance().getBoolean("collapse_vehicle_list");
    }

    public static boolean isHideCrewsOnAutosearchScreen() {
        return SettingsManager.getInstance().getBoolean("hide_crews_on_autosearch_screen");
    }

    public static boolean isShowCarsOnSelectionScreen() {
        return SettingsManager.getInstance().getBoolean("show_cars_on_selection_screen");
    }

    public static boolean isShowAllCrewsOnMainScreen() {
        return SettingsManager.getInstance().getBoolean("show_all_crews_on_main_screen");
    }

    public static boolean isShowDriversRating() {
        return SettingsManager.getInstance().getBoolean("show_drivers_rating");
    }

}
