/*
 * Holds one order as the client app sees it: it is built from a server OrderState, then the app
 * adds data it collects itself, such as crew positions, map markers, chosen crew ids and time zone
 * details. The constructor copies server values into fields whose names often differ from their
 * source. Many getters further down are aliases that read the same field, so a setter changes
 * every alias of that field. State checks compare the raw server state string against fixed names,
 * and the static lists group those names for callers. Times arrive as yyyyMMddHHmmss strings that
 * are parsed on demand and shifted by the PreOrderTime offset for display and expiry.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.cancelreason.model.OrderCancelReason;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewStatus;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

public class Order implements OrderInfo, Comparable<Order> {
    private long id;
    private String createdTime;
    private String sourceTime;
    private boolean scheduled;
    private boolean onTime;
    private long estimatedTime;
    private double price;
    private double rate;
    private String pickupAddress;
    private String state;
    private String address;
    /**
     * Route points in order: the first is the departure and the last is the destination once there
     * are two or more. The list starts empty, but setOptions or the constructor may set it to
     * null.
     */
    private List<AddressAfterCreating> options = new ArrayList<>();
    private Crew crew;
    private int number;
    private int priorToCurrentBeforeMinutes;
    private List<RequirementState> requirements;
    private String clientPhone;
    private int capacity;
    private CrewStatus crewInfo;
    private String scheduledTime;
    private int waitMinutes;
    private long serverTime;
    private boolean bonusEnabled;
    private TimeZoneInfo paymentInfo;
    private MapGeoPosition[] markers;
    private Location location;
    private Location destinationLocation;
    /**
     * Ids collected through addCrew or setCrewIds, kept apart from the single assigned crew in the
     * crew field.
     */
    private List<Integer> crewIds = new ArrayList<>();
    private OrdersHistoryItem.PaySystem paySystem;
    private OrderCancelReason cancelReason;
    /**
     * Stays null until setCrewSelections or setSelections is called.
     */
    private List<CrewSelection> crewSelections;
    private boolean vip;
    private boolean reserved;
    /**
     * Set by the constructor from a server chat flag, but OrderStore.updateOrders overwrites it on
     * every refresh.
     */
    private boolean locked;
    private String comment;
    private String driverComment;

    public Order() {
    }

    /**
     * Checks the collected crew ids, not the assigned crew, so an order can report false here
     * while getCrew returns that very crew; a null crew gives false.
     */
    public boolean hasCrew(Crew crew) {
        return (crew != null) ? this.crewIds.contains(crew.getId()) : false;
    }

    public List<CrewSelection> getCrewSelections() {
        return crewSelections;
    }

    public String getComment() {
        return comment;
    }

    public OrderCancelReason getTariff() {
        return cancelReason;
    }

    public boolean isPaidByGooglePay() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY;
    }

    public boolean isPaidByCard() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.CARD;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean hasCrew() {
        return crew != null;
    }

    @Override
    public boolean isScheduled() {
        return scheduled;
    }

    @Override
    public CreationStatus getType() {
        return CreationStatus.CREATED;
    }

    public boolean isOnTime() {
        return onTime;
    }

    public boolean isVip() {
        return vip;
    }

    public String getAddress() {
        return address;
    }

    public double getRate() {
        return rate;
    }

    public boolean isReserved() {
        return reserved;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public int getNumber() {
        return number;
    }

    public long getServerTime() {
        return serverTime;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Returns the bill's estimated time, the same value getDuration returns.
     */
    public long getUpdatedAt() {
        return estimatedTime;
    }

    public Location getLocation() {
        return location;
    }

    public Location getDestinationLocation() {
        return destinationLocation;
    }

    public int getCapacity() {
        return capacity;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    @Override
    public String getStateDescription() {
        int stateDescription;
        // state must be non-null here, because switching on a null String throws
        // NullPointerException. Unknown states fall back to the new-order text, and calc_completed
        // shares the pay_type_defined text.
        switch (state) {
            case "new":
                stateDescription = R.string.order_state_new_desc;
                break;
            case "in_queue":
                stateDescription = R.string.order_in_queue;
                break;
            case "crew_assigned":
                stateDescription = R.string.available_crews_time_to_arrive_now;
                break;
            case "crew_at_place":
                stateDescription = R.string.available_crews_status_crew_arrived_to_departure_address;
                break;
            case "client_inside":
                stateDescription = R.string.available_crews_status_on_the_way;
                break;
            case "calc_completed":
            case "pay_type_defined":
                stateDescription = R.string.order_state_pay_type_defined_desc;
                break;
            case "finished":
                stateDescription = R.string.order_state_finished_desc;
                break;
            case "aborted":
                stateDescription = R.string.finish_order_cancelled_warning_msg;
                break;
            case "waiting_confirm":
                stateDescription = R.string.available_crews_status_checking_availability;
                break;
            case "driver_refused":
                stateDescription = R.string.order_state_driver_refused_desc;
                break;
            default:
                stateDescription = R.string.order_state_new_desc;
                break;
        }
        return TaxophoneApplication.instance().getString(stateDescription);
    }

    public boolean isExpired() {
        // Only preorders can expire; an urgent order never does.
        if (!scheduled)
            return false;

        boolean expired = false;
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            // The server source time is moved back by the PreOrderTime offset before it is
            // compared with the device clock.
            Date sourceTime = PreOrderTime.getInstance().subtractOffset(simpleDateFormat.parse(getSourceTime()));
            Calendar orderSourceTime = Calendar.getInstance();
            orderSourceTime.setTime(sourceTime);
            // Moves the deadline earlier by priorToCurrentBeforeMinutes: a source time of 12:00
            // with 30 minutes makes the order expired from 11:30 on.
            orderSourceTime.add(Calendar.MINUTE, priorToCurrentBeforeMinutes * -1);
            if (Calendar.getInstance().after(orderSourceTime)) {
                expired = true;
            }
        } catch (ParseException e) {
            // A malformed source time leaves the order treated as not expired.
            e.printStackTrace();
        }
        return expired;
    }

    @Override
    public String getArrivalTimeText() {
        // Counts down to scheduledTime; an empty or null scheduled time gives null.
        if (!TextUtils.isEmpty(scheduledTime)) {
            // The offset is added to the current device time before it is subtracted from the
            // parsed scheduled time.
            long timeToOrder = DateUtils.parseDateTime(scheduledTime).getTime() - PreOrderTime.getInstance().addOffset(new Date()).getTime();
            if (timeToOrder > 60000L) {
                // Whole minutes by integer division, so 150000 ms left shows 2. A minute or less,
                // including a time already past, shows the arrive-now text.
                long minutesToOrder = timeToOrder / 60000L;
                return TaxophoneApplication.instance().getString(R.string.time_minutes_abbr, minutesToOrder);
            } else {
                return TaxophoneApplication.instance().getString(R.string.available_crews_time_to_arrive_now);
            }
        }
        return null;
    }

    @Override
    public String getTimeText() {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date sourceTime;
        try {
            sourceTime = PreOrderTime.getInstance().subtractOffset(simpleDateFormat.parse(this.sourceTime));
        } catch (ParseException e) {
            e.printStackTrace();
            // A source time that fails to parse gives null rather than a partial text.
            return null;
        }
        // Date and time use the device's own formats and are joined with a comma and a line break.
        String dateString = DateFormat.getDateFormat(TaxophoneApplication.instance()).format(sourceTime);
        String timeString = DateFormat.getTimeFormat(TaxophoneApplication.instance()).format(sourceTime);
        return dateString + ", " + "\n" + timeString;
    }

    /**
     * Copies a server OrderState into fields that often carry another value than their name
     * suggests. For example, the comment goes into pickupAddress, the crew group into number, the
     * client name into clientPhone, the phone to dial into comment, and the ISO 8601 source time
     * into driverComment. The alias getters below expose these values again under their server
     * names.
     */
    public Order(OrderState orderState) {
        this();

        id = orderState.getOrderId();
        // scheduledTime and sourceTime both take the server source time. The first drives the
        // countdown and getPreOrderDate; the second drives expiry, display and sorting.
        scheduledTime = orderState.getSourceTime();
        createdTime = orderState.getCreateTime();
        sourceTime = orderState.getSourceTime();
        scheduled = orderState.isPrior();
        onTime = orderState.isTaxophoneOrder();
        orderState.getOrderSource();

        estimatedTime = orderState.getBill().getEstimatedTime();
        price = orderState.getBill().getPrice();
        pickupAddress = orderState.getComment();
        state = orderState.getState();
        address = orderState.getAbortReason();
        options = orderState.getAddresses();
        number = orderState.getCrewGroup();
        // A Crew is built only when the state carries crew info; otherwise crew stays null and
        // hasCrew() is false.
        crew = orderState.getCrewInfo() == null ? null : new Crew(orderState.getCrewInfo());
        priorToCurrentBeforeMinutes = orderState.getPriorToCurrentBeforeMinutes();
        orderState.getFlightNumber();
        orderState.getFeedback();
        requirements = orderState.getAttributeValues();
        clientPhone = orderState.getClientName();
        orderState.getClientType();
        capacity = orderState.getClientId();
        crewInfo = orderState.getCrewTrack();
        orderState.getFinishTimeIso8601();

        // The chat unread count goes into waitMinutes, the driver's max read message id into
        // serverTime, and the chat permission into locked.
        waitMinutes = orderState.getChatClientUnreadMessagesCount();
        serverTime = orderState.getChatDriverMaxReadMessageId();
        locked = orderState.isClientCanChatWithDriver();

        paymentInfo = orderState.getOrderDetails();
        rate = orderState.getBill().getRate();
        vip = orderState.getBill().isVip();
        reserved = orderState.getBill().isReserved();
        comment = orderState.getPhoneToDial();
        driverComment = orderState.getSourceTimeIso8601();
        // Without auto payment, paySystem stays null, so the card and Google Pay checks report
        // false and getPaymentType returns null.
        if (orderState.getAutoPayment() != null) {
            paySystem = orderState.getAutoPayment().getPaySystem();
        }
    }

    @Override
    public AddressAfterCreating getFirstOption() {
        // Returns null for a missing or empty route.
        return (options != null && options.size() > 0) ? options.get(0) : null;
    }

    /**
     * Each state-group method builds a new unmodifiable list on every call, so callers cannot
     * change the groups. The groups overlap: crew_at_place is in the in-progress, pending, active,
     * crew, cancellable and crew-assigned groups.
     */
    public static List<String> getInProgressStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("crew_at_place");
            add("client_inside");
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
            add("aborted");
            add("driver_refused");
        }});
    }

    public static List<String> getQueueStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
        }});
    }

    public static List<String> getPendingStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("crew_assigned");
            add("in_queue");
            add("crew_at_place");
        }});
    }

    public static List<String> getActiveStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("crew_assigned");
            add("in_queue");
            add("crew_at_place");
            add("client_inside");
            add("calc_completed");
            add("pay_type_defined");
        }});
    }

    public static List<String> getCrewStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("crew_assigned");
            add("crew_at_place");
            add("client_inside");
        }});
    }

    public static List<String> getCancellableStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
            add("crew_assigned");
            add("crew_at_place");
            add("waiting_confirm");
            add("driver_refused");
        }});
    }

    public static List<String> getCrewAssignedStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("crew_assigned");
            add("crew_at_place");
        }});
    }

    public MapGeoPosition[] getMarkers() {
        return markers;
    }

    /**
     * Counts calc_completed, pay_type_defined and finished as completed; aborted does not count.
     */
    public boolean isCompleted() {
        return ("calc_completed".equals(state) || "pay_type_defined".equals(state) || "finished".equals(state));
    }

    public boolean isCalcCompleted() {
        return ("calc_completed".equals(state));
    }

    public int getWaitMinutes() {
        return waitMinutes;
    }

    public boolean isBonusEnabled() {
        return bonusEnabled;
    }

    public boolean isAborted() {
        return "aborted".equals(state);
    }

    public boolean isPayTypeDefined() {
        return "pay_type_defined".equals(state);
    }

    public boolean isFinished() {
        return "finished".equals(state);
    }

    public TimeZoneInfo getPaymentInfo() {
        return paymentInfo;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPaymentInfo(TimeZoneInfo paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    public void addCrew(Crew crew) {
        // Records each crew id once; a null crew or a repeated id is ignored.
        if (crew != null && !this.crewIds.contains(crew.getId())) {
            this.crewIds.add(crew.getId());
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setMarkers(MapGeoPosition[] markers) {
        this.markers = markers;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public AddressAfterCreating getLastOption() {
        // Needs at least two points. A route with a single point has only a departure, so null is
        // returned instead of repeating the first point.
        return (options != null && options.size() > 1) ? options.get(options.size() - 1) : null;
    }

    public void setCrew(Crew crew) {
        this.crew = crew;
    }

    /**
     * Sorts urgent orders before preorders. Urgent orders are ordered by creation time and
     * preorders by source time, both parsed without the offset. An urgent order created at 10:05
     * sorts before one created at 10:10, and both come before any preorder.
     */
    @Override
    public int compareTo(Order order) {
        if (!this.scheduled && order.scheduled) {
            return -1;
        } else if (this.scheduled && !order.scheduled) {
            return 1;
        }

        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            if (!this.scheduled && !order.scheduled) {
                Date createdTime = simpleDateFormat.parse(this.createdTime);
                Date newCreatedTime = simpleDateFormat.parse(order.getCreatedTime());
                return createdTime.compareTo(newCreatedTime);
            } else if (this.scheduled && order.scheduled) {
                Date sourceTime = simpleDateFormat.parse(this.sourceTime);
                Date newSourceTime = simpleDateFormat.parse(order.getSourceTime());
                return sourceTime.compareTo(newSourceTime);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only when a time failed to parse, which makes the two orders compare as equal.
        return 0;
    }

    public void setOptions(List<AddressAfterCreating> options) {
        this.options = options;
    }

    public void setTariff(OrderCancelReason tariff) {
        this.cancelReason = tariff;
    }

    public void setCrewSelections(List<CrewSelection> selectedCrews) {
        crewSelections = selectedCrews;
    }

    public List<AddressAfterCreating> getOptions() {
        return options;
    }

    public double getPrice() {
        return price;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    @Override
    public Crew getCrew() {
        return crew;
    }

    public CrewStatus getCrewInfo() {
        return crewInfo;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public List<Integer> getCrewIds() {
        return crewIds;
    }

    public void setCrewIds(List<Integer> crewIds) {
        // Copies into this order's own list rather than keeping the caller's list, so a list taken
        // from another order is not shared. A null or empty argument leaves the list empty.
        if (this.crewIds == null) {
            this.crewIds = new ArrayList<>();
        } else {
            this.crewIds.clear();
        }

        if (crewIds != null && !crewIds.isEmpty()) {
            this.crewIds.addAll(crewIds);
        }
    }

    public void setDestinationLocation(Location destinationLocation) {
        this.destinationLocation = destinationLocation;
    }

    public String getDriverComment() {
        return driverComment;
    }

    // Client-side state of the held order, carried over between server updates by OrderManager.
    private boolean payCashless;
    private List stagedItems;

    /**
     * These status methods are aliases for the state groups above, and each call returns a new
     * list.
     */
    public static List<String> getInProgressStatuses() {
        return getInProgressStates();
    }

    public static List<String> getCrewLoadingStatuses() {
        return getCrewStates();
    }

    public static List<String> getAllowedStatuses() {
        return getActiveStates();
    }

    public static List<String> getCancelPendingStatuses() {
        return getQueueStates();
    }

    public static List<String> getPreorderCancelableStatuses() {
        return getCancellableStates();
    }

    /**
     * Only the two terminal states.
     */
    public static List<String> getFinishedStatuses() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("finished");
            add("aborted");
        }});
    }

    /**
     * getStatus and getStateId both return the raw state string, the same as getState.
     */
    public String getStatus() {
        return state;
    }

    public String getStateId() {
        return state;
    }

    /**
     * True once the trip is priced (the finish screen's part): OrderManager.isOrderActive sends
     * such an order to FinishOrderActivity and any other to the tracking screen.
     */
    public boolean isActive() {
        return isCompleted();
    }

    public boolean isCancelled() {
        return isAborted();
    }

    /**
     * Closed, active and completed are the same check in this class.
     */
    public boolean isClosed() {
        return isCompleted();
    }

    /**
     * getAddresses, getRoutePoints and getOptions all return the same live route list, so a change
     * made through any one of them changes the order's route.
     */
    public List<AddressAfterCreating> getAddresses() {
        return options;
    }

    public List<AddressAfterCreating> getRoutePoints() {
        return options;
    }

    public int getAddressCount() {
        // Zero when the route is null.
        return options != null ? options.size() : 0;
    }

    public AddressAfterCreating getFirstAddress() {
        return getFirstOption();
    }

    public AddressAfterCreating getDepartureAddress() {
        return getFirstOption();
    }

    public AddressAfterCreating getArrivalAddress() {
        return getLastOption();
    }

    /**
     * Replaces the last point of a route with a destination; null removes the destination.
     */
    public void setArrivalAddress(AddressAfterCreating address) {
        // With fewer than two points there is no destination to replace. A non-null address is
        // appended, so [A] plus B gives [A, B], and null is ignored. On an empty list the appended
        // address becomes the only point and therefore the departure.
        if (options == null || options.size() < 2) {
            if (address != null && options != null) {
                options.add(address);
            }
            return;
        }
        // With two or more points, null drops the last point ([A, B, C] becomes [A, B]) and a
        // non-null address replaces it.
        if (address == null) {
            options.remove(options.size() - 1);
        } else {
            options.set(options.size() - 1, address);
        }
    }

    public boolean hasMultipleStops() {
        // True only when there is at least one stop between departure and destination.
        return options != null && options.size() > 2;
    }

    /**
     * Returns the same list as getCrewSelections; both setters replace it.
     */
    public List<CrewSelection> getSelections() {
        return crewSelections;
    }

    public void setSelections(List<CrewSelection> selections) {
        this.crewSelections = selections;
    }

    /**
     * getCrewImages, getRouteLine and getMarkers all read the markers array; setCrewImages and
     * setMarkers both write it.
     */
    public MapGeoPosition[] getCrewImages() {
        return markers;
    }

    public void setCrewImages(MapGeoPosition[] positions) {
        this.markers = positions;
    }

    public MapGeoPosition[] getRouteLine() {
        return markers;
    }

    /**
     * The order location is destinationLocation, while getCrewLocation reads location, which
     * setLocation writes.
     */
    public Location getOrderLocation() {
        return destinationLocation;
    }

    public void setOrderLocation(Location location) {
        this.destinationLocation = location;
    }

    public Location getCrewLocation() {
        return location;
    }

    /**
     * Time zone info, payment info and details are all the one paymentInfo field.
     */
    public TimeZoneInfo getTimeZoneInfo() {
        return paymentInfo;
    }

    public void setTimeZoneInfo(TimeZoneInfo timeZoneInfo) {
        this.paymentInfo = timeZoneInfo;
    }

    /**
     * The abort reason of the server state, which the constructor keeps in the address field.
     */
    public String getCancelReason() {
        return address;
    }

    public void setCancelReason(OrderCancelReason reason) {
        // Stores the reason in the tariff field, which getTariff reads. getCancelReason does not
        // read it; it returns the abort text.
        setTariff(reason);
    }

    public void setAssignedCrew(Crew crew) {
        // setAssignedCrew, setSelectedCrew and setCrew all replace the same assigned crew.
        setCrew(crew);
    }

    public void setRequirements(List<RequirementState> requirements) {
        this.requirements = requirements;
    }

    public List<RequirementState> getMergedRequirements() {
        return requirements;
    }

    public List getStagedItems() {
        // A raw list that stays null until setStagedItems is called.
        return stagedItems;
    }

    public void setStagedItems(List items) {
        this.stagedItems = items;
    }

    public boolean isPayCashless() {
        // isPayCashless and isCashless read the client-side flag, which is separate from the
        // server pay system that isCard and isGooglePay check.
        return payCashless;
    }

    public void setPayCashless(boolean payCashless) {
        this.payCashless = payCashless;
    }

    public boolean isCashless() {
        return payCashless;
    }

    public boolean isUseBankCard() {
        return isPaidByCard();
    }

    public boolean isUseBonus() {
        return bonusEnabled;
    }

    public String getPaymentType() {
        // Returns the pay system's enum constant name, for example CARD, or null without auto
        // payment.
        return paySystem != null ? paySystem.name() : null;
    }

    /**
     * The constructor keeps the client id in capacity and the client name in clientPhone.
     */
    public int getClientId() {
        return capacity;
    }

    public String getClientName() {
        return clientPhone;
    }

    public String getPhoneToDial() {
        // The phone to dial is kept in comment, so getComment returns it as well.
        return comment;
    }

    public String crewInfo() {
        // Returns the ISO 8601 source time held in driverComment, as getSourceTimeFormatted and
        // getDriverComment do. It differs from getCrewInfo, which returns the crew track.
        return driverComment;
    }

    public String getSourceTimeFormatted() {
        return driverComment;
    }

    public long getOrderId() {
        return id;
    }

    public long getRouteId() {
        // Returns the driver's max read message id held in serverTime, the same value as
        // getServerTime.
        return serverTime;
    }

    public String getOrderTime() {
        return sourceTime;
    }

    public double getCost() {
        return price;
    }

    public long getDuration() {
        return estimatedTime;
    }

    public double getDistance() {
        // The bill's trip distance, kept as rate
        return rate;
    }

    public int getPassengerCount() {
        // Passenger places of the assigned crew, or 0 when there is no crew.
        return crew != null ? crew.getPassengerPlaces() : 0;
    }

    public int getCrewGroupId() {
        // Crew group id, crew type id, options(), getTariffId and getNumber all return the server
        // crew group number.
        return number;
    }

    public int getCrewTypeId() {
        return number;
    }

    public int options() {
        return number;
    }

    public CrewType getCrewType() {
        // Looks up the crew type by the crew group number.
        return CrewTypeManager.getInstance().findById(number);
    }

    public List<Integer> getCrewsToCall() {
        // Returns the same live list as getCrewIds.
        return crewIds;
    }

    /**
     * Crews are limited to the listed ids; an empty list allows any crew.
     */
    public boolean isCrewSelectable(Crew crew) {
        return crew != null && (crewIds == null || crewIds.isEmpty() || crewIds.contains(crew.getId()));
    }

    public boolean isPreOrder() {
        return scheduled;
    }

    public boolean isPreorder() {
        return scheduled;
    }

    public boolean isUrgent() {
        // Urgent is the opposite of preorder; isPreOrder and isPreorder are the same check.
        return !scheduled;
    }

    public boolean onTime() {
        return onTime;
    }

    public Date getPreOrderDate() {
        // Null when there is no scheduled time; otherwise DateUtils parses it, and no offset is
        // applied here.
        return TextUtils.isEmpty(scheduledTime) ? null : DateUtils.parseDateTime(scheduledTime);
    }

    /**
     * The flight number of the server state is not kept in the order.
     */
    public String getFlightNumber() {
        return null;
    }

    public int getTariffId() {
        return number;
    }

    public boolean isCard() {
        return isPaidByCard();
    }

    public boolean isGooglePay() {
        return isPaidByGooglePay();
    }

    public void setSelectedCrew(Crew crew) {
        setCrew(crew);
    }

    /**
     * An order from the server state may come without its time zone details.
     */
    public boolean isDetailsRequired() {
        return paymentInfo == null;
    }

    public void setDetails(TimeZoneInfo details) {
        this.paymentInfo = details;
    }
}
