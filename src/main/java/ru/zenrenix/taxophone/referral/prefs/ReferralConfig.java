/*
 * Reads referral settings from SettingsManager and turns them into display text and notice
 * thresholds. The three interval settings are clamped to 0..1000 before use. Text builders replace
 * the %code and %bonus placeholders in configured templates. The share text gets a link appended
 * only when link sharing is on and a base URL is set.
 */
package ru.zenrenix.taxophone.referral.prefs;

import android.text.TextUtils;

import java.text.NumberFormat;

import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;

public class ReferralConfig {
    /**
     * Keeps interval settings within 0..1000; for example, -5 becomes 0 and 2500 becomes 1000.
     */
    private static long clampToRange(long value) {
        if (value < 0) {
            value = 0;
        }

        if (value > 1000) {
            value = 1000;
        }

        return value;
    }

    /**
     * For code ABC, group V and base URL U, the result is the formatted code text followed by "
     * U?t=r&rc=ABC&vk=V". Without sharing enabled or without a URL, only the formatted code text
     * is returned.
     */
    private static String buildShareText(String code, String vtmCode) {
        String codeText = formatCode(code);

        if (!isLinksSharingEnabled()) {
            return codeText;
        }

        String url = getSharedLinksUrl();
        if (TextUtils.isEmpty(url)) {
            return codeText;
        }

        String sharedLink = buildShareLink(code, vtmCode);
        return codeText + " " + sharedLink;
    }

    /**
     * When "float_format" is set, the bonus is formatted with it in the system locale; for
     * example, "%.2f" and 150.5 give "150.50", or "150,50" in a comma locale. Otherwise the bonus
     * is truncated to an int and formatted with the default NumberFormat, so 1500.9 gives "1,500"
     * in an English locale.
     */
    private static String formatBonus(double bonus) {
        String format = SettingsManager.getInstance().getString("float_format");
        if (format != null && !format.isEmpty()) {
            return String.format(LocaleManager.getInstance().getSystemLocale(), format, bonus);
        }

        int bonusInt = Double.valueOf(bonus).intValue();
        return NumberFormat.getInstance().format(bonusInt);
    }

    /**
     * A missing instruction setting yields "" instead of null.
     */
    public static String getInstructionText() {
        String instruction = SettingsManager.getInstance().getString("referal_code_instuctions");
        if (instruction == null) {
            return "";
        }

        return instruction.replace("%bonus", formatBonus(getBonusSum()));
    }

    private static String getCodeFormat() {
        return SettingsManager.getInstance().getString("referral_code_format");
    }

    private static String formatCode(String code) {
        return getCodeFormat()
                .replace("%code", code)
                .replace("%bonus", formatBonus(getBonusSum()));
    }

    private static String getSharedLinksUrl() {
        return SettingsManager.getInstance().getString("shared_links_url");
    }

    /**
     * The t=r, rc and vk parameters are the ones ReferralManager.handleIntent reads back from a
     * referral link.
     */
    private static String buildShareLink(String code, String vtmCode) {
        return getSharedLinksUrl() + "?" + "t=r" + "&" + "rc=" + code + "&" + "vk=" + vtmCode;
    }

    public static String getShareText(String code, String vtmCode) {
        return buildShareText(code, vtmCode);
    }

    /**
     * Days after a share before the share state is reset; 0 turns that reset off in
     * ReferralChecker.
     */
    public static long getShareAfterDays() {
        long value = SettingsManager.getInstance().getLong("notice_referral_code_after_share_of_day");
        return clampToRange(value);
    }

    /**
     * Days between notices; 0 switches ReferralChecker to the per-order rule.
     */
    public static long getNoticeDays() {
        long value = SettingsManager.getInstance().getLong("notice_referral_code_of_day");
        return clampToRange(value);
    }

    /**
     * Order interval for notices; 0 means the order rule never shows.
     */
    public static long getNoticeOrders() {
        long value = SettingsManager.getInstance().getLong("notice_referral_code_of_order");
        return clampToRange(value);
    }

    private static double getBonusSum() {
        return SettingsManager.getInstance().getDouble("referral_bonus_sum");
    }

    public static String getFormattedBonus() {
        return formatBonus(getBonusSum());
    }

    private static double getReferrerBonusSum() {
        return SettingsManager.getInstance().getDouble("referrer_bonus_sum");
    }

    public static String getFormattedReferrerBonus() {
        return formatBonus(getReferrerBonusSum());
    }

    /**
     * The setting disables rating, so its value is inverted.
     */
    public static boolean isRatingEnabled() {
        boolean value = SettingsManager.getInstance().getBoolean("disable_app_rating_in_markets");
        return !value;
    }

    private static boolean isLinksSharingEnabled() {
        return SettingsManager.getInstance().getBoolean("use_links_sharing");
    }

    public static boolean isReferralEnabled() {
        return SettingsManager.getInstance().getBoolean("use_referral_system");
    }
}
