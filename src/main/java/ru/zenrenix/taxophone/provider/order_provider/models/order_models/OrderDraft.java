/*
 * Holds the order a user is building before it is sent: an ordered address list plus time,
 * comment, payment flag, flight number, phone and an optionally chosen crew. The first address is
 * the departure, and the last one is the destination once there are at least two. Every
 * route-editing method changes the list and then publishes true on changeSubject so subscribers
 * can react, but time and other setters publish nothing. Times pass through PreOrderTime before
 * they are stored. As an OrderInfo it answers with fixed values for an order not yet created, and
 * many methods are other names that delegate to a few core ones.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

public class OrderDraft implements OrderInfo {
    /**
     * PublishProcessor keeps no last value, so a subscriber sees only emissions made after it
     * subscribes. Setters for time, comment, payment and crew emit nothing.
     */
    private final io.reactivex.processors.PublishProcessor<Boolean> changeSubject;
    /**
     * Index 0 is the departure; with two or more entries the last one is the destination and the
     * entries between are stops. Entries may be null, since setAddressAtIndex pads with null.
     */
    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    private String stateName;
    private TimeZoneInfo tariff;
    /**
     * Starts true, meaning an immediate order; isScheduled and isPreOrder report its negation.
     */
    private boolean sourceTimeIsNow = true;
    private boolean cashless;
    private Date time;
    private String comment;
    private String flightNumber;
    private String phoneToDial;
    private Crew crew;
    private boolean active;
    private UUID uuid;
    /**
     * Only updateFirstAddress sets this to true, and only setRouteChanged sets it back.
     */
    private boolean routeChanged;

    public OrderDraft() {
        time = new Date();
        stateName = "new";
        // PublishProcessor is used as an emitter: every route-editing method calls onNext(true) after changing
        // addresses.
        changeSubject = io.reactivex.processors.PublishProcessor.create();
    }

    public Crew getCrew2() {
        return crew;
    }

    public boolean isRouteChanged() {
        return routeChanged;
    }

    public boolean isCashless() {
        return cashless;
    }

    public boolean isSourceTimeIsNow() {
        return sourceTimeIsNow;
    }

    /**
     * A route exists when the route is active and holds at least three addresses, or when a last
     * address (present only with two or more) has a non-empty title.
     */
    private boolean hasRoute() {
        return getIntermediateCount() >= 2 ||
                getLastOption() != null && !TextUtils.isEmpty(getLastOption().getTitle());
    }

    public boolean hasStops() {
        return getIntermediateCount() >= 2;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Keeps only the departure: subList returns a view backed by the old list, and that view
     * becomes the stored list. Emits even when nothing was removed.
     */
    public void removeIntermediateAddresses() {
        if (addresses != null && addresses.size() > 1) {
            addresses = addresses.subList(0, 1);
        }
        changeSubject.onNext(true);
    }

    /**
     * The argument counts from the address after the departure, so 0 removes addresses[1]. After
     * the shift, position 0 is reached only for an argument of -1; with exactly one address that
     * entry is set to null and the method returns without emitting. A shifted position past the
     * end is ignored but still emits.
     */
    public void removeAddressAt(int address) {
        address = address + 1;
        if (address == 0 && address == addresses.size() - 1) {
            addresses.set(address, null);
            return;
        } else if (address < addresses.size())
            addresses.remove(address);
        changeSubject.onNext(true);
    }

    /**
     * Replaces the entry when index is in range; any other index, negative included, appends
     * instead. Example: with 2 addresses, index 5 adds the address as the third entry.
     */
    public void setAddressAt(int index, AddressBeforeCreating address) {
        if (index >= 0 && index < addresses.size())
            addresses.set(index, address);
        else
            addresses.add(address);
        changeSubject.onNext(true);
    }

    public void setRouteChanged(boolean routeChanged) {
        this.routeChanged = routeChanged;
    }

    public void setAddresses(List<AddressBeforeCreating> addresses) {
        this.addresses = addresses;
        changeSubject.onNext(true);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * When the new departure has the same title as the current one but no entrance, the current
     * entrance is copied into the passed object, so picking the same place again keeps it.
     */
    public void updateFirstAddress(AddressBeforeCreating first) {
        AddressBeforeCreating firstOption = getFirstOption();
        if (first != null && first.getTitle() != null && firstOption != null && firstOption.getTitle() != null) {
            if (first.getTitle().equals(firstOption.getTitle())) {
                if (!TextUtils.isEmpty(firstOption.getEntrance()) && TextUtils.isEmpty(first.getEntrance())) {
                    first.setEntrance(firstOption.getEntrance());
                }
            }
        }
        // The first departure of an empty list marks the route changed only if it has coordinates
        // and was not filled in automatically.
        if (addresses.size() == 0) {
            addresses.add(0, first);
            if (first != null && first.hasCoordinates() && !first.isAutoFilled()) {
                routeChanged = true;
            }
        } else {
            AddressBeforeCreating prevAddress = addresses.get(0);
            addresses.set(0, first);
            // distanceBetween writes the distance in metres to results[0] and bearings to the
            // other slots. The flag is set only if both points have coordinates and lie more than
            // 20 m apart: a 15 m move leaves it as it was, while a 25 m move sets it.
            float[] results = new float[3];
            if (prevAddress != null && first != null) {
                AddressBeforeCreating addressBeforeCreating = addresses.get(0);
                Location.distanceBetween(prevAddress.getLatitude(), prevAddress.getLongitude(), addressBeforeCreating.getLatitude(), addressBeforeCreating.getLongitude(), results);
                if (prevAddress.hasCoordinates() && addressBeforeCreating.hasCoordinates() && results[0] > 20) {
                    routeChanged = true;
                }
            }
        }
        changeSubject.onNext(true);
    }

    /**
     * The raw argument is never stored. With special transport active it is cut to the minute;
     * otherwise PreOrderTime adds its offset.
     */
    public void setTime(Date time) {
        if (SpecialTransportManager.getInstance().isActive())
            this.time = PreOrderTime.getInstance().truncateToMinute(time);
        else
            this.time = PreOrderTime.getInstance().addOffset(time);
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    public void setTariff(TimeZoneInfo tariff) {
        this.tariff = tariff;
    }

    /**
     * With no addresses a blank departure is added first, so the destination lands at index 1.
     * With one address the destination is appended, and with two or more it replaces the last
     * entry.
     */
    public void setDestinationAddress(final AddressBeforeCreating destinationAddress) {
        if (addresses.size() == 0) {
            addresses.add(new AddressBeforeCreating());
            addresses.add(destinationAddress);
        } else if (addresses.size() != 1) {
            addresses.set(addresses.size() - 1, destinationAddress);
        } else {
            addresses.add(destinationAddress);
        }
        changeSubject.onNext(true);
    }

    public void setAddressAtIndex(final AddressBeforeCreating address, final int index) {
        final int currentAddressesCount = addresses.size();
        // index counts from the address after the first one
        final int nextAddressIndex = index + 1;
        if (nextAddressIndex == currentAddressesCount) {
            addresses.add(address);
        } else {
            // Positions beyond the end are padded with null, and OrderForCreatingRequest skips
            // those nulls. Example: with 2 addresses and index 3 the position is 4, so three nulls
            // are added and the last is replaced, leaving entries 2 and 3 null. An index below -1
            // gives a negative position, which set rejects with IndexOutOfBoundsException.
            while (nextAddressIndex >= addresses.size()) {
                addresses.add(null);
            }
            addresses.set(nextAddressIndex, address);
        }
        changeSubject.onNext(true);
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    public void setCrew(Crew crew) {
        this.crew = crew;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void addAddress(AddressBeforeCreating address) {
        addresses.add(address);
        changeSubject.onNext(true);
    }

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public io.reactivex.processors.PublishProcessor<Boolean> getChangeSubject() {
        return changeSubject;
    }


    /**
     * Counts the departure plus getIntermediateCount when hasRoute holds. With the route active,
     * three addresses give 2 + 1 = 3, and two addresses whose destination has a title give 1 + 1 =
     * 2. With the route inactive the result is at most 1.
     */
    public int getAddressCount() {
        int count = 0;
        if (hasRoute()) {
            count = getIntermediateCount();
        }

        if (getFirstOption() != null) {
            count++;
        }

        return count;
    }

    public String getComment() {
        return (comment == null ? "" : comment);
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public int getNumber() {
        // Reports the crew type id currently selected in CrewTypeManager, not a value stored in
        // the draft.
        return CrewTypeManager.getInstance().getSelectedId();
    }

    @Override
    public OrderInfo.CreationStatus getType() {
        return OrderInfo.CreationStatus.UNCREATED;
    }

    @Override
    public String getState() {
        return stateName;
    }

    @Override
    public String getStateDescription() {
        return TaxophoneApplication.instance().getString(R.string.order_state_null_desc);
    }

    @Override
    public boolean isScheduled() {
        return !sourceTimeIsNow;
    }

    @Override
    public boolean hasCrew() {
        return false;
    }

    @Override
    public AddressBeforeCreating getFirstOption() {
        if (addresses.size() > 0)
            return addresses.get(0);
        else
            return null;
    }

    @Override
    public AddressBeforeCreating getLastOption() {
        // A single address counts only as the departure; a destination needs at least two entries.
        if (addresses.size() > 1)
            return addresses.get(addresses.size() - 1);
        else
            return null;
    }

    @Override
    public String getArrivalTimeText() {
        return null;
    }

    @Override
    public String getTimeText() {
        return null;
    }

    public Date getTime() {
        return time;
    }

    public String getFormattedTime() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The output
        // is 14 digits from year to second, in the device's default time zone.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return sdf2.format(time);
    }

    public TimeZoneInfo getTariff() {
        return tariff;
    }

    /**
     * idx counts from the address after the departure. With 3 addresses, 0 gives the stop, 1 gives
     * the destination and 2 gives null; with fewer than two addresses the result is always null.
     */
    public AddressBeforeCreating getNextAddress(int idx) {
        if (addresses.size() > 1 && idx + 1 < addresses.size())
            return addresses.get(idx + 1);
        return null;
    }

    /**
     * Returns 0 whenever OrderManager reports the route inactive. Otherwise it returns size - 1
     * with a floor of 1, so 0 or 1 addresses both give 1 and 3 addresses give 2.
     */
    public int getIntermediateCount() {
        if (!OrderManager.getInstance().isRouteActive())
            return 0;
        int count = addresses.size() - 1;
        if (count < 1)
            return 1;
        return count;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    @Override
    public Crew getCrew() {
        return null;
    }

    // Whether the user changed the order time.
    private boolean timeChanged;

    public AddressBeforeCreating getAddress() {
        return getFirstOption();
    }

    public AddressBeforeCreating getAddressBeforeCreating() {
        return getFirstOption();
    }

    public AddressBeforeCreating getDepartureAddress() {
        return getFirstOption();
    }

    /**
     * Index 0 is the first address after the departure.
     */
    public AddressBeforeCreating getAddress(int index) {
        return getNextAddress(index);
    }

    public AddressBeforeCreating getArrivalAddress() {
        return getLastOption();
    }

    public AddressBeforeCreating getDestinationAddress() {
        return getLastOption();
    }

    public void setArrivalAddress(AddressBeforeCreating address) {
        setDestinationAddress(address);
    }

    public void setFirstOption(AddressBeforeCreating address) {
        updateFirstAddress(address);
    }

    public void setAddress(int index, AddressBeforeCreating address) {
        setAddressAt(index, address);
    }

    public void setAddress(AddressBeforeCreating address, int index) {
        setAddressAtIndex(address, index);
    }

    public UUID getGuid() {
        return uuid;
    }

    public void setRequestId(UUID requestId) {
        setUuid(requestId);
    }

    public Date getOrderDate() {
        return time;
    }

    public Date getPreOrderDate() {
        return time;
    }

    public String getOrderTime() {
        return getFormattedTime();
    }

    public void setOrderTime(Date time) {
        setTime(time);
    }

    public void setPreOrderDate(Date time) {
        setTime(time);
    }

    public String getSourceTime() {
        return getFormattedTime();
    }

    public boolean isSourceTimeNow() {
        return sourceTimeIsNow;
    }

    public boolean isImmediate() {
        return sourceTimeIsNow;
    }

    public boolean isPreOrder() {
        return !sourceTimeIsNow;
    }

    /**
     * Passing true makes the order immediate, since the flag is stored as sourceTimeIsNow
     * unchanged.
     */
    public void setPreOrderDisabled(boolean disabled) {
        setSourceTimeIsNow(disabled);
    }

    public void setTimeChanged(boolean timeChanged) {
        this.timeChanged = timeChanged;
    }

    public TimeZoneInfo getTimeZone() {
        return tariff;
    }

    public TimeZoneInfo getTimeZoneInfo() {
        return tariff;
    }

    public void setTimeZoneInfo(TimeZoneInfo timeZoneInfo) {
        setTariff(timeZoneInfo);
    }

    public Crew getSelectedCrew() {
        return crew;
    }

    public void setSelectedCrew(Crew crew) {
        setCrew(crew);
    }

    /**
     * Without a chosen crew any crew of the type may take the order.
     */
    public boolean isAnyCrew() {
        return crew == null;
    }

    public void setChecked(boolean checked) {
        setActive(checked);
    }

    /**
     * A draft is ready once its departure has an address.
     */
    public boolean isReady() {
        return getFirstOption() != null && !getFirstOption().isEmpty();
    }

    public io.reactivex.processors.PublishProcessor<Boolean> getUpdates() {
        return changeSubject;
    }

    public void setImmediate(boolean immediate) {
        setSourceTimeIsNow(immediate);
    }

    public void setDate(Date date) {
        setTime(date);
    }

    /**
     * Back to an immediate order at the current time.
     */
    public void reset() {
        // Going through setTime means even the current time is adjusted by PreOrderTime, just like
        // a time the user picks.
        setSourceTimeIsNow(true);
        setTime(new Date());
    }
}
