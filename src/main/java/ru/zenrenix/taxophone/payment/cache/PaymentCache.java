/*
 * Stores per-order payment choices in AppPreferences: the selected payment type, selected card id,
 * bonus use, a Google Pay transaction, a card-payment-in-progress flag and a cached payment id.
 * Every key is a fixed prefix joined with an order id and the checked VTM group name, and some
 * keys also append the active client id. The group name and the current order id live in two
 * static fields that refreshAccountKey and refreshOrderId overwrite. The key builders read those
 * fields, so the public methods refresh them before building a key. Without a group name, methods
 * write nothing, or return null, false or cash.
 */
package ru.zenrenix.taxophone.payment.cache;

import android.text.TextUtils;

import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.preferences.AppPreferences;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

public class PaymentCache {

    /**
     * Payment type values that are both stored and returned by resolvePaymentType; any other
     * stored value counts as no choice.
     */
    private static final String CARD = "card";
    private static final String CASH = "cash";
    private static final String GOOGLE_PAY = "gPay";
    private static final String CASHLESS = "cashless";
    private static final String CASH_AND_CASHLESS = "cashless_n_cash";

    /**
     * Shared state, overwritten on each refresh. The key builders read these fields directly, so a
     * key built before refreshAccountKey holds whatever name was read last, or the text "null"
     * before the first read.
     */
    private static String accountKey;
    private static String orderId;

    /**
     * Stores the transaction under the current order; nothing is written without a group name, or
     * with a null or empty transaction.
     */
    public static void saveGpayTran(String gpayTran) {
        if (refreshAccountKey() && refreshOrderId() && !TextUtils.isEmpty(gpayTran)) {
            final String key = gpayTranKey(orderId);
            AppPreferences.putString(key, gpayTran);
        }
    }

    /**
     * Reloads the group name into accountKey and reports whether it is usable; callers skip
     * storage when it is null or empty.
     */
    private static boolean refreshAccountKey() {
        accountKey = VtmGroupManager.getInstance().getCheckedGroupName();
        return !TextUtils.isEmpty(accountKey);
    }

    /**
     * Sets orderId to the current order's id, or to "0" when there is no order, so every key made
     * without an order shares the id "0".
     */
    private static boolean refreshOrderId() {
        Order order = OrderManager.getInstance().getOrder();
        orderId = order == null ? "0" : String.valueOf(order.getId());
        return !TextUtils.isEmpty(orderId);
    }

//===== SETTERS ==========================================
    public static void setSelectedCardId(String id) {
        // Saved under the current order and group, for example key "selected_card_id42groupA" for
        // order 42 and group "groupA".
        if (refreshAccountKey() && refreshOrderId()) {
            final String key = selectedCardIdKey(orderId);
            AppPreferences.putString(key, id);
        }
    }

    /**
     * Clears the selections stored for the current order through clearOrderSelection.
     */
    public static void clearSelection() {
        if (refreshOrderId()) {
            clearOrderSelection(orderId);
        }
    }

    /**
     * The flag is keyed by the given order id and the group only, with no client id, and it stays
     * set until removeCardPaymentInProgress.
     */
    public static void setCardPaymentInProgress(long id) {
        if (refreshAccountKey()) {
            final String key = cardPaymentKey(id);
            AppPreferences.putBoolean(key, true);
        }
    }

    public static void setBonusesSelected(boolean isSelected) {
        if (refreshAccountKey() && refreshOrderId()) {
            final String key = bonusesSelectedKey(orderId);
            AppPreferences.putBoolean(key, isSelected);
        }
    }

    public static void setSelectedPaymentType(String id) {
        // The client id is read before the refreshes and is 0 unless clients are selectable and
        // one is current. For client 7, order 42 and group "groupA", the choice lands under
        // "selected_payment_type42groupA7".
        final int clientId = getActiveServiceId();
        if (refreshAccountKey() && refreshOrderId()) {
            final String key = selectedPaymentKey(orderId, clientId);
            AppPreferences.putString(key, id);
        }
    }

