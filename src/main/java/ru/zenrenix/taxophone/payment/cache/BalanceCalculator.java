/*
 * Derives payment flags and amounts for the selected client from ClientManager, PaymentManager
 * options and PaymentSettings formats, keeping no state between calls. When no client is
 * selectable, every amount getter returns 0 and every boolean method returns false. Debt comes
 * from the bonus balance, the limit from the minimum bonus balance, the paid sum from the balance,
 * credit from the minimum balance, and the full price from the minimum cashless balance. The
 * format methods render these amounts with the configured format in the system locale.
 */
package ru.zenrenix.taxophone.payment.cache;

import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.payment.PaymentManager;

public class BalanceCalculator {

    /**
     * Bonus use must be on. Without a limit any positive debt counts; with a limit the debt must
     * reach it. For a limit of 100, a debt of 100 gives true and a debt of 99.99 gives false.
     */
    public static boolean hasPaymentRequired() {
        if (!ClientManager.getInstance().isClientSelectable()) {
            return false;
        }
        boolean hasLimit = ClientManager.getInstance().getCurrentClient().isUseMinBalanceForBonus();
        double debt = getDebtAmount();
        double limit = getLimitAmount();
        return hasPendingPayment() && ((!hasLimit && debt > 0) || (hasLimit && debt >= limit));
    }

    /**
     * Account payment must be on. In full-fee mode the paid sum must reach the full price, and
     * with the debt flag it must exceed credit strictly, so credit 50 and paid 50 gives false.
     */
    public static boolean isPayAvailable() {
        if (!ClientManager.getInstance().isClientSelectable()) {
            return false;
        }
        double paidSum = getPaidSum();
        boolean isFullFee = ClientManager.getInstance().getCurrentClient().isUseMinBalanceForCashless();
        double fullPrice = getFullPrice();
        boolean hasDebt = hasDebtFlag();
        double credit = getCreditAmount();
        return hasAccountPayment() && (!isFullFee || paidSum >= fullPrice)
                && (!hasDebt || paidSum > credit);
    }

    public static boolean isBlocked() {
        if (!ClientManager.getInstance().isClientSelectable()) {
            return false;
        }
        // A client id of 0 is never reported as blocked.
        if (ClientManager.getInstance().getCurrentClient().getClientId() == 0) {
            return false;
        }
        return ClientManager.getInstance().getCurrentClient().isTaxophoneCanViewBalance();
    }

    private static double getLimitAmount() {
        return ClientManager.getInstance().isClientSelectable()
                ? ClientManager.getInstance().getCurrentClient().getMinBalanceForBonus()
                : 0d;
    }

    /**
     * Shows limit minus debt unclamped, so a limit of 100 and a debt of 30 gives "70.00" with the
     * default format, and a debt above the limit gives a negative value.
     */
    public static String formatRemainder() {
        String format = PaymentSettings.getFloatFormat();
        double limit = getLimitAmount();
        double debt = getDebtAmount();
        return String.format(LocaleManager.getInstance().getSystemLocale(), format, (limit - debt));
    }

    public static double getPaidAmount() {
        return ClientManager.getInstance().isClientSelectable()
                ? ClientManager.getInstance().getCurrentClient().getMaxBonusSum()
                : 0d;
    }

    public static String formatPaid() {
        String format = PaymentSettings.getFloatFormat();
        double paid = getPaidAmount();
        return String.format(LocaleManager.getInstance().getSystemLocale(), format, paid);
    }

    public static double getDebtAmount() {
        return ClientManager.getInstance().isClientSelectable()
                ? ClientManager.getInstance().getCurrentClient().getBonusBalance()
                : 0d;
    }

    public static String formatDebt() {
        String format = PaymentSettings.getFloatFormat();
        double debt = getDebtAmount();
        return String.format(LocaleManager.getInstance().getSystemLocale(), format, debt);
    }

    /**
     * Clamped at zero: paid 30 with credit 50 gives 0, and paid 80 gives 30.
     */
    public static double getBalanceDue() {
        double paidSum = getPaidSum();
        double credit = getCreditAmount();
        if (paidSum < credit) {
            return 0;
        }
        return paidSum - credit;
    }

    public static String formatBalance() {
        String format = PaymentSettings.getCurrencyFormat();
        return String.format(LocaleManager.getInstance().getSystemLocale(), format, getBalanceDue());
    }

    private static double getFullPrice() {
        return ClientManager.getInstance().isClientSelectable()
                ? ClientManager.getInstance().getCurrentClient().getMinBalanceForCashless()
                : 0d;
    }

    public static String formatRemainingToPay() {
        String format = PaymentSettings.getCurrencyFormat();
        double fullPrice = getFullPrice();
        double paid = getPaidSum();
        // Not clamped: a full price of 100 with 120 paid gives -20.00.
        return String.format(LocaleManager.getInstance().getSystemLocale(), format, (fullPrice - paid));
    }

