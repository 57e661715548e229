/*
 * Gson shape of a transaction as the server returns it: a type, an id and a nested attributes
 * object carrying every other value as a string. The package-private getters serve
 * GpayTransaction's constructor and read straight from attributes, so each of them needs
 * attributes to be non-null. Only id can be set from outside the package.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class GpayTransactionResponse {
    @SerializedName("type")
    private String type;
    @SerializedName("id")
    private String id;
    @SerializedName("attributes")
    private Attributes attributes;

    /**
     * Reads the top-level id, not one inside attributes, so it works even when attributes is
     * absent.
     */
    String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returned as the raw string; GpayTransaction parses it into a double.
     */
    String getAmount() {
        return attributes.amount;
    }

    String getCardId() {
        return attributes.cardId;
    }

    String getCommission() {
        return attributes.commission;
    }

    String getCurrency() {
        return attributes.currency;
    }

    String getDescription() {
        return attributes.description;
    }

    String getStatus() {
        return attributes.status;
    }

    String getCreated() {
        return attributes.created;
    }

    String getFinished() {
        return attributes.finished;
    }

    String getPaymentSystems() {
        return attributes.paymentSystems;
    }

    /**
     * Matches the nested "attributes" JSON object; any key missing from the JSON leaves its field
     * null.
     */
    @Keep
    private class Attributes {
        @SerializedName("created")
        private String created;
        @SerializedName("payment_systems")
        private String paymentSystems;
        @SerializedName("status")
        private String status;
        @SerializedName("description")
        private String description;
        @SerializedName("comission")
        private String commission;
        @SerializedName("currency")
        private String currency;
        @SerializedName("card_id")
        private String cardId;
        @SerializedName("amount")
        private String amount;
        @SerializedName("finished")
        private String finished;
    }
}
