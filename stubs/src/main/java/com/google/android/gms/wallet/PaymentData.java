/*
 * Stand-in for com.google.android.gms.wallet.PaymentData (play-services-wallet is not served to
 * this build): the payment JSON, carried in the activity result Intent. The stand-in
 * PaymentsClient gives none unless a test has set one.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

public class PaymentData implements AutoResolvableResult {
    static final String EXTRA_PAYMENT_DATA_JSON = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData fromJson(String paymentDataJson) {
        return new PaymentData(paymentDataJson);
    }

    /** The payment in an activity result Intent, or null when there is none. */
    public static PaymentData getFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_PAYMENT_DATA_JSON)) {
            return null;
        }
        return new PaymentData(data.getStringExtra(EXTRA_PAYMENT_DATA_JSON));
    }

    public String toJson() {
        return json;
    }

    @Override
    public void putIntoIntent(Intent data) {
        data.putExtra(EXTRA_PAYMENT_DATA_JSON, json);
    }
}
