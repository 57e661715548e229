/*
 * Reads the auth settings from SettingsManager and uses them to check user input. The integer
 * "email_for_sending_check" selects one of three email modes: 0 off, 1 strict, 2 optional. The
 * email and phone checks combine that mode with the current client name or with a configured
 * regex. Every getter reads SettingsManager again on each call, so a changed setting takes effect
 * on the next call.
 */
package ru.zenrenix.taxophone.auth.storage;

import android.text.TextUtils;

import java.util.regex.Pattern;

import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;

public class AuthConfig {

  private static int getEmailCheckMode() {
    return SettingsManager.getInstance().getInt("email_for_sending_check");
  }

  public static String getPhoneMask() {
    return SettingsManager.getInstance().getString("phone_mask");
  }

  public static int getPrivacyPolicyVersion() {
    return SettingsManager.getInstance().getInt("privacy_policy_version");
  }

  private static String getPhoneRegexp() {
    return SettingsManager.getInstance().getString("phone_regexp");
  }

  public static boolean isForcedRegistration() {
    return SettingsManager.getInstance().getBoolean("forced_registration");
  }

  public static boolean isMandatoryRegistration() {
    return SettingsManager.getInstance().getBoolean("mandatory_registration");
  }

  public static boolean isEmailCheckOff() {
    return getEmailCheckMode() == 0;
  }

  public static boolean isEmailCheckStrict() {
    return getEmailCheckMode() == 1;
  }

  public static boolean isEmailCheckOptional() {
    return getEmailCheckMode() == 2;
  }

  public static boolean isCallForAuthCode() {
    return SettingsManager.getInstance().getBoolean("use_call_for_auth_code");
  }

  /**
   * True only in optional mode (2) when the current client name is empty.
   */
  public static boolean isEmailRequiredAndMissing() {
    return isEmailCheckOptional() && TextUtils.isEmpty(
      ClientManager.getInstance().getCurrentClientName()
    );
  }

  /**
   * In optional mode an empty or null email passes and a non-empty one must match. In every other
   * mode, including 0, the email must be non-empty and match, so "" is rejected unless the mode is
   * 2.
   */
  public static boolean isEmailAcceptable(String email) {
    if (isEmailCheckOptional()) {
      return TextUtils.isEmpty(email) || matchesEmail(email);
    } else {
      return !TextUtils.isEmpty(email) && matchesEmail(email);
    }
  }

  /**
   * True only in strict mode (1) when the current client name is empty.
   */
  public static boolean isPhoneRequiredAndMissing() {
    return isEmailCheckStrict() && TextUtils.isEmpty(
      ClientManager.getInstance().getCurrentClientName()
    );
  }

  public static boolean isFastAuthDisabled() {
    return SettingsManager
      .getInstance()
      .getBoolean("fast_auth_verify_disabled");
  }

  public static boolean matchesEmail(String email) {
    Pattern emailPattern = Pattern.compile(
      "^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,6}$",
      Pattern.CASE_INSENSITIVE
    );
    return emailPattern.matcher(email).matches();
  }

  public static boolean matchesPhone(String phone) {
    String phoneMask = getPhoneRegexp();
    // With no configured regexp every phone fails, including one that would otherwise look valid.
    if (TextUtils.isEmpty(phoneMask)) {
      return false;
    }
    // A null phone is matched as "", so it passes only if the configured regexp accepts an empty
    // string.
    if (phone == null) {
      phone = "";
    }
    Pattern phonePattern = Pattern.compile(phoneMask, Pattern.CASE_INSENSITIVE);
    return phonePattern.matcher(phone).matches();
  }

}
