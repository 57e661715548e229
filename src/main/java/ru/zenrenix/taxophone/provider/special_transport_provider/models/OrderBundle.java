/*
 * Represents one special transport bundle order, filled either by Gson from a list response or
 * from OrderDetails through the second constructor. Identity is the bundle id alone: equals and
 * hashCode use nothing else, so two objects with different times or states are equal when their
 * ids match. The time zone and requirements have no SerializedName, so Gson maps them by their
 * field names. State labels are localized strings looked up by the state's position in the enum.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import android.os.Build;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderDetails;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;

/**
 * Модель заказа спец.транспорта
 */
public class OrderBundle {
    @SerializedName("id")
    private long bundleId;
    @SerializedName("order_bundle_type_id")
    private int workTypeId;
    @SerializedName("state")
    private State state;
    @SerializedName("start_time_iso8601")
    private String startTime;
    @SerializedName("duration")
    private int duration;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    private TimeZoneInfo timeZone;
    private List<Requirement> requirements;

    /**
     * Indexed by State ordinal, so the entries must stay in the order NEW, CONFIRMED, COMPLETED. A
     * new State value needs a label here, or getStateName throws ArrayIndexOutOfBoundsException.
     * The array is built once when the class loads, so the application instance must exist by
     * then, and the strings stay in the locale active at that moment.
     */
    private static final String[] stateLabels = {
            TaxophoneApplication.instance().getString(R.string.special_transport_list_state_new),
            TaxophoneApplication.instance().getString(R.string.special_transport_list_state_confirmed),
            TaxophoneApplication.instance().getString(R.string.special_transport_list_state_completed),
    };

    /**
     * Lets Gson, and code that fills the object through setters, create an empty instance.
     */
    public OrderBundle() {

    }

    /**
     * A null OrderDetails gives an empty object. Only the first address item is kept, as a
     * one-element list, and the tariff becomes the time zone. Requirements are copied into a new
     * list, so later changes to the details' list do not reach this one.
     */
    public OrderBundle(OrderDetails orderDetails) {
        if (orderDetails != null) {
            this.bundleId = orderDetails.getId();

            if (orderDetails.getWorkType() != null) {
                this.workTypeId = orderDetails.getWorkType().getId();
            }

            this.startTime = orderDetails.getStartTimeIso();
            this.duration = orderDetails.getDuration();
            if (orderDetails.getFirstItem() != null) {
                this.addresses = new ArrayList<>();
                this.addresses.add(orderDetails.getFirstItem());
            }

            this.timeZone = orderDetails.getTariff();
            if (orderDetails.getRequirements() != null) {
                this.requirements = new ArrayList<>(orderDetails.getRequirements());
            }
        }
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public TimeZoneInfo getTimeZone() {
        return timeZone;
    }

    public int getDuration() {
        return duration;
    }

    public long getBundleId() {
        return bundleId;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    /**
     * Compares getClass rather than using instanceof, so a subclass instance never equals an
     * OrderBundle.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || object.getClass() != OrderBundle.class) {
            return false;
        }

        OrderBundle orderBundle = (OrderBundle) object;
        return this.bundleId == orderBundle.bundleId;
    }

    public String getStartTime() {
        return startTime;
    }

    public State getState() {
        return state;
    }

    /**
     * Returns an empty string when the state is unknown, for example when it was missing from the
     * JSON.
     */
    public String getStateName() {
        if (state != null) {
            return stateLabels[state.ordinal()];
        }
        return "";
    }

    /**
     * Hashes only the id, to agree with equals. From API 24, Long.hashCode mixes the high and low
     * 32 bits; below that, the cast keeps only the low 32 bits. The value can therefore differ
     * between API levels but stays consistent within one run.
     */
    @Override
    public int hashCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Long.hashCode(bundleId);
        }
        return (int) bundleId;
    }

    public int getWorkTypeId() {
        return workTypeId;
    }

    public boolean isNew() {
        return state != null && state == State.NEW;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setUnusedString(String unusedString) {
    }

    public void setTimeZone(TimeZoneInfo timeZone) {
        this.timeZone = timeZone;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setBundleId(long bundleId) {
        this.bundleId = bundleId;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setWorkTypeId(int workTypeId) {
        this.workTypeId = workTypeId;
    }

    @Keep
    public enum State {
        /**
         * Gson maps the lowercase JSON strings to these constants, and an unknown string leaves
         * the state null.
         */
        @SerializedName("new")
        NEW,
        @SerializedName("confirmed")
        CONFIRMED,
        @SerializedName("completed")
        COMPLETED
    }

    /**
     * Returns the same value as getBundleId.
     */
    public long getId() {
        return bundleId;
    }

    /**
     * The details of a bundle are the time zone its times are given in.
     */
    public TimeZoneInfo getDetails() {
        return timeZone;
    }

    public void setDetails(TimeZoneInfo details) {
        this.timeZone = details;
    }
}
