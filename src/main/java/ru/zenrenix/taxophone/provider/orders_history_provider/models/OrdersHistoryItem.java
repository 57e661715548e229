/*
 * Represents one finished order in the history list: its id, total sum, ordered addresses, start
 * and finish times and an optional auto-payment method, all read from JSON. A HistoryItemDetails
 * object and a route track are attached later. Address helpers split the list into departure
 * (first), stops (middle) and arrival (last). Detail getters such as getClientName return null
 * until details are set, but getCrewGroup and getRequirementsList check the detailsLoaded flag
 * instead, so setHistoryItemDetails with a non-null value must come before setDetailsLoaded(true).
 * getRequirementsList turns the order's requirement states into display lines, keeping only values
 * that differ from the catalog defaults in RequirementRepository. Items are identified by order id
 * alone.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.orderhistory.OrdersHistoryManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;
import ru.zenrenix.taxophone.utils.FractionFormatter;
import ru.zenrenix.taxophone.utils.NumberFormatUtils;
import ru.zenrenix.taxophone.utils.NumericUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

@Keep
public class OrdersHistoryItem implements Serializable {
    @SerializedName("order_id")
    private long orderId;
    @SerializedName("sum")
    private double totalSum;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("finish_time")
    private String finishTime;
    @SerializedName("auto_payment")
    private AutoPayment autoPayment;

    /**
     * Static, so Gson skips these fields and all items share them. DecimalFormat is not
     * synchronized, and getRequirementsList changes DECIMAL_FORMAT's minimum fraction digits,
     * which stays in effect for every later use.
     */
    private static final DecimalFormat INTEGERS_FORMAT = NumberFormatUtils.createIntegerFormat();
    private static final DecimalFormat DECIMAL_FORMAT = NumberFormatUtils.createGroupingFormat();

    /**
     * Kept apart from historyItemDetails; see setDetailsLoaded for the order of calls.
     */
    private boolean detailsLoaded;
    private HistoryItemDetails historyItemDetails;
    /**
     * Transient, so Java serialization does not keep it, and neither does Gson under its default
     * settings; it is null after a restore until setOrderTrack is called.
     */
    private transient List<MapGeoPosition> orderTrack;

    /**
     * Leaves autoPayment and the details unset, and detailsLoaded false.
     */
    public OrdersHistoryItem(long orderId, List<AddressAfterCreating> addresses, String sourceTime, String finishTime, double totalSum) {
        this.orderId = orderId;
        this.addresses = addresses;
        this.sourceTime = sourceTime;
        this.finishTime = finishTime;
        this.totalSum = totalSum;
    }

    /**
     * Returns the first non-null state whose matchesRequirement accepts the requirement. Returns
     * null for null or empty states, a null requirement or no match.
     */
    public static RequirementState getTheSameRequirementForState(List<RequirementState> requirementStates, Requirement requirement) {
        if (requirementStates == null || requirementStates.isEmpty() || requirement == null) {
            return null;
        }

        for (RequirementState rstate : requirementStates) {
            if (rstate == null)
                continue;

            if (rstate.matchesRequirement(requirement)) {
                return rstate;
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OrdersHistoryItem that = (OrdersHistoryItem) o;

        // Equality ignores every other field, so two items for the same order with different sums
        // are equal and collapse in sets and map keys.
        return orderId == that.orderId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id by XORing its high half into its low half, as Long.hashCode does:
        // for id 2^32 + 5 the halves are 1 and 5, giving 4.
        return (int) (orderId ^ (orderId >>> 32));
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public AddressAfterCreating getArrivalAddress() {
        if (addresses != null && !addresses.isEmpty()) {
            // With a single address this is the same object as the departure address.
            return addresses.get(addresses.size() - 1);
        }

        return null;
    }

    public Crew getAssignedCrew() {
        if (historyItemDetails == null) {
            return null;
        }

        // Looks the crew up by both the crew id and the driver id through the OrdersHistoryManager
        // singleton.
        return OrdersHistoryManager.getInstance().findCrew(historyItemDetails.getCrewId(), historyItemDetails.getDriverId());
    }

    public String getClientName() {
        if (historyItemDetails == null) {
            return null;
        }

        return historyItemDetails.getClientName();
    }

    /**
     * Returns null until details are loaded. A group id of 0, no crew type model, an empty type
     * list or no matching id each give a new DefaultCrewType, a fresh instance on every call; only
     * a match by id returns an object from the model.
     */
    public CrewType getCrewGroup() {
        if (!detailsLoaded) {
            return null;
        }

        if (historyItemDetails.getCrewGroupId() == 0) {
            return new DefaultCrewType();
        }

        CrewTypesResponse crewTypesResponse = CrewTypeManager.getInstance().getModel();
        if (crewTypesResponse == null) {
            return new DefaultCrewType();
        }

        List<CrewType> crewTypes = crewTypesResponse.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) {
            return new DefaultCrewType();
        }

        for (CrewType crewType : crewTypes) {
            if (crewType.getId() == historyItemDetails.getCrewGroupId()) {
                return crewType;
            }
        }

        return new DefaultCrewType();
    }

    public AddressAfterCreating getDepartureAddress() {
        if (addresses != null && !addresses.isEmpty()) {
            return addresses.get(0);
        }

        return null;
    }

    public Feedback getFeedback() {
        if (historyItemDetails == null) {
            return null;
        }

        return historyItemDetails.getFeedback();
    }

    public String getFinishTime() {
        return finishTime;
    }

    public HistoryItemDetails getHistoryItemDetails() {
        return historyItemDetails;
    }

    public long getOrderId() {
        return orderId;
    }

    public List<MapGeoPosition> getOrderTrack() {
        return orderTrack;
    }

    public RideSummary getPaymentOptions() {
        if (historyItemDetails == null) {
            return null;
        }

        return historyItemDetails.getPaymentOptions();
    }

    public List<RequirementState> getRequirements() {
        if (historyItemDetails == null) {
            return null;
        }

        return historyItemDetails.getRequirements();
    }

    /**
     * Walks the catalog requirements, not the order's states, so lines appear in catalog order and
     * states for requirements missing from the catalog are ignored. Null comes back when details
     * are not loaded, the order has no states, or the catalog is missing or empty; an empty list
     * means nothing differed. Acceleration requirements, those without a value and those with no
     * matching state are skipped. Each line reads "name - value", except boolean ones, which show
     * the name alone.
     */
    public List<String> getRequirementsList() {
        if (!detailsLoaded) {
            return null;
        }

        if (historyItemDetails.getRequirements() == null || historyItemDetails.getRequirements().isEmpty()) {
            return null;
        }

        RequirementsGroup requirementsGroup = RequirementRepository.getInstance().getRequirementsGroup();
        if (requirementsGroup == null) {
            return null;
        }

        List<Requirement> requirementList = requirementsGroup.getRequirements();
        if (requirementList == null || requirementList.isEmpty()) {
            return null;
        }

        List<String> requirementsDisplayList = new ArrayList<>();
        for (Requirement requirement : requirementList) {
            if (requirement == null) {
                continue;
            }

            if (requirement.isAcceleration()) {
                continue;
            }

            Requirement.Value requirementValue = requirement.getValue();
            if (requirementValue == null)
                continue;

            RequirementState requirementState = getTheSameRequirementForState(historyItemDetails.getRequirements(), requirement);
            if (requirementState == null)
                continue;

            String reqDisplayValue = null;

            switch (requirementValue.getValueType()) {
                case BOOL:
                    // A null state counts as false. The name is added only when the state is true
                    // and the default false; the continue skips the shared add below because the
                    // line is already in the list.
                    boolean reqBoolState = requirementState.getBoolValue() != null && requirementState.getBoolValue();
                    if (reqBoolState && reqBoolState != requirementValue.getBooleanValue()) {
                        requirementsDisplayList.add(requirement.getName());
                    }
                    continue;

                case NUM:
                    // A missing number counts as 0. Decimal requirements compare the default
                    // exactly; others compare the default truncated to a whole number, so a
                    // default of 2.7 equals a state of 2.0. Only decimal requirements set
                    // valueStrSaved, which selects the formatting branch below.
                    double reqState = requirementState.getNumValue() != null ? requirementState.getNumValue() : 0;
                    double reqValue = requirementValue.getDecimalValue();
                    boolean isEqual = true;
                    String valueStrSaved = null;
                    if (requirementValue.isDecimalValue()) {
                        isEqual = reqValue == reqState;
                        valueStrSaved = String.valueOf(reqState);
                    } else {
                        isEqual = (long) reqValue == reqState;
                    }

                    if (!isEqual) {
                        String reqValueStr = null;
                        if (!TextUtils.isEmpty(valueStrSaved)) {
                            // A fractional state is formatted with as many fraction digits as
                            // countDecimals finds in its float value, then padded with zeros when
                            // the text has fewer. If the separator is absent, indexOf gives -1 and
                            // the whole text length counts as fraction digits. Example: with 2
                            // decimals and text 1.5 using '.' as separator, one digit follows the
                            // separator, so one 0 is appended, giving 1.50.
                            if (NumericUtils.countDecimals((float) reqState) > 0) {
                                int decimals = NumericUtils.countDecimals((float) reqState);
                                DECIMAL_FORMAT.setMinimumFractionDigits(decimals);
                                FractionFormatter fractionFormatter = new FractionFormatter(DECIMAL_FORMAT, decimals);
                                String reqRounded = fractionFormatter.formatKeepingPrecision(valueStrSaved, reqState);
                                int reqPostCommaDigits = reqRounded.substring(reqRounded.indexOf(DECIMAL_FORMAT.getDecimalFormatSymbols().getDecimalSeparator()) + 1).length();
                                if (reqRounded.endsWith(NumericUtils.getDecimalSeparatorString())) {
                                    // Text ending in the separator gets all the fraction zeros, so
                                    // 3. becomes 3.00 for 2 decimals.
                                    reqValueStr = reqRounded + StringUtils.repeat("0", decimals);
                                    reqDisplayValue = String.format("%1$s - %2$s", requirement.getName(), reqValueStr);
                                } else if (reqPostCommaDigits < decimals) {
                                    reqValueStr = reqRounded + StringUtils.repeat("0", decimals - reqPostCommaDigits);
                                    reqDisplayValue = String.format("%1$s - %2$s", requirement.getName(), reqValueStr);
                                } else {
                                    reqValueStr = fractionFormatter.formatKeepingPrecision(valueStrSaved, reqState);
                                    reqDisplayValue = String.format("%1$s - %2$s", requirement.getName(), reqValueStr);
                                }
                            } else {
                                // A decimal requirement whose state has no fraction, such as 3.0,
                                // is shown as the whole number 3.
                                int reqStateInt = (int) reqState;
                                reqValueStr = INTEGERS_FORMAT.format(reqStateInt);
                                reqDisplayValue = String.format("%1$s - %2$s", requirement.getName(), reqValueStr);
                            }
                        } else {
                            // Integer requirements show the state truncated toward zero, so 4.9 is
                            // shown as 4.
                            long reqStateInt = (long) reqState;
                            reqValueStr = INTEGERS_FORMAT.format(reqStateInt);
                            reqDisplayValue = String.format("%1$s - %2$s", requirement.getName(), reqValueStr);
                        }
                    }
                    break;

                case NUM_LIST:
                    double reqStateListValue = requirementState.getNumValue() != null ? requirementState.getNumValue() : 0;
                    double reqValueListValue = requirementValue.getDecimalValue();
                    // diff is the fractional part of the default: 0.5 for 2.5, and 0 for 3.0.
                    double diff = reqValueListValue - (int) reqValueListValue;
                    if (diff == 0) {
                        // A whole default is compared exactly with the state, and a differing
                        // state is shown as a whole number: default 3 and state 5 give "name - 5".
                        if (reqValueListValue != reqStateListValue) {
                            long longReqStateListValue = (long) reqStateListValue;
                            String reqValueStr = INTEGERS_FORMAT.format(longReqStateListValue);
                            reqDisplayValue = String.format("%1$s - %2$s", requirement.getName(), reqValueStr);
                        }
                    } else if ((long) reqValueListValue != reqStateListValue) {
                        // a fractional default is compared by its whole part only
                        String valueStrListValueSaved = String.valueOf(reqStateListValue);
                        if (!TextUtils.isEmpty(valueStrListValueSaved)) {
                            int decimals = NumericUtils.countDecimals((float) reqStateListValue);
                            FractionFormatter fractionFormatter = new FractionFormatter(DECIMAL_FORMAT, decimals);
                            String reqValueStr = fractionFormatter.formatKeepingPrecision(valueStrListValueSaved, reqStateListValue);
                            reqDisplayValue = String.format("%1$s - %2$s", requirement.getName(), reqValueStr);
                        }
                    }
                    break;

                case ENUM:
                    // The numeric state is an index into the value's string list, truncated to
                    // int; an index at or past the list's end shows nothing. Example: with values
                    // [x, y], default x and state 1, the line is "name - y"; an empty entry is
                    // shown as "-".
                    double enumValue = requirementState.getNumValue() != null ? requirementState.getNumValue() : 0;
                    List<String> strValues = requirementValue.getTypeStrListValues();
                    if (strValues != null && strValues.size() > enumValue) {
                        String curValue = requirementValue.getStringValue();
                        String reqNewEnumValue = strValues.get((int) enumValue);

                        if (!(reqNewEnumValue != null && reqNewEnumValue.equals(curValue))) {
                            if (TextUtils.isEmpty(reqNewEnumValue)) {
                                reqNewEnumValue = "-";
                            }
                            reqDisplayValue = String.format("%1$s - %2$s", requirement.getName(), reqNewEnumValue);
                        }
                    }
                    break;

                case STR:
                    // A null state counts as empty text. A null default always differs, so an
                    // empty state then shows as "name - -".
                    String curStateValue = requirementState.getStrValue() != null ? requirementState.getStrValue() : "";
                    if (requirementValue.getStringValue() == null || !requirementValue.getStringValue().equals(curStateValue)) {
                        if (TextUtils.isEmpty(curStateValue)) {
                            curStateValue = "-";
                        }
                        reqDisplayValue = String.format("%1$s - %2$s", requirement.getName(), curStateValue);
                    }
                    break;
            }

            // BOOL lines were added above; other types add here only when they produced a line.
            if (reqDisplayValue != null) {
                requirementsDisplayList.add(reqDisplayValue);
            }
        }

        return requirementsDisplayList;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public List<AddressAfterCreating> getStopsAddress() {
        // Never null: with two or fewer addresses there are no stops. For four addresses, the
        // entries at indices 1 and 2 are returned.
        List<AddressAfterCreating> stopsAddresses = new ArrayList<>();
        if (addresses != null && addresses.size() > 2) {
            int size = addresses.size() - 1;
            for (int i = 1; i < size; i++) {
                stopsAddresses.add(addresses.get(i));
            }
        }

        return stopsAddresses;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public boolean isApplePayUsed() {
        // False when the JSON had no auto_payment or no pay_system; the same holds for the card
        // and Google Pay checks.
        return autoPayment != null && autoPayment.paySystem != null && autoPayment.paySystem == PaySystem.APPLE_PAY;
    }

    public boolean isCardPayUsed() {
        return autoPayment != null && autoPayment.paySystem != null && autoPayment.paySystem == PaySystem.CARD;
    }

    public boolean isDetailsLoaded() {
        return detailsLoaded;
    }

    public boolean isGooglePayUsed() {
        return autoPayment != null && autoPayment.paySystem != null && autoPayment.paySystem == PaySystem.GOOGLE_PAY;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setDetailsLoaded(boolean detailsLoaded) {
        // Call only after setHistoryItemDetails with a non-null value, since getCrewGroup and
        // getRequirementsList read the details without a null check once this flag is true.
        this.detailsLoaded = detailsLoaded;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public void setHistoryItemDetails(HistoryItemDetails historyItemDetails) {
        this.historyItemDetails = historyItemDetails;
    }

    public void setOrderId(long id) {
        this.orderId = id;
    }

    public void setOrderTrack(List<MapGeoPosition> orderTrack) {
        this.orderTrack = orderTrack;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    public void setTotalSum(double totalSum) {
        this.totalSum = totalSum;
    }

    @Keep
    public static class AutoPayment implements Serializable {
        @SerializedName("pay_system")
        private PaySystem paySystem;
    }

    @Keep
    public enum PaySystem implements Serializable {
        @SerializedName("card")
        CARD,
        @SerializedName("gpay")
        GOOGLE_PAY,
        @SerializedName("apple_pay")
        APPLE_PAY
    }
}