    /**
     * Keyed by the given order id rather than the current one; PaymentResultMapper passes the
     * current order's id here.
     */
    public static void saveCachedPaymentId(long orderId, String paymentId) {
        if (refreshAccountKey()) {
            final String key = cachedPaymentIdKey(orderId);
            AppPreferences.putString(key, paymentId);
        }
    }

//===== REMOVERS ==========================================
    public static void clearOrderSelection(String orderId) {
        // Removes, for the given order, the payment type of the active client, the card id, the
        // bonus flag and two forms of the Google Pay key; the second form appends the client id
        // once more.
        if (refreshAccountKey()) {
            final int clientId = getActiveServiceId();
            AppPreferences.remove(selectedPaymentKey(orderId, clientId));
            AppPreferences.remove(selectedCardIdKey(orderId));
            AppPreferences.remove(bonusesSelectedKey(orderId));
            AppPreferences.remove(gpayTranKey(orderId) + getActiveServiceId());
            AppPreferences.remove(gpayTranKey(orderId));
        }
    }

    /**
     * Removes the type stored for the given client under order "0", which is the id used when
     * there is no order.
     */
    public static void removeSelectedPaymentType(int clientId) {
        if (refreshAccountKey()) {
            final String key = selectedPaymentKey("0", clientId);
            AppPreferences.remove(key);
        }
    }

    /**
     * The argument takes the order id's place in the key, matching the keys written by
     * saveCachedPaymentId.
     */
    public static void removeCachedPaymentId(long paymentId) {
        if (refreshAccountKey()) {
            final String key = cachedPaymentIdKey(paymentId);
            AppPreferences.remove(key);
        }
    }

    public static void removeSelectedCardId(String orderId) {
        if (!TextUtils.isEmpty(orderId) && refreshAccountKey()) {
            // the key is built from the last refreshed order id, not from the argument
            final String key = selectedCardIdKey(PaymentCache.orderId);
            AppPreferences.remove(key);
        }
    }

    /**
     * Clears the in-progress flag; PaymentResultMapper calls this when a payment fails.
     */
    public static void removeCardPaymentInProgress(long orderId) {
        if (refreshAccountKey()) {
            final String key = cardPaymentKey(orderId);
            AppPreferences.remove(key);
        }
    }

    /**
     * Does nothing for a null or empty order id.
     */
    public static void removeGpayTran(String orderId) {
        if (!TextUtils.isEmpty(orderId) && refreshAccountKey()) {
            final String key = gpayTranKey(orderId);
            AppPreferences.remove(key);
        }
    }

//===== GETTERS ==========================================
    public static String getGpayTran(String orderId) {
        // The key comes from the argument, which hides the static orderId; the order refresh only
        // updates that shared field. Returns null without a group name.
        if (refreshAccountKey() && refreshOrderId()) {
            final String key = gpayTranKey(orderId);
            return AppPreferences.getString2(key);
        } else {
            return null;
        }
    }

    /**
     * Reads the card id for any order under the current group name.
     */
    public static String getSelectedCardIdFor(String orderId) {
        if (refreshAccountKey()) {
            final String key = selectedCardIdKey(orderId);
            return AppPreferences.getString2(key);
        } else {
            return null;
        }
    }

    public static String getSelectedCardId() {
        return (refreshOrderId()) ? getSelectedCardIdFor(orderId) : null;
    }

