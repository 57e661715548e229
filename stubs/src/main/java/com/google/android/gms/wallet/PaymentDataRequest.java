/*
 * Stand-in for com.google.android.gms.wallet.PaymentDataRequest (play-services-wallet is not served
 * to this build): keeps the request JSON.
 */
package com.google.android.gms.wallet;

public class PaymentDataRequest {
    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String paymentDataRequestJson) {
        return new PaymentDataRequest(paymentDataRequestJson);
    }

    public String toJson() {
        return json;
    }
}
