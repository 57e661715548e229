/*
 * Keeps the detail data of one past order that is loaded after the history list itself: crew
 * group, crew and driver ids, rating, comment, client name, feedback, payment summary and the
 * requirement states the order used. OrdersHistoryItem holds an instance and reads it through its
 * own null-checked accessors. Java serialization stores every field except crewInfo, which is
 * transient.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import java.io.Serializable;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.CrewInfo;

/**
 * Every non-transient field value must itself be serializable, otherwise writing the object throws
 * NotSerializableException.
 */
public class HistoryItemDetails implements Serializable {

    /**
     * A value of 0 makes OrdersHistoryItem.getCrewGroup fall back to a default crew type.
     */
    private int crewGroupId;
    /**
     * Used together with driverId to look up the crew through OrdersHistoryManager.
     */
    private int crewId;
    private int driverId;
    private int rating;
    private String comment;
    private String clientName;
    private Feedback feedback;
    private RideSummary paymentOptions;
    /**
     * Compared against the requirement catalog by OrdersHistoryItem.getRequirementsList.
     */
    private List<RequirementState> requirements;

    public int getRating() {
        return rating;
    }

    public String getClientName() {
        return clientName;
    }

    public String getComment() {
        return comment;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public int getCrewId() {
        return crewId;
    }

    public int getDriverId() {
        return driverId;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public RideSummary getPaymentOptions() {
        return paymentOptions;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    public void setPaymentOptions(RideSummary paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    public void setRequirements(List<RequirementState> requirements) {
        this.requirements = requirements;
    }

    /**
     * The crew group code the status text of a default crew type is looked up by.
     */
    public int getStateCode() {
        // Same value as getCrewGroupId.
        return crewGroupId;
    }

    // Crew data of the order state; not serializable, so it is not kept with the history item.
    private transient CrewInfo crewInfo;

    public CrewInfo getCrewInfo() {
        // Null after the details are restored by deserialization, until it is set again.
        return crewInfo;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }
}
