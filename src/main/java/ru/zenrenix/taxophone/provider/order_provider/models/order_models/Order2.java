/*
 * Holds an editable copy of an order: an ordered address list whose first entry is the departure
 * and whose last is the destination, plus crew group, comment, phone, time and requirement
 * settings. Addresses are loaded from the tracked Order or the OrderManager draft by
 * fillAddresses, then changed through the stop and address setters, which map a stop index i to
 * list position i + 1. Requirement edits are not applied to the received list; they are kept as
 * pending additions and removals, which getMergedRequirements combines. applyRequirements writes
 * the received values into RequirementRepository for the crew type. The inner ChangeDetector
 * compares these fields with the order held by OrderManager to tell which kinds of change are
 * pending.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.utils.DateUtils;
import java.util.Arrays;

public class Order2 {
    public static int sharedPreset = 135;
    public static int sharedValue = 0;

    /**
     * The detector is an inner class instance, so each of its checks reads this order's fields at
     * the moment it runs rather than a snapshot taken at construction.
     */
    private final ChangeDetector changeDetector = new ChangeDetector();

    @SerializedName("order_id")
    @Expose
    private long orderId;

    @SerializedName("source_time")
    @Expose
    private String sourceTime;

    @SerializedName("source_time_iso8601")
    @Expose
    private String sourceTimeIso8601;

    /**
     * Route in order: index 0 is the departure, the last entry the destination, and entries
     * between are stops; setStopPoint can leave null entries, so readers of this list skip nulls.
     */
    @SerializedName("addresses")
    @Expose
    private List<AddressAfterCreating> addresses;

    @SerializedName("crew_group")
    @Expose
    private Integer crewGroup;

    @SerializedName("source_time_is_now")
    @Expose
    private Boolean sourceTimeIsNow;

    @SerializedName("comment")
    @Expose
    private String comment;

    @SerializedName("flight_number")
    @Expose
    private String flightNumber;

    @SerializedName("phone_to_dial")
    @Expose
    private String phoneToDial;

    /**
     * Requirement states as received; user edits are not written here but recorded in
     * addedRequirements and removedRequirements and combined by getMergedRequirements.
     */
    @SerializedName("requirements")
    @Expose
    private List<RequirementState> requirements;

    private TimeZoneInfo payment;

    /**
     * Pending additions or value changes, looked up through RequirementState equals in contains
     * and remove, and by requirement id when values are overwritten.
     */
    private List<RequirementState> addedRequirements;

    /**
     * Pending removals; markRequirementRemoved adds a state here only when it is present in
     * requirements.
     */
    private List<RequirementState> removedRequirements;

    private int passengers;

    private boolean isPreorder;
    private boolean isPayable;
    private boolean isUrgent;

    public Order2(long orderId) {
        this.orderId = orderId;
    }

    /**
     * Copy constructor: each address and requirement entry goes into a new AddressAfterCreating or
     * RequirementState in a new list, while payment and the addedRequirements and
     * removedRequirements lists are assigned by reference, so pending edits made through either
     * order show in both. A null argument leaves every field at its default.
     */
    public Order2(Order2 other) {
        if (other != null) {
            this.orderId = other.orderId;
            this.sourceTime = other.sourceTime;
            this.sourceTimeIso8601 = other.sourceTimeIso8601;
            if (other.addresses != null) {
                this.addresses = new ArrayList<>();
                for (AddressAfterCreating address : other.addresses) {
                    this.addresses.add(new AddressAfterCreating(address));
                }
            }
            this.crewGroup = other.crewGroup;
            this.sourceTimeIsNow = other.sourceTimeIsNow;
            this.comment = other.comment;
            this.flightNumber = other.flightNumber;
            this.phoneToDial = other.phoneToDial;
            if (other.requirements != null) {
                this.requirements = new ArrayList<>();
                for (RequirementState requirement : other.requirements) {
                    this.requirements.add(new RequirementState(requirement));
                }
            }
            this.payment = other.payment;
            this.addedRequirements = other.addedRequirements;
            this.removedRequirements = other.removedRequirements;
            this.passengers = other.passengers;
            this.isPreorder = other.isPreorder;
            this.isPayable = other.isPayable;
            this.isUrgent = other.isUrgent;
        }
    }

    /**
     * Sets only orderId and, when needAddresses is false, the same address list object as other,
     * so changes to that list affect both orders; with true the list stays null. Every other field
     * keeps its default.
     */
    public Order2(Order2 other, boolean needAddresses) {
        if (other != null) {
            this.orderId = other.orderId;
            if (!needAddresses) {
                this.addresses = other.addresses;
            }
        }
    }

    /**
     * Wraps address in a new AddressAfterCreating and puts it at index 0, creating the list when
     * needed; in a non-empty list the old first entry is overwritten, not shifted, so the list
     * length stays the same.
     */
    private void replaceFirstAddress(AddressBeforeCreating address) {
        AddressAfterCreating mergedAddress = new AddressAfterCreating(address);
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        if (this.addresses.size() == 0) {
            this.addresses.add(0, mergedAddress);
        } else {
            AddressAfterCreating oldAddress = this.addresses.get(0);
            this.addresses.set(0, mergedAddress);

            if (oldAddress != null) {
                AddressAfterCreating newAddress = this.addresses.get(0);
                // The distance between the old and new first address is computed but not used
                float[] results = new float[3];
                Location.distanceBetween(oldAddress.getLatitude(), oldAddress.getLongitude(), newAddress.getLatitude(), newAddress.getLongitude(), results);
            }
        }
    }

    /**
     * A null or 0 crew group, or an id CrewTypeManager cannot find, each give a new
     * DefaultCrewType, so this method never returns null.
     */
    public CrewType getCrewType() {
        if (this.crewGroup == null || this.crewGroup == 0) return new DefaultCrewType();

        CrewType crewType = CrewTypeManager.getInstance().findById(this.crewGroup);
        if (crewType != null) {
            return crewType;
        } else {
            return new DefaultCrewType();
        }
    }

    /**
     * Rebuilds addresses from the given order's options or, when order is null, from the
     * OrderManager draft. Every non-null entry except the last is copied; the last is kept only if
     * it passes isValid for an order or is not empty for a draft. Example: options A, B, C where C
     * fails isValid give A, B. With a null order and no draft, addresses ends up an empty list.
     */
    public void fillAddresses(Order order) {
        final List<AddressAfterCreating> addressesList = new ArrayList<>();
        if (order != null && order.getOptions() != null) {
            addresses = new ArrayList<>(order.getOptions());
        }

        if (order != null) {
            final List<AddressAfterCreating> orderOptions = order.getOptions();
            if (orderOptions != null && !orderOptions.isEmpty()) {
                for (int i = 0, size = orderOptions.size(); i < size; i++) {
                    AddressAfterCreating addressOption = orderOptions.get(i);
                    if (addressOption == null) continue;

                    if (i < size - 1) {
                        addressesList.add(new AddressAfterCreating(addressOption));
                    } else if (addressOption.isValid()) {
                        addressesList.add(new AddressAfterCreating(addressOption));
                    }
                }
            }
        } else {
            final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
            if (orderDraft != null) {
                final List<AddressBeforeCreating> draftOptions = orderDraft.getAddresses();
                for (int i = 0, size = draftOptions.size(); i < size; i++) {
                    AddressBeforeCreating addressOption = draftOptions.get(i);
                    if (addressOption == null) continue;

                    if (i < size - 1) {
                        addressesList.add(new AddressAfterCreating(addressOption));
                    } else if (!addressOption.isEmpty()) {
                        addressesList.add(new AddressAfterCreating(addressOption));
                    }
                }
            }
        }

        // The rebuilt list replaces the earlier assignment, so after this call addresses holds
        // only the filtered copies.
        addresses = addressesList;
    }

    public TimeZoneInfo getPayment() {
        return payment;
    }

    /**
     * Returns the live list, not a copy; it may be null before any address is set and may contain
     * null entries.
     */
    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    /**
     * Needs at least two entries, so a route holding only a departure has no destination; a null
     * last entry also gives null.
     */
    public AddressBeforeCreating getDestination() {
        if (addresses != null && addresses.size() > 1) {
            final AddressAfterCreating destAddress = addresses.get(addresses.size() - 1);
            if (destAddress != null) {
                return new AddressBeforeCreating(destAddress);
            }
        }
        return null;
    }

    public List<RequirementState> getAddedRequirements() {
        return addedRequirements;
    }

    public List<RequirementState> getRemovedRequirements() {
        return removedRequirements;
    }

    /**
     * Example: index 0 reads position 1; with three entries index 2 maps to position 3 and returns
     * null. Null or invalid entries also give null.
     */
    public AddressBeforeCreating getStopPoint(final int index) {
        // Stop indices are shifted by one: position 0 holds the first address
        int realIndex = index + 1;
        if (addresses != null && addresses.size() > 1 &&
                realIndex < addresses.size()) {
            final AddressAfterCreating stopPoint = addresses.get(realIndex);
            if (stopPoint != null && stopPoint.isValid()) {
                return new AddressBeforeCreating(stopPoint);
            }
        }
        return null;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Returns 0 when OrderManager reports no active route or there are no addresses; otherwise one
     * less than the entry count, but at least 1. Example: one address gives 1, four addresses give
     * 3.
     */
    public int getStopsCount() {
        if (!OrderManager.getInstance().isRouteActive()) {
            return 0;
        }
        if (addresses == null || addresses.isEmpty()) {
            return 0;
        }
        return Math.max(addresses.size() - 1, 1);
    }

    /**
     * Returns null for a null or empty list, but an empty list when entries exist and none is
     * valid; the results are new objects, so editing them leaves this order unchanged.
     */
    public List<AddressAfterCreating> getActiveAddresses() {
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        final List<AddressAfterCreating> validAddresses = new ArrayList<>();
        for (AddressAfterCreating address : addresses) {
            if (address != null && address.isValid()) {
                validAddresses.add(new AddressAfterCreating(address));
            }
        }
        return validAddresses;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    public int getPassengers() {
        return passengers;
    }

    /**
     * -1 marks an unset crew group; 0 is returned as is, whereas getCrewType treats 0 like null.
     */
    public int getCrewGroupOrDefault() {
        if (crewGroup != null) {
            return crewGroup;
        }
        return -1;
    }

    /**
     * True only with an active route and at least three address entries, since getStopsCount
     * returns 1 for both one and two entries.
     */
    public boolean hasMultipleStops() {
        return getStopsCount() >= 2;
    }

    /**
     * Unlike getAddressPoints, returns null when the first entry exists but fails isValid, which
     * setFirstAddressKeepName and setDeparture rely on to detect a usable departure.
     */
    public AddressBeforeCreating getFirstAddressPoint() {
        if (addresses != null && !addresses.isEmpty()) {
            AddressAfterCreating addressAfterCreating = addresses.get(0);
            if (addressAfterCreating != null && addressAfterCreating.isValid())
                return new AddressBeforeCreating(addressAfterCreating);
        }

        return null;
    }

    /**
     * A null or empty ISO string yields the current time; otherwise parsing is left to
     * DateUtils.parseIsoCalendar.
     */
    public Date getSourceDate() {
        return (sourceTimeIso8601 != null && !sourceTimeIso8601.isEmpty()) ?
                DateUtils.parseIsoCalendar(sourceTimeIso8601).getTime() : new Date();
    }

    /**
     * Fourteen digits with no separators: year, month, day, hour, minute and second; Locale.US
     * keeps the digits ASCII regardless of the device locale.
     */
    public String getSourceTimeFormatted() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(getSourceDate());
    }

    /**
     * Starts from requirements, drops entries equal to a removed state, then for each remaining
     * entry copies the bool, string and number values of the first added state with the same
     * requirement id, and finally appends added states that no entry equals. Example: ids 1, 2, 3
     * with 2 removed and 5 added give 1, 3, 5. The value copy writes into the same
     * RequirementState objects held in requirements, so this call changes that list's entries too.
     * Returns null when requirements is null, even if additions are pending.
     */
    public List<RequirementState> getMergedRequirements() {
        if (requirements != null) {
            final List<RequirementState> mergedRequirements = new ArrayList<>();
            if (!requirements.isEmpty()) {
                mergedRequirements.addAll(requirements);
            }
            if (removedRequirements != null && !removedRequirements.isEmpty()) {
                mergedRequirements.removeAll(removedRequirements);
            }
            if (addedRequirements != null && !addedRequirements.isEmpty()) {
                for (RequirementState mergedRequirement : mergedRequirements) {
                    for (RequirementState addedRequirement : addedRequirements) {
                        if (mergedRequirement.getRequirementId() == addedRequirement.getRequirementId()) {
                            mergedRequirement.setBoolValue(addedRequirement.getBoolValue());
                            mergedRequirement.setStrValue(addedRequirement.getStrValue());
                            mergedRequirement.setNumValue(addedRequirement.getNumValue());
                            break;
                        }
                    }
                }
                for (RequirementState addedRequirement : addedRequirements) {
                    if (addedRequirement == null) continue;
                    if (!mergedRequirements.contains(addedRequirement)) {
                        mergedRequirements.add(addedRequirement);
                    }
                }
            }
            return mergedRequirements;
        }
        return null;
    }

    /**
     * Excludes the first and last entries; two or fewer addresses give an empty list. Example:
     * four entries give copies of positions 1 and 2; null entries are skipped, so result positions
     * need not match stop indexes.
     */
    public List<AddressBeforeCreating> getIntermediateStops() {
        final ArrayList<AddressBeforeCreating> intermediateStops = new ArrayList<>();
        if (addresses == null || addresses.size() <= 2) {
            return intermediateStops;
        }
        int stopIndex = addresses.size() - 1;
        for (int i = 1; i < stopIndex; i++) {
            final AddressAfterCreating stopPoint = addresses.get(i);
            if (stopPoint != null) {
                intermediateStops.add(new AddressBeforeCreating(addresses.get(i)));
            }
        }
        return intermediateStops;
    }

    /**
     * Copies every non-null entry, valid or not, into a new AddressBeforeCreating; returns an
     * empty list rather than null when there are no addresses.
     */
    public List<AddressBeforeCreating> getAddressPoints() {
        if (addresses != null && !addresses.isEmpty()) {
            final List<AddressBeforeCreating> intermediateStops = new ArrayList<>();
            for (AddressAfterCreating address : addresses) {
                if (address != null) {
                    intermediateStops.add(new AddressBeforeCreating(address));
                }
            }
            return intermediateStops;
        }
        return new ArrayList<>();
    }

    public Integer getCrewGroup() {
        return crewGroup;
    }

    public Boolean getSourceTimeIsNow() {
        return sourceTimeIsNow;
    }

    public ChangeDetector getChangeDetector() {
        return changeDetector;
    }

    public boolean isPreorder() {
        return isPreorder;
    }

    public boolean isPayable() {
        return isPayable;
    }

    public boolean isUrgent() {
        return isUrgent;
    }

    public void setPayment(TimeZoneInfo payment) {
        this.payment = payment;
    }

    public void setFirstAddress(AddressBeforeCreating address) {
        replaceFirstAddress(address);
    }

    /**
     * Writes the current departure's name onto the incoming address object itself, changing the
     * caller's argument, before it is copied in. The name carries over only when the current first
     * address passes isValid and has a non-empty name; a null argument changes nothing.
     */
    public void setFirstAddressKeepName(AddressBeforeCreating address) {
        if (address != null) {
            final AddressBeforeCreating addressOldData = getFirstAddressPoint();
            if (addressOldData != null) {
                final String oldName = addressOldData.getName();
                if (oldName != null && !oldName.isEmpty()) {
                    address.setName(addressOldData.getName());
                }
            }
            replaceFirstAddress(address);
        }
    }

    /**
     * Maps index to position index + 1 as getStopPoint does. A position just past the end is
     * appended; a farther one is reached by padding with nulls. Example: one address and index 2
     * give position 3, nulls are added at 1, 2 and 3, then position 3 is replaced, leaving 1 and 2
     * null. Every call ends by pushing true to the OrderManager bool relay.
     */
    public void setStopPoint(AddressBeforeCreating address, int index) {
        int realStopIndex = index + 1;
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        if (realStopIndex == addresses.size()) {
            addresses.add(new AddressAfterCreating(address));
        } else {
            while (realStopIndex >= addresses.size()) {
                addresses.add(null);
            }
            addresses.set(realStopIndex, new AddressAfterCreating(address));
        }
        OrderManager.getInstance().getBoolRelay().onNext(true);
    }

    /**
     * Removes the entry at index + 1, shifting later entries down so the stop index of each later
     * stop drops by one; a position past the end is left alone.
     */
    public void removeStop(int index) {
        if (addresses != null && !addresses.isEmpty()) {
            int realStopIndex = index + 1;
            if (realStopIndex == 0 && realStopIndex == addresses.size() - 1) {
                addresses.set(realStopIndex, null);
            } else if (realStopIndex < addresses.size()) {
                addresses.remove(realStopIndex);
            }
        }
    }

    /**
     * Clears the existing list in place instead of replacing it, so a list obtained earlier from
     * getAddresses or getStops is emptied and refilled as well; null points are skipped and a null
     * or empty argument leaves an empty list.
     */
    public void setAddressPoints(List<AddressBeforeCreating> addressPoints) {
        if (addresses != null) {
            addresses.clear();
        } else {
            addresses = new ArrayList<>();
        }
        if (addressPoints != null && !addressPoints.isEmpty()) {
            for (AddressBeforeCreating addressPoint : addressPoints) {
                if (addressPoint != null) {
                    addresses.add(new AddressAfterCreating(addressPoint));
                }
            }
        }
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * A null number, or one equal to the account phone from AuthRepository, stores the account
     * phone; any other number is stored as given.
     */
    public void setPhoneToDial(String phoneToDial) {
        String ourPhone = AuthRepository.getInstance().getPhone();
        if (phoneToDial == null || ourPhone.equals(phoneToDial)) {
            this.phoneToDial = ourPhone;
        } else {
            this.phoneToDial = phoneToDial;
        }
    }

    public void setPreorder(boolean isPreorder) {
        this.isPreorder = isPreorder;
    }

    public void setCrewGroup(Integer crewGroup) {
        this.crewGroup = crewGroup;
    }


    public void setRequirements(List<RequirementState> requirements) {
        this.requirements = requirements;
    }

    /**
     * A new state is appended; if an equal state is already pending, the first pending entry with
     * the same requirement id takes the argument's bool, string and number values. Either way the
     * state is then taken out of removedRequirements, so adding again undoes a pending removal. A
     * null argument only creates the empty list.
     */
    public void addRequirement(RequirementState requirement) {
        if (addedRequirements == null) {
            addedRequirements = new ArrayList<>();
        }
        if (requirement != null) {
            if (!addedRequirements.contains(requirement)) {
                addedRequirements.add(requirement);
            } else if (addedRequirements.contains(requirement)) {
                for (RequirementState addedRequirement : addedRequirements) {
                    if (addedRequirement == null) continue;

                    if (addedRequirement.getRequirementId() == requirement.getRequirementId()) {
                        addedRequirement.setBoolValue(requirement.getBoolValue());
                        addedRequirement.setStrValue(requirement.getStrValue());
                        addedRequirement.setNumValue(requirement.getNumValue());
                        break;
                    }
                }
            }

            final List<RequirementState> removedReqs = removedRequirements;
            if (removedReqs != null) {
                removedReqs.remove(requirement);
            }
        }
    }

    /**
     * Ignores states not present in requirements and states already marked, so nothing is listed
     * twice; marking also drops any pending addition of the same state.
     */
    public void markRequirementRemoved(RequirementState requirement) {
        if (removedRequirements == null) {
            removedRequirements = new ArrayList<>();
        }

        if (requirement != null && !removedRequirements.contains(requirement)) {
            if (this.requirements != null && this.requirements.contains(requirement)) {
                removedRequirements.add(requirement);
                if (addedRequirements != null) {
                    addedRequirements.remove(requirement);
                }
            }
        }
    }

    /**
     * Only cancels a pending addition; unlike markRequirementRemoved it does not record a removal.
     */
    public void removeRequirement(RequirementState requirement) {
        if (requirement != null) {
            final List<RequirementState> reqs = addedRequirements;
            if (reqs != null) {
                reqs.remove(requirement);
            }
        }
    }

    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    /**
     * A null or empty last entry is replaced instead of appended, so a blank trailing slot is
     * filled first. Example: A, empty plus B gives A, B; A, C plus B gives A, C, B.
     */
    public void addAddressPoint(AddressBeforeCreating address) {
        if (addresses == null) {
            addresses = new ArrayList<>();
        }

        if (addresses.isEmpty()) {
            addresses.add(new AddressAfterCreating(address));
        } else {
            AddressAfterCreating lastAddressPoint = addresses.get(addresses.size() - 1);
            if (lastAddressPoint != null && !lastAddressPoint.isEmpty()) {
                addresses.add(new AddressAfterCreating(address));
            } else {
                addresses.set(addresses.size() - 1, new AddressAfterCreating(address));
            }
        }
    }

    public void setSourceTimeIsNow(Boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    public void setSourceTimeIso8601(String sourceTimeIso8601) {
        this.sourceTimeIso8601 = sourceTimeIso8601;
    }

    public void setPayable(boolean payable) {
        isPayable = payable;
    }

    public void setUrgent(boolean urgent) {
        isUrgent = urgent;
    }

    /**
     * Clears both pending lists in place, so an order made by the copy constructor that shares
     * these lists loses its pending edits too.
     */
    public void clearRequirements() {
        if (addedRequirements != null && !addedRequirements.isEmpty()) {
            addedRequirements.clear();
        }
        if (removedRequirements != null && !removedRequirements.isEmpty()) {
            removedRequirements.clear();
        }
    }

    /**
     * Does nothing when requirements is null or empty or crewGroup is null. The repository's
     * requirements and accelerations for the crew type are captured before resetRequirements, and
     * the requirements are restored from a copy of that capture after it; filterRequirements then
     * supplies the recovered list whose values are set below.
     */
    public void applyRequirements() {
        if (requirements == null || requirements.isEmpty() || crewGroup == null) {
            return;
        }

        final RequirementRepository requirementRepository = RequirementRepository.getInstance();
        final CrewType crewType = getCrewType();

        final List<Requirement> oldReq = requirementRepository.getRequirements(crewType);

        final List<Requirement> oldAccelerationsReq = requirementRepository.getCrewAccelerations(crewType);
        requirementRepository.resetRequirements(crewType);

        requirementRepository.restoreRequirements(crewType, new ArrayList<>(oldReq));
        final List<Requirement> recoveredOldReq = requirementRepository.filterRequirements(crewType, false, false);

        if (recoveredOldReq != null && !recoveredOldReq.isEmpty()) {
            // For each recovered non-acceleration requirement, the first matching state supplies
            // the value by type: NUM and NUM_LIST take the number, STR the string, BOOL the
            // boolean; any other type skips to the next requirement.
            requirementsLoop:
            for (Requirement oldReqItem : recoveredOldReq) {
                for (RequirementState reqStateItem : requirements) {
                    if (oldReqItem != null &&
                            reqStateItem != null &&
                            !oldReqItem.isAcceleration() &&
                            reqStateItem.matchesRequirement(oldReqItem)) {
                        final Requirement.Value reqValue = oldReqItem.getValue();
                        if (reqValue != null) {
                            switch (reqValue.getValueType()) {
                                case NUM:
                                case NUM_LIST:
                                    reqValue.setCurrentValue(reqStateItem.getNumValue());
                                    break;
                                case STR:
                                    reqValue.setCurrentValue(reqStateItem.getStrValue());
                                    break;
                                case BOOL:
                                    reqValue.setCurrentValue(reqStateItem.getBoolValue());
                                    break;
                                // The state's number is used as an index into the enum values and
                                // that entry's first is set; a null number means index 0. Example:
                                // number 2 with three values selects the third, while number 3 is
                                // out of range and leaves the value untouched.
                                case ENUM:
                                    final List<Requirement.EnumValue> enumValues = reqValue.getTypeEnumValues();
                                    final int processedValue = reqStateItem.getNumValue() != null ? reqStateItem.getNumValue().intValue() : 0;
                                    if (processedValue < enumValues.size()) {
                                        reqValue.setCurrentValue(enumValues.get(processedValue).first);
                                    } else continue requirementsLoop;
                                    break;
                                default:
                                    continue requirementsLoop;
                            }
                        }
                        break;
                    }
                }
            }

            // Requirements listed without a crew type that match a state but are absent from the
            // recovered crew list are marked removed, so they land in removedRequirements and are
            // left out of getMergedRequirements.
            final List<Requirement> beforeCrewReq = requirementRepository.getRequirements((CrewType) null);
            for (RequirementState reqStateItem : requirements) {
                for (Requirement beforeCrewItem : beforeCrewReq) {
                    if (beforeCrewItem != null &&
                            reqStateItem != null &&
                            !beforeCrewItem.isAcceleration() &&
                            reqStateItem.matchesRequirement(beforeCrewItem) &&
                            !recoveredOldReq.contains(beforeCrewItem)) {
                        markRequirementRemoved(reqStateItem);
                        break;
                    }
                }
            }
        }

        // Accelerations get the same capture, reset and restore order, then the value copy below
        // runs over getAccelerations(false), this time accepting only items flagged as
        // accelerations. This part runs even when no crew requirements were recovered.
        requirementRepository.resetAccelerations();
        requirementRepository.restoreAccelerations(oldAccelerationsReq);

        final List<Requirement> oldAccelerationReq = requirementRepository.getAccelerations(false);
        if (oldAccelerationReq != null && !oldAccelerationReq.isEmpty()) {
            accelerationsLoop:
            for (Requirement oldAccelReqItem : oldAccelerationReq) {
                for (RequirementState reqStateItem : requirements) {
                    if (oldAccelReqItem != null &&
                            reqStateItem != null &&
                            oldAccelReqItem.isAcceleration() &&
                            reqStateItem.matchesRequirement(oldAccelReqItem)) {
                        final Requirement.Value reqValue = oldAccelReqItem.getValue();

                        if (reqValue != null) {
                            switch (reqValue.getValueType()) {
                                case NUM:
                                case NUM_LIST:
                                    reqValue.setCurrentValue(reqStateItem.getNumValue());
                                    break;
                                case STR:
                                    reqValue.setCurrentValue(reqStateItem.getStrValue());
                                    break;
                                case BOOL:
                                    reqValue.setCurrentValue(reqStateItem.getBoolValue());
                                    break;
                                case ENUM:
                                    final List<Requirement.EnumValue> enumValues = reqValue.getTypeEnumValues();
                                    final int processedValue = reqStateItem.getNumValue() != null ? reqStateItem.getNumValue().intValue() : 0;
                                    if (processedValue < enumValues.size()) {
                                        reqValue.setCurrentValue(enumValues.get(processedValue).first);
                                    } else continue accelerationsLoop;
                                    break;
                                default:
                                    continue accelerationsLoop;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Kinds accepted by ChangeDetector.isChanged; ALL combines every other check.
     */
    public enum ChangeType {
        ADDRESSES,
        CREW_GROUP,
        PAYMENTS,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME,
        ALL
    }

    public static final class OrderTag {
        public String label;
        public int code;
    }

    /**
     * Compares this edited order with the order currently held by OrderManager; isChanged gives
     * false when that order is missing or the change type is null.
     */
    public class ChangeDetector {
        /**
         * Valid addresses of the tracked order are compared with this order's full list, nulls
         * included. A size difference, an address found in only one list, or the same addresses in
         * a different order each count as a change. Example: A, B against B, A passes both
         * containment loops but fails the positional loop. If either list is null, no change is
         * reported.
         */
        private boolean addressesChanged() {
            final Order order = OrderManager.getInstance().getOrder();
            if (order != null) {
                final List<AddressAfterCreating> filteredOrderAddresses = filterValidAddresses(order.getOptions());
                final List<AddressAfterCreating> filteredOrder2Addresses = Order2.this.getAddresses();

                if (filteredOrderAddresses != null && filteredOrder2Addresses != null) {
                    if (filteredOrderAddresses.size() != filteredOrder2Addresses.size()) return true;

                    for (AddressAfterCreating address : filteredOrderAddresses) {
                        if (address != null && !filteredOrder2Addresses.contains(address)) return true;
                    }
                    for (AddressAfterCreating address : filteredOrder2Addresses) {
                        if (address != null && !filteredOrderAddresses.contains(address)) return true;
                    }

                    for (int i = 0, size = filteredOrder2Addresses.size(); i < size; i++) {
                        if (!filteredOrderAddresses.get(i).equals(
                                filteredOrder2Addresses.get(i))) return true;
                    }
                }
            }

            return false;
        }

        private boolean phoneChanged() {
            final Order order = OrderManager.getInstance().getOrder();
            if (order != null) {
                final String orderPhone = order.getComment();
                if (orderPhone != null && phoneToDial != null && !orderPhone.equals(phoneToDial))
                    return true;
            }

            return false;
        }

        /**
         * Compares the tracked order's options() value with the crew group, taking a null crew
         * group as 0.
         */
        private boolean crewGroupChanged() {
            final Order order = OrderManager.getInstance().getOrder();
            return order != null &&
                    order.options() != (getCrewGroup() != null ? getCrewGroup() : 0);
        }

        private boolean commentChanged() {
            final Order order = OrderManager.getInstance().getOrder();
            if (order != null) {
                final String orderDriverComment = order.crewInfo();
                if (orderDriverComment != null && comment != null && !orderDriverComment.equals(comment))
                    return true;
            }
            return false;
        }

        private boolean paymentsChanged() {
            return false;
        }

        /**
         * Any pending addition or removal counts as a change, without comparing values against the
         * tracked order.
         */
        private boolean hasRequirements() {
            return (addedRequirements != null && !addedRequirements.isEmpty()) ||
                    (removedRequirements != null && !removedRequirements.isEmpty());
        }

        /**
         * Checked only when the tracked order's onTime() is true and this order is a preorder.
         * Seconds and milliseconds are zeroed on both calendars, so 10:30:15 and 10:30:45 compare
         * as the same minute, while 10:30 and 10:31 differ.
         */
        private boolean orderTimeChanged() {
            final Order order = OrderManager.getInstance().getOrder();
            if (order != null && order.onTime() && isPreorder) {
                final Calendar orderDriverCommentCalendar = DateUtils.parseIsoCalendar(order.getDriverComment());
                orderDriverCommentCalendar.set(Calendar.SECOND, 0);
                orderDriverCommentCalendar.set(Calendar.MILLISECOND, 0);
                final Calendar order2SourceTimeCalendar = DateUtils.parseIsoCalendar(sourceTimeIso8601);
                order2SourceTimeCalendar.set(Calendar.SECOND, 0);
                order2SourceTimeCalendar.set(Calendar.MILLISECOND, 0);
                return !orderDriverCommentCalendar.equals(order2SourceTimeCalendar);
            }

            return false;
        }

        /**
         * For ALL the checks run in the listed order and stop at the first that reports a change;
         * every other type returns its own check directly.
         */
        public boolean isChanged(ChangeType changeType) {
            final Order order = OrderManager.getInstance().getOrder();
            boolean isChanged = false;
            if (changeType != null && order != null) {
                switch (changeType) {
                    case ALL: {
                        if (crewGroupChanged() || addressesChanged() || commentChanged() || phoneChanged() ||
                                paymentsChanged() || orderTimeChanged() || hasRequirements())
                            isChanged = true;
                    }
                    break;
                    case ADDRESSES:
                        return addressesChanged();
                    case PAYMENTS:
                        return paymentsChanged();
                    case REQUIREMENTS:
                        return hasRequirements();
                    case COMMENT:
                        return commentChanged();
                    case PHONE:
                        return phoneChanged();
                    case ORDER_TIME:
                        return orderTimeChanged();
                    case CREW_GROUP:
                        return crewGroupChanged();
                }
            }

            return isChanged;
        }

        /**
         * Walks the list backward and then reverses the result, so valid non-null entries keep
         * their original order; a null or empty input gives null rather than an empty list.
         */
        private List<AddressAfterCreating> filterValidAddresses(List<AddressAfterCreating> addresses) {
            if (addresses != null && !addresses.isEmpty()) {
                final List<AddressAfterCreating> resultAddresses = new ArrayList<>();

                for (int i = addresses.size() - 1; i >= 0; i--) {
                    final AddressAfterCreating address = addresses.get(i);
                    if (address != null && address.isValid()) {
                        resultAddresses.add(address);
                    }
                }

                Collections.reverse(resultAddresses);

                return resultAddresses;
            }
            return null;
        }
    }

    // Values copied from the tracked order by OrderManager.copyOrderState, and the address being
    // edited in the route list.
    private List<Integer> crewsToCall;
    private double cost;
    private String paymentType;
    private boolean useBonus;
    private boolean useBankCard;
    private boolean cashless;
    private AddressBeforeCreating editingAddress;
    private int editingIndex = -1;
    private AddressBeforeCreating savedDeparture;

    /**
     * Delegates to fillAddresses, so a null order rebuilds addresses from the OrderManager draft.
     */
    public void setOrder(Order order) {
        fillAddresses(order);
    }

    public void setCrewsToCall(List<Integer> crewsToCall) {
        this.crewsToCall = crewsToCall;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
    }

    public boolean isUseBankCard() {
        return useBankCard;
    }

    public void setUseBankCard(boolean useBankCard) {
        this.useBankCard = useBankCard;
    }

    public boolean isCashless() {
        return cashless;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    /**
     * Returns -1 when no crew group is set.
     */
    public int getCrewGroupId() {
        return getCrewGroupOrDefault();
    }

    /**
     * The int is boxed, so this setter cannot set the crew group back to null; setCrewGroup(null)
     * does that.
     */
    public void setCrewGroupId(int crewGroupId) {
        setCrewGroup(crewGroupId);
    }

    public boolean isPreOrder() {
        return isPreorder();
    }

    public void setPreOrder(boolean preOrder) {
        setPreorder(preOrder);
    }

    public void setSourceTimeNow(boolean now) {
        setSourceTimeIsNow(now);
    }

    public void setTimeZoneInfo(TimeZoneInfo timeZoneInfo) {
        setPayment(timeZoneInfo);
    }

    public String getOrderTime() {
        return sourceTime;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    /**
     * Follows setPhoneToDial: null or the account's own number stores the account phone.
     */
    public void setPhone(String phone) {
        setPhoneToDial(phone);
    }

    /**
     * Every kind of change may be sent for an order that can still be edited.
     */
    public List<ChangeType> getAllowedChanges() {
        // Arrays.asList returns a fixed-size list, so adding or removing entries throws
        // UnsupportedOperationException.
        return Arrays.asList(ChangeType.values());
    }

    /**
     * Returns the same live list as getAddresses, so changes through it alter this order.
     */
    public List<AddressAfterCreating> getStops() {
        return addresses;
    }

    /**
     * Counts null padding entries left by setStopPoint as well.
     */
    public int getAddressCount() {
        return addresses != null ? addresses.size() : 0;
    }

    public AddressBeforeCreating getDeparture() {
        return getFirstAddressPoint();
    }

    /**
     * The departure the order had before the first change is kept so it can be restored.
     */
    public void setDeparture(AddressBeforeCreating address) {
        // The departure is captured only while savedDeparture is still null; if the first address
        // is missing or invalid at that point, getFirstAddressPoint gives null and a later call
        // tries again.
        if (savedDeparture == null) {
            savedDeparture = getFirstAddressPoint();
        }
        setFirstAddress(address);
    }

    public AddressBeforeCreating getSavedDeparture() {
        return savedDeparture;
    }

    public void setEditingAddress(AddressBeforeCreating address) {
        this.editingAddress = address;
    }

    public void setEditingIndex(int index) {
        this.editingIndex = index;
    }
}
