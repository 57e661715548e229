/*
 * Reads and writes boolean logging flags in app preferences under fixed keys. Each flag reads
 * false until it is stored, and this class only reads the sig flag.
 */
package ru.zenrenix.taxophone.provider.logging_provider.internal;

import ru.zenrenix.taxophone.preferences.AppPreferences;

public class LoggingPreferences {
    public static boolean isLoggingEnabled() {
        return AppPreferences.getBooleanOrDefault("IsLoggingEnabled", false);
    }

    public static void setLoggingEnabled(boolean isLoggingEnabled) {
        AppPreferences.putBoolean("IsLoggingEnabled", isLoggingEnabled);
    }

    public static boolean isSigEnabled() {
        return AppPreferences.getBooleanOrDefault("sig", false);
    }
}
