/*
 * Static access to the app's default SharedPreferences, with getters that fall back to fixed
 * defaults (false, -1, "", empty set) and setters that each commit one change with apply.
 * migrateOnUpdate runs when the stored "AppVersion" differs from the installed version code. It
 * wipes every preference except a fixed set of keys, passes the address history to SuggestLoader,
 * restarts the refresh timer, records the new version and clears the customization cache for the
 * last program key.
 */
package ru.zenrenix.taxophone.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Set;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.cache.store.CustomizationCache;
import ru.zenrenix.taxophone.suggest.SuggestLoader;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;

public class AppPreferences {

    private static void clearAll() {
        getPrefs().edit().clear().apply();
    }

    public static boolean getBoolean2(String key) {
        return getPrefs().getBoolean(key, false);
    }

    public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    /**
     * The -1 default means a stored -1 cannot be told apart from a missing key; the same applies
     * to getLong2.
     */
    public static int getInt2(String key) {
        return getPrefs().getInt(key, -1);
    }

    public static int getIntOrDefault(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public static long getLong2(String key) {
        return getPrefs().getLong(key, -1);
    }

    public static long getLongOrDefault(String key, long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.instance());
    }

    public static Set<String> getStringSet2(final String key) {
        return getPrefs().getStringSet(key, Collections.<String>emptySet());
    }

    /**
     * Returns "" for a missing key, so callers test with TextUtils.isEmpty rather than for null.
     */
    public static String getString2(String key) {
        return getPrefs().getString(key, "");
    }

    public static int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    /**
     * Every value to keep is read before clearAll, because clearing erases them.
     */
    public static void migrateOnUpdate() {
        if (AppPreferences.isVersionChanged()) {
            String authToken = AppPreferences.getString2("AuthToken");
            String phoneNumber = AppPreferences.getString2("PhoneNumber");
            String userName = AppPreferences.getString2("UserName");
            String lastProgramKey = AppPreferences.getString2("LastProgramKey");
            String selectedCity = AppPreferences.getString2("selectedCity");
            String pushToken = AppPreferences.getString2("PushToken");
            String preferredCrewGroupType = AppPreferences.getString2("PreferdeCrewGroupType");
            String appId = AppPreferences.getString2("AppId");
            String addressesHistory = AppPreferences.getString2("AddressesHistory");
            // -1 means no version was stored, and it is used below to skip writing it back.
            int privacyPolicyVersion = AppPreferences.getInt2("PrivacyPolicyVersion");
            String invitePromoCode = "";
            // The promo code key is built from the phone number and the program key, so it is read
            // only when both are non-empty.
            if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(lastProgramKey)) {
                invitePromoCode = AppPreferences.getString2("InvitePromoCode" + phoneNumber + lastProgramKey);
            }

            AppPreferences.clearAll();

            // Keys that were absent come back as "" from getString2, so after migration they are
            // stored as empty strings.
            AppPreferences.putString("AuthToken", authToken);
            AppPreferences.putString("PhoneNumber", phoneNumber);
            AppPreferences.putString("UserName", userName);
            AppPreferences.putString("LastProgramKey", lastProgramKey);
            AppPreferences.putString("selectedCity", selectedCity);
            AppPreferences.putString("PushToken", pushToken);
            AppPreferences.putString("PreferdeCrewGroupType", preferredCrewGroupType);
            AppPreferences.putString("AppId", appId);
            if (privacyPolicyVersion > -1) {
                AppPreferences.putInt("PrivacyPolicyVersion", privacyPolicyVersion);
            }

            // The address history is not written back as a preference; it is handed to
            // SuggestLoader instead.
            SuggestLoader.load(addressesHistory);

            if (!TextUtils.isEmpty(invitePromoCode)) {
                AppPreferences.putString("InvitePromoCode" + phoneNumber + lastProgramKey, invitePromoCode);
            }

            AppDataSynchronizer.getInstance().startRefreshTimer();

            Context context = TaxophoneApplication.instance();
            try {
                // Storing the current version code makes isVersionChanged return false on later
                // launches, so the migration runs once per version change.
                AppPreferences.putInt("AppVersion", getAppVersionCode(context));
            } catch (PackageManager.NameNotFoundException e) {
                // The checked exception is rethrown unchecked, so migrateOnUpdate declares no
                // checked exceptions.
                throw new RuntimeException("Could not get package name: " + e);
            }

            CustomizationCache.getInstance().clearCache(lastProgramKey);
        }
    }

    /**
     * A missing "AppVersion", as on a first install, counts as a change. If the package lookup
     * fails, the result is false, so no migration runs.
     */
    private static boolean isVersionChanged() {
        boolean versionChanged = true;
        if (!getPrefs().contains("AppVersion")) {
            return true;
        }

        Context context = TaxophoneApplication.instance();
        try {
            int versionCode = getAppVersionCode(context);

            versionChanged = getInt2("AppVersion") != versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionChanged = false;
        }

        return versionChanged;
    }

    public static void remove(String key) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        editor.apply();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putStringSet(String key, Set<String> value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }
}
