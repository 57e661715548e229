/*
 * Immutable holder of nine values: the constructor stores each one once in a final field and every
 * getter returns it as is, so a built set of values can't change while a request is in use.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The values of a Google Pay transaction request to the payment gateway, read from the app state
 * when the request is built (PaymentRequests).
 */
public class PaymentRequestParams {
    private final double amount;
    private final String vtmKey;
    private final String phone;
    private final String email;
    private final String payToken;
    private final String paymentSystem;
    private final String currency;
    private final String buildFlavor;
    private final long orderId;

    /**
     * Arguments are positional and six of them are Strings, so two swapped ones (phone and email,
     * say) still compile; keep each caller's order matched to this list.
     */
    public PaymentRequestParams(double amount, String vtmKey, String phone, String email, String payToken,
                                String paymentSystem, String currency, String buildFlavor, long orderId) {
        this.amount = amount;
        this.vtmKey = vtmKey;
        this.phone = phone;
        this.email = email;
        this.payToken = payToken;
        this.paymentSystem = paymentSystem;
        this.currency = currency;
        this.buildFlavor = buildFlavor;
        this.orderId = orderId;
    }

    public double getAmount() {
        return amount;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getPayToken() {
        return payToken;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public String getCurrency() {
        return currency;
    }

    public String getBuildFlavor() {
        return buildFlavor;
    }

    /**
     * The primitive field is boxed on return, so the result is never null; compare two results
     * with equals, not ==.
     */
    public Long getOrderId() {
        return orderId;
    }
}