    /**
     * Builds the key from an explicit account id instead of the checked group, so it reads no
     * shared state and needs no refresh. Returns null if either argument is null or empty.
     */
    public static String getSelectedCardIdForOrder(String orderId, String accountId) {
        if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(accountId)) {
            return null;
        } else {
            final String key = selectedCardIdKey(orderId, accountId);
            return AppPreferences.getString2(key);
        }
    }

    public static String getSelectedPaymentType() {
        final int clientId = getActiveServiceId();
        return getSelectedPaymentTypeFor(clientId);
    }

    /**
     * Same lookup as getSelectedPaymentType, but for a given order rather than the current one.
     */
    public static String getPaymentTypeFor(String orderId) {
        final int clientId = getActiveServiceId();
        return resolvePaymentType(orderId, clientId);
    }

    private static String getSelectedPaymentTypeFor(int clientId) {
        // Cash is the answer when the order id is unusable.
        return (refreshOrderId()) ? resolvePaymentType(orderId, clientId) : CASH;
    }

    /**
     * For group "groupA", order 42 and individual client 7, an empty
     * "selected_payment_type42groupA7" leads to a read of "selected_payment_type42groupA0".
     */
    private static String resolvePaymentType(String orderId, int clientId) {
        if (refreshAccountKey()) {
            final String paymentTypeKey = selectedPaymentKey(orderId, clientId);
            String paymentType = AppPreferences.getString2(paymentTypeKey);

            if (TextUtils.isEmpty(paymentType)) {
                final ClientInfo clientInfo = ClientManager.getInstance().findClientById(clientId);

                // individual clients fall back to the value stored under client id 0
                if (clientInfo != null && clientInfo.getClientType().equals(ClientInfo.ClientType.INDIVIDUAL)) {
                    final String individualKey = selectedPaymentKey(orderId, 0);
                    paymentType = AppPreferences.getString2(individualKey);
                }
            }

            // The value must not be null here, since a switch on a null String throws
            // NullPointerException. An empty or unknown value goes to default, which picks
            // cashless when BalanceCalculator allows paying, else Google Pay when PaymentManager
            // allows payment for the order, else cash.
            switch (paymentType) {
                case GOOGLE_PAY:
                    return GOOGLE_PAY;
                case CARD:
                    return CARD;
                case CASH:
                    return CASH;
                case CASHLESS:
                    return CASHLESS;
                case CASH_AND_CASHLESS:
                    return CASH_AND_CASHLESS;
                default:
                    return BalanceCalculator.isPayAvailable() ? CASHLESS
                            : PaymentManager.getInstance().isPaymentAllowedForOrder() ? GOOGLE_PAY : CASH;
            }
        } else {
            // Without a group name the type is cash.
            return CASH;
        }
    }

    public static boolean isCardPaymentInProgress(long orderId) {
        if (refreshAccountKey()) {
            final String key = cardPaymentKey(orderId);
            // A flag that was never stored reads as false.
            return AppPreferences.getBooleanOrDefault(key, false);
        } else {
            return false;
        }
    }

    public static boolean isBonusesSelected() {
        return (refreshOrderId()) ? isBonusesSelectedFor(orderId) : false;
    }

    public static boolean isBonusesSelectedFor(String orderId) {
        if (refreshAccountKey()) {
            final String key = bonusesSelectedKey(orderId);
            return AppPreferences.getBoolean2(key);
        } else {
            return false;
        }
    }

    public static String getCachedPaymentId(long orderId) {
        if (refreshAccountKey()) {
            final String key = cachedPaymentIdKey(orderId);
            return AppPreferences.getString2(key);
        } else {
            return null;
        }
    }

    /**
     * Writes false under the order "0" key of the current group, not under the current order's
     * key.
     */
    public static void clearBonusesSelection() {
        if (refreshAccountKey() && refreshOrderId()) {
            AppPreferences.putBoolean(bonusesSelectedKey("0"), false);
        }
    }

//===== private ===================================================================================

    private static String gpayTranKey(String orderId) {
        // Unlike most keys, this one reads the active client id itself, so the same order gives
        // different keys for different clients, for example "gpay_tran42groupA7".
        return "gpay_tran" + orderId + accountKey + getActiveServiceId();
    }

    private static String selectedCardIdKey(String orderId) {
        return "selected_card_id" + orderId + accountKey;
    }

    private static String selectedCardIdKey(String orderId, String accountId) {
        return "selected_card_id" + orderId + accountId;
    }

    private static String cardPaymentKey(long orderId) {
        return "card_payment_in_progress" + orderId + accountKey;
    }

    private static String bonusesSelectedKey(String orderId) {
        return "is_selected_bonuses" + orderId + accountKey;
    }

    private static String selectedPaymentKey(String orderId, int clientId) {
        return "selected_payment_type" + orderId + accountKey + clientId;
    }

    private static String cachedPaymentIdKey(long orderId) {
        return "cached_payment_id" + orderId + accountKey;
    }

    /**
     * Returns the current client's id only when clients are selectable and one is set, else 0;
     * resolvePaymentType uses 0 as the individual fallback.
     */
    private static int getActiveServiceId() {
        ClientInfo client = ClientManager.getInstance().getCurrentClient();
        return (ClientManager.getInstance().isClientSelectable() && client != null) ? client.getClientId() : 0;
    }
}
