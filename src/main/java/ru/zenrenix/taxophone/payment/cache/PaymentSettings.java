/*
 * Typed accessors for payment keys in SettingsManager; each call reads the stored value again. The
 * two format getters fall back to "%.2f" when the stored format is null or empty.
 * BalanceCalculator passes a single double to these formats through String.format, so a stored
 * format has to accept one floating-point argument. hasPaymentSystem checks only that the
 * payment_system string is non-empty.
 */
package ru.zenrenix.taxophone.payment.cache;

import android.text.TextUtils;

import java.text.DecimalFormat;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;

public class PaymentSettings {

    public static boolean isGpayEnabled() {
        return SettingsManager.getInstance().getBoolean("gpay_enable");
    }

    public static boolean isPersonalAccountChangeable() {
        return SettingsManager.getInstance().getBoolean("change_personal_account");
    }

    public static boolean isCardConfirmationRequired() {
        return SettingsManager.getInstance().getBoolean("payment_card_requires_confirmation");
    }

    public static String getAgreementName() {
        return SettingsManager.getInstance().getString("payment_agreement_name");
    }

    public static double getCommissionPercent() {
        return SettingsManager.getInstance().getDouble("payment_comission_percent");
    }

    public static String getCommissionText() {
        // "#.##" keeps at most two decimals and drops trailing zeros, using the default locale's
        // separator, so 2.5 gives "2.5", 3.0 gives "3" and 1.234 gives "1.23".
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        return decimalFormat.format(getCommissionPercent());
    }

    public static int getCardLimit() {
        return SettingsManager.getInstance().getInt("card_limit");
    }

    public static String getCountryCode() {
        return SettingsManager.getInstance().getString("country_code");
    }

    public static String getCurrency() {
        return SettingsManager.getInstance().getString("payment_currency");
    }

    public static String getCurrencyFormat() {
        final String DEFAULT_FLOAT_FORMAT = "%.2f";
        String currencyFormat = SettingsManager.getInstance().getString("currency_format");
        // TextUtils.isEmpty treats null and "" alike, so either one yields the default.
        return TextUtils.isEmpty(currencyFormat) ? DEFAULT_FLOAT_FORMAT : currencyFormat;
    }

    public static String getFloatFormat() {
        final String DEFAULT_FLOAT_FORMAT = "%.2f";
        String floatFormat = SettingsManager.getInstance().getString("float_format");
        // The same fallback as the currency format, but applied to the separate float_format key.
        return TextUtils.isEmpty(floatFormat) ? DEFAULT_FLOAT_FORMAT : floatFormat;
    }

    public static String getGateway() {
        return SettingsManager.getInstance().getString("gateway");
    }

    public static String getGatewayMerchantId() {
        return SettingsManager.getInstance().getString("gateway_merchant_id");
    }

    public static String getRegisterCardType() {
        return SettingsManager.getInstance().getString("register_card_type");
    }

    public static boolean isGpayConfirmationRequired() {
        return SettingsManager.getInstance().getBoolean("gpay_payment_requires_confirmation");
    }

    public static boolean isBonusBalanceHintShown() {
        return SettingsManager.getInstance().getBoolean("show_bonus_balance_hint");
    }

    public static boolean isCashAndCardHidden() {
        return SettingsManager.getInstance().getBoolean("hide_cash_and_card");
    }

    public static boolean isPaymentMethodHidden() {
        return SettingsManager.getInstance().getBoolean("hide_payment_method");
    }

    public static boolean isPaymentAgreementUsed() {
        return SettingsManager.getInstance().getBoolean("payment_use_agreement");
    }

    public static boolean hasPaymentSystem() {
        // Any non-empty value counts as a configured payment system.
        return !TextUtils.isEmpty(SettingsManager.getInstance().getString("payment_system"));
    }
}
