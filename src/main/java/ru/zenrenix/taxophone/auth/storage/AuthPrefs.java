/*
 * Stores auth state in AppPreferences under fixed keys: the token, phone, user name,
 * privacy-policy version, last SMS request time and the app version recorded for the email alert.
 * The alert check compares the installed version code with the saved one. After
 * saveEmailAlertVersion the alert stays suppressed until the version code rises, and
 * clearEmailAlert makes it due again.
 */
package ru.zenrenix.taxophone.auth.storage;

import android.content.pm.PackageManager;

import java.util.Date;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.preferences.AppPreferences;

public class AuthPrefs {

  private static int getEmailAlertVersion() {
    return AppPreferences.getIntOrDefault("EmailInformingAlertForVersion", 0);
  }

  public static Date getLastSmsRequestTime() {
    long value = AppPreferences.getLong2("LastSmsRequestTime");
    // A stored -1 means no request is recorded, so callers get null rather than the epoch date.
    if (value == -1) {
      return null;
    }
    return new Date(value);
  }

  public static int getPrivacyPolicyVersion() {
    return AppPreferences.getIntOrDefault("PrivacyPolicyVersion", 0);
  }

  public static String getAuthToken() {
    return AppPreferences.getString2("AuthToken");
  }

  public static String getPhoneNumber() {
    return AppPreferences.getString2("PhoneNumber");
  }

  public static String getUserName() {
    return AppPreferences.getString2("UserName");
  }

  public static boolean isAppVersionNewer() {
    try {
      int applicationVersion = AppPreferences.getAppVersionCode(
        TaxophoneApplication.instance()
      );
      // With nothing saved the stored version defaults to 0, so any positive version code counts
      // as newer. If the package lookup fails, this returns false.
      return applicationVersion > getEmailAlertVersion();
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static void clearEmailAlert() {
    AppPreferences.remove("EmailInformingAlertForVersion");
  }

  public static void setAuthToken(String token) {
    AppPreferences.putString("AuthToken", token);
  }

  public static void saveEmailAlertVersion() {
    try {
      int version = AppPreferences.getAppVersionCode(
        TaxophoneApplication.instance()
      );
      AppPreferences.putInt("EmailInformingAlertForVersion", version);
    } catch (PackageManager.NameNotFoundException e) {
      // Unlike isAppVersionNewer, a lookup failure here is rethrown as an unchecked exception.
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  public static void setLastSmsRequestTime(Date time) {
    // The time is stored as epoch milliseconds, and a null time throws NullPointerException.
    AppPreferences.putLong("LastSmsRequestTime", time.getTime());
  }

  public static void setPhoneNumber(String phone) {
    AppPreferences.putString("PhoneNumber", phone);
  }

  public static void setPrivacyPolicyVersion(int version) {
    AppPreferences.putInt("PrivacyPolicyVersion", version);
  }

  public static void setUserName(String name) {
    AppPreferences.putString("UserName", name);
  }

}
