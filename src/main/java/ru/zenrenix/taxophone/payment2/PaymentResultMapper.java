/*
 * Function used by PaymentApi.pollUntilConfirmed that records each payment in PaymentCache and
 * passes it on unchanged; the cache keys use the current order's id, not the payment's own order
 * id.
 */
package ru.zenrenix.taxophone.payment2;

import ru.zenrenix.taxophone.payment.cache.PaymentCache;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;

public final class PaymentResultMapper implements io.reactivex.functions.Function<Object, CardPayment> {

    public static final PaymentResultMapper INSTANCE = new PaymentResultMapper();

    private PaymentResultMapper(){}

    @Override
    public final CardPayment apply(Object o) throws Exception {
        // Any input that is not a CardPayment fails here with ClassCastException. A not-exist
        // payment changes no cache entry, and a failed one clears the cached id and the
        // in-progress flag.
        CardPayment payment = (CardPayment) o;

        if (!payment.isNotExist()) {
            if (!payment.isFailed()) {
                PaymentCache.saveCachedPaymentId(PaymentApi.getOrderId(), payment.getId());
            } else {
                PaymentCache.removeCachedPaymentId(PaymentApi.getOrderId());
                PaymentCache.removeCardPaymentInProgress(PaymentApi.getOrderId());
            }
        }

        return payment;
    }
}
