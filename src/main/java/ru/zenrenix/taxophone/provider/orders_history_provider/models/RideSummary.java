/*
 * Summarizes how a finished trip was paid and how long and far it went. The amounts, duration and
 * distance are fixed in the constructor, which also derives paymentType from them once; nothing
 * changes them afterwards. The formatting getters build display text through NumberFormatUtils and
 * the application's string resources. Several methods are aliases that return the same values
 * under other names.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.NumberFormatUtils;

public class RideSummary implements Serializable {
    private double totalCost;
    private double cashAmount;
    private double cashlessAmount;
    private double bonusAmount;
    private double cardAmount;
    private long durationSeconds;
    private double distance;
    private String paymentType;
    private String paymentLabel;

    public RideSummary(double totalCost, double cashAmount, double cashlessAmount, double bonusAmount, double cardAmount, long durationSeconds, double distance) {
        this.totalCost = totalCost;
        this.cashAmount = cashAmount;
        this.cashlessAmount = cashlessAmount;
        this.bonusAmount = bonusAmount;
        this.cardAmount = cardAmount;
        this.durationSeconds = durationSeconds;
        this.distance = distance;
        updatePaymentType();
    }

    /**
     * Priority order: any card amount gives card, then cash and cashless together, then cashless
     * alone, else cash; the bonus amount plays no part. Example: cash 100, cashless 50 and card 0
     * give cashless_n_cash; a card amount of 10 gives card whatever the rest; all zero gives cash.
     */
    private void updatePaymentType() {
        if (cardAmount > 0.0) {
            paymentType = "card";
        } else if (cashAmount > 0 && cashlessAmount > 0) {
            paymentType = "cashless_n_cash";
        } else if (cashlessAmount > 0) {
            paymentType = "cashless";
        } else {
            paymentType = "cash";
        }
    }

    public double getBonusAmount() {
        return bonusAmount;
    }

    public double getCardAmount() {
        return cardAmount;
    }

    public double getCashAmount() {
        return cashAmount;
    }

    public double getCashlessAmount() {
        return cashlessAmount;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getPaymentLabel() {
        return paymentLabel;
    }

    public double getTotalCost() {
        return totalCost;
    }

    public double getDistance() {
        return distance;
    }

    public String getFormattedDistance() {
        // The number is formatted first, and the unit text is added by a second call.
        String formattedNumber = NumberFormatUtils.formatWithPattern(distance);
        return NumberFormatUtils.formatDistanceWithUnit(formattedNumber);
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    public String getFormattedDuration() {
        // Hours are whole hours, minutes are the remainder, and leftover seconds are dropped: 3725
        // s gives 1 h 2 min, and 59 s gives 0 min.
        long hours = TimeUnit.SECONDS.toHours(durationSeconds);
        long minutes = TimeUnit.SECONDS.toMinutes(durationSeconds) - TimeUnit.SECONDS.toHours(durationSeconds) * 60;

        if (hours == 0) {
            // Reads resources through the TaxophoneApplication instance, so the application must
            // be running.
            return TaxophoneApplication.instance().getString(R.string.time_minutes_abbr, minutes);
        } else {
            return TaxophoneApplication.instance().getString(R.string.time_hours_minutes_abbr, hours, minutes);
        }
    }

    public double getCost() {
        return totalCost;
    }

    public double getBonuses() {
        return bonusAmount;
    }

    /**
     * Bonuses held before the trip was paid.
     */
    public double getPreAuthBonus() {
        // Returns bonusAmount, the same value as getBonuses and getBonusAmount.
        return bonusAmount;
    }

    public String getCardId() {
        // Returns paymentLabel, not a separate card field.
        return paymentLabel;
    }

    public String getTripTime() {
        return getFormattedDuration();
    }

    public String getTripDistance() {
        return getFormattedDistance();
    }
}
