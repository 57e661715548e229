/*
 * Holds an order's summary data: addresses, stops, note, payment method, tariff name, comment,
 * requirement states and rating. The fields are set one by one, and isEmpty judges whether the
 * main ones hold anything.
 */
package ru.zenrenix.taxophone.order2;

import android.text.TextUtils;

import java.util.List;

import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;

public class OrderSummary {

    private String sourceAddress;
    private String destinationAddress;
    private String note;
    private String paymentMethod;
    private String tariffName;
    private String comment;
    private List<AddressAfterCreating> stops;
    private List<RequirementState> options;
    /**
     * isEmpty treats zero as no rating.
     */
    private int rating;


    public List<AddressAfterCreating> getStops() {
        return stops;
    }

    public String getTariffName() {
        return tariffName;
    }

    public int getRating() {
        return rating;
    }

    public String getNote() {
        return note;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public List<RequirementState> getOptions() {
        return options;
    }

    /**
     * True when source, destination and comment are null or empty, rating is 0 and there are no
     * stops. Note, payment method, tariff name and options are ignored, so a summary holding only
     * a tariff name still counts as empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(sourceAddress)
                && TextUtils.isEmpty(destinationAddress)
                && TextUtils.isEmpty(comment)
                && rating == 0
                && (stops == null || stops.isEmpty());
    }

    public void setStops(List<AddressAfterCreating> stops) {
        this.stops = stops;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public void setTariffName(String tariffName) {
        this.tariffName = tariffName;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setOptions(List<RequirementState> options) {
        this.options = options;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

}
