package ru.zenrenix.taxophone.core.settings;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;

/**
 * Application-level switches read from the company settings.
 */
public class AppSettings {
    private static AppSettings instance;

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings();
                }
            }
        }
        return instance;
    }

    /**
     * The map is centred on the searched address only when the setting geocoding by GPS is on.
     */
    public boolean isSearchAddressCenteringEnabled() {
        // The setting is read on every call, so a settings reload takes effect at once. The switch
        // depends on the GPS geocoding key.
        return SettingsManager.getInstance().getBoolean("get_location_by_gps");
    }
}
