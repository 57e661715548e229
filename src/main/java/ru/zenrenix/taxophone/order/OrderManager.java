/*
 * Singleton that holds the order being composed (an OrderDraft) and exposes whichever order the
 * shared OrderStore currently selects, along with screen flags and RxJava relays. Most remote
 * calls are wrapped in Singles, Flowables or Completables built with fromCallable or fromAction,
 * so the request runs when a caller subscribes. Status polling passes each OrderState through
 * applyOrderUpdate. That step rebuilds an Order, carries crew photos, staged items, selections,
 * locations, cost data and time zone info over from the previous order, stores the result, and
 * snapshots it into an editable Order2 through copyOrderState. Order creation chains the create
 * request, a follow-up submission by the orders-package manager, local bookkeeping and a client
 * reload check. Many of the remaining getters just read PrefFlags or delegate to the repositories
 * built in the constructor.
 */
package ru.zenrenix.taxophone.order;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.order2.ActiveOrdersLoader;
import ru.zenrenix.taxophone.core.order.helpers.AutoPaymentInfo;
import ru.zenrenix.taxophone.order2.ChatRepository;
import ru.zenrenix.taxophone.order2.CrewChangeSender;
import ru.zenrenix.taxophone.order2.CrewRouteUtils;
import ru.zenrenix.taxophone.order2.OrderCreationState;
import ru.zenrenix.taxophone.order2.OrderHelper;
import ru.zenrenix.taxophone.order2.OrderRequestHelper;
import ru.zenrenix.taxophone.order2.OrderStatusClient;
import ru.zenrenix.taxophone.order2.PhoneNumberReader;
import ru.zenrenix.taxophone.order2.PreliminaryCostClient;
import ru.zenrenix.taxophone.order2.RatingSender;
import ru.zenrenix.taxophone.order.prefs.OrderDataApplier;
import ru.zenrenix.taxophone.order.prefs.OrderPrefsStore;
import ru.zenrenix.taxophone.order.prefs.PrefFlags;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CrewSelection;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderBuilder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.GeoPoint;
import ru.zenrenix.taxophone.utils.NumberFormatUtils;
import ru.zenrenix.taxophone.utils.NumericUtils;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.crew.settings.CrewSettings;

/**
 * getInstance builds one shared instance and release drops it. The next getInstance call then
 * builds a fresh one, with a new draft, and first applies any static pending values.
 */
public class OrderManager {

    /**
     * Created lazily under the class lock in getInstance; release sets it back to null.
     */
    private static OrderManager instance;
    /**
     * Draft addresses parked by refreshCrews. The next constructor copies them into its new draft
     * and clears this field, so they apply once.
     */
    private static List<AddressBeforeCreating> pendingList;
    /**
     * Applied by the constructor only together with a non-empty pendingList. If no addresses are
     * pending, it stays set for a later constructor.
     */
    private static TimeZoneInfo pendingFilter;
    /**
     * Departure set through setPendingSelection. The next constructor moves it into the draft's
     * first option and clears it.
     */
    private static AddressBeforeCreating pendingSelection;

    private boolean needsRefresh;
    private boolean isCancelable;
    private boolean isRouteShown;
    private String cachedDate;
    /**
     * One flag behind isLoading, isOrderCreating, isCreatingOrder, isCostCalculating and
     * isRequestSent; setBusy is its only writer here.
     */
    private boolean busy;
    /**
     * Last order status seen by handleStatusChange. It is compared with each polled status to
     * detect a change, and a null status overwrites it too.
     */
    private String lastStatus;
    /**
     * Stays -1 until setStateCode stores a value.
     */
    private int stateCode = -1;
    private long startTime;
    /**
     * Latest cost result. setPreliminary compares against it to decide which relays emit,
     * clearRoute edits its route, and isCostCalculated tests it for null.
     */
    private OrderPreliminaryInfo preliminaryInfo;

    /**
     * PublishSubjects hand out only values emitted after a subscription, so a screen that
     * subscribes late misses earlier crew images or cost updates.
     */
    private PublishSubject<MapGeoPosition[]> crewsRelay = PublishSubject.create();
    private PublishSubject<OrderPreliminaryInfo> preliminaryRelay = PublishSubject.create();
    /**
     * setCurrentState emits on this relay only when the edited state goes from null to non-null.
     */
    private PublishSubject<Order2> orderRelay = PublishSubject.create();
    private PublishSubject<Boolean> boolRelay = PublishSubject.create();

    /**
     * Holds the crew image loads started by loadCrewImageOf; disposeSubscriptions clears them.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Replaced whole by restoreOrderFromStore and setOrderDraft. Most draft setters below check it
     * for null first, but some, such as setComment and setDraftPhone, do not.
     */
    private OrderDraft orderDraft = new OrderDraft();
    /**
     * Shared store of the client's orders. Everywhere in this class, "current order" means the
     * order this store reports as selected.
     */
    private OrderStore orderHolder = OrderStore.getInstance();
    /**
     * Created on demand by getCostCache, replaced by storeOrderNumber and dropped by
     * clearCostCache.
     */
    private OrderCreationState preliminaryCache;
    /**
     * Filled by fillAutoPaymentState during polling and applied to the draft by resetOrderState,
     * which then clears it.
     */
    private AutoPaymentInfo orderCache;
    /**
     * Editable snapshot of the current order, built by copyOrderState; isEditing and
     * getEditedOrder read it.
     */
    private Order2 currentState;
    /**
     * The four repositories are created once in the constructor. resetOrderService later swaps
     * only orderService.
     */
    private OrderRequestHelper orderRepo;
    private ChatRepository orderService;
    private ActiveOrdersLoader historyService;
    private CrewChangeSender statusService;
    private AddressBeforeCreating pickupAddress;
    /**
     * Written by setPreviousAddress and read by getPreviousAddress. It is separate from the
     * draft's last option, which getDestinationAddress returns.
     */
    private AddressBeforeCreating destinationAddress;
    /**
     * Filled by hasMissingAddress with the labels of the missing addresses, concatenated.
     */
    private String arrivalText = "";
    /**
     * Rebuilt by every canCreateOrder call; getDepartureText reads it.
     */
    private String departureText = "";
    private boolean isPreOrder;
    private boolean isDriverFound;
    private boolean paused;

    // Drops the time zone info when the first route point moved.
    private void resetIfRouteChanged(Order oldOrder, Order orderFromState) {
        // Without a previous order, nothing is compared. The zone is dropped only when both first
        // points have coordinates and the latitude or longitude differs after NumericUtils.roundTo
        // with 6 places.
        if (oldOrder != null) {
            AddressAfterCreating addressFrom = oldOrder.getFirstAddress();
            AddressAfterCreating addressTo = orderFromState.getFirstAddress();
            if (addressFrom != null && addressFrom.hasCoordinates() &&
                    addressTo != null && addressTo.hasCoordinates() &&
                    (NumericUtils.roundTo(addressFrom.getLatitude(), 6) != NumericUtils.roundTo(addressTo.getLatitude(), 6) ||
                            NumericUtils.roundTo(addressFrom.getLongitude(), 6) != NumericUtils.roundTo(addressTo.getLongitude(), 6))) {
                orderFromState.setTimeZoneInfo(null);
            }
        }
    }

    /**
     * The draft is seeded from the static pending values, and each one is cleared right after use
     * so it applies to this instance only. The pending selection is applied after the address
     * list, so it is the last write to the draft's first option.
     */
    private OrderManager() {
        orderRepo = new OrderRequestHelper();
        orderService = new ChatRepository();
        historyService = new ActiveOrdersLoader();
        statusService = new CrewChangeSender();
        if (pendingList != null && !pendingList.isEmpty()) {
            orderDraft.setAddresses(pendingList);
            pendingList = null;
            if (pendingFilter != null) {
                orderDraft.setTimeZoneInfo(pendingFilter);
                pendingFilter = null;
            }
        }
        if (pendingSelection != null) {
            orderDraft.setFirstOption(pendingSelection);
            pendingSelection = null;
        }
    }

    /**
     * Only a later constructor reads this. The draft of an instance that already exists is not
     * changed.
     */
    public static void setPendingSelection(AddressBeforeCreating selection) {
        pendingSelection = selection;
    }

    /**
     * Double-checked locking: the outer test skips the lock once an instance exists, and the inner
     * test stops two threads that both saw null from building two instances.
     */
    public static OrderManager getInstance() {
        if (instance == null) {
            synchronized (OrderManager.class) {
                if (instance == null) {
                    instance = new OrderManager();
                }
            }
        }
        return instance;
    }

    /**
     * Takes the present time shifted by PreOrderTime's offset and steps it back one minute. For
     * example, if addOffset yields 12:30:00, the result is 12:29:00.
     */
    private Date getRecentTime() {
        Calendar c = Calendar.getInstance();
        Date rounded = PreOrderTime.getInstance().addOffset(new Date());
        c.setTime(rounded);
        c.add(Calendar.SECOND, -60);
        return c.getTime();
    }

    /**
     * True when the draft has no first option or that option's name is null or empty.
     */
    public boolean hasNoDepartureName() {
        return orderDraft.getFirstOption() == null || TextUtils.isEmpty(orderDraft.getFirstOption().getName());
    }


    /**
     * Returns an empty string, not null, when there is no current order or the order has no crew.
     */
    public String getCrewDisplayName() {
        Order order = getOrder();
        if (order == null) {
            return "";
        }

        Crew crew = order.getCrew();
        if (crew == null) {
            return "";
        }

        return crew.getDisplayName();
    }

    /**
     * Returns -1 when no order is selected.
     */
    public long getRouteId() {
        Order order = getOrder();
        return order != null ? order.getRouteId() : -1L;
    }

    /**
     * Runs inside createOrderRx's fromCallable, so the draft is read when the Single is
     * subscribed.
     */
    private OrderForCreatingResponse createOrder(String phoneNumber) throws Exception {
        return orderRepo.createOrder(phoneNumber, orderDraft);
    }

    /**
     * Only responses that carry an order time get their details replaced with PreOrderTime's time
     * zone data. The same object is mutated and returned, so this fits a map step.
     */
    private OrderState applyLocalTime(OrderState response) {
        if (response.hasOrderTime()) {
            response.setOrderDetails(PreOrderTime.getInstance().getTimeZoneFromOrderState(response));
        }
        return response;
    }

    /**
     * Static adapter that lets loadChats map each state through the instance's applyLocalTime.
     */
    public static OrderState applyOrderState(OrderManager manager, OrderState response) {
        manager.applyLocalTime(response);
        return response;
    }

    /**
     * Passes the current order to orderRepo.cancelOrder. cancelOrderRx checks that an order exists
     * before building the action that calls this.
     */
    private void sendCurrentOrder() throws Exception {
        orderRepo.cancelOrder(orderHolder.getCurrentOrder());
    }

    /**
     * Passes the current order to orderRepo.requestDriverConnection. deleteCurrentOrder reaches
     * this only when an order exists.
     */
    private void deleteOrder() throws Exception {
        orderRepo.requestDriverConnection(orderHolder.getCurrentOrder());
    }

    /**
     * Passes the current order to orderRepo.notifyDriver when finishOrderRx's Completable is
     * subscribed.
     */
    private void finishOrder() throws Exception {
        orderRepo.notifyDriver(orderHolder.getCurrentOrder());
    }

    /**
     * The Boolean returned here is handed to updateOrderStatus by checkStatusRx.
     */
    private Boolean loadStatus() throws Exception {
        return statusService.send();
    }

    /**
     * Feeds the needRoute flag of the draft's cost request in fetchCostForDraft.
     */
    public boolean isRouteNeeded() {
        return orderRepo.hasInvalidIntermediateAddress();
    }

