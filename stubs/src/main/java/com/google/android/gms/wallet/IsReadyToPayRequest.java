/*
 * Stand-in for com.google.android.gms.wallet.IsReadyToPayRequest (play-services-wallet is not
 * served to this build): keeps the request JSON.
 */
package com.google.android.gms.wallet;

public class IsReadyToPayRequest {
    private final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String isReadyToPayRequestJson) {
        return new IsReadyToPayRequest(isReadyToPayRequestJson);
    }

    public String toJson() {
        return json;
    }
}
