/*
 * Stand-in for com.google.android.gms.wallet.PaymentsClient (play-services-wallet is not served to
 * this build; there is no Google Pay billing service here). isReadyToPay answers false and
 * loadPaymentData gives no payment, unless a test has set an answer with the *ForTests setters.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private static boolean readyToPayForTests;
    private static String paymentDataJsonForTests;

    private final Wallet.WalletOptions options;

    PaymentsClient(Wallet.WalletOptions options) {
        this.options = options;
    }

    /** For tests only: the answer isReadyToPay gives (false unless set). */
    public static void setReadyToPayForTests(boolean ready) {
        readyToPayForTests = ready;
    }

    /** For tests only: the PaymentData JSON loadPaymentData gives (none unless set; null clears). */
    public static void setPaymentDataJsonForTests(String paymentDataJson) {
        paymentDataJsonForTests = paymentDataJson;
    }

    /**
     * The request is ignored here, while the library's answer depends on the payment methods it
     * allows.
     */
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(readyToPayForTests);
    }

    /**
     * Fails with "Google Pay is not available" (AutoResolveHelper then answers RESULT_CANCELED), or
     * gives the payment a test has set.
     */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (paymentDataJsonForTests == null) {
            return Tasks.forException(new IllegalStateException("Google Pay is not available"));
        }
        return Tasks.forResult(PaymentData.fromJson(paymentDataJsonForTests));
    }
}
