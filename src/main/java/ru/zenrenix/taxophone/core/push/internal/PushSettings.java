/*
 * Reads and writes the push-enabled flag and the push token in AppPreferences; the flag counts as
 * true until setEnabled writes it.
 */
package ru.zenrenix.taxophone.core.push.internal;

import ru.zenrenix.taxophone.preferences.AppPreferences;

public class PushSettings {
    public static boolean isEnabled() {
        return AppPreferences.getBooleanOrDefault("PushNotificationsAvailable", true);
    }

    public static String getToken() {
        return AppPreferences.getString2("PushToken");
    }

    public static void setEnabled(boolean isOn) {
        AppPreferences.putBoolean("PushNotificationsAvailable", isOn);
    }

    public static void setToken(String token) {
        AppPreferences.putString("PushToken", token);
    }
}
