/*
 * Keeps referral state in AppPreferences under two kinds of key. Global keys hold the link code
 * and VTM group from the intent, the opened-from-link and push flags, the promo code, the code for
 * sharing and the rate-dialog flag. Per-account keys append the user's phone and the checked VTM
 * group name to a prefix. Every per-account method first calls loadAccountKeys. When either part
 * is empty, setters store nothing and getters return "", false or 0.
 */
package ru.zenrenix.taxophone.referral.prefs;

import android.text.TextUtils;

import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.preferences.AppPreferences;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

public class ReferralStorage {
    /**
     * Phone and group name used as key suffixes; they are meaningful only right after
     * loadAccountKeys returned true, because each call overwrites them.
     */
    private static String accountId;
    private static String vtmId;

    public static void setLastSharedDate(long value) {
        if (loadAccountKeys()) {
            AppPreferences.putLong("RefLastSharedDate" + accountId + vtmId, value);
        }
    }

    public static void setLastShownDate(long value) {
        if (loadAccountKeys()) {
            AppPreferences.putLong("RefLastShownDate" + accountId + vtmId, value);
        }
    }

    public static void setLinkCodeFromIntent(String value) {
        AppPreferences.putString("RefLinkCodeFromIntent", value);
    }

    public static void setLinkVtmFromIntent(String value) {
        AppPreferences.putString("RefLinkVtmFromIntent", value);
    }

    public static void setOrdersCounter(int value) {
        if (loadAccountKeys()) {
            AppPreferences.putInt("RefOrdersCounter" + accountId + vtmId, value);
        }
    }

    /**
     * Both the flag and a non-empty link code are required, so clearIntentData alone also ends the
     * opened-from-link state.
     */
    public static boolean wasOpenedFromLink() {
        return AppPreferences.getBoolean2("RefAppWasOpenedFromLink") &&
                !TextUtils.isEmpty(getLinkCodeFromIntent());
    }

    public static boolean wasShownByPush() {
        return AppPreferences.getBooleanOrDefault("RefLastShownByPush", false);
    }

    /**
     * Returns "" when no account keys can be built.
     */
    public  static String getCheckedOrder() {
        return loadAccountKeys() ? AppPreferences.getString2("RefWasCheckedForOrder" + accountId + vtmId) : "";
    }

    public static boolean wasShown() {
        return loadAccountKeys() ? AppPreferences.getBooleanOrDefault("RefWasShown" + accountId + vtmId, false) : false;
    }

    // Refreshes the account and VTM group parts of the per-account keys
    private static boolean loadAccountKeys() {
        accountId = AuthRepository.getInstance().getPhone();
        vtmId = VtmGroupManager.getInstance().getCheckedGroupName();

        // For a phone P and group G, keys look like "RefWasShown" + P + G.
        return !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(vtmId);
    }

    public static void clearIntentData() {
        AppPreferences.putString("RefLinkCodeFromIntent", "");
        AppPreferences.putString("RefLinkVtmFromIntent", "");
    }

    public static void clearLinkType() {
        if (loadAccountKeys()) {
            AppPreferences.putString("LinkType" + accountId + vtmId, "");
        }
    }

    public static String getLinkType() {
        return loadAccountKeys() ? AppPreferences.getString2("LinkType" + accountId + vtmId) : "";
    }

    public static String getPromoCode() {
        return AppPreferences.getString2("PromoCode");
    }

    /**
     * The stored value is the auth token followed by the code. For token "t1" and stored "t1XYZ",
     * the result is "XYZ". After the token changes, or with no token, the result is null, so the
     * code belongs to one login.
     */
    public static String getCodeForSharing() {
        String currentToken = AuthRepository.getInstance().getToken();

        String tokenWithCode = AppPreferences.getString2("RefCodeForSharing");
        if (!TextUtils.isEmpty(currentToken) && tokenWithCode.indexOf(currentToken) == 0) {
            return tokenWithCode.replace(currentToken, "");
        } else {
            return null;
        }
    }

    public static String getInvitePromoCode() {
        return loadAccountKeys() ? AppPreferences.getString2("InvitePromoCode" + accountId + vtmId) : "";
    }

    public static long getLastSharedDate() {
        return loadAccountKeys() ? AppPreferences.getLongOrDefault("RefLastSharedDate" + accountId + vtmId, 0L) : 0;
    }

    public static long getLastShownDate() {
        return loadAccountKeys() ? AppPreferences.getLongOrDefault("RefLastShownDate" + accountId + vtmId, 0L) : 0;
    }

    public static String getLinkCodeFromIntent() {
        return AppPreferences.getString2("RefLinkCodeFromIntent");
    }

    public static String getLinkVtmFromIntent() {
        return AppPreferences.getString2("RefLinkVtmFromIntent");
    }

    public static int getOrdersCounter() {
        return loadAccountKeys() ? AppPreferences.getIntOrDefault("RefOrdersCounter" + accountId + vtmId, 0) : 0;
    }

    /**
     * getOrdersCounter reloads the keys and returns 0 when nothing is stored, so the first
     * increment writes 1.
     */
    public static void incrementOrdersCounter() {
        if (loadAccountKeys()) {
            int oldValue = getOrdersCounter();
            AppPreferences.putInt("RefOrdersCounter" + accountId + vtmId, oldValue + 1);
        }
    }

    public static boolean hasPromoCode() {
        return !TextUtils.isEmpty(getPromoCode());
    }

    public static boolean hasCodeForSharing() {
        return !TextUtils.isEmpty(getCodeForSharing());
    }

    public static boolean hasInvitePromoCode() {
        return !TextUtils.isEmpty(getInvitePromoCode());
    }

    /**
     * Defaults to true until clearRateDialog stores false.
     */
    public static boolean needToShowRateDialog() {
        return AppPreferences.getBooleanOrDefault("NeedToShowRateAppDialog", true);
    }

    public static void setCheckedForOrder(String value) {
        if (loadAccountKeys()) {
            AppPreferences.putString("RefWasCheckedForOrder" + accountId + vtmId, value);
        }
    }

    public static void setShown(boolean value) {
        if (loadAccountKeys()) {
            AppPreferences.putBoolean("RefWasShown" + accountId + vtmId, value);
        }
    }

    /**
     * Passing false also clears the stored link code and group.
     */
    public static void setOpenedFromLink(boolean value) {
        if (!value) {
            clearIntentData();
        }
        AppPreferences.putBoolean("RefAppWasOpenedFromLink", value);
    }

    public static void clearRateDialog() {
        AppPreferences.putBoolean("NeedToShowRateAppDialog", false);
    }

    public static void setShownByPush(boolean value) {
        AppPreferences.putBoolean("RefLastShownByPush", value);
    }

    public static void setLinkType(String linkType) {
        if (loadAccountKeys()) {
            AppPreferences.putString("LinkType" + accountId + vtmId, linkType);
        }
    }

    public static void setPromoCode(String value) {
        AppPreferences.putString("PromoCode", value);
    }

    /**
     * The value is prefixed with the current token to match getCodeForSharing; without a token
     * nothing is stored.
     */
    public static void setCodeForSharing(String value) {
        String currentToken = AuthRepository.getInstance().getToken();
        if (!TextUtils.isEmpty(currentToken)) {
            AppPreferences.putString("RefCodeForSharing", currentToken + value);
        }
    }

    public static void setInvitePromoCode(String value) {
        if (loadAccountKeys()) {
            AppPreferences.putString("InvitePromoCode" + accountId + vtmId, value);
        }
    }
}
