/*
 * Combines PaymentManager options, PaymentSettings and BalanceCalculator into yes/no answers about
 * paying by card, changing the account, pending payment and whether the current order counts as
 * paid. The order checks read the current order from OrderManager and match its status string.
 */
package ru.zenrenix.taxophone.payment.flow;

import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.payment.cache.BalanceCalculator;
import ru.zenrenix.taxophone.payment.cache.PaymentSettings;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

public class PaymentGate {

    /**
     * All four conditions must hold, so the card confirmation setting being on rules out card
     * payment whatever the options say.
     */
    public static boolean canPayByCard() {
        return PaymentManager.getInstance().getPaymentOptions().isBindingAllowed()
                && !PaymentSettings.isCardConfirmationRequired()
                && PaymentManager.getInstance().getPaymentOptions().isCardPaymentAvailable()
                && PaymentManager.getInstance().getPaymentOptions().isCardPaymentAllowed();
    }

    public static boolean canChangeAccount() {
        return PaymentManager.getInstance().getPaymentOptions().isBindingAllowed()
                && !PaymentSettings.isCardConfirmationRequired()
                && !PaymentManager.getInstance().getPaymentOptions().isCashOnly();
    }

    /**
     * Pending when the options require card or account payment and card payment is not blocked by
     * a required bonus payment.
     */
    public static boolean isPaymentPending() {
        return !isCardPaymentBlocked()
                && (PaymentManager.getInstance().getPaymentOptions().isCardPaymentRequired()
                    || PaymentManager.getInstance().getPaymentOptions().isAccountPaymentRequired());
    }

    /**
     * No order means not paid. "pay_type_defined" and "finished" count as paid outright, while
     * "calc_completed" counts only when PaymentManager reports that no payment is required.
     */
    public static boolean isOrderPaid() {
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return false;
        }
        return "pay_type_defined".equals(order.getStatus())
                || "finished".equals(order.getStatus())
                || isCalcCompleted();
    }

    private static boolean isCalcCompleted() {
        Order order = OrderManager.getInstance().getOrder();
        return order != null && "calc_completed".equals(order.getStatus())
                && PaymentManager.getInstance().isNoPaymentRequired();
    }

    /**
     * Blocked when card payment is available and BalanceCalculator finds that the client's bonus
     * debt requires a payment.
     */
    public static boolean isCardPaymentBlocked() {
        return PaymentManager.getInstance().getPaymentOptions().isCardPaymentAvailable()
                && BalanceCalculator.hasPaymentRequired();
    }

}
