/*
 * Returns a per-install identifier stored in AppPreferences under "AppId", creating and saving a
 * random UUID the first time none is found.
 */
package ru.zenrenix.taxophone.c.b.appid;

import android.text.TextUtils;

import java.util.UUID;

import ru.zenrenix.taxophone.preferences.AppPreferences;

public class AppIdHelper {

    public static String getAppId() {
        String appId = AppPreferences.getString2("AppId");

        // An empty string counts the same as a missing value, so either one gets a fresh id that
        // later calls reuse.
        if (TextUtils.isEmpty(appId)) {
            appId = generateId();
            saveAppId(appId);
        }

        return appId;
    }

    private static String generateId() {
        return UUID.randomUUID().toString();
    }

    private static void saveAppId(String appId) {
        AppPreferences.putString("AppId", appId);
    }

}
