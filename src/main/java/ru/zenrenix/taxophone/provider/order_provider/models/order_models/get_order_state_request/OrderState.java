/*
 * Represents the state of one order as returned by the server and mapped by Gson: its lifecycle
 * state, times, route addresses, crew and crew track, bill, auto payment, feedback, chosen
 * requirement values, client data and chat counters. Most fields are read through plain getters,
 * and setters exist for a subset so code can build or patch a state object. The route helpers
 * derive the pickup and the destination from the addresses list: the first entry is the source,
 * and the last entry counts as the destination only when the list has at least two points.
 * getTotalSum and hasOrderTime turn missing data into 0 and false.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewStatus;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;

public class OrderState {

    /**
     * Each entry holds the value chosen for one order requirement; the list is null when the key
     * is missing.
     */
    @SerializedName("attribute_values")
    private List<RequirementState> attributeValues;

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @SerializedName("comment")
    private String comment;

    @SerializedName("create_time")
    private String createTime;

    /**
     * Two forms of the order time arrive; hasOrderTime looks only at the plain sourceTime string,
     * not at the ISO 8601 one.
     */
    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("source_time_iso8601")
    private String sourceTimeIso8601;

    @SerializedName("abort_reason")
    private String abortReason;

    @SerializedName("state")
    private String state;

    @SerializedName("crew_group")
    private int crewGroup;

    @SerializedName("order_id")
    private long orderId;

    private TimeZoneInfo orderDetails;

    @SerializedName("prior_to_current_before_minutes")
    private int priorToCurrentBeforeMinutes;

    @SerializedName("crew_info")
    private CrewInfo crewInfo;

    @SerializedName("crew_track")
    private CrewStatus crewTrack;

    @SerializedName("auto_payment")
    private AutoPaymentForState autoPayment;

    /**
     * Booleans and numeric counters declared from here on default to false or 0 when their keys
     * are absent.
     */
    @SerializedName("is_taxophone_order")
    private boolean isTaxophoneOrder;

    @SerializedName("is_prior")
    private boolean isPrior;

    @SerializedName("feedback")
    private Feedback feedback;

    @SerializedName("phone_to_dial")
    private String phoneToDial;

    @SerializedName("client_id")
    private int clientId;

    @SerializedName("client_type")
    private String clientType;

    @SerializedName("client_name")
    private String clientName;

    @SerializedName("bill")
    private OrderBill bill;

    @SerializedName("finish_time_iso8601")
    private String finishTimeIso8601;

    /**
     * Holds the count of the client's unread messages and the highest message id the driver has
     * read; both are 0 when absent.
     */
    @SerializedName("chat_client_unread_messages_count")
    private int chatClientUnreadMessagesCount;

    @SerializedName("chat_driver_max_read_message_id")
    private long chatDriverMaxReadMessageId;

    @SerializedName("client_can_chat_with_driver")
    private boolean clientCanChatWithDriver;

    @SerializedName("flight_number")
    private String flightNumber;

    @SerializedName("vtm_key")
    private String vtmKey;

    public boolean isClientCanChatWithDriver() {
        return clientCanChatWithDriver;
    }

    public boolean isPrior() {
        return isPrior;
    }

    public boolean isTaxophoneOrder() {
        return isTaxophoneOrder;
    }

    /**
     * Setters store the given references directly, so later changes to a passed list or bill show
     * through this object.
     */
    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setBill(OrderBill bill) {
        this.bill = bill;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setOrderDetails(TimeZoneInfo orderDetails) {
        this.orderDetails = orderDetails;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setAttributeValues(List<RequirementState> attributeValues) {
        this.attributeValues = attributeValues;
    }

    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public AutoPaymentForState getAutoPayment() {
        return autoPayment;
    }

    public OrderBill getBill() {
        return bill;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientType() {
        return clientType;
    }

    public String getComment() {
        return comment;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getCrewGroup() {
        return crewGroup;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public CrewStatus getCrewTrack() {
        return crewTrack;
    }

    /**
     * Returns null for a null or empty list; getSource and getOrderSource both go through here.
     */
    public AddressAfterCreating getFirstAddress() {
        if (addresses != null && addresses.size() > 0) {
            return addresses.get(0);
        }
        return null;
    }

    public TimeZoneInfo getOrderDetails() {
        return orderDetails;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public String getFinishTimeIso8601() {
        return finishTimeIso8601;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public long getChatDriverMaxReadMessageId() {
        return chatDriverMaxReadMessageId;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public int getPriorToCurrentBeforeMinutes() {
        return priorToCurrentBeforeMinutes;
    }

    public List<RequirementState> getAttributeValues() {
        return attributeValues;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getSourceTimeIso8601() {
        return sourceTimeIso8601;
    }

    public String getState() {
        return state;
    }

    public int getChatClientUnreadMessagesCount() {
        return chatClientUnreadMessagesCount;
    }

    /**
     * Declared after the methods, but Gson maps these the same as the fields above because field
     * order plays no part in mapping.
     */
    @SerializedName("payment_type")
    private String paymentType;

    @SerializedName("card_id")
    private String cardId;

    @SerializedName("card_name")
    private String cardName;

    public String getPaymentType() {
        return paymentType;
    }

    /**
     * The bill carries the split of the payment between cash, cashless, card and bonuses.
     */
    public OrderBill getPaymentDetails() {
        return bill;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCardName() {
        return cardName;
    }

    /**
     * A missing bill yields 0, so a zero total can mean either a free order or no bill at all.
     */
    public double getTotalSum() {
        return bill != null ? bill.getSum() : 0;
    }

    public AddressAfterCreating getSource() {
        return getFirstAddress();
    }

    public AddressAfterCreating getOrderSource() {
        return getFirstAddress();
    }

    /**
     * The last address of the route; null when the route has no second point.
     */
    public AddressAfterCreating getDestination() {
        // With three addresses this returns index 2; with exactly one address it returns null,
        // even though getFirstAddress returns that same point.
        if (addresses != null && addresses.size() > 1) {
            return addresses.get(addresses.size() - 1);
        }
        return null;
    }

    /**
     * A null sourceTime and a zero-length one both mean there is no order time.
     */
    public boolean hasOrderTime() {
        return sourceTime != null && !sourceTime.isEmpty();
    }
}