    /**
     * Returns false when either point is null. Two present points count as the same when either
     * one lacks coordinates, so a time zone is kept when location is unknown. Otherwise the
     * rounded coordinates must match.
     */
    private boolean isSamePoint(GeoPoint first, GeoPoint second) {
        if (first != null && second != null) {
            if (first.hasCoordinates() && second.hasCoordinates()) {
                return NumericUtils.roundTo(first.getLatitude(), 6) == NumericUtils.roundTo(second.getLatitude(), 6)
                        && NumericUtils.roundTo(first.getLongitude(), 6) == NumericUtils.roundTo(second.getLongitude(), 6);
            }
            return true;
        }
        return false;
    }

    /**
     * Sends the order-state JSON and returns the resulting tag; this is the first step of
     * fetchCrewOrderCost.
     */
    private Order2.OrderTag fetchOrderTag(JsonObject request) throws Exception {
        return orderRepo.updateOrder(request);
    }

    /**
     * Returns 0 without a current order. String.valueOf of a long is never empty, so callers that
     * test the id string for emptiness go on only when the token check passes.
     */
    private long getOrderId() {
        Order order = getOrder();
        if (order != null) {
            return order.getId();
        }
        return 0L;
    }

    /**
     * Returns early unless the state carries an auto-payment block with a non-empty hold status.
     * It then copies order, sum, crew, time and addresses into the lazily created cache.
     */
    private void fillAutoPaymentState(OrderState response) {
        if (response == null)
            return;

        AutoPaymentForState autopayInfo = response.getAutoPayment();

        if (autopayInfo == null || TextUtils.isEmpty(autopayInfo.getHoldStatus()))
            return;

        AutoPaymentInfo cache = getOrderCache();
        cache.setOrderId(response.getOrderId());
        cache.setTotalSum(response.getTotalSum());
        cache.setCrewInfo(response.getCrewInfo());
        cache.setSourceTime(response.getSourceTime());
        cache.setDestination(response.getDestination());
        cache.setSource(response.getSource());

        // The card id is turned into text before PaymentManager builds the card label from id and
        // name. The same text id is stored in the cache.
        String cardId = String.valueOf(response.getCardId());
        String cardName = response.getCardName();
        String formattedName = PaymentManager.getInstance().formatCardLabel(cardId, cardName);

        cache.setCardLabel(formattedName);
        cache.setCardId(cardId);
        cache.setCardName(cardName);
    }

    /**
     * Reads the "requirements" array from the request JSON, not from the result. It filters that
     * array to the locally known requirements and sends it as an order update. A missing or
     * non-array key sends nothing. The result is returned unchanged.
     */
    private Order2.OrderTag applyRequirements(JsonObject data, Order2.OrderTag result) throws Exception {
        if (data == null) {
            return result;
        }

        JsonElement requirementsElement = data.get("requirements");
        if (requirementsElement == null || !requirementsElement.isJsonArray()) {
            return result;
        }

        JsonArray requirements = requirementsElement.getAsJsonArray();
        if (requirements != null) {
            JsonArray filtered = filterRequirements(requirements);
            sendOrderUpdate(filtered.toString());
        }

        return result;
    }

    // Keeps only the requirements known to the local requirement list.
    private JsonArray filterRequirements(JsonArray source) {
        // The local list is fetched with Boolean.FALSE as the argument. A null list disables
        // filtering below.
        List<Requirement> stored = RequirementRepository.getInstance().getRequirements(Boolean.FALSE);

        // Source is returned as-is, unfiltered, when it is null or empty or when no local list is
        // available.
        if (source == null || source.size() <= 0 || stored == null) {
            return source;
        }

        // Kept elements stay in source order, and duplicates in the source are kept. For example,
        // source ids [3, 7, 9, 3] with local requirements 3 and 9 give [3, 9, 3].
        JsonArray allowed = new JsonArray();
        int size = source.size();

        for (int i = 0; i < size; i++) {
            JsonElement element = source.get(i);
            if (element == null || element.isJsonNull()) {
                continue;
            }

            // Gson's getAsJsonObject throws when an element is a primitive or an array, so each
            // entry must be a JSON object.
            JsonElement idElement = element.getAsJsonObject().get("id");
            if (idElement == null) {
                continue;
            }

            // Gson's getAsInt throws for a value that is not numeric. Matching uses int equality
            // against each local requirement id.
            int requirementId = idElement.getAsInt();
            for (Requirement requirement : stored) {
                if (requirement != null && requirement.getRequirementId() == requirementId) {
                    allowed.add(element);
                    break;
                }
            }
        }

        return allowed;
    }

    /**
     * Parks the current draft's addresses in the static pending list, so an instance built after
     * release starts with the same route. Calling getInstance here can itself build an instance.
     */
    public static void refreshCrews() {
        if (getInstance().getOrderDraft() != null) {
            pendingList = getInstance().getOrderDraft().getAddresses();
        }
    }

    /**
     * Copies the response's crew images onto the current order, then resets its pay-cashless flag
     * to false. Both steps do nothing without a current order; a null response still resets the
     * flag.
     */
    public OrderPreliminaryInfo applyPreliminaryInfo(OrderPreliminaryInfo preliminaryResponse) throws Exception {
        if (preliminaryResponse != null) {
            setCrewImages(preliminaryResponse.getCrewImages());
        }
        setPayCashless(false);

        return preliminaryResponse;
    }

    /**
     * Posts data for the current order id under the VTM group token. Nothing is sent when the
     * token is null or empty.
     */
    public void sendOrderUpdate(String data) {
        String orderId = String.valueOf(getOrderId());
        String vtmKey = VtmGroupManager.getInstance().getToken();
        if (!orderId.isEmpty() && vtmKey != null && !vtmKey.isEmpty()) {
            orderRepo.saveAcceleration(data, orderId, vtmKey);
        }
    }

    /**
     * Used by observeOrders for each polled state. A null state leaves the store untouched and
     * just returns the current order.
     */
    private Order applyOrderUpdate(OrderState orderState) throws Exception {
        if (orderState != null) {
            // Payment options are updated from the server state before the new Order is built and
            // stored.
            PaymentManager.getInstance()
                    .getPaymentOptions()
                    .updateFromOrder(orderState.getPaymentType(),
                            orderState.getAutoPayment(),
                            orderState.getPaymentDetails());

            // The previous order is read here, before putOrder, because the carry-over steps below
            // copy data from it.
            Order orderFromState = new Order(orderState);
            Order currentOrder = orderHolder.getCurrentOrder();

            // The crew photo defaults to the previous order's crew photo. The car photo is only
            // filled in the branch below.
            String carPhoto = null;
            String crewPhoto = (currentOrder != null) && (orderHolder.getCurrentOrder().getCrew() != null)
                    ? orderHolder.getCurrentOrder().getCrew().getPhoto()
                    : null;

            // Staged items go into a new list, so the new order does not share the previous
            // order's list object.
            List stagedDrafts = null;

            if (orderHolder.getCurrentOrder() != null) {
                if ((orderHolder.getCurrentOrder().getStagedItems() != null) && !orderHolder.getCurrentOrder().getStagedItems().isEmpty()) {
                    stagedDrafts = new ArrayList<>(orderHolder.getCurrentOrder().getStagedItems());
                }
            }

            // Only once the previous order has left status "new" are photos taken from the draft's
            // selected crew. With a null or "new" status, no photos are copied.
            if ((orderHolder.getCurrentOrder() != null) &&
                    (orderHolder.getCurrentOrder().getStatus() != null) &&
                    !orderHolder.getCurrentOrder().getStatus().equals("new")) {

                Crew selectedCrew = getInstance().getCrew();

                if (selectedCrew != null) {
                    carPhoto = selectedCrew.getCarPhoto();
                    crewPhoto = selectedCrew.getPhoto();
                }

                // The crew photo and crew info are carried over only when the server crew id
                // equals the selected crew's id.
                if (orderFromState.getCrew() != null && selectedCrew != null && selectedCrew.getId() == orderFromState.getCrew().getId()) {
                    orderFromState.getCrew().setPhoto(crewPhoto);
                    orderFromState.getCrew().setCrewInfo(orderState.getCrewInfo());
                }

                // The car photo is matched separately by car id, so a crew that changed cars loses
                // the old car photo.
                if (orderFromState.getCrew() != null && selectedCrew != null && selectedCrew.getCarId() == orderFromState.getCrew().getCarId()) {
                    orderFromState.getCrew().setCarPhoto(carPhoto);
                }
            }

            if (stagedDrafts != null && !stagedDrafts.isEmpty()) {
                orderFromState.setStagedItems(stagedDrafts);
            }

            // Selections come from the previous order and replace whatever the new Order holds;
            // they are skipped when null.
            List<CrewSelection> addresses = getInstance().getSelectedChoices();
            if (addresses != null) {
                orderFromState.setSelections(addresses);
            }

            // applyTimeZoneTo may copy a zone from the previous order or the draft.
            // resetIfRouteChanged runs after it so that a moved first point ends with no zone,
            // whichever source set it.
            applyTimeZoneTo(orderFromState);
            resetIfRouteChanged(getOrder(), orderFromState);

            // The location is carried over only when it is non-null and its longitude is nonzero.
            Location loc = getLocation();
            if (loc != null && loc.getLongitude() != 0.0 && loc.getLongitude() != 0.0) {
                orderFromState.setLocation(loc);
            }

            // Crew images and the cashless flag are copied from the previous order, so cost data
            // set by applyPreliminaryInfo survives each poll.
            if (getOrder() != null) {
                orderFromState.setCrewImages(getOrder().getCrewImages());
                orderFromState.setPayCashless(getOrder().isPayCashless());
            }

            Location orderLoc = getChatLocation();
            if (orderLoc != null && orderLoc.getLongitude() != 0.0 && orderLoc.getLongitude() != 0.0) {
                orderFromState.setOrderLocation(orderLoc);
            }

            // The route is synced from the previous order while it is still current; after
            // putOrder, getOrder would return the new one.
            copyOrderFieldsOf(getInstance().getOrder(), orderFromState);
            // After storing, the auto-payment cache and the Order2 snapshot are rebuilt.
            // copyOrderState reads whatever the store reports as current after putOrder.
            orderHolder.putOrder(orderFromState);
            fillAutoPaymentState(orderState);
            copyOrderState();
        }

        return orderHolder.getCurrentOrder();
    }

    // Takes the time zone info from the current order or the draft when the first point is the same.
    private void applyTimeZoneTo(Order order) {
        // The previous order's zone wins when its first point matches the new order's. Otherwise
        // the draft's zone is used when the draft's first option matches. If neither matches, the
        // order keeps its own zone.
        Order current = getOrder();
        OrderDraft draft = getOrderDraft();
        TimeZoneInfo zoneInfo;
        if (current != null && current.getTimeZoneInfo() != null && isSamePoint(current.getFirstAddress(), order.getFirstAddress())) {
            zoneInfo = current.getTimeZoneInfo();
        } else {
            if (draft == null || draft.getTimeZoneInfo() == null || !isSamePoint(draft.getFirstOption(), order.getFirstAddress())) {
                return;
            }
            zoneInfo = draft.getTimeZoneInfo();
        }
        order.setTimeZoneInfo(zoneInfo);
    }

    private void copyOrderFieldsOf(Order source, Order target) {
        // Delegates to CrewRouteUtils.syncCrewRoute with the old order as source and the new one
        // as target.
        CrewRouteUtils.syncCrewRoute(source, target);
    }

