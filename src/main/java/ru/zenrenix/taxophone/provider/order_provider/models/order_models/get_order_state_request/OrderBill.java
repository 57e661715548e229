/*
 * Maps the bill of an order from JSON: the total sum, its split into bonus, bank card, cashless
 * and cash parts, the trip distance and time, and flags telling how the client paid. Gson fills
 * every field. Setters let code overwrite the amounts and trip values, and the alias getters at
 * the end expose the same fields under other names.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

public class OrderBill {

    /**
     * The four part sums and the total are stored independently; nothing here checks that the
     * parts add up to the total.
     */
    @SerializedName("bonus_sum")
    private double bonusSum;

    @SerializedName("bank_card_sum")
    private double bankCardSum;

    @SerializedName("cashless_sum")
    private double cashlessSum;

    @SerializedName("cash_sum")
    private double cashSum;

    @SerializedName("sum")
    private double sum;

    @SerializedName("trip_distance")
    private double tripDistance;

    @SerializedName("trip_time")
    private long tripTime;

    /**
     *	признак безналичного заказа
     */
    @SerializedName("cashless")
    private boolean cashless;

    /**
     * These payment flags, like cashless, have no setters, so they only ever hold what the JSON
     * carried, or false when a key is absent.
     */
    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;

    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;


    public double getBankCardSum() {
        return bankCardSum;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getSum() {
        return sum;
    }

    public double getTripDistance() {
        return tripDistance;
    }

    public long getTripTime() {
        return tripTime;
    }

    public boolean isCashless() {
        return cashless;
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }

    public boolean isClientUseBonus() {
        return clientUseBonus;
    }

    public void setBankCardSum(double bankCardSum) {
        this.bankCardSum = bankCardSum;
    }

    public void setBonusSum(double bonusSum) {
        this.bonusSum = bonusSum;
    }

    public void setCashSum(double cashSum) {
        this.cashSum = cashSum;
    }

    public void setCashlessSum(double cashlessSum) {
        this.cashlessSum = cashlessSum;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public void setTripDistance(double tripDistance) {
        this.tripDistance = tripDistance;
    }

    public void setTripTime(long tripTime) {
        this.tripTime = tripTime;
    }

    /**
     * Order keeps these values under its own names: the trip time as its estimated time, the sum
     * as its price and the trip distance as its rate; the cashless flag marks a reserved payment
     * and the bonus flag a VIP client.
     */
    public long getEstimatedTime() {
        return tripTime;
    }

    /**
     * Same value as getSum.
     */
    public double getPrice() {
        return sum;
    }

    /**
     * Returns the trip distance as is; no division by time or sum takes place.
     */
    public double getRate() {
        return tripDistance;
    }

    public boolean isReserved() {
        return cashless;
    }

    public boolean isVip() {
        return clientUseBonus;
    }
}
