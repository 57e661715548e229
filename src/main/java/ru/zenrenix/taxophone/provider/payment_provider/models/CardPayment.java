/*
 * Holds one card payment as a status string plus amount, commission, currency, card and order
 * details, all filled through setters. Every query method works from the status. isProcessed
 * treats a fixed list of in-progress statuses as unfinished, while the other is* checks each
 * compare against a single value and give false for a null status. createNotExist builds a
 * placeholder whose status is "not_exist" and whose other fields stay null. toString prints only
 * the order, status and money fields.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

public class CardPayment {
    private String id;
    private String status;
    private String amount;
    private String commission;
    private String currency;
    private String cardNumber;
    private String cardBrand;
    private String orderId;

    /**
     * Placeholder for a payment that could not be found; isNotExist is true for it, and
     * isProcessed is also true, since "not_exist" is outside the in-progress list.
     */
    public static CardPayment createNotExist() {
        CardPayment card = new CardPayment();
        card.status = "not_exist";

        return card;
    }

    /**
     * True for any non-null status outside the six listed, so "failed", "not_exist" or an unknown
     * value give true. "holded" or "success" give false, and so does a null status.
     */
    public boolean isProcessed() {
        return status != null
                && !status.equals("created")
                && !status.equals("pending")
                && !status.equals("waiting_confirm")
                && !status.equals("waiting_order_end")
                && !status.equals("holded")
                && !status.equals("success");
    }

    public String getCommission() {
        return commission;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public boolean isFailed() {
        return status != null && status.equals("failed");
    }

    public boolean isNotExist() {
        return status != null && status.equals("not_exist");
    }

    public boolean isPending() {
        return status != null && status.equals("pending");
    }

    public boolean isSuccess() {
        return status != null && status.equals("success");
    }

    /**
     * Covers only the two earliest states; "waiting_confirm" gives false here although isProcessed
     * still treats it as unfinished.
     */
    public boolean isCreatedOrPending() {
        return status != null && (status.equals("created") || status.equals("pending"));
    }

    public boolean isWaitingConfirm() {
        return status != null && status.equals("waiting_confirm");
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setFinished(String finished) {
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public void setExpiry(String expiry) {
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPaymentSystems(String paymentSystems) {
    }


    public void setDescription(String description) {
    }

    public void setCreated(String created) {
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Null and empty fields both print as the word null, so a fresh instance prints "orderId =
        // null, status = null, ..."; card number and brand are not printed.
        return "CardPayment: "
                + "orderId = " + (!TextUtils.isEmpty(orderId) ? orderId : "null") + ", "
                + "status = " + (!TextUtils.isEmpty(status) ? status : "null") + ", "
                + "amount = " + (!TextUtils.isEmpty(amount) ? amount : "null") + ", "
                + "commission = " + (!TextUtils.isEmpty(commission) ? commission : "null") + ", "
                + "currency = " + (!TextUtils.isEmpty(currency) ? currency : "null");
    }
}
