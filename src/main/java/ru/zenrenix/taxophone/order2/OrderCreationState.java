/*
 * Holds the values entered for an order that is being created, together with the server's error
 * data from the last creation attempt, so the form can be refilled and the failing field picked
 * out. Setters fill it, with OrderHelper.fillOrderState writing most of the fields, and getters
 * read it back. isEmpty reports whether anything beyond the default time has been set. Each
 * has...Error method tests the one error source carried by errorData.
 */
package ru.zenrenix.taxophone.order2;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderCreationState {

    private String orderNumber;
    private String clientPhone;
    private String sourceAddress;
    private String serviceName;
    private String comment;
    /**
     * Set at construction, so a fresh state has a non-null time, and setTime keeps that rule.
     */
    private Date time = new Date();
    private int crewGroupId;
    private List<Requirement> requirements;
    private List<AddressBeforeCreating> options;
    private boolean preorder;
    private boolean airport;
    private boolean returnTrip;
    private boolean cardPayment;
    /**
     * Null means no error. When it is set, its errorSource decides which single has...Error check
     * returns true.
     */
    private OrderForCreatingResponse.Data errorData;

    public OrderCreationState() {
    }

    public List<AddressBeforeCreating> getOptions() {
        return options;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOptions(List<AddressBeforeCreating> options) {
        this.options = options;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        // A null argument is replaced with the current time rather than stored, so getTime never
        // returns null; for example setTime(null) followed by getTime() yields the moment of that
        // setTime call.
        this.time = time == null ? new Date() : time;
    }

    public void setErrorData(OrderForCreatingResponse.Data data) {
        errorData = data;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setPaymentNote(String s) {
    }

    public boolean isCardPayment() {
        return cardPayment;
    }

    public void setCardPayment(boolean cardPayment) {
        this.cardPayment = cardPayment;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public void setClientPhone(String clientPhone) {
        this.clientPhone = clientPhone;
    }

    public boolean isPreorder() {
        return preorder;
    }

    public void setPreorder(boolean preorder) {
        this.preorder = preorder;
    }

    public boolean isAirport() {
        return airport;
    }

    public void setAirport(boolean airport) {
        this.airport = airport;
    }

    public boolean isReturnTrip() {
        return returnTrip;
    }

    public void setReturnTrip(boolean returnTrip) {
        this.returnTrip = returnTrip;
    }

    /**
     * True only when every field except time still holds its default: null references, a crew
     * group id of zero and all four flags false. time is left out because it is never null, so a
     * freshly constructed state counts as empty.
     */
    public boolean isEmpty() {
        return orderNumber == null
            && clientPhone == null
            && crewGroupId == 0
            && options == null
            && comment == null
            && serviceName == null
            && sourceAddress == null
            && requirements == null
            && errorData == null
            && !preorder
            && !airport
            && !cardPayment
            && !returnTrip;
    }

    /**
     * Each of these checks is false while errorData is null. At most one of them is true at a
     * time, because they compare the same errorSource with different constants.
     */
    public boolean hasAttributesError() {
        return errorData != null && errorData.errorSource == OrderForCreatingResponse.ErrorSource.ATTRIBUTES;
    }

    public boolean hasClientError() {
        return errorData != null && errorData.errorSource == OrderForCreatingResponse.ErrorSource.CLIENT;
    }

    public boolean hasCrewGroupError() {
        return errorData != null && errorData.errorSource == OrderForCreatingResponse.ErrorSource.CREW_GROUP;
    }

    public boolean hasDestinationAddressError() {
        return errorData != null && errorData.errorSource == OrderForCreatingResponse.ErrorSource.DESTINATION_ADDRESS;
    }

    public boolean hasSourceAddressError() {
        return errorData != null && errorData.errorSource == OrderForCreatingResponse.ErrorSource.SOURCE_ADDRESS;
    }

    public boolean hasSourceTimeError() {
        return errorData != null && errorData.errorSource == OrderForCreatingResponse.ErrorSource.SOURCE_TIME;
    }
}