    private void loadCrewImageOf(Order orderFromResponse) throws Exception {
        // Only a crew without a photo triggers a load. The image is square, sized from the crew
        // image width dimension rounded to whole pixels.
        if (orderFromResponse.getCrew() != null && orderFromResponse.getCrew().getPhoto() == null) {
            int imageSize = Math.round(TaxophoneApplication.instance().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width));
            // Load errors are logged rather than passed on, so a failed image does not end status
            // polling. The disposable is tracked so disposeSubscriptions can stop it.
            io.reactivex.disposables.Disposable disp = CrewCache.getInstance().loadCrewImage(orderFromResponse.getCrew(), imageSize, imageSize)
                    .subscribe(() -> {}, e -> Logger.getInstance().logException(e));
            disposables.add(disp);
        }
    }

    private void handleStatusChange(Order order) throws Exception {
        if (order != null) {
            String incomingStatus = order.getStatus();

            // Tracking and the client check fire only when a non-null status differs from the last
            // one. A first status, seen while lastStatus is still null, counts as a change.
            if (incomingStatus != null && !incomingStatus.equals(lastStatus)) {
                TrackingFacade.getInstance().trackOrderStateChanged();

                ClientInfo client = ClientManager.getInstance().getCurrentClient();
                // Client data is refreshed when the order's client id differs from the currently
                // selected client.
                if (client != null && order.getClientId() != client.getClientId()) {
                    ClientManager.getInstance().refreshClients();
                }
            }

            lastStatus = incomingStatus;
            Logger.getInstance().debug(OrderManager.class, "Получены данные по статусу заказа: " + incomingStatus);
        }
    }

    private OrderForCreatingResponse handleOrderCreated(OrderForCreatingResponse response) throws Exception {

        // Only a successful response with an order id gets the follow-up steps: select the order,
        // record its id among the untracked ids, notify integration and payment, send four
        // tracking events, and load the crew cache if needed.
        if (response.isSuccess() && response.getOrderId() != null) {
            orderHolder.selectOrder(response.getOrderId());
            // loadOrderInfo, loadHistory and getOrderStateList send the stored untracked ids to
            // the server.
            OrderPrefsStore.addUntrackedOrderId(response.getOrderId());
            IntegrationManager.getInstance().onOrderCreated();

            PaymentManager.getInstance().onOrderCreated();

            TrackingFacade.getInstance().trackOrderCreated();
            TrackingFacade.getInstance().trackOrderRequirementsChanged();
            TrackingFacade.getInstance().trackPaymentMethodShown();
            TrackingFacade.getInstance().trackOrderStopsChanged();

            if (!CrewCache.getInstance().isLoaded()) {
                CrewCache.getInstance().load();
            }
        }
        return response;
    }

    /**
     * A client reload is requested only for a successful response when the integration is enabled,
     * needs a client update and has not applied one yet.
     */
    public static OrderForCreatingResponse validateCreatedOrder(OrderForCreatingResponse response) throws Exception {
        if (response.isSuccess() && IntegrationManager.getInstance().isEnabled()
                && IntegrationManager.getInstance().isClientUpdateRequired()
                && !IntegrationManager.getInstance().isClientUpdated()) {
            ClientManager.getInstance().requestReload();
        }
        return response;
    }

    /**
     * Removes the current order's id from the stored untracked ids; nothing happens without a
     * current order.
     */
    public void cancelOrderTracking() {
        if (orderHolder.getCurrentOrder() == null) {
            return;
        }

        OrderPrefsStore.removeUntrackedOrderId(orderHolder.getCurrentOrder().getId());
    }

    public int getCrewLimit() {
        return PrefFlags.getCrewLimit();
    }

    public boolean isLoading() {
        return busy;
    }

    /**
     * Passes crewId to orderHolder.selectOrder, then selects the client owning that order when
     * ClientManager knows a client with that id.
     */
    public void selectCrew(long crewId) {
        orderHolder.selectOrder(crewId);
        ClientManager clientMgr = ClientManager.getInstance();
        if (orderHolder.getCurrentOrder() != null) {
            int clientId = orderHolder.getCurrentOrder().getClientId();
            if (clientMgr.hasClientWithId(clientId)) {
                ClientInfo client = clientMgr.findClientById(clientId);
                if (client != null) {
                    clientMgr.selectClient(client);
                }
            }
        }
    }

    public void clearCostCache() {
        preliminaryCache = null;
    }

    public MapGeoPosition[] getCrewImages() {
        if (getOrder() != null) {
            return getOrder().getCrewImages();
        }
        return null;
    }

    /**
     * Returns false when no edited state exists; otherwise it checks the state's allowed change
     * types.
     */
    public boolean isGroupAllowed(Order2.ChangeType changeType) {
        return currentState != null ? currentState.getAllowedChanges().contains(changeType) : false;
    }

    public void setAddressAt(int index, AddressBeforeCreating address) {
        if (orderDraft != null) {
            orderDraft.setAddress(index, address);
        }
    }

    public boolean isPreOrder() {
        return isPreOrder;
    }

    public void disposeSubscriptions() {
        disposables.clear();
    }

    public String getComment() {
        return orderDraft.getComment();
    }

    public boolean isCashlessAllowed() {
        return PrefFlags.isCashlessAllowed();
    }

    /**
     * Clears only the route of the cached cost result. The result itself and its crew images stay.
     */
    public void clearRoute() {
        if (preliminaryInfo != null) {
            preliminaryInfo.setRoute(null);
        }
    }

    /**
     * Creates the cache on first access, so callers never get null from here.
     */
    public OrderCreationState getCostCache() {
        if (preliminaryCache == null) {
            preliminaryCache = new OrderCreationState();
        }
        return preliminaryCache;
    }

    /**
     * Returns the current order's pre-order flag, or the draft's when no order is selected, and
     * false when neither exists.
     */
    public boolean hasActiveOrder() {
        Order activeOrder = getInstance().getOrder();
        if (activeOrder != null) {
            return activeOrder.isPreOrder();
        }
        OrderDraft draft = getInstance().getOrderDraft();

        if (draft != null) {
            return draft.isPreOrder();
        }
        return false;
    }

    /**
     * The mode goes to the present ChatRepository; resetOrderService later replaces that
     * repository without it.
     */
    public void setChatListener(ChatView.ChatWorkMode listener) {
        if (orderService != null) {
            orderService.setMode(listener);
        }
    }

    /**
     * Clears the draft saved in OrderBuilder; the live draft here is untouched.
     */
    public void clearOrderListener() {
        OrderBuilder.getInstance().setDraft(null);
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns orderService.isLastReadSent for an order with a positive id, and false otherwise.
     */
    public boolean hasPendingRoute() {
        Order current = getOrder();
        if (current != null && current.getId() > 0L) {
            String authKey = VtmGroupManager.getInstance().getToken();
            return orderService.isLastReadSent(current.getId(), authKey);
        }
        return false;
    }

    /**
     * Phone and token are read when this method is called. The order id is read only when the
     * Single runs.
     */
    public io.reactivex.Single<Long> fetchRemainingTimeRx(long timestamp) {
        String phone = AuthRepository.getInstance().getPhone();
        String authKey = VtmGroupManager.getInstance().getToken();
        return io.reactivex.Single.fromCallable(() -> fetchRemainingTime(phone, authKey, timestamp));
    }

    private Long fetchRemainingTime(String phone, String authKey, long timestamp) throws Exception {
        // Uses -1 as the order id when no order is selected.
        return orderService.markMessageRead(phone, authKey, getOrder() != null ? getOrder().getId() : -1L, timestamp);
    }

    public void clearState() {
        currentState = null;
    }

    /**
     * Each polled state is applied and stored, then the crew image is requested and the status
     * change is handled. An exception thrown in any step ends the Flowable.
     */
    public io.reactivex.Flowable<Order> observeOrders() {
        return OrderStatusClient.pollOrderStatus()
                .map(this::applyOrderUpdate)
                .doOnNext(this::loadCrewImageOf)
                .doOnNext(this::handleStatusChange);
    }

    /**
     * Without a current order, the Completable fails with an IOException on subscription; no
     * request is sent.
     */
    public io.reactivex.Completable cancelOrderRx() {
        if (orderHolder.getCurrentOrder() == null)
            return io.reactivex.Observable.error(new IOException()).ignoreElements();
        return io.reactivex.Completable.fromAction(this::sendCurrentOrder);
    }

    public io.reactivex.Completable finishOrderRx() {
        return io.reactivex.Completable.fromAction(this::finishOrder);
    }

    public String getPhoneToDial() {
        return orderDraft.getPhoneToDial();
    }

    public boolean isRouteShown() {
        return isRouteShown;
    }

    /**
     * Sets the location on the current order; applyOrderUpdate later carries it into each new
     * Order when its longitude is nonzero.
     */
    public void setOrderLocation(Location location) {
        if (getOrder() != null) {
            getOrder().setLocation(location);
        }
    }

    /**
     * Uses List.contains, so a selection matches by equals, not by identity.
     */
    public boolean isChoiceSelected(CrewSelection crew) {
        if (getOrder() != null && crew != null) {
            List<CrewSelection> crewSelectionList = getOrder().getSelections();
            if (crewSelectionList != null) {
                return crewSelectionList.contains(crew);
            }
        }
        return false;
    }

    /**
     * Builds the cost request from an edited Order2 rather than from the draft: route is off,
     * bonus use is not set, and the order's own card and cashless flags are used. A null order
     * falls back to the draft request.
     */
    public io.reactivex.Single<OrderPreliminaryInfo> fetchCostByOrder(Order2 order) {
        if (order != null) {
            OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest();
            request.setAddresses(order.getAddressPoints());
            request.setSourceTimeIsNow(!order.isPreOrder());
            request.setOrderTime(order.getOrderTime());
            request.setComment(order.getComment());
            request.setCrewGroupId(order.getCrewGroupId());
            request.setPromoCode(IntegrationManager.getInstance().getPromoCode());
            request.setNeedRoute(false);
            request.setClientUseBankCard(order.isUseBankCard());
            request.setCashless(order.isCashless());
            request.setCrewGroupsIds(CrewTypeManager.getInstance().getCrewGroupIds());

            ClientInfo clientInfo = ClientManager.getInstance().getCurrentClient();
            // The client id is boxed, or left null when no client is selected.
            request.setClientId(clientInfo != null ? Integer.valueOf(clientInfo.getClientId()) : null);

            return io.reactivex.Single.fromCallable(() -> PreliminaryCostClient.calculate(request, order));
        }
        return fetchCostForDraft();
    }

    /**
     * Checks whether the draft's first and last addresses are acceptable for ordering and rebuilds
     * departureText with the label of each address that is missing. It returns true only when both
     * checks pass.
     */
    public boolean canCreateOrder() {
        boolean tariffAvailable = isTaximeterOn();
        boolean plannedEnabled = isPreorderEnabled();
        boolean autoRouteEnabled = isAutoCancel();

        AddressBeforeCreating firstAddress = orderDraft.getFirstOption();
        boolean hasFirst = false;

        boolean cashlessRequested = PaymentManager.getInstance().isCashlessPayment();

        // The first address is accepted in four cases: it is absent while the taximeter flag is
        // on; its title is empty while the flag is on; it has a title but no coordinates while
        // pre-orders are enabled; or it has coordinates.
        if ((tariffAvailable && firstAddress == null) ||
            (tariffAvailable && TextUtils.isEmpty(firstAddress.getTitle())) ||
            (plannedEnabled && firstAddress != null && !firstAddress.hasCoordinates() && !TextUtils.isEmpty(firstAddress.getTitle())) ||
            (firstAddress != null && firstAddress.hasCoordinates())) {
            hasFirst = true;
        }

        AddressBeforeCreating lastAddress = orderDraft.getLastOption();
        boolean hasLast = false;

        // With a preset route, the last address must meet the same four cases as the first.
        // Otherwise it is rejected only when auto-cancel is off and the address exists without
        // coordinates.
        if (isRoutePreset()) {
            if (!((tariffAvailable && lastAddress == null) ||
                    (tariffAvailable && TextUtils.isEmpty(lastAddress.getTitle())) ||
                    (plannedEnabled &&
                            lastAddress != null &&
                            !lastAddress.hasCoordinates() &&
                            !TextUtils.isEmpty(lastAddress.getTitle())) ||
                    (lastAddress != null && lastAddress.hasCoordinates()))) {
                hasLast = false;
            } else {
                hasLast = true;
            }
        } else {
            hasLast = !(!autoRouteEnabled &&
                    lastAddress != null && !lastAddress.hasCoordinates());
        }

        departureText = "";

        CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedType();
        boolean courierMode = selectedCrewType != null && selectedCrewType.isCourier();

        // Courier crew types accept any last address, and they also skip the cashless check below.
        if (courierMode) {
            hasLast = true;
        }

        // A cashless request needs a last address that has both coordinates and a title. For
        // example, if cashless is on, the type is not courier and the last address has no
        // coordinates, the check fails and the arrival label is appended.
        if ((lastAddress == null || !lastAddress.hasCoordinates() || TextUtils.isEmpty(lastAddress.getTitle())) &&
                cashlessRequested &&
                !courierMode) {
            hasLast = false;
        }

        if (!hasFirst) {
            departureText += TaxophoneApplication.instance().getString(R.string.departure_address);
        }

        if (!hasLast) {
            departureText += TaxophoneApplication.instance().getString(R.string.arrival_address);
        }

        return hasFirst && hasLast;
    }

    public void setPreOrder(boolean value) {
        this.isPreOrder = value;
    }

    /**
     * The phone is captured at call time. The steps run in order on subscription, and a failure at
     * any step errors the Single and skips the rest.
     */
    public io.reactivex.Single<OrderForCreatingResponse> createOrderRx() {
        String phone = AuthRepository.getInstance().getPhone();
        return io.reactivex.Single.fromCallable(() -> createOrder(phone))
                .flatMap(response -> sendOrderForm(response))
                .map(response -> handleOrderCreatedRx(response))
                .map(OrderManager::validateCreatedOrder);
    }

    private SingleSource<OrderForCreatingResponse> sendOrderForm(OrderForCreatingResponse response) throws Exception {
        // Hands the draft addresses and the create response to the OrderManager in the orders
        // package, a different class with the same simple name.
        return ru.zenrenix.taxophone.orders.OrderManager.getInstance().createOrders(orderDraft.getAddresses(), response);
    }

    /**
     * handleOrderCreated declares Exception. The catch passes anything thrown through sneakyThrow,
     * so the same throwable reaches Rx without this method declaring it.
     */
    public OrderForCreatingResponse handleOrderCreatedRx(OrderForCreatingResponse response) {
        try {
            handleOrderCreated(response);
            return response;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Request fields are read from the draft and payment options when this method is called. The
     * calculation itself runs on subscription.
     */
    public io.reactivex.Single<OrderPreliminaryInfo> fetchCostForDraft() {
        OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest();
        request.setAddresses(orderDraft.getAddresses());
        request.setSourceTimeIsNow(orderDraft.isSourceTimeNow());
        request.setOrderTime(orderDraft.getOrderTime());
        request.setComment(orderDraft.getComment());

        CrewType desiredCrewType = CrewTypeManager.getInstance().getSelectedType();
        // Uses -1 as the crew group id when no crew type is selected.
        request.setCrewGroupId(Integer.valueOf(desiredCrewType == null ? -1 : desiredCrewType.getId().intValue()));
        request.setClientUseBonus(PaymentManager.getInstance().getPaymentOptions().isBonusUsed());
        // Bank card use is on for either card or GPay payment.
        request.setClientUseBankCard(PaymentManager.getInstance().getPaymentOptions().isCardPayment() || PaymentManager.getInstance().getPaymentOptions().isGPayPayment());
        request.setPromoCode(IntegrationManager.getInstance().getPromoCode());
        request.setNeedRoute(isRouteNeeded());
        request.setCrewGroupsIds(CrewTypeManager.getInstance().getCrewGroupIds());
        request.setCashless(PaymentManager.getInstance().getPaymentOptions().isCashless());

        ClientInfo clientInfo = ClientManager.getInstance().getCurrentClient();
        request.setClientId(clientInfo != null ? Integer.valueOf(clientInfo.getClientId()) : null);

        return io.reactivex.Single.fromCallable(() -> PreliminaryCostClient.calculate(request, null));
    }

    public boolean isDriverFound() {
        return isDriverFound;
    }

    public void setDraftChecked(boolean value) {
        if (orderDraft != null) {
            orderDraft.setChecked(value);
        }
    }

    /**
     * Removes the selection from the order's own list in place.
     */
    public void removeSelectedChoice(CrewSelection crew) {
        if (getOrder() != null && crew != null) {
            List<CrewSelection> crewSelectionList = getOrder().getSelections();
            if (crewSelectionList != null) {
                crewSelectionList.remove(crew);
            }
        }
    }

    public boolean isFinishedState() {
        Order order = getOrder();
        // True only when an order exists and its status is one of Order's finished statuses.
        return order != null && Order.getFinishedStatuses().contains(order.getStatus());
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public boolean isCancelable() {
        return isCancelable;
    }

    public void setUnused(boolean value) {
    }

    public PublishSubject<OrderPreliminaryInfo> getPreliminaryRelay() {
        return preliminaryRelay;
    }

    public boolean hasOrder() {
        return orderHolder.getCurrentOrder() != null;
    }

    /**
     * Keeps the name of the previous departure: the new address takes that name, or null when
     * there was no departure, before it replaces the first option.
     */
    public void setDepartureAddress(AddressBeforeCreating address) {
        if (orderDraft == null) {
            return;
        }
        AddressBeforeCreating departure = orderDraft.getFirstOption();
        address.setName(departure != null ? departure.getName() : null);
        orderDraft.setFirstOption(address);
    }

    /**
     * Clears the store's selection and drops the singleton. The next getInstance call builds a
     * fresh instance with a new draft and picks up any pending statics.
     */
    public void release() {
        clearOrders();
        instance = null;
    }

    public PublishSubject<MapGeoPosition[]> getCrewsRelay() {
        return crewsRelay;
    }

    public boolean isOrderActive() {
        // False when no order is selected.
        return orderHolder.getCurrentOrder() != null && orderHolder.getCurrentOrder().isActive();
    }

    public OrderPreliminaryInfo applyPreliminary(OrderPreliminaryInfo preliminaryResponse) {
        try {
            applyPreliminaryInfo(preliminaryResponse);
            return preliminaryResponse;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void setAddressFor(AddressBeforeCreating address) {
        if (orderDraft != null) {
            orderDraft.setFirstOption(address);
        }
    }

    /**
     * Matches the status string "driver_refused" exactly; missing orders and null statuses give
     * false.
     */
    public boolean isDriverRefused() {
        Order order = getOrder();
        if (order == null) {
            return false;
        }
        String status = order.getStatus();
        if (status == null) {
            return false;
        }
        return status.equals("driver_refused");
    }

    public int getStateCode() {
        return stateCode;
    }

    public boolean isOrderNotActive() {
        // Also false when no order is selected, so this is not simply the negation of
        // isOrderActive.
        return orderHolder.getCurrentOrder() != null && !orderHolder.getCurrentOrder().isActive();
    }

    public void setPreviousAddress(AddressBeforeCreating address) {
        this.destinationAddress = address;
    }

    public Crew getCrew() {
        if (orderDraft != null) {
            return orderDraft.getSelectedCrew();
        }
        return null;
    }

    public boolean hasOrders() {
        return orderHolder.getAllOrders().size() != 0;
    }

    public void setPickupAddress(AddressBeforeCreating address) {
        this.pickupAddress = address;
    }

    /**
     * A new random UUID becomes the draft's request id; clearOrderId sets it back to null.
     */
    public void regenerateOrderId() {
        if (orderDraft != null) {
            UUID id = UUID.randomUUID();
            orderDraft.setRequestId(id);
        }
    }

    public boolean isRefreshNeeded() {
        return needsRefresh;
    }

    public boolean hasSingleOrder() {
        return orderHolder.getAllOrders().size() == 1;
    }

    public void setOrderCache(AutoPaymentInfo orderCache) {
        this.orderCache = orderCache;
    }

    /**
     * Returns orderRepo.getAcceleration for the current order id, or null when the token is null
     * or empty.
     */
    public String fetchOrderToken() {
        String orderId = String.valueOf(getOrderId());
        String vtmKey = VtmGroupManager.getInstance().getToken();
        if (!orderId.isEmpty() && vtmKey != null && !vtmKey.isEmpty()) {
            return orderRepo.getAcceleration(orderId, vtmKey);
        }

        return null;
    }

    public Location getChatLocation() {
        if (getOrder() != null) {
            return getOrder().getOrderLocation();
        }
        return null;
    }

    public boolean isSameRoute(Order oldOrder, Order newOrder) {
        if (oldOrder != null && newOrder != null) {
            // Returns OrderHelper.isRequirementsChanged for the two orders; false when either is
            // null.
            return OrderHelper.isRequirementsChanged(oldOrder, newOrder);
        }
        return false;
    }

    public PublishSubject<Boolean> getBoolRelay() {
        return boolRelay;
    }

    public MapGeoPosition[] getRouteLine() {
        // Returns the crew images of the cached cost result, or null before one arrives.
        return preliminaryInfo == null ? null : preliminaryInfo.getCrewImages();
    }

    public boolean isPaymentAvailable() {
        return orderRepo.canRequestCashless();
    }

    public void saveDraftAddress(String address) {
        OrderPrefsStore.saveOrderCreatedFromDialog(address);
    }

    public io.reactivex.processors.PublishProcessor<Boolean> getDraftUpdates() {
        return orderDraft.getUpdates();
    }

    public String getFormattedTime() {
        // Without a cached date, formats the offset present time minus a minute. With one, the
        // date is passed through clampToPastMinute and stored back, so later calls start from the
        // clamped value.
        return cachedDate == null ? DateUtils.format(getRecentTime()) : (cachedDate = CrewRouteUtils.clampToPastMinute(cachedDate));
    }

    public boolean isRouteAvailable() {
        return orderRepo.hasUnfixedAddress();
    }

    public void setPayCashless(boolean value) {
        if (getOrder() != null) {
            getOrder().setPayCashless(value);
        }
    }

    public io.reactivex.Single<Boolean> checkStatusRx() {
        // The Boolean from loadStatus is passed to updateOrderStatus when the call succeeds.
        return io.reactivex.Single.fromCallable(this::loadStatus)
                .doOnSuccess(this::updateOrderStatus);
    }

    private void updateOrderStatus(Boolean result) throws Exception {
        // On a true result, the draft's selected crew is copied onto the current order.
        if (orderHolder.getCurrentOrder() != null && result) {
            orderHolder.getCurrentOrder().setSelectedCrew(orderDraft.getSelectedCrew());
        }
    }

    public String getTripDistance() {
        // A missing order gives a distance of 0.0, which is then rounded and formatted.
        return NumberFormatUtils.format(NumberFormatUtils.round(orderHolder.getCurrentOrder() != null ? orderHolder.getCurrentOrder().getDistance() : 0.0));
    }

    public boolean isOrderStatusAllowed() {
        // True only when a status has been seen and it is one of Order's allowed statuses.
        return getLastStatus() != null && Order.getAllowedStatuses().contains(getLastStatus());
    }

    public void setCrewImages(MapGeoPosition[] positions) {
        if (getOrder() != null) {
            getOrder().setCrewImages(positions);
        }
    }

    public io.reactivex.Single<List<ChatMessage>> fetchChatRx(long startTime) {
        String phone = AuthRepository.getInstance().getPhone();
        String authKey = VtmGroupManager.getInstance().getToken();
        // Phone and token are captured at call time; the messages load on subscription.
        return io.reactivex.Single.fromCallable(() -> fetchOrderHistory(phone, authKey, startTime));
    }

    private List fetchOrderHistory(String phone, String authKey, long startTime) throws Exception {
        return orderService.loadMessages(phone, authKey, startTime);
    }

    public String getTripTime() {
        // Splits the duration in seconds into whole hours and leftover minutes, dropping seconds.
        // For example, 3725 s gives 1 h and 62 - 60 = 2 min, which uses the hours-and-minutes
        // string; 540 s gives 0 h and 9 min, which uses the minutes-only string.
        long time = orderHolder.getCurrentOrder() != null ? orderHolder.getCurrentOrder().getDuration() : 0L;
        TimeUnit unit = TimeUnit.SECONDS;
        long hours = unit.toHours(time);
        long minutes = unit.toMinutes(time) - unit.toHours(time) * 60L;

        Context context = TaxophoneApplication.instance();
        String timeStamp = (hours == 0L) ? context.getString(R.string.time_minutes_abbr, Long.valueOf(minutes))
                : context.getString(R.string.time_hours_minutes_abbr, Long.valueOf(hours), Long.valueOf(minutes));
        return timeStamp;
    }

    public void setPaused(boolean value) {
        this.paused = value;
    }

    public boolean isPaused() {
        return paused;
    }

    public int getProgress() {
        // Returns the chat repository's page size, or 100 when no repository is set.
        return orderService != null ? orderService.getPageSize() : 100;
    }

    public OrderDraft getOrderDraft() {
        return orderDraft;
    }

    public void setComment(String comment) {
        // Trims surrounding spaces; a null comment is stored as null.
        orderDraft.setComment(comment != null ? comment.trim() : null);
    }

    public Location getLocation() {
        if (getOrder() != null) {
            return getOrder().getLocation();
        }
        return null;
    }

    public OrderDraft getStoredDraft() {
        return OrderBuilder.getInstance().getDraft();
    }

    public void setPhone(String phone) {
        OrderPrefsStore.markOrderCreatedFromDialog(phone);
    }

    public Order getOrder() {
        return orderHolder.getCurrentOrder();
    }

    public int getPassengerCount() {
        // Returns 0 when no order is selected.
        return getOrder() != null ? getOrder().getPassengerCount() : 0;
    }

    public void setBusy(boolean loading) {
        this.busy = loading;
    }

    public Order2 getCurrentState() {
        return currentState;
    }

    public void setUnusedFlag(boolean value) {
    }

    public List<Order> getOrders() {
        return orderHolder.getAllOrders();
    }

    public PublishSubject<Order2> getStateRelay() {
        return orderRelay;
    }

    public void setStartTime(long value) {
        this.startTime = value;
    }

    public int getOrderCount() {
        return orderHolder.getAllOrders().size();
    }

    public boolean isCashlessOnly() {
        return PrefFlags.isCashlessOnly();
    }

    public void setDraftPhone(String phone) {
        orderDraft.setPhoneToDial(phone);
    }

    /**
     * Without an existing list, a new one holding the crew is set; the contains check then finds
     * the crew, so it is added once. Otherwise the crew is appended only if no equal entry exists.
     */
    public void addSelectedChoice(CrewSelection crew) {
        if (getOrder() != null && crew != null) {
            List<CrewSelection> crewSelectionList = getOrder().getSelections();
            if (crewSelectionList == null) {
                crewSelectionList = new ArrayList<CrewSelection>();
                crewSelectionList.add(crew);
                getOrder().setSelections(crewSelectionList);
            }
            if (!crewSelectionList.contains(crew)) {
                crewSelectionList.add(crew);
            }
        }
    }

    public int getDraftSize() {
        // Counts the store's on-time orders; needsOrderSetup compares this count with the crew
        // limit.
        return orderHolder.getOnTimeOrders().size();
    }

    public List<CrewSelection> getMiddleRatingChoices() {
        // Bad-finish choices come first, followed by good-finish choices, in a read-only combined
        // copy.
        List<CrewSelection> draftList = OrderHelper.getBadFinishChoices();
        List<CrewSelection> persistedList = OrderHelper.getGoodFinishChoices();

        List<CrewSelection> combined = new ArrayList<>(draftList.size() + persistedList.size());
        combined.addAll(draftList);
        combined.addAll(persistedList);

        return Collections.unmodifiableList(combined);
    }

    public void copyOrderState() {
        // Builds an Order2 keyed by the current order's id and hands it to setCurrentState.
        // orderRelay emits only if no edited state existed before.
        Order order = getOrder();
        if (order != null) {
            Order2 state = new Order2(order.getId());
            state.setOrder(order);

            // Crews to call are copied into a new list, and only when the order has some.
            if (order.getCrewsToCall() != null && !order.getCrewsToCall().isEmpty()) {
                state.setCrewsToCall(new ArrayList<>(order.getCrewsToCall()));
            }
            state.setCost(order.getCost());
            state.setCrewGroupId(order.getCrewGroupId());
            state.setPaymentType(order.getPaymentType());
            state.setPreOrder(order.isPreOrder());
            state.setUseBonus(order.isUseBonus());
            state.setUseBankCard(order.isUseBankCard());
            state.setCashless(order.isCashless());
            // "Source time is now" is set as the inverse of the pre-order flag.
            state.setSourceTimeNow(!order.isPreOrder());
            state.setTimeZoneInfo(order.getTimeZoneInfo());

            setCurrentState(state);
        }
    }

    public Order2.OrderTag applyRequirementsRx(JsonObject data, Order2.OrderTag result) {
        try {
            applyRequirements(data, result);
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The first non-null result emits on both relays. Later results emit crew images only when the
     * arrays differ by Arrays.equals, and the info only when it differs by equals. A null value
     * clears the cache silently, so the next non-null value emits again as a first result.
     */
    public void setPreliminary(OrderPreliminaryInfo preliminaryInfo) {
        if (this.preliminaryInfo == null && preliminaryInfo != null) {
            this.preliminaryInfo = preliminaryInfo;
            crewsRelay.onNext(preliminaryInfo.getCrewImages());
            preliminaryRelay.onNext(preliminaryInfo);
        } else {
            if (preliminaryInfo != null && !Arrays.equals(this.preliminaryInfo.getCrewImages(), preliminaryInfo.getCrewImages())) {
                crewsRelay.onNext(preliminaryInfo.getCrewImages());
            }
            if (this.preliminaryInfo != null && preliminaryInfo != null && !this.preliminaryInfo.equals(preliminaryInfo)) {
                preliminaryRelay.onNext(preliminaryInfo);
            }
            this.preliminaryInfo = preliminaryInfo;
        }
    }

    public boolean isAutoCancel() {
        return PrefFlags.isAutoCancel();
    }

    public List<CrewSelection> getGoodRatingChoices() {
        return Collections.unmodifiableList(OrderHelper.getGoodFinishChoices());
    }

    public io.reactivex.Single<String> loadPhoneFromUri(Uri uri) {
        // The phone is read from the contact URI on subscription; on success it becomes the
        // draft's phone to dial.
        return io.reactivex.Single.fromCallable(() -> PhoneNumberReader.readPhoneNumber(uri)).doOnSuccess(phone -> applyContactPhone(phone));
    }

    private void applyContactPhone(String data) throws Exception {
        // Empty or null numbers are ignored. Otherwise the number is cleaned, prefixed with the
        // auth repository's phone prefix, formatted, and stored.
        if (!TextUtils.isEmpty(data)) {
            AuthRepository repo = AuthRepository.getInstance();
            String fullPhone = repo.getPhonePrefix() + repo.cleanPhone(data);
            if (orderDraft != null) {
                orderDraft.setPhoneToDial(repo.formatPhone(fullPhone));
            }
        }
    }

    public void setCashless(boolean enabled) {
        Order order = getOrder();
        // Passes the flag to orderService.saveLastReadSent under the order id and token. Orders
        // without a positive id are skipped.
        if (order != null && order.getId() > 0L) {
            String token = VtmGroupManager.getInstance().getToken();
            orderService.saveLastReadSent(order.getId(), token, enabled);
        }
    }

    public boolean isLocked() {
        Order order = orderHolder.getCurrentOrder();
        // True only when client-driver chat is enabled and the current order reports itself
        // locked.
        return isClientDriverChatEnabled() && order != null && order.isLocked();
    }

    public AddressBeforeCreating getDepartureAddress() {
        return orderDraft != null ? orderDraft.getFirstOption() : null;
    }

    public List<CrewSelection> getBadRatingChoices() {
        return Collections.unmodifiableList(OrderHelper.getBadFinishChoices());
    }

    public void setRouteShown(boolean value) {
        this.isRouteShown = value;
    }

    public boolean isRequirementAvailable() {
        return PrefFlags.isRequirementAvailable();
    }

    public AddressBeforeCreating getPreviousAddress() {
        return destinationAddress;
    }

    public void storeOrderNumber(OrderForCreatingResponse response) {
        // Fills the cost cache from the create response and the draft; getCostCache creates the
        // cache first if needed.
        preliminaryCache = OrderHelper.fillOrderState(response, orderDraft, getCostCache());
    }

    public boolean isSmsNeeded() {
        return PrefFlags.isSmsNeeded();
    }

    public void setStateCode(int code) {
        this.stateCode = code;
    }

    public boolean isFullyLoaded() {
        return PrefFlags.isFullyLoaded();
    }

    public AddressBeforeCreating getPickupAddress() {
        return pickupAddress;
    }

    public boolean isTaximeterOn() {
        return PrefFlags.isTaximeterOn();
    }

    public boolean isAllowedToOrder() {
        return orderRepo.hasValidEndpoints();
    }

    public void setCrew(Crew crew) {
        if (orderDraft != null) {
            orderDraft.setSelectedCrew(crew);
        }
    }

    public boolean isPromoValid() {
        return PrefFlags.isUseOrderComment();
    }

    public TimeZoneInfo getTimeZoneInfo() {
        // The current order's zone comes first, then the draft's. LOCAL is returned only when
        // neither exists, so a draft without a zone yields null.
        if (getOrder() != null) {
            return getOrder().getTimeZoneInfo();
        }
        if (getOrderDraft() != null) {
            return getOrderDraft().getTimeZoneInfo();
        }
        return TimeZoneInfo.LOCAL;
    }

    public boolean isPreorderEnabled() {
        return PrefFlags.isPreorderEnabled();
    }

    public boolean isClientDriverChatEnabled() {
        return orderService.isClientDriverChatEnabled();
    }

    public void resetDraft() {
        // Sets the order time to the pre-order picker's minimum date, blanks the departure, and
        // clears the comment. Other draft addresses stay.
        if (orderDraft != null) {
            Date clear = MenuSelectPreOrderView.PickerDateBounds.getMinDate().getTime();
            orderDraft.setOrderTime(clear);
            orderDraft.setFirstOption(new AddressBeforeCreating());
            orderDraft.setComment(null);
        }
    }

    public void setNeedsRefresh(boolean value) {
        this.needsRefresh = value;
    }

    public boolean isCrewOnline() {
        return PrefFlags.isCrewOnline();
    }

    public AddressBeforeCreating getDestinationAddress() {
        return orderDraft != null ? orderDraft.getLastOption() : null;
    }

    public boolean isAutoCreated() {
        return PrefFlags.isAutoCreated();
    }

    public void recordOrderStart() {
        // Calls orderRepo.removeAcceleration for the current order id; skipped when the token is
        // null or empty.
        String orderId = String.valueOf(getOrderId());
        String vtmKey = VtmGroupManager.getInstance().getToken();
        if (!orderId.isEmpty() && vtmKey != null && !vtmKey.isEmpty()) {
            orderRepo.removeAcceleration(orderId, vtmKey);
        }
    }

    public void setDestination(Location location) {
        if (getOrder() != null) {
            getOrder().setOrderLocation(location);
        }
    }

    public boolean isRouteActive() {
        return PrefFlags.isRouteActive();
    }

    public io.reactivex.Completable loadOrderInfo() {
        Logger.getInstance().debugWithTag(OrderManager.class, "LOADING", "I started");
        // Without authorization, the Completable fails with an IOException and nothing is loaded.
        if (!AuthRepository.getInstance().isAuthorized()) {
            return io.reactivex.Observable.error(new IOException()).ignoreElements();

        }
        // Strips the brackets from the id list's text form. For example, [12, 34] becomes "12,
        // 34", with the space after the comma kept.
        String ids = OrderPrefsStore.getUntrackedOrderIds().toString().replaceAll("[\\[\\]]", "");
        // Loads the order states, applies local time to each, stores them through storeOrders,
        // then completes without a value.
        return io.reactivex.Single.fromCallable(() -> fetchCrewList(ids))
                .flatMap(items -> loadChats(items))
                .map(items -> storeOrders(items))
                .ignoreElement();
    }

    private SingleSource<? extends List> loadChats(List list) throws Exception {
        // Each state is mapped on the io scheduler one after another, and toList keeps the source
        // order.
        return io.reactivex.Flowable.fromIterable(list)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(state -> applyOrderState(this, (OrderState) state))
                .toList();
    }

    private List fetchCrewList(String ids) throws Exception {
        return historyService.loadOrders(ids);
    }

    public boolean isSoundOn() {
        return PrefFlags.isSoundOn();
    }

    public void refreshOrderList() {
        // The selected order, if any, leaves the cache and the selection (none is selected when
        // the orders list was opened without choosing one).
        orderHolder.removeOrder(orderHolder.getCurrentOrder());
    }

    /**
     * Returns the store's full list after the update, not the incoming list; saveOrderList returns
     * the input instead.
     */
    private List saveOrdersAndGet(List items) throws Exception {
        orderHolder.updateOrders(items);
        return orderHolder.getAllOrders();
    }

    public void setDriverFound(boolean value) {
        this.isDriverFound = value;
    }

    public io.reactivex.Flowable<List<Order>> loadHistory() {
        if (AuthRepository.getInstance().isAuthorized()) {
            String ids = OrderPrefsStore.getUntrackedOrderIds().toString().replaceAll("[\\[\\]]", "");
            // Each emitted list is stored, and the store's whole list is passed downstream.
            return historyService.observeOrders(ids)
                    .map(list -> saveOrdersAndGet(list));
        } else {
            return io.reactivex.Flowable.error(new IOException());
        }
    }

    private List saveOrderList(List items) throws Exception {
        orderHolder.updateOrders(items);
        return items;
    }

    public boolean isTariffEnabled() {
        return PrefFlags.isTariffEnabled();
    }

    public boolean isCrewOrderLoading() {
        Order order = getOrder();
        if (order == null) {
            return false;
        }
        String status = order.getStatus();
        // False for a missing order or an empty status; otherwise the status must be among Order's
        // crew-loading statuses.
        return !TextUtils.isEmpty(status) && Order.getCrewLoadingStatuses().contains(status);
    }

    public void setCancelable(boolean value) {
        this.isCancelable = value;
    }

    public boolean isCarPaymentAllowed() {
        return !PrefFlags.isCarPaymentDisabled();
    }

    public io.reactivex.Flowable<List<OrderState>> getOrderStateList() {
        if (AuthRepository.getInstance().isAuthorized()) {
            String ids = OrderPrefsStore.getUntrackedOrderIds().toString().replaceAll("[\\[\\]]", "");
            // Emits the raw states without storing them, unlike loadHistory.
            return historyService.observeOrders(ids);
        } else {
            return io.reactivex.Flowable.error(new IOException());
        }
    }

    public boolean isCrewSelectable(Crew crew) {
        if (getOrder() != null) {
            return getOrder().isCrewSelectable(crew);
        }
        return false;
    }

    public void resetOrderRecord() {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String authKey = VtmGroupManager.getInstance().getToken();
            // Calls orderService.clearFirstVisibleMessage for an order with a positive id;
            // otherwise nothing happens.
            orderService.clearFirstVisibleMessage(order.getId(), authKey);
        }
    }

    public void setCachedDate(String selectedDate) {
        this.cachedDate = selectedDate;
    }

    public boolean isVipLoaded() {
        return PrefFlags.isVipLoaded();
    }

    public io.reactivex.Single<List<MapGeoPosition>> loadOrderTrack(long id) {
        // Fetches the route points for the given id when the Single is subscribed.
        return io.reactivex.Single.fromCallable(() -> fetchCrewsNearby(id));
    }

    private List fetchCrewsNearby(long id) throws Exception {
        return orderRepo.fetchRoute(id);
    }

    public boolean hasFixedCrew() {
        return orderDraft != null && orderDraft.getSelectedCrew() != null;
    }

    public void saveCrewPhone(String phone) {
        OrderPrefsStore.setIAmComingStatus(phone);
    }

    public void setOrderDraft(OrderDraft orderDraft) {
        this.orderDraft = orderDraft;
    }

    public boolean isAssignedDriver() {
        return PrefFlags.isAssignedDriver();
    }

    public List<MapGeoPosition> fetchCrews(long clientId) throws IOException {
        // Runs orderRepo.fetchRoute with the given id on the caller's thread, with no Rx wrapping.
        return orderRepo.fetchRoute(clientId);
    }

    public boolean isDraftReady() {
        return orderDraft != null && orderDraft.isReady();
    }

    public void deleteOrderRecord() {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String authKey = VtmGroupManager.getInstance().getToken();
            orderService.clearLastReadMessage(order.getId(), authKey);
        }
    }

    public boolean isBusyNow() {
        return PrefFlags.isBusyNow();
    }

    public AutoPaymentInfo getOrderCache() {
        // Creates the cache on first access, so fillAutoPaymentState always has an object to fill.
        if (orderCache == null) {
            orderCache = new AutoPaymentInfo();
        }
        return orderCache;
    }

    public boolean isRoutePreset() {
        return PrefFlags.isRoutePreset();
    }

    public void restoreOrderFromStore() {
        // Does nothing when OrderBuilder holds no saved draft. Otherwise the draft, crew type and
        // requirements are restored before payment choices.
        OrderDraft saved = OrderBuilder.getInstance().getDraft();
        if (saved != null) {
            orderDraft = saved;

            final ClientInfo client = ClientManager.getInstance().getCurrentClient();
            CrewTypeManager.getInstance().setSelectedType(OrderBuilder.getInstance().getCrewType());

            RequirementRepository.getInstance().setSelectedRequirements(OrderBuilder.getInstance().getRequirements());
            // Individual clients get their bonus choice and payment type back. A card id is
            // restored only for type "card" with a non-empty id.
            if (client != null && client.isIndividual()) {
                PaymentManager.getInstance().getPaymentOptions()
                        .setBonusUsed(OrderBuilder.getInstance().isBonusUsed());
            }
            if (client != null && client.isIndividual()) {
                String paymentType = OrderBuilder.getInstance().getPaymentType();
                PaymentManager.getInstance().getPaymentOptions()
                        .setPaymentType(paymentType);

                String pan = OrderBuilder.getInstance().getCardId();
                if ("card".equals(paymentType) && !TextUtils.isEmpty(pan)) {

                    PaymentManager.getInstance().getPaymentOptions()
                            .setCardId(pan);

                }

            } else if (client != null && client.isEntity()) {
                String paymentType = OrderBuilder.getInstance().getPaymentType();
                // For entity clients without entity card payment, only "cash", "card" and "gPay"
                // are restored, with the card id set first for "card". With entity card payment,
                // the type is forced to "cashless".
                if (!PaymentManager.getInstance().isEntityCardPayment()) {
                    if (paymentType.equals("cash") ||
                            paymentType.equals("card") ||
                            paymentType.equals("gPay")) {

                        if (paymentType.equals("card")) {
                            String pan = OrderBuilder.getInstance().getCardId();

                            PaymentManager.getInstance().getPaymentOptions()
                                    .setCardId(pan);

                        }

                        PaymentManager.getInstance().getPaymentOptions()
                                .setPaymentType(paymentType);

                    }
                } else {
                    PaymentManager.getInstance().getPaymentOptions()
                            .setPaymentType("cashless");

                }
            }
        }
    }

    public void removeOrderId(long orderId) {
        OrderPrefsStore.removeUntrackedOrderId(orderId);
    }

    public void saveOrderRecord() {
        // Adds the current order's id to the same completion list that saveFinishedOrderId uses;
        // nothing happens without a current order.
        if (orderHolder.getCurrentOrder() == null)
            return;

        OrderPrefsStore.addNeedToShowCompletionOrderId(orderHolder.getCurrentOrder().getId());
    }

    public boolean isSubscribed() {
        return PrefFlags.isSubscribed();
    }

    public List<CrewSelection> getSelectedChoices() {
        // Returns the current order's own list, so changes made by callers reach the order.
        if (getOrder() != null) {
            return getOrder().getSelections();
        }
        return null;
    }

    public boolean hasSavedRoute() {
        return orderRepo.hasFilledIntermediateStop();
    }

    public void cancelOrderRecord() {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String authKey = VtmGroupManager.getInstance().getToken();
            // Calls orderService.clearLastReadSent for an order with a positive id.
            orderService.clearLastReadSent(order.getId(), authKey);
        }
    }

    public void setCurrentState(Order2 order) {
        // The relay emits only when moving from no state to a state. Replacing an existing state
        // is silent, and setting null clears it so the next state emits again.
        if (currentState == null && order != null) {
            currentState = order;
            orderRelay.onNext(order);
        } else {
            currentState = order;
        }
    }

    public boolean needsOrderSetup() {
        // Setup is needed when VIP data is not loaded and no order is selected, or when VIP data
        // is loaded and the on-time order count is below the crew limit. For example, with VIP
        // loaded, 2 on-time orders and a limit of 3, it returns true; with a limit of 2, it
        // returns false.
        boolean noDrivers = !isVipLoaded() && getOrder() == null;
        boolean belowCap = isVipLoaded() && (getDraftSize() < getCrewLimit());
        boolean val = noDrivers || belowCap;
        return val;
    }

    public long getOrderCost() {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String authKey = VtmGroupManager.getInstance().getToken();
            // Returns orderService.getFirstVisibleMessageId for the current order, or 0 without a
            // positive id.
            return orderService.getFirstVisibleMessageId(order.getId(), authKey);
        }
        return 0L;
    }

    public boolean hasNoDepartureAddressName() {
        return hasNoDepartureName();
    }

    public io.reactivex.Single<OrderPreliminaryInfo> fetchPreliminaryRx() {
        String phone = AuthRepository.getInstance().getPhone();
        String authKey = VtmGroupManager.getInstance().getToken();
        // Phone and token are captured at call time. The result then goes through
        // applyPreliminary, which copies crew images and resets the cashless flag on the current
        // order.
        return io.reactivex.Single.fromCallable(() -> fetchPreliminaryInfo(phone, authKey))
                .map(info -> applyPreliminary(info));
    }

    private OrderPreliminaryInfo fetchPreliminaryInfo(String phone, String authKey) throws Exception {
        return orderRepo.fetchPreliminaryInfo(phone, authKey);
    }

    public boolean isBookingEnabled() {
        return PrefFlags.isBookingEnabled();
    }

    public boolean isCancelPending() {
        Order order = getOrder();
        // Needs an order, the call-allowed flag, and a status among Order's cancel-pending
        // statuses.
        return order != null && PrefFlags.isCallAllowed()
                && Order.getCancelPendingStatuses().contains(order.getStatus());
    }

    public List<Long> parseCrewIds() {
        String data = PrefFlags.getCrewIds();
        List<Long> finalList = new ArrayList<>();
        if (data == null || data.isEmpty()) {
            return finalList;
        }

        // Splits the stored text on commas and trims each token. A token that does not parse as a
        // long is logged and skipped. For example, "12, 7,x" yields [12, 7] and logs one
        // exception.
        StringTokenizer tokenizer = new StringTokenizer(data, ",");
        while (tokenizer.hasMoreElements()) {
            String token = tokenizer.nextToken().trim();
            token = token.replace("\\D", "");
            if (!token.isEmpty()) {
                try {
                    long idValue = Long.parseLong(token);
                    finalList.add(idValue);
                } catch (NumberFormatException nfe) {
                    Logger.getInstance().logException(nfe);
                }
            }
        }

        return finalList;
    }

    public boolean isPaymentDone() {
        return PrefFlags.isPaymentDone();
    }


    public io.reactivex.Single<OrderState> getOrderState(String phone) {
        return OrderStatusClient.observeOrderStatus(phone);
    }

    public boolean isCallAllowed() {
        return PrefFlags.isCallAllowed();
    }

    public boolean isDraftValid(String phone) {
        return OrderPrefsStore.isIAmComingStatus(phone);
    }

    public boolean isTariffAvailable() {
        return orderRepo.isStandardCrew();
    }

    /**
     * Stores the list and returns the same list; a checked exception from storing is rethrown
     * unchanged through sneakyThrow.
     */
    public List storeOrders(List items) {
        try {
            saveOrderList(items);
            return items;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void resetOrderState() {
        // Applies the cached auto-payment data to the draft, then drops the cache, so the next
        // poll starts a new one.
        OrderDataApplier.apply(orderDraft, orderCache);
        resetOrderCache();
    }

    public io.reactivex.Single<OrderState> fetchOrderByPhone(String phone) {
        return OrderStatusClient.observeOrderStatusPlain(phone);
    }

    public boolean isPreorderCancelable() {
        Order order = getOrder();
        // Needs an order, the call-allowed flag, and a status among Order's pre-order cancelable
        // statuses.
        return order != null && PrefFlags.isCallAllowed()
                && Order.getPreorderCancelableStatuses().contains(order.getStatus());
    }

    public boolean isOrderInProgress() {
        Order order = getOrder();
        return order != null && Order.getInProgressStatuses().contains(order.getStatus());
    }

    public boolean isOrderEditable() {
        return orderRepo.hasAnyRequirement();
    }

    public boolean isStateActive() {
        // With an edited state, its crew type is checked; without one, the answer falls back to
        // isTariffAvailable.
        if (currentState != null) {
            return orderRepo.isStandardCrewType(currentState.getCrewType());
        }

        return isTariffAvailable();
    }

    public String getDepartureText() {
        return departureText;
    }

    public String getArrivalText() {
        return arrivalText;
    }

    public boolean isAutoPayReady() {
        Order order = getOrder();
        boolean isAutoReady;
        boolean routeCalculated;
        boolean noCrewRoute;
        // Ready when the order pays cashless, or when at least two route points exist, the first
        // two have coordinates, and the order has no crew images. For example, three points with
        // the first two located and an empty image array give true.
        if (order != null) {
            isAutoReady = order.isPayCashless();
            List<AddressAfterCreating> fullRoute = order.getRoutePoints();
            MapGeoPosition[] positions = order.getCrewImages();

            routeCalculated = fullRoute != null && (fullRoute.size() > 1 &&
                    fullRoute.get(0).hasCoordinates() && fullRoute.get(1).hasCoordinates());
            noCrewRoute = positions == null || positions.length == 0;

            return isAutoReady || (routeCalculated && noCrewRoute);
        }
        return false;
    }

    public void updateOrderTime(long time) {
        Order order = getOrder();

        if (order != null && order.getId() > 0L) {
            String authKey = VtmGroupManager.getInstance().getToken();
            // Calls orderService.saveLastReadMessage with the time, order id and token, and only
            // for an order with a positive id.
            orderService.saveLastReadMessage(time, order.getId(), authKey);
        }
    }

    public void resetOrderService() {
        // The new repository does not have the mode set earlier through setChatListener.
        orderService = new ChatRepository();
    }

    public void clearOrders() {
        // Only the store's selection is cleared; the stored orders stay.
        orderHolder.clearSelection();
    }

    public void clearStoredDraft() {
        OrderBuilder.getInstance().clear();
    }

    public long getCrewTimeLeft() {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String authKey = VtmGroupManager.getInstance().getToken();
            // Returns orderService.getLastReadMessageId, or 0 without a positive id;
            // fetchOrderTime passes this value on each poll.
            return orderService.getLastReadMessageId(order.getId(), authKey);
        }
        return 0L;
    }

    public boolean isNightMode() {
        return PrefFlags.isNightMode();
    }

    public void updateOrderPrice(long price) {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String authKey = VtmGroupManager.getInstance().getToken();
            // Calls orderService.saveFirstVisibleMessage with the value, order id and token, and
            // only for an order with a positive id.
            orderService.saveFirstVisibleMessage(price, order.getId(), authKey);
        }
    }

    public void clearOrderId() {
        if (orderDraft != null) {
            orderDraft.setRequestId(null);
        }
    }

    public String getLastStatus() {
        return lastStatus;
    }

    public boolean hasMissingAddress() {
        // When the address check is off, this returns true and leaves arrivalText as it was.
        boolean notifyEnabled = PrefFlags.isAddressCheckEnabled();
        if (!notifyEnabled) {
            return true;
        }

        AddressBeforeCreating departure = orderDraft.getFirstOption();
        boolean first = (departure != null) && (departure.hasCoordinates());

        AddressBeforeCreating arrival = orderDraft.getLastOption();

        CrewType type = CrewTypeManager.getInstance().getSelectedType();
        boolean courierEnabled = (type != null) && (type.isCourier());

        // The last address needs coordinates only with a preset route and a non-courier crew type.
        // For example, a preset route, no courier type and a last address without coordinates
        // fail, and the arrival label is appended.
        boolean last = !(isRoutePreset() && (arrival == null || !arrival.hasCoordinates()) && !courierEnabled);

        arrivalText = "";
        if (!first) {
            arrivalText += TaxophoneApplication.instance().getString(R.string.departure_address);
        }

        if (!last) {
            arrivalText += TaxophoneApplication.instance().getString(R.string.arrival_address);
        }

        return first && last;
    }

    public void setCrewOnOrder(Crew crew) {
        if (getOrder() != null) {
            getOrder().setAssignedCrew(crew);
        }
    }

    public void copyRequirements() {
        Order2 state = currentState;
        Order order = getOrder();
        // Copies the edited state's requirements onto the current order when the state, the order
        // and its requirements all exist.
        if (state != null && order != null && state.getRequirements() != null) {
            order.setRequirements(currentState.getRequirements());
        }
    }

    public void resetOrderCache() {
        orderCache = null;
    }

    public long getOrderIdLong() {
        if (getOrder() != null) {
            return getOrder().getId();
        } else {
            return 0L;
        }
    }

    public boolean addOrder(OrderInfo info) {
        // Returns orderHolder.isCurrent(info); the store is not changed here.
        return orderHolder.isCurrent(info);
    }

    public void submitDraft() {
        // Saves the draft, crew type, requirements and payment choices into OrderBuilder only
        // while the store holds at least one order; restoreOrderFromStore reads them back.
        if (orderHolder.getAllOrders().size() > 0) {
            CrewType type = CrewTypeManager.getInstance().getSelectedType();
            OrderBuilder.getInstance().setDraft(orderDraft)
                    .setCrewType(type)
                    .setRequirements(RequirementRepository.getInstance().getSelectedRequirements(type))
                    .setPaymentType(PaymentManager.getInstance().getPaymentOptions().getPaymentType())
                    .setCardId(PaymentManager.getInstance().getPaymentOptions().getCardId())
                    .setBonusUsed(PaymentManager.getInstance().getPaymentOptions().isBonusUsed());
        }
    }

    public io.reactivex.Single<Order2.OrderTag> fetchCrewOrderCost() {
        // The JSON is built at call time for the current order id, or 0 without one. The request
        // and the requirement update run on subscription.
        JsonObject data = orderRepo.getOrderStateJson(getOrderId());
        return io.reactivex.Single.fromCallable(() -> fetchOrderTag(data))
                .map(result -> applyRequirementsRx(data, result));
    }

    public void clearAddresses() {
        if (getOrder() != null) {
            getOrder().setSelections(null);
        }
    }

    public int getRequirementCount() {
        return PrefFlags.getRequirementCount();
    }

    public boolean isBonusUsed() {
        return PrefFlags.isBonusUsed();
    }

    public void cancelOrderRemote(String value) {
        // Calls OrderPrefsStore.clearIAmComingStatus for the given value.
        OrderPrefsStore.clearIAmComingStatus(value);
    }

    public int getMaxCrewCount() {
        return PrefFlags.getMaxCrewCount();
    }

    public boolean isPhoneValid(String phone) {
        return OrderPrefsStore.isOrderCreatedFromDialog(phone);
    }

    public io.reactivex.Single<Boolean> sendChatMessageRx(ChatMessage chatMessage) {
        String phone = AuthRepository.getInstance().getPhone();
        String authKey = VtmGroupManager.getInstance().getToken();
        // Phone and token are captured at call time; the message is sent on subscription.
        return io.reactivex.Single.fromCallable(() -> sendChatMessage(phone, authKey, chatMessage));
    }

    private Boolean sendChatMessage(String phone, String authKey, ChatMessage chatMessage) throws Exception {
        // Uses -1 as the order id when no order is selected.
        long orderId = getOrder() != null ? getOrder().getId() : -1L;
        return orderService.sendMessage(phone, authKey, chatMessage, orderId);
    }

    public boolean isSafeRide() {
        return PrefFlags.isSafeRide();
    }

    public io.reactivex.Completable sendFeedback(int rating, String comment) {
        // Sends the rating and comment through RatingSender when the Completable is subscribed.
        return io.reactivex.Completable.fromAction(() -> RatingSender.sendRating(rating, comment));
    }

    public io.reactivex.Flowable<Long> pollCrewTime(long orderId) {
        // Flowable.interval takes NO_MESSAGE_ID as the initial delay and TIMEOUT_MS as the period,
        // both in milliseconds, and ticks on Rx's computation scheduler. The tick index is
        // ignored.
        return io.reactivex.Flowable.interval(ChatRepository.NO_MESSAGE_ID, ChatRepository.TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .map((index) -> fetchOrderTime(orderId, index));
    }

    private Long fetchOrderTime(long orderId, Long index) throws Exception {
        // Phone and token are read again on each tick, and getCrewTimeLeft supplies the value
        // passed to markMessageRead.
        return orderService.markMessageRead(AuthRepository.getInstance().getPhone(), VtmGroupManager.getInstance().getToken(), orderId, getCrewTimeLeft());
    }

    public io.reactivex.Flowable<List<ChatMessage>> pollChatMessages(long orderId) {
        // Polls on the same interval as pollCrewTime; an exception from a load ends the Flowable.
        return io.reactivex.Flowable.interval(ChatRepository.NO_MESSAGE_ID, ChatRepository.TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .map((index) -> fetchChatMessages(orderId, index));
    }

    private List fetchChatMessages(long orderId, Long index) throws Exception {
        return orderService.loadMessages(AuthRepository.getInstance().getPhone(), VtmGroupManager.getInstance().getToken(), orderId);
    }

    public io.reactivex.Completable deleteCurrentOrder() {
        // Without a current order, this logs and returns a Completable that completes at once,
        // whereas cancelOrderRx fails in the same case.
        if (orderHolder.getCurrentOrder() == null) {
            Logger.getInstance().debug(OrderManager.class, "Не удалось удалить заказ, так как его нет");
            return io.reactivex.Observable.empty().ignoreElements();
        }

        return io.reactivex.Completable.fromAction(() -> deleteOrder());
    }

    // Rethrows any throwable unchanged, also checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast does nothing at run time and the original throwable
        // propagates. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }

    // State of the main screen kept between its views: the map pin, the selected route row and
    // the flags the menu sets while the user moves between its pages.
    private AddressBeforeCreating searchAddress;
    private AddressBeforeCreating lastGeocodeAddress;
    /**
     * -1 means no route row is selected; getArrivalIndex returns this value.
     */
    private int selectedAddressIndex = -1;
    private boolean needToMoveMap;
    private boolean crewSelected;
    private boolean deliverySelected;
    private boolean specialTransportSwitched;
    /**
     * Read back by isPanelShiftRequired.
     */
    private boolean panelVisible;

    public Order getCurrentOrder() {
        return getOrder();
    }

    public Crew getSelectedCrew() {
        return getCrew();
    }

    public void clearCrew() {
        setCrew(null);
    }

    public boolean isCrewChosen() {
        return getCrew() != null;
    }

    public void setCrewSelected(boolean crewSelected) {
        this.crewSelected = crewSelected;
    }

    /**
     * A crew counts as unavailable when the current order does not let it be selected.
     */
    public boolean isCrewUnavailable(Crew crew) {
        return !isCrewSelectable(crew);
    }

    public boolean isCrewExcluded(Crew crew) {
        // The ids are parsed from PrefFlags on every call. The cast to long matters because the
        // list holds Long values, and a boxed Integer never equals a Long.
        return crew != null && parseCrewIds().contains((long) crew.getId());
    }

    public boolean isCrewChoiceRestricted() {
        return !CrewSettings.isChooseCrewAllowed();
    }

    public boolean isAutoSelectCrew() {
        return !CrewSettings.isChooseCrewAllowed();
    }

    public boolean isCrewListMode() {
        return PrefFlags.isDisplayChooseCrewOnMainScreen();
    }

    public boolean isCrewsCheckRequired() {
        return PrefFlags.isNotifyNoCarsInCrewGroup();
    }

    public void clearSelectedChoices() {
        // Empties the order's list in place; clearAddresses sets the list to null instead.
        List<CrewSelection> selected = getSelectedChoices();
        if (selected != null) {
            selected.clear();
        }
    }

    public int getActiveOrdersCount() {
        return getOrderCount();
    }

    public int getMaxOrdersCount() {
        return PrefFlags.getSimultaneousOrders();
    }

    public boolean isMultipleOrdersAllowed() {
        return PrefFlags.isUseSimultaneousOrders();
    }

    public void setAllOrders(List orders) {
        // Passes the list straight to the store's updateOrders.
        orderHolder.updateOrders(orders);
    }

    public boolean isActive() {
        return isOrderActive();
    }

    /**
     * The detail state is shown while an order is being tracked; without one the screen creates
     * a new order.
     */
    public boolean isInDetailState() {
        return hasOrder();
    }

    public boolean isOrderCreationMode() {
        return !hasOrder();
    }

    public boolean isOrderCreating() {
        return busy;
    }

    public boolean isCreatingOrder() {
        return busy;
    }

    public Order2 getEditedOrder() {
        return currentState;
    }

    public boolean isEditing() {
        // True while an edited Order2 snapshot exists.
        return currentState != null;
    }

    public String getOrderState() {
        return getLastStatus();
    }

    public String getOrderStateName() {
        return getLastStatus();
    }

    public io.reactivex.Flowable<Order> observeOrder() {
        return observeOrders();
    }

    public io.reactivex.Single<OrderPreliminaryInfo> loadPreliminaryInfo() {
        return fetchPreliminaryRx();
    }

    public OrderDraft getRoute() {
        return orderDraft;
    }

    public AddressBeforeCreating getSourceAddress() {
        return getDepartureAddress();
    }

    public boolean hasAddresses() {
        // False without a draft or when its address list is empty.
        return orderDraft != null && !orderDraft.getAddresses().isEmpty();
    }

    /**
     * An intermediate stop without an address leaves the route incomplete.
     */
    public boolean hasEmptyStops() {
        if (orderDraft == null) {
            return false;
        }
        List<AddressBeforeCreating> addresses = orderDraft.getAddresses();
        // Only intermediate stops are checked; the first and last addresses are skipped. For
        // example, four addresses check indexes 1 and 2, and two addresses check none.
        for (int i = 1; i < addresses.size() - 1; i++) {
            if (addresses.get(i) == null || addresses.get(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean isRouteSet() {
        return getDestinationAddress() != null;
    }

    public boolean isDestinationActive() {
        return getDestinationAddress() != null;
    }

    public int getArrivalIndex() {
        return selectedAddressIndex;
    }

    public void setSelectedAddressIndex(int index) {
        this.selectedAddressIndex = index;
    }

    public void setSelectedAddress(AddressBeforeCreating address) {
        // Writes the same field as setSearchAddress.
        this.searchAddress = address;
    }

    public AddressBeforeCreating getSearchAddress() {
        return searchAddress;
    }

    public void setSearchAddress(AddressBeforeCreating address) {
        this.searchAddress = address;
    }

    public AddressBeforeCreating getLastGeocodeAddress() {
        return lastGeocodeAddress;
    }

    public void setLastGeocodeAddress(AddressBeforeCreating address) {
        this.lastGeocodeAddress = address;
    }

    public boolean isNeedToMoveMap() {
        return needToMoveMap;
    }

    public void setNeedToMoveMap(boolean needToMoveMap) {
        this.needToMoveMap = needToMoveMap;
    }

    public void setDeliverySelected(boolean deliverySelected) {
        this.deliverySelected = deliverySelected;
    }

    public void setSpecialTransportSwitched(boolean switched) {
        this.specialTransportSwitched = switched;
    }

    public void setOrderChanged(boolean changed) {
        // Marks the draft's route as changed or unchanged.
        orderDraft.setRouteChanged(changed);
    }

    public void setPhoneToDial(String phone) {
        orderDraft.setPhoneToDial(phone);
    }

    public void setVisible(boolean visible) {
        this.panelVisible = visible;
    }

    public boolean isPanelShiftRequired() {
        return panelVisible;
    }

    public boolean hasComment() {
        return !TextUtils.isEmpty(getComment());
    }

    public boolean hasPreOrder() {
        return isPreOrder();
    }

    public boolean hasRequirements() {
        return RequirementRepository.getInstance().hasCrewRequirements();
    }

    public boolean hasCustomRequirements() {
        return RequirementRepository.getInstance().hasCrewRequirements();
    }

    public boolean isFullMode() {
        return PrefFlags.isAppMode1();
    }

    public boolean isFastMode() {
        return PrefFlags.isAppMode0();
    }

    public boolean isWorkerMode() {
        return PrefFlags.isDisableOrderFriend();
    }

    public boolean isEntranceEnabled() {
        return PrefFlags.isEntranceFieldEnabled();
    }

    public boolean isStopsAllowed() {
        return PrefFlags.isUseStops();
    }

    public boolean isStopsEnabled() {
        return PrefFlags.isUseStops();
    }

    public boolean isExtraOptionsAllowed() {
        // True unless attributes are hidden without stops and stops are off.
        return !PrefFlags.isHideAttributesUnlessUseStops() || PrefFlags.isUseStops();
    }

    public boolean isDestinationEnabled() {
        return PrefFlags.isUseDestination();
    }

    public boolean isArrivalAddressAllowed() {
        return PrefFlags.isUseDestination();
    }

    public boolean isArrivalAddressEnabled() {
        return PrefFlags.isUseDestination();
    }

    public boolean isArrivalRequired() {
        return PrefFlags.isDestinationRequired();
    }

    public boolean isAddressRequired() {
        // Addresses are required unless empty required addresses are allowed.
        return !PrefFlags.isAllowEmptyRequiredAddresses();
    }

    /**
     * History orders follow the departure rules when the order has no destination field.
     */
    public boolean usesDepartureAddressRules() {
        return !PrefFlags.isUseDestination();
    }

    public boolean isCommentAllowed() {
        return PrefFlags.isUseOrderComment();
    }

    public boolean isFlightNumberEnabled() {
        return PrefFlags.isUseFlightNumber();
    }

    public boolean isPreOrderEnabled() {
        return PrefFlags.isUsePriorOrders();
    }

    public boolean isPreOrderAvailable() {
        return PrefFlags.isUsePriorOrders();
    }

    public boolean isPreOrderDomainMode() {
        return isPreOrder();
    }

    public boolean isPreliminaryCostEnabled() {
        return PrefFlags.isUseCalcOrderCost();
    }

    public boolean isCostCalculating() {
        return busy;
    }

    public boolean isCostCalculated() {
        return preliminaryInfo != null;
    }

    public boolean isCostHidden() {
        return !PrefFlags.isUseCalcOrderCost();
    }

    public boolean isCostLocked() {
        return isLocked();
    }

    public boolean isCostVisible() {
        return PrefFlags.isTripCostShownOnCompletion();
    }

    public boolean isEstimateFinal() {
        return PrefFlags.isEstimateFinal();
    }

    public boolean isFixedPriceMode() {
        return PrefFlags.isEstimateFinal();
    }

    public boolean isApproxPrice() {
        return !PrefFlags.isEstimateFinal();
    }

    public boolean isShortPriceFormat() {
        return PrefFlags.isUseHourMinuteFormatForCashless();
    }

    public boolean isPaymentRequired() {
        return PrefFlags.isCashlessOnly();
    }

    public boolean isPaymentPending() {
        // The inverse of the payment-done flag from PrefFlags.
        return !isPaymentDone();
    }

    public boolean isRequestSent() {
        return busy;
    }

    public boolean isRouteChangeAllowed() {
        // Route changes depend on the ADDRESSES change type of the edited state; without a state,
        // they are not allowed.
        return isGroupAllowed(Order2.ChangeType.ADDRESSES);
    }

    public boolean areShortcutsEnabled() {
        return PrefFlags.isPrevDisplayEnabled();
    }

    /**
     * The id of a finished order is kept so its completion screen is shown once.
     */
    public void saveFinishedOrderId(String orderId) {
        // Long.parseLong throws NumberFormatException for text that is not a whole number, so
        // callers must pass a numeric id.
        OrderPrefsStore.addNeedToShowCompletionOrderId(Long.parseLong(orderId));
    }

    public void saveOrderTime(long orderId) {
        // Removes the id from the stored untracked ids, as removeOrderId does.
        OrderPrefsStore.removeUntrackedOrderId(orderId);
    }

    /**
     * The time of the order being created is kept in its draft.
     */
    public OrderDraft getOrderTime() {
        return orderDraft;
    }

    public OrderDraft getOrderParams() {
        return orderDraft;
    }
}
