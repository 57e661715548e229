/*
 * Reads the server time-zone offset from cached settings. Callers treat it as hours.
 */
package ru.zenrenix.taxophone.time.util;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;

class ServerTimeZone {
    static int getServerTimeZoneOffset() {
        return SettingsManager.getInstance().getInt("server_time_zone");
    }
}
