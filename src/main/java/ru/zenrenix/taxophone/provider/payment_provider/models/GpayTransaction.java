/*
 * Client-side record of a Google Pay transaction, built from a GpayTransactionResponse or restored
 * by Gson from a stored JSON string. Only amount, card_id, comission, currency and id are
 * serialized. The transient fields are filled only by the response constructor, so a copy restored
 * through Gson with transient fields excluded keeps them null. EMPTY_TRAN is a single shared
 * instance with every field at its default.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class GpayTransaction {
    @SerializedName("amount")
    private double amount;
    @SerializedName("card_id")
    private String cardId;
    /**
     * The JSON key is written "comission" here and in GpayTransactionResponse, so both sides must
     * keep that spelling to match.
     */
    @SerializedName("comission")
    private String commission;
    @SerializedName("currency")
    private String currency;
    private transient String created;
    private transient String description;
    private transient String finished;
    @SerializedName("id")
    private String id;
    private transient String paymentSystems;
    private transient String status;

    public GpayTransaction(GpayTransactionResponse response) {
        // A null response leaves every field null and amount at 0.0.
        if (response != null) {
            id = response.getId();
            cardId = response.getCardId();
            // The amount arrives as a string: "150.50" becomes 150.5, while an unparsable or
            // missing value leaves amount at 0.0 without raising an error.
            try {
                amount = Double.parseDouble(response.getAmount());
            } catch (NumberFormatException | NullPointerException e) {
                // Empty Catch
            }
            commission = response.getCommission();
            currency = response.getCurrency();
            description = response.getDescription();
            status = response.getStatus();
            created = response.getCreated();
            finished = response.getFinished();
            paymentSystems = response.getPaymentSystems();
        }
    }

    /**
     * No-argument constructor used for EMPTY_TRAN; Gson can also use it when restoring an instance
     * from JSON.
     */
    private GpayTransaction() {
    }

    public double getAmount() {
        return amount;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCommission() {
        return commission;
    }

    public String getCreated() {
        return created;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getFinished() {
        return finished;
    }

    public String getId() {
        return id;
    }

    public String getPaymentSystems() {
        return paymentSystems;
    }

    public String getStatus() {
        return status;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * One shared instance, so changing its id through setId changes it for every holder.
     */
    public static final GpayTransaction EMPTY_TRAN = new GpayTransaction();
}