    public static double getCreditAmount() {
        return ClientManager.getInstance().isClientSelectable()
                ? ClientManager.getInstance().getCurrentClient().getMinBalance()
                : 0d;
    }

    public static String formatCredit() {
        String format = PaymentSettings.getCurrencyFormat();
        double credit = getCreditAmount();
        return String.format(LocaleManager.getInstance().getSystemLocale(), format, credit);
    }

    private static double getPaidSum() {
        return ClientManager.getInstance().isClientSelectable()
                ? ClientManager.getInstance().getCurrentClient().getBalance()
                : 0d;
    }

    public static double getPaidSumAmount() {
        return getPaidSum();
    }

    public static String formatPaidSum() {
        String format = PaymentSettings.getCurrencyFormat();
        double paidSum = getPaidSum();
        return String.format(LocaleManager.getInstance().getSystemLocale(), format, paidSum);
    }

    /**
     * Requires account payment, no required bonus payment when card payment is available, and card
     * confirmation not required together with binding allowed. Each enabled threshold must be
     * exceeded by more than the tolerance: with credit 50 and tolerance 1, paid 51 gives false and
     * paid 51.5 gives true.
     */
    public static boolean isCardPaymentLocked() {
        if (!ClientManager.getInstance().isClientSelectable()) {
            return false;
        }
        double paidSum = getPaidSum();
        boolean isFullPrice = ClientManager.getInstance().getCurrentClient().isUseMinBalanceForCashless();
        double fullPrice = getFullPrice();
        boolean hasDebt = hasDebtFlag();
        double credit = getCreditAmount();
        boolean paymentRequired = PaymentManager.getInstance().getPaymentOptions().isCardPaymentAvailable()
                && hasPaymentRequired();
        boolean confirmationWaiting = PaymentSettings.isCardConfirmationRequired()
                && PaymentManager.getInstance().getPaymentOptions().isBindingAllowed();
        boolean confirmationRequired = PaymentSettings.isCardConfirmationRequired()
                && PaymentManager.getInstance().getPaymentOptions().isBindingAllowed();
        double tolerance = 0.0;
        if (PaymentManager.getInstance().getPaymentOptions() != null) {
            tolerance = PaymentManager.getInstance().getPaymentOptions().getTolerance();
        }
        return hasAccountPayment()
                && !paymentRequired
                && !confirmationWaiting
                && !confirmationRequired
                && (!isFullPrice || (paidSum >= fullPrice && paidSum - fullPrice > tolerance))
                && (!hasDebt || (paidSum > credit && paidSum - credit > tolerance));
    }

    public static boolean hasPendingPayment() {
        return ClientManager.getInstance().isClientSelectable() &&
                ClientManager.getInstance().getCurrentClient().isCanUseBonus();
    }

    public static boolean hasCreditDiscrepancy() {
        boolean hasLimit = ClientManager.getInstance().isClientSelectable() && ClientManager.getInstance().getCurrentClient().isUseMinBalanceForBonus();
        double debt = getDebtAmount();
        double limit = getLimitAmount();
        // Gaps up to 0.005 count as none, so a limit of 100 with a debt of 99.996 gives false.
        double ACCURACY = 0.005;
        return hasLimit && (limit - debt) > ACCURACY;
    }

    public static boolean isServiceFree() {
        return ClientManager.getInstance().isClientSelectable() && ClientManager.getInstance().getCurrentClient().isUseMaxBonusSum();
    }

    /**
     * True for account payment, or for any positive paid sum even without account payment.
     */
    public static boolean hasAnyPayment() {
        double paidSum = getPaidSum();
        return hasAccountPayment() || paidSum > 0;
    }

    public static boolean isOverpaid() {
        double paidSum = getPaidSum();
        double credit = getCreditAmount();
        return hasDebtFlag() && paidSum > credit;
    }

    public static boolean hasAccountPayment() {
        return ClientManager.getInstance().isClientSelectable() &&
                ClientManager.getInstance().getCurrentClient().isUseCashless();
    }

    public static boolean hasUnderpayment() {
        boolean hasFullPrice = ClientManager.getInstance().isClientSelectable() && ClientManager.getInstance().getCurrentClient().isUseMinBalanceForCashless();
        double paidSum = getPaidSum();
        double fullPrice = getFullPrice();
        // A full price of 100 with 99.99 paid leaves 0.01, which is above the accuracy, so the
        // result is true.
        double ACCURACY = 0.005;
        return hasFullPrice && (fullPrice - paidSum) > ACCURACY;
    }

    public static boolean hasDebtFlag() {
        return ClientManager.getInstance().isClientSelectable() &&
                ClientManager.getInstance().getCurrentClient().isUseMinBalance();
    }
}
