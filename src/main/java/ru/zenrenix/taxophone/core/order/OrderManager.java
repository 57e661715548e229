package ru.zenrenix.taxophone.core.order;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import g.a.p;
import g.a.q.a;
import g.a.y.b;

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
import ru.zenrenix.taxophone.core.created.CreatedOrderProcessor;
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

public class OrderManager {

    private static OrderManager instance;
    private static List<AddressBeforeCreating> pendingList;
    private static TimeZoneInfo pendingFilter;
    private static AddressBeforeCreating pendingSelection;

    private boolean needsRefresh;
    private boolean isCancelable;
    private boolean isRouteShown;
    private String cachedDate;
    private boolean busy;
    private String lastStatus;
    private int stateCode = -1;
    private long startTime;
    private OrderPreliminaryInfo preliminaryInfo;

    private b<MapGeoPosition[]> crewsRelay = b.f0();
    private b<OrderPreliminaryInfo> preliminaryRelay = b.f0();
    private b<Order2> orderRelay = b.f0();
    private b<Boolean> boolRelay = b.f0();

    private final a disposables = new a();
    private OrderDraft orderDraft = new OrderDraft();
    private OrderStore orderHolder = OrderStore.getInstance();
    private OrderCreationState preliminaryCache;
    private AutoPaymentInfo orderCache;
    private Order2 currentState;
    private OrderRequestHelper orderRepo;
    private ChatRepository orderService;
    private ActiveOrdersLoader historyService;
    private CrewChangeSender statusService;
    private AddressBeforeCreating pickupAddress;
    private AddressBeforeCreating destinationAddress;
    private String arrivalText = "";
    private String departureText = "";
    private boolean isPreOrder;
    private boolean isDriverFound;
    private boolean paused;

    // Drops the time zone info when the first route point moved.
    private void resetIfRouteChanged(Order oldOrder, Order orderFromState) {
        if (oldOrder != null) {
            AddressAfterCreating addressFrom = oldOrder.getFirstAddress();
            AddressAfterCreating addressTo = orderFromState.getFirstAddress();
            // Coordinates are compared after rounding to 6 decimal places, so differences below
            // about 1e-6 degrees do not count as a move. The time zone is cleared only when both
            // first addresses exist, both have coordinates and the rounded values differ. A
            // missing address or missing coordinates keeps the zone.
            if (addressFrom != null && addressFrom.hasCoordinates() &&
                    addressTo != null && addressTo.hasCoordinates() &&
                    (NumericUtils.roundTo(addressFrom.getLatitude(), 6) != NumericUtils.roundTo(addressTo.getLatitude(), 6) ||
                            NumericUtils.roundTo(addressFrom.getLongitude(), 6) != NumericUtils.roundTo(addressTo.getLongitude(), 6))) {
                orderFromState.setTimeZoneInfo(null);
            }
        }
    }

    /**
     * Addresses and time zone saved by refreshCrews before the instance was rebuilt are moved into
     * the new draft, then cleared so they are applied once. The zone is used only together with a
     * non-empty address list.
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

    public static void setPendingSelection(AddressBeforeCreating selection) {
        pendingSelection = selection;
    }

    /**
     * Double-checked creation. The field is not volatile, so this relies only on the synchronized
     * block for the first creation.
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

    private Date getRecentTime() {
        Calendar c = Calendar.getInstance();
        Date rounded = PreOrderTime.getInstance().toServerTime(new Date());
        c.setTime(rounded);
        // Moves the server-adjusted "now" back by 60 seconds. A server time of 12:00:30 gives
        // 11:59:30.
        c.add(Calendar.SECOND, -60);
        return c.getTime();
    }

    public boolean hasNoDepartureName() {
        return orderDraft.getFirstOption() == null || TextUtils.isEmpty(orderDraft.getFirstOption().getName());
    }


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

    public long getRouteId() {
        Order order = getOrder();
        // -1 means there is no order.
        return order != null ? order.getRouteId() : -1L;
    }

    private OrderForCreatingResponse createOrder(String phoneNumber) throws Exception {
        return orderRepo.createOrder(phoneNumber, orderDraft);
    }

    private OrderState applyLocalTime(OrderState response) {
        if (response.hasOrderTime()) {
            response.setLocalOrderTime(PreOrderTime.getInstance().getLocalOrderTime(response));
        }
        return response;
    }

    public static OrderState applyLocalTimeRx(OrderManager manager, OrderState response) {
        manager.applyLocalTime(response);
        return response;
    }

    private void sendCurrentOrder() throws Exception {
        orderRepo.cancelOrder(orderHolder.getCurrentOrder());
    }

    private void deleteOrder() throws Exception {
        orderRepo.deleteOrder(orderHolder.getCurrentOrder());
    }

    private void finishOrder() throws Exception {
        orderRepo.finishOrder(orderHolder.getCurrentOrder());
    }

    private Boolean loadStatus() throws Exception {
        return statusService.send();
    }

    private boolean isRouteNeeded() {
        return orderRepo.isRouteNeeded();
    }

    private boolean isSamePoint(GeoPoint first, GeoPoint second) {
        if (first != null && second != null) {
            // Two points count as the same when both rounded latitude and longitude match. For
            // example, 55.7558261 and 55.7558259 both round to 55.755826.
            if (first.hasCoordinates() && second.hasCoordinates()) {
                return NumericUtils.roundTo(first.getLatitude(), 6) == NumericUtils.roundTo(second.getLatitude(), 6)
                        && NumericUtils.roundTo(first.getLongitude(), 6) == NumericUtils.roundTo(second.getLongitude(), 6);
            }
            // If either point lacks coordinates, the points are treated as the same, so a time
            // zone can still be carried over to an address without coordinates. Only a null point
            // gives false.
            return true;
        }
        return false;
    }

    private Order2.OrderTag fetchOrderTag(JsonObject request) throws Exception {
        return orderRepo.fetchOrderTag(request);
    }

    private long getOrderId() {
        Order order = getOrder();
        if (order != null) {
            return order.getId();
        }
        // 0 means there is no order. The server calls that use this id then send "0".
        return 0L;
    }

    /**
     * Nothing is cached unless the state has auto-payment data with a non-empty hold status.
     * Otherwise the previous cache stays as it is.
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

        // The card id is turned into text with String.valueOf, so a null id becomes the text
        // "null".
        String cardId = String.valueOf(response.getCardId());
        String cardName = response.getCardName();
        String formattedName = PaymentManager.getInstance().formatCardLabel(cardId, cardName);

        cache.setCardLabel(formattedName);
        cache.setCardId(cardId);
        cache.setCardName(cardName);
    }

    /**
     * The order tag is returned unchanged in every case. The requirements in the request data are
     * only used for the side request.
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
            // The filtered array is sent as its JSON text. An empty result is still sent, as "[]".
            sendOrderUpdate(filtered.toString());
        }

        return result;
    }

    // Keeps only the requirements known to the local requirement list.
    private JsonArray filterRequirements(JsonArray source) {
        List<Requirement> stored = RequirementRepository.getInstance().getRequirements(Boolean.FALSE);

        if (source == null || source.size() <= 0 || stored == null) {
            return source;
        }

        JsonArray allowed = new JsonArray();
        int size = source.size();

        for (int i = 0; i < size; i++) {
            JsonElement element = source.get(i);
            if (element == null || element.isJsonNull()) {
                continue;
            }

            // Each non-null entry must be a JSON object with an integer-compatible "id". Anything
            // else makes Gson throw here.
            JsonElement idElement = element.getAsJsonObject().get("id");
            if (idElement == null) {
                continue;
            }

            int requirementId = idElement.getAsInt();
            for (Requirement requirement : stored) {
                // The inner loop stops at the first match, so an entry is added at most once even
                // if the stored list holds the same id twice.
                if (requirement != null && requirement.getRequirementId() == requirementId) {
                    allowed.add(element);
                    break;
                }
            }
        }

        return allowed;
    }

    public static void refreshCrews() {
        if (getInstance().getOrderDraft() != null) {
            // Saves the current addresses in a static field, so the next instance made after
            // release() starts with them.
            pendingList = getInstance().getOrderDraft().getAddresses();
        }
    }

    private OrderPreliminaryInfo applyPreliminaryInfo(OrderPreliminaryInfo preliminaryResponse) throws Exception {
        if (preliminaryResponse != null) {
            setCrewImages(preliminaryResponse.getCrewImages());
        }
        // Cashless payment is reset on every preliminary result, even a null one.
        setPayCashless(false);

        return preliminaryResponse;
    }

    public void sendOrderUpdate(String data) {
        // The order id is never an empty string here; with no current order it becomes "0". Only a
        // missing or empty group token stops the call.
        String orderId = String.valueOf(getOrderId());
        String vtmKey = VtmGroupManager.getInstance().getToken();
        if (!orderId.isEmpty() && vtmKey != null && !vtmKey.isEmpty()) {
            orderRepo.sendRequirements(data, orderId, vtmKey);
        }
    }

    private Order applyOrderUpdate(OrderState orderState) throws Exception {
        if (orderState != null) {
            PaymentManager.getInstance()
                    .getPaymentOptions()
                    .updateFromOrder(orderState.getPaymentType(),
                            orderState.getAutoPayment(),
                            orderState.getPaymentDetails());

            // Builds the new order from the server state, then carries over the client-only data
            // the server does not send: photos, staged items, selections, time zone, locations,
            // crew images and the cashless flag. All of these must be read from the old order
            // before setCurrentOrder replaces it.
            Order orderFromState = new Order(orderState);
            Order currentOrder = orderHolder.getCurrentOrder();

            String carPhoto = null;
            // This photo comes from the order still held before replacement. It is a default,
            // overwritten below when a crew is selected in the draft.
            String crewPhoto = (currentOrder != null) && (orderHolder.getCurrentOrder().getCrew() != null)
                    ? orderHolder.getCurrentOrder().getCrew().getPhoto()
                    : null;

            List stagedDrafts = null;

            if (orderHolder.getCurrentOrder() != null) {
                if ((orderHolder.getCurrentOrder().getStagedItems() != null) && !orderHolder.getCurrentOrder().getStagedItems().isEmpty()) {
                    // Copied into a new list, so the staged items stay fixed even if the old
                    // order's list changes later.
                    stagedDrafts = new ArrayList<>(orderHolder.getCurrentOrder().getStagedItems());
                }
            }

            // Photos are copied only once the held order has left the "new" status, and only onto
            // a crew whose id (or car id for the car photo) matches the crew chosen in the draft.
            // A crew reassigned by the server keeps the photos from the response.
            if ((orderHolder.getCurrentOrder() != null) &&
                    (orderHolder.getCurrentOrder().getStatus() != null) &&
                    !orderHolder.getCurrentOrder().getStatus().equals("new")) {

                Crew selectedCrew = getInstance().getCrew();

                if (selectedCrew != null) {
                    carPhoto = selectedCrew.getCarPhoto();
                    crewPhoto = selectedCrew.getPhoto();
                }

                if (orderFromState.getCrew() != null && selectedCrew != null && selectedCrew.getId() == orderFromState.getCrew().getId()) {
                    orderFromState.getCrew().setPhoto(crewPhoto);
                    orderFromState.getCrew().setCrewInfo(orderState.getCrewInfo());
                }

                if (orderFromState.getCrew() != null && selectedCrew != null && selectedCrew.getCarId() == orderFromState.getCrew().getCarId()) {
                    orderFromState.getCrew().setCarPhoto(carPhoto);
                }
            }

            // Staged items from the old order replace the new order's items only when there was at
            // least one.
            if (stagedDrafts != null && !stagedDrafts.isEmpty()) {
                orderFromState.setStagedItems(stagedDrafts);
            }

            List<CrewSelection> addresses = getInstance().getOrderAddresses();
            if (addresses != null) {
                orderFromState.setSelections(addresses);
            }

            applyTimeZoneTo(orderFromState);
            // This must run after applyTimeZoneTo and before the holder is replaced. getOrder()
            // still returns the previous order here, so the zone copied from it is dropped again
            // if the pickup point moved.
            resetIfRouteChanged(getOrder(), orderFromState);

            Location loc = getLocation();
            if (loc != null && loc.getLongitude() != 0.0 && loc.getLongitude() != 0.0) {
                orderFromState.setLocation(loc);
            }

            if (getOrder() != null) {
                // Crew images and the cashless flag exist only on the client, so they are taken
                // from the previous order. On the first state, with no previous order, they stay
                // unset.
                orderFromState.setCrewImages(getOrder().getCrewImages());
                orderFromState.setPayCashless(getOrder().isPayCashless());
            }

            Location orderLoc = getOrderLocation();
            if (orderLoc != null && orderLoc.getLongitude() != 0.0 && orderLoc.getLongitude() != 0.0) {
                orderFromState.setOrderLocation(orderLoc);
            }

            // Copies fields from the previous order before it is replaced. After setCurrentOrder,
            // getOrder() would return orderFromState itself.
            copyOrderFieldsOf(getInstance().getOrder(), orderFromState);
            // Order here is fixed: the holder is replaced first, then the auto-payment cache is
            // filled and Order2 is rebuilt from the new current order by copyOrderState.
            orderHolder.setCurrentOrder(orderFromState);
            fillAutoPaymentState(orderState);
            copyOrderState();
        }

        // With a null state, the previously held order is returned unchanged.
        return orderHolder.getCurrentOrder();
    }

    // Takes the time zone info from the current order or the draft when the first point is the same.
    private void applyTimeZoneTo(Order order) {
        Order current = getOrder();
        OrderDraft draft = getOrderDraft();
        TimeZoneInfo zoneInfo;
        // The current order's zone wins when its first address matches. The draft's zone is used
        // only as a fallback. When neither matches, the order keeps whatever zone it already had.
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
        CrewRouteUtils.copyFields(source, target);
    }

    private void loadCrewImageOf(Order orderFromResponse) throws Exception {
        // Loads the photo only if the crew has none yet. The size is the dimension resource
        // rounded to whole pixels and used for both width and height, so the image is square.
        if (orderFromResponse.getCrew() != null && orderFromResponse.getCrew().getPhoto() == null) {
            int imageSize = Math.round(TaxophoneApplication.instance().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width));
            g.a.q.b disp = CrewCache.getInstance().loadCrewImage(orderFromResponse.getCrew(), imageSize, imageSize)
                    .t(() -> {}, e -> Logger.getInstance().error(e));
            // Kept in the shared container so disposeSubscriptions can stop the load.
            disposables.b(disp);
        }
    }

    private void handleStatusChange(Order order) throws Exception {
        if (order != null) {
            String incomingStatus = order.getStatus();

            // Tracking and the client refresh happen only when the status text changes. lastStatus
            // still starts as null, so the first non-null status always counts as a change. A null
            // status is stored but never tracked.
            if (incomingStatus != null && !incomingStatus.equals(lastStatus)) {
                TrackingFacade.getInstance().trackStatusChange();

                ClientInfo client = ClientManager.getInstance().getCurrentClient();
                // If the order belongs to a different client than the current one, the client data
                // is reloaded.
                if (client != null && order.getClientId() != client.getId()) {
                    ClientManager.getInstance().refreshClient();
                }
            }

            // Updated even for a null status, so a later non-null status counts as new again.
            lastStatus = incomingStatus;
            Logger.getInstance().debug(OrderManager.class, "Получены данные по статусу заказа: " + incomingStatus);
        }
    }

    private OrderForCreatingResponse handleOrderCreated(OrderForCreatingResponse response) throws Exception {

        // Only a successful response carrying an order id is registered, stored, tracked and
        // starts the crew cache load. Other responses pass through unchanged.
        if (response.isSuccess() && response.getOrderId() != null) {
            orderHolder.setCurrentOrderId(response.getOrderId());
            OrderPrefsStore.addOrderId(response.getOrderId());
            IntegrationManager.getInstance().onOrderCreated();

            PaymentManager.getInstance().onOrderCreated();

            TrackingFacade.getInstance().trackOrderCreated();
            TrackingFacade.getInstance().trackOrderOptions();
            TrackingFacade.getInstance().trackOrderPayment();
            TrackingFacade.getInstance().trackOrderAddresses();

            if (!CrewCache.getInstance().isLoaded()) {
                CrewCache.getInstance().load();
            }
        }
        return response;
    }

    static OrderForCreatingResponse handleIntegrationAfterCreate(OrderForCreatingResponse response) throws Exception {
        // The client is updated only once per integration: when enabled, when an update is
        // required, and while no update has been made yet.
        if (response.isSuccess() && IntegrationManager.getInstance().isEnabled()
                && IntegrationManager.getInstance().isClientUpdateRequired()
                && !IntegrationManager.getInstance().isClientUpdated()) {
            ClientManager.getInstance().updateClient();
        }
        return response;
    }

    public void cancelOrderTracking() {
        if (orderHolder.getCurrentOrder() == null) {
            return;
        }

        OrderPrefsStore.removeOrderId(orderHolder.getCurrentOrder().getId());
    }

    public int getCrewLimit() {
        return PrefFlags.getCrewLimit();
    }

    public boolean isLoading() {
        return busy;
    }

    public void selectCrew(long crewId) {
        // The crew id is used as the holder's current order id. The current client is switched
        // only if the order's client is known.
        orderHolder.setCurrentOrderId(crewId);
        ClientManager clientMgr = ClientManager.getInstance();
        if (orderHolder.getCurrentOrder() != null) {
            int clientId = orderHolder.getCurrentOrder().getClientId();
            if (clientMgr.hasClient(clientId)) {
                ClientInfo client = clientMgr.getClient(clientId);
                if (client != null) {
                    clientMgr.setCurrentClient(client);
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

    public boolean isGroupAllowed(Order2.ChangeType changeType) {
        // Without an Order2 state, no change type is allowed.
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
        disposables.d();
    }

    public String getComment() {
        return orderDraft.getComment();
    }

    public boolean isCashlessAllowed() {
        return PrefFlags.isCashlessAllowed();
    }

    public void clearPreliminary() {
        if (preliminaryInfo != null) {
            preliminaryInfo.setRoute(null);
        }
    }

    public OrderCreationState getCostCache() {
        if (preliminaryCache == null) {
            preliminaryCache = new OrderCreationState();
        }
        return preliminaryCache;
    }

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

    public void setChatListener(ChatView.ChatWorkMode listener) {
        if (orderService != null) {
            orderService.setChatListener(listener);
        }
    }

    public void clearOrderListener() {
        OrderBuilder.getInstance().setDraft(null);
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean hasPendingRoute() {
        Order current = getOrder();
        if (current != null && current.getId() > 0L) {
            String authKey = VtmGroupManager.getInstance().getToken();
            return orderService.hasPendingRoute(current.getId(), authKey);
        }
        return false;
    }

    public g.a.n<Long> fetchRemainingTimeRx(long timestamp) {
        String phone = AuthRepository.getInstance().getPhone();
        String authKey = VtmGroupManager.getInstance().getToken();
        return g.a.n.k(() -> fetchRemainingTime(phone, authKey, timestamp));
    }

    private Long fetchRemainingTime(String phone, String authKey, long timestamp) throws Exception {
        return orderService.fetchRemainingTime(phone, authKey, getOrder() != null ? getOrder().getId() : -1L, timestamp);
    }

    public void clearState() {
        currentState = null;
    }

    public g.a.d_2<Order> observeOrders() {
        // Each server state is first merged into the held order. Only then are the crew photo
        // loaded and the status change handled, on the merged order.
        return OrderStatusClient.observe()
                .G(this::applyOrderUpdate)
                .r(this::loadCrewImageOf)
                .r(this::handleStatusChange);
    }

    public g.a.a cancelOrderRx() {
        // Without a current order, this returns an IOException error at once, not a completable
        // that does nothing.
        if (orderHolder.getCurrentOrder() == null)
            return g.a.i_2.w(new IOException()).L();
        return g.a.a.o(this::sendCurrentOrder);
    }

    public g.a.a finishOrderRx() {
        return g.a.a.o(this::finishOrder);
    }

    public String getCity() {
        return orderDraft.getCity();
    }

    public boolean isRouteShown() {
        return isRouteShown;
    }

    public void setOrderLocation(Location location) {
        if (getOrder() != null) {
            getOrder().setLocation(location);
        }
    }

    public boolean containsAddress(CrewSelection crew) {
        if (getOrder() != null && crew != null) {
            List<CrewSelection> crewSelectionList = getOrder().getSelections();
            if (crewSelectionList != null) {
                return crewSelectionList.contains(crew);
            }
        }
        return false;
    }

    public g.a.n<OrderPreliminaryInfo> fetchCostByOrder(Order2 order) {
        if (order != null) {
            OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest();
            request.setAddresses(order.getAddresses());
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
            request.setClientId(clientInfo != null ? Integer.valueOf(clientInfo.getId()) : null);

            return g.a.n.k(() -> PreliminaryCostClient.calculate(request, order));
        }
        return fetchCostForDraft();
    }

    /**
     * Returns true only when both the departure and the arrival checks pass. As a side effect it
     * rebuilds departureText.
     */
    public boolean canCreateOrder() {
        boolean tariffAvailable = isTaximeterOn();
        boolean plannedEnabled = isPreorderEnabled();
        boolean autoRouteEnabled = isAutoCancel();

        AddressBeforeCreating firstAddress = orderDraft.getFirstOption();
        boolean hasFirst = false;

        boolean cashlessRequested = PaymentManager.getInstance().isCashlessPayment();

        // The first address passes if it has coordinates. When the taximeter is on, a missing or
        // untitled address also passes. When pre-orders are enabled, a titled address without
        // coordinates passes. The null check in the second clause relies on the first clause
        // having already caught a null address.
        if ((tariffAvailable && firstAddress == null) ||
            (tariffAvailable && TextUtils.isEmpty(firstAddress.getTitle())) ||
            (plannedEnabled && firstAddress != null && !firstAddress.hasCoordinates() && !TextUtils.isEmpty(firstAddress.getTitle())) ||
            (firstAddress != null && firstAddress.hasCoordinates())) {
            hasFirst = true;
        }

        AddressBeforeCreating lastAddress = orderDraft.getLastOption();
        boolean hasLast = false;

        // With a preset route, the last address follows the same rules as the first. Without one,
        // it fails only when auto-cancel is off and an address exists without coordinates; a
        // missing address then passes.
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

        // Cleared on every call. It then collects the text for each failing address, departure
        // before arrival, for getDepartureText.
        departureText = "";

        CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedType();
        boolean courierMode = selectedCrewType != null && selectedCrewType.isCourier();

        // Courier mode always accepts the destination, and the cashless check below also exempts
        // it.
        if (courierMode) {
            hasLast = true;
        }

        // Cashless payment needs a destination with both coordinates and a title.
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

    public g.a.n<OrderForCreatingResponse> createOrderRx() {
        String phone = AuthRepository.getInstance().getPhone();
        // The phone is read when the chain is built, not on subscription. After creation the
        // created-order processor runs, then registration, then the client update.
        return g.a.n.k(() -> createOrder(phone))
                .j(response -> sendOrderForm(response))
                .n(response -> handleOrderCreatedRx(response))
                .n(OrderManager::handleIntegrationAfterCreate);
    }

    private p sendOrderForm(OrderForCreatingResponse response) throws Exception {
        return CreatedOrderProcessor.getInstance().process(orderDraft.getAddresses(), response);
    }

    public OrderForCreatingResponse handleOrderCreatedRx(OrderForCreatingResponse response) {
        try {
            handleOrderCreated(response);
            return response;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public g.a.n<OrderPreliminaryInfo> fetchCostForDraft() {
        OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest();
        request.setAddresses(orderDraft.getAddresses());
        request.setSourceTimeIsNow(orderDraft.isSourceTimeNow());
        request.setOrderTime(orderDraft.getOrderTime());
        request.setComment(orderDraft.getComment());

        CrewType desiredCrewType = CrewTypeManager.getInstance().getSelectedType();
        request.setCrewGroupId(Integer.valueOf(desiredCrewType == null ? -1 : desiredCrewType.getGroupId().intValue()));
        request.setClientUseBonus(PaymentManager.getInstance().getPaymentOptions().isBonusUsed());
        request.setClientUseBankCard(PaymentManager.getInstance().getPaymentOptions().isCardPayment() || PaymentManager.getInstance().getPaymentOptions().isGPayPayment());
        request.setPromoCode(IntegrationManager.getInstance().getPromoCode());
        request.setNeedRoute(isRouteNeeded());
        request.setCrewGroupsIds(CrewTypeManager.getInstance().getCrewGroupIds());
        request.setCashless(PaymentManager.getInstance().getPaymentOptions().isCashless());

        ClientInfo clientInfo = ClientManager.getInstance().getCurrentClient();
        request.setClientId(clientInfo != null ? Integer.valueOf(clientInfo.getId()) : null);

        return g.a.n.k(() -> PreliminaryCostClient.calculate(request, null));
    }

    public boolean isDriverFound() {
        return isDriverFound;
    }

    public void setDraftChecked(boolean value) {
        if (orderDraft != null) {
            orderDraft.setChecked(value);
        }
    }

    public void removeAddress(CrewSelection crew) {
        if (getOrder() != null && crew != null) {
            List<CrewSelection> crewSelectionList = getOrder().getSelections();
            if (crewSelectionList != null) {
                crewSelectionList.remove(crew);
            }
        }
    }

    public boolean isFinishedState() {
        Order order = getOrder();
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

    public b<OrderPreliminaryInfo> getPreliminaryRelay() {
        return preliminaryRelay;
    }

    public boolean hasOrder() {
        return orderHolder.getCurrentOrder() != null;
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        if (orderDraft == null) {
            return;
        }
        AddressBeforeCreating departure = orderDraft.getFirstOption();
        // The new address keeps the name of the previous departure, or null when there was none.
        address.setName(departure != null ? departure.getName() : null);
        orderDraft.setFirstOption(address);
    }

    public void release() {
        clearOrders();
        // Clears the held orders and drops the singleton. The next getInstance builds a new
        // manager.
        instance = null;
    }

    public b<MapGeoPosition[]> getCrewsRelay() {
        return crewsRelay;
    }

    public boolean isOrderActive() {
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
        return orderHolder.getOrders().size() != 0;
    }

    public void setPickupAddress(AddressBeforeCreating address) {
        this.pickupAddress = address;
    }

    public void regenerateOrderId() {
        if (orderDraft != null) {
            // A new random request id for each call.
            UUID id = UUID.randomUUID();
            orderDraft.setRequestId(id);
        }
    }

    public boolean isRefreshNeeded() {
        return needsRefresh;
    }

    public boolean hasSingleOrder() {
        return orderHolder.getOrders().size() == 1;
    }

    public void setOrderCache(AutoPaymentInfo orderCache) {
        this.orderCache = orderCache;
    }

    public String fetchOrderToken() {
        // Same as sendOrderUpdate: with no current order, the id sent is "0". Returns null only
        // when the group token is missing or empty.
        String orderId = String.valueOf(getOrderId());
        String vtmKey = VtmGroupManager.getInstance().getToken();
        if (!orderId.isEmpty() && vtmKey != null && !vtmKey.isEmpty()) {
            return orderRepo.fetchOrderToken(orderId, vtmKey);
        }

        return null;
    }

    public Location getOrderLocation() {
        if (getOrder() != null) {
            return getOrder().getOrderLocation();
        }
        return null;
    }

    public boolean isSameRoute(Order oldOrder, Order newOrder) {
        if (oldOrder != null && newOrder != null) {
            return OrderHelper.isSameRoute(oldOrder, newOrder);
        }
        return false;
    }

    public b<Boolean> getBoolRelay() {
        return boolRelay;
    }

    public MapGeoPosition[] getPreliminaryImages() {
        return preliminaryInfo == null ? null : preliminaryInfo.getCrewImages();
    }

    public boolean isPaymentAvailable() {
        return orderRepo.isPaymentAvailable();
    }

    public void saveDraftAddress(String address) {
        OrderPrefsStore.saveDraftAddress(address);
    }

    public g.a.w.c<Boolean> getDraftUpdates() {
        return orderDraft.getUpdates();
    }

    public String getFormattedTime() {
        // With no cached date, this formats server time minus one minute. Otherwise the cached
        // string is passed through CrewRouteUtils.adjustTime and stored back, so each call works
        // on the result of the previous one.
        return cachedDate == null ? DateUtils.format(getRecentTime()) : (cachedDate = CrewRouteUtils.adjustTime(cachedDate));
    }

    public boolean isRouteAvailable() {
        return orderRepo.isRouteAvailable();
    }

    public void setPayCashless(boolean value) {
        if (getOrder() != null) {
            getOrder().setPayCashless(value);
        }
    }

    public g.a.n<Boolean> checkStatusRx() {
        return g.a.n.k(this::loadStatus)
                .f(this::updateOrderStatus);
    }

    private void updateOrderStatus(Boolean result) throws Exception {
        // Unboxing the result needs it to be non-null; a null Boolean here throws.
        if (orderHolder.getCurrentOrder() != null && result) {
            orderHolder.getCurrentOrder().setSelectedCrew(orderDraft.getSelectedCrew());
        }
    }

    public String getOrderDistance() {
        // With no current order, the distance is 0.0 before rounding and formatting.
        return NumberFormatUtils.format(NumberFormatUtils.round(orderHolder.getCurrentOrder() != null ? orderHolder.getCurrentOrder().getDistance() : 0.0));
    }

    public boolean isOrderStatusAllowed() {
        return getLastStatus() != null && Order.getAllowedStatuses().contains(getLastStatus());
    }

    public void setCrewImages(MapGeoPosition[] positions) {
        if (getOrder() != null) {
            getOrder().setCrewImages(positions);
        }
    }

    public g.a.n<List<ChatMessage>> fetchChatRx(long startTime) {
        String phone = AuthRepository.getInstance().getPhone();
        String authKey = VtmGroupManager.getInstance().getToken();
        return g.a.n.k(() -> fetchOrderHistory(phone, authKey, startTime));
    }

    private List fetchOrderHistory(String phone, String authKey, long startTime) throws Exception {
        return orderService.fetchMessages(phone, authKey, startTime);
    }

    public String getTimeLabel() {
        long time = orderHolder.getCurrentOrder() != null ? orderHolder.getCurrentOrder().getDuration() : 0L;
        TimeUnit unit = TimeUnit.SECONDS;
        long hours = unit.toHours(time);
        // Minutes left over after whole hours. For example, 3725 seconds gives 1 hour and 2
        // minutes; the seconds are dropped.
        long minutes = unit.toMinutes(time) - unit.toHours(time) * 60L;

        Context context = TaxophoneApplication.instance();
        // Under one hour, only minutes are shown.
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
        // Without a chat repository, progress reports as complete (100).
        return orderService != null ? orderService.getProgress() : 100;
    }

    public OrderDraft getOrderDraft() {
        return orderDraft;
    }

    public void setComment(String comment) {
        // The comment is stored trimmed; null stays null.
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
        OrderPrefsStore.savePhone(phone);
    }

    public Order getOrder() {
        return orderHolder.getCurrentOrder();
    }

    public int getPassengerCount() {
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
        return orderHolder.getOrders();
    }

    public b<Order2> getStateRelay() {
        return orderRelay;
    }

    public void setStartTime(long value) {
        this.startTime = value;
    }

    public int getOrderCount() {
        return orderHolder.getOrders().size();
    }

    public boolean isCashlessOnly() {
        return PrefFlags.isCashlessOnly();
    }

    public void setDraftPhone(String phone) {
        orderDraft.setCustomerPhone(phone);
    }

    public void addAddress(CrewSelection crew) {
        if (getOrder() != null && crew != null) {
            List<CrewSelection> crewSelectionList = getOrder().getSelections();
            if (crewSelectionList == null) {
                crewSelectionList = new ArrayList<CrewSelection>();
                crewSelectionList.add(crew);
                getOrder().setSelections(crewSelectionList);
            }
            // When the list was null it is created with the crew already in it. The contains check
            // then skips the second add, so no duplicate appears.
            if (!crewSelectionList.contains(crew)) {
                crewSelectionList.add(crew);
            }
        }
    }

    public int getDraftSize() {
        return orderHolder.getDrafts().size();
    }

    public List<CrewSelection> getAllAddresses() {
        List<CrewSelection> draftList = OrderHelper.getMainSelections();
        List<CrewSelection> persistedList = OrderHelper.getExtraSelections();

        // Main selections come first, then the extra ones. The result is a read-only copy.
        List<CrewSelection> combined = new ArrayList<>(draftList.size() + persistedList.size());
        combined.addAll(draftList);
        combined.addAll(persistedList);

        return Collections.unmodifiableList(combined);
    }

    public void copyOrderState() {
        Order order = getOrder();
        if (order != null) {
            // Rebuilt as a new snapshot each time. The crews-to-call list is copied so the
            // snapshot does not share it with the order. Source-time-now is always the inverse of
            // the pre-order flag.
            Order2 state = new Order2(order.getId());
            state.setOrder(order);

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

    public void setPreliminary(OrderPreliminaryInfo preliminaryInfo) {
        // The first non-null info is published on both relays. After that, crew images are sent
        // only when they differ by array equality, and the info only when equals differs. A null
        // argument clears the stored info and publishes nothing.
        if (this.preliminaryInfo == null && preliminaryInfo != null) {
            this.preliminaryInfo = preliminaryInfo;
            crewsRelay.e(preliminaryInfo.getCrewImages());
            preliminaryRelay.e(preliminaryInfo);
        } else {
            // Reaching here with a non-null argument means the stored info is also non-null, so
            // dereferencing this.preliminaryInfo is guarded by the first branch.
            if (preliminaryInfo != null && !Arrays.equals(this.preliminaryInfo.getCrewImages(), preliminaryInfo.getCrewImages())) {
                crewsRelay.e(preliminaryInfo.getCrewImages());
            }
            if (this.preliminaryInfo != null && preliminaryInfo != null && !this.preliminaryInfo.equals(preliminaryInfo)) {
                preliminaryRelay.e(preliminaryInfo);
            }
            this.preliminaryInfo = preliminaryInfo;
        }
    }

    public boolean isAutoCancel() {
        return PrefFlags.isAutoCancel();
    }

    public List<CrewSelection> getUnmodifiableList() {
        return Collections.unmodifiableList(OrderHelper.getExtraSelections());
    }

    public g.a.n<String> loadPhoneFromUri(Uri uri) {
        return g.a.n.k(() -> PhoneNumberReader.read(uri)).f(phone -> applyContactPhone(phone));
    }

    private void applyContactPhone(String data) throws Exception {
        if (!TextUtils.isEmpty(data)) {
            AuthRepository repo = AuthRepository.getInstance();
            // The phone read from the contact is cleaned, given the prefix, then formatted before
            // it is stored on the draft.
            String fullPhone = repo.getPhonePrefix() + repo.cleanPhone(data);
            if (orderDraft != null) {
                orderDraft.setCustomerPhone(repo.formatPhone(fullPhone));
            }
        }
    }

    public void setCashless(boolean enabled) {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String token = VtmGroupManager.getInstance().getToken();
            orderService.setCashless(order.getId(), token, enabled);
        }
    }

    public boolean isLocked() {
        Order order = orderHolder.getCurrentOrder();
        // Locking counts only while the client-driver chat is enabled.
        return isClientDriverChatEnabled() && order != null && order.isLocked();
    }

    public AddressBeforeCreating getDepartureAddress() {
        return orderDraft != null ? orderDraft.getFirstOption() : null;
    }

    public List<CrewSelection> getUnmodifiableDraft() {
        return Collections.unmodifiableList(OrderHelper.getMainSelections());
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

    public void updateCostCache(OrderForCreatingResponse response) {
        preliminaryCache = OrderHelper.updateCreationState(response, orderDraft, getCostCache());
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
        return orderRepo.isAllowedToOrder();
    }

    public void setCrew(Crew crew) {
        if (orderDraft != null) {
            orderDraft.setSelectedCrew(crew);
        }
    }

    public boolean isPromoValid() {
        return PrefFlags.isPromoValid();
    }

    public TimeZoneInfo getTimeZoneInfo() {
        if (getOrder() != null) {
            // The order's zone takes precedence over the draft's; DEFAULT is used only when
            // neither exists.
            return getOrder().getTimeZoneInfo();
        }
        if (getOrderDraft() != null) {
            return getOrderDraft().getTimeZoneInfo();
        }
        return TimeZoneInfo.DEFAULT;
    }

    public boolean isPreorderEnabled() {
        return PrefFlags.isPreorderEnabled();
    }

    public boolean isClientDriverChatEnabled() {
        return orderService.isClientDriverChatEnabled();
    }

    public void resetDraft() {
        if (orderDraft != null) {
            // The order time is reset to the picker's minimum date, and the departure to an empty
            // address.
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

    public AddressBeforeCreating getDraftDestination() {
        return orderDraft != null ? orderDraft.getLastOption() : null;
    }

    public boolean isAutoCreated() {
        return PrefFlags.isAutoCreated();
    }

    public void recordOrderStart() {
        // Same guard as the other token calls: with no order, the id "0" is recorded.
        String orderId = String.valueOf(getOrderId());
        String vtmKey = VtmGroupManager.getInstance().getToken();
        if (!orderId.isEmpty() && vtmKey != null && !vtmKey.isEmpty()) {
            orderRepo.recordOrderStart(orderId, vtmKey);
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

    public g.a.a loadOrderInfo() {
        Logger.getInstance().debugWithTag(OrderManager.class, "LOADING", "I started");
        // Unauthorized callers get an immediate IOException error instead of a request.
        if (!AuthRepository.getInstance().isAuthorized()) {
            return g.a.i_2.w(new IOException()).L();

        }
        // The id list's toString form with the brackets stripped, so ids [12, 34] become "12, 34".
        String ids = OrderPrefsStore.getOrderIds().toString().replaceAll("[\\[\\]]", "");
        // Load the orders, apply local times, then store the list in the holder. The completable
        // finishes only after storing.
        return g.a.n.k(() -> fetchCrewList(ids))
                .j(items -> loadChats(items))
                .n(items -> storeOrders(items))
                .l();
    }

    private p loadChats(List list) throws Exception {
        // Local times are applied on a background scheduler, and the items are collected back into
        // one list.
        return g.a.d_2.B(list)
                .U(g.a.x.a.b())
                .G(state -> applyLocalTimeRx(this, (OrderState) state))
                .Z();
    }

    private List fetchCrewList(String ids) throws Exception {
        return historyService.loadOrders(ids);
    }

    public boolean isSoundOn() {
        return PrefFlags.isSoundOn();
    }

    public void refreshOrderList() {
        orderHolder.updateOrder(orderHolder.getCurrentOrder());
    }

    private List saveOrdersAndGet(List items) throws Exception {
        orderHolder.setOrders(items);
        return orderHolder.getOrders();
    }

    public void setDriverFound(boolean value) {
        this.isDriverFound = value;
    }

    public g.a.d_2<List<Order>> loadHistory() {
        if (AuthRepository.getInstance().isAuthorized()) {
            String ids = OrderPrefsStore.getOrderIds().toString().replaceAll("[\\[\\]]", "");
            // Each emitted list replaces the holder's orders, and the holder's list is passed on.
            return historyService.observeOrders(ids)
                    .G(list -> saveOrdersAndGet(list));
        } else {
            return g.a.d_2.u(new IOException());
        }
    }

    private List saveOrderList(List items) throws Exception {
        orderHolder.setOrders(items);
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
        return !TextUtils.isEmpty(status) && Order.getCrewLoadingStatuses().contains(status);
    }

    public void setCancelable(boolean value) {
        this.isCancelable = value;
    }

    public boolean isCarPaymentAllowed() {
        return !PrefFlags.isCarPaymentDisabled();
    }

    public g.a.d_2<List<OrderState>> getOrderStateList() {
        if (AuthRepository.getInstance().isAuthorized()) {
            String ids = OrderPrefsStore.getOrderIds().toString().replaceAll("[\\[\\]]", "");
            return historyService.observeOrders(ids);
        } else {
            return g.a.d_2.u(new IOException());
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
            orderService.resetOrderRecord(order.getId(), authKey);
        }
    }

    public void setCachedDate(String selectedDate) {
        this.cachedDate = selectedDate;
    }

    public boolean isVipLoaded() {
        return PrefFlags.isVipLoaded();
    }

    public g.a.n<List<MapGeoPosition>> fetchCrewRx(long id) {
        return g.a.n.k(() -> fetchCrewsNearby(id));
    }

    private List fetchCrewsNearby(long id) throws Exception {
        return orderRepo.getRoute(id);
    }

    public boolean hasDraftCrew() {
        return orderDraft != null && orderDraft.getSelectedCrew() != null;
    }

    public void saveCrewPhone(String phone) {
        OrderPrefsStore.saveCrewPhone(phone);
    }

    public void setOrderDraft(OrderDraft orderDraft) {
        this.orderDraft = orderDraft;
    }

    public boolean isAssignedDriver() {
        return PrefFlags.isAssignedDriver();
    }

    public List<MapGeoPosition> fetchCrews(long clientId) throws IOException {
        return orderRepo.getRoute(clientId);
    }

    public boolean isDraftReady() {
        return orderDraft != null && orderDraft.isReady();
    }

    public void deleteOrderRecord() {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String authKey = VtmGroupManager.getInstance().getToken();
            orderService.deleteOrderRecord(order.getId(), authKey);
        }
    }

    public boolean isBusyNow() {
        return PrefFlags.isBusyNow();
    }

    public AutoPaymentInfo getOrderCache() {
        if (orderCache == null) {
            orderCache = new AutoPaymentInfo();
        }
        return orderCache;
    }

    public boolean isRoutePreset() {
        return PrefFlags.isRoutePreset();
    }

    public void restoreOrderFromStore() {
        // Only a saved draft triggers restoring. The crew type and requirements are always
        // restored. The payment options depend on whether the client is a person or a company.
        OrderDraft saved = OrderBuilder.getInstance().getDraft();
        if (saved != null) {
            orderDraft = saved;

            final ClientInfo client = ClientManager.getInstance().getCurrentClient();
            CrewTypeManager.getInstance().setSelectedType(OrderBuilder.getInstance().getCrewType());

            RequirementRepository.getInstance().setSelectedRequirements(OrderBuilder.getInstance().getRequirements());
            if (client != null && client.isPerson()) {
                PaymentManager.getInstance().getPaymentOptions()
                        .setBonusUsed(OrderBuilder.getInstance().isBonusUsed());
            }
            if (client != null && client.isPerson()) {
                String paymentType = OrderBuilder.getInstance().getPaymentType();
                PaymentManager.getInstance().getPaymentOptions()
                        .setPaymentType(paymentType);

                String pan = OrderBuilder.getInstance().getCardId();
                // A card id is restored only for card payment and only when it is non-empty.
                if ("card".equals(paymentType) && !TextUtils.isEmpty(pan)) {

                    PaymentManager.getInstance().getPaymentOptions()
                            .setCardId(pan);

                }

            } else if (client != null && client.isCompany()) {
                String paymentType = OrderBuilder.getInstance().getPaymentType();
                // Company clients paying by entity card are set to "cashless". Otherwise only
                // cash, card or gPay are restored, with the card id set for card payment.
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
        OrderPrefsStore.removeOrderId(orderId);
    }

    public void saveOrderRecord() {
        if (orderHolder.getCurrentOrder() == null)
            return;

        OrderPrefsStore.markOrderId(orderHolder.getCurrentOrder().getId());
    }

    public boolean isSubscribed() {
        return PrefFlags.isSubscribed();
    }

    public List<CrewSelection> getOrderAddresses() {
        // Returns the live list, so changes to it affect the held order.
        if (getOrder() != null) {
            return getOrder().getSelections();
        }
        return null;
    }

    public boolean hasSavedRoute() {
        return orderRepo.hasSavedRoute();
    }

    public void cancelOrderRecord() {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String authKey = VtmGroupManager.getInstance().getToken();
            orderService.cancelOrderRecord(order.getId(), authKey);
        }
    }

    public void setCurrentState(Order2 order) {
        // The relay fires only on the change from no state to a state. Later replacements are
        // stored silently, and so is a null.
        if (currentState == null && order != null) {
            currentState = order;
            orderRelay.e(order);
        } else {
            currentState = order;
        }
    }

    public boolean needsOrderSetup() {
        // Setup is needed without VIP data only when there is no order. With VIP data, it is
        // needed while the draft count is below the crew limit.
        boolean noDrivers = !isVipLoaded() && getOrder() == null;
        boolean belowCap = isVipLoaded() && (getDraftSize() < getCrewLimit());
        boolean val = noDrivers || belowCap;
        return val;
    }

    public long getOrderCost() {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String authKey = VtmGroupManager.getInstance().getToken();
            return orderService.getOrderCost(order.getId(), authKey);
        }
        return 0L;
    }

    public boolean hasNoDepartureAddressName() {
        return hasNoDepartureName();
    }

    public g.a.n<OrderPreliminaryInfo> fetchPreliminaryRx() {
        String phone = AuthRepository.getInstance().getPhone();
        String authKey = VtmGroupManager.getInstance().getToken();
        return g.a.n.k(() -> fetchPreliminaryInfo(phone, authKey))
                .n(info -> applyPreliminary(info));
    }

    private OrderPreliminaryInfo fetchPreliminaryInfo(String phone, String authKey) throws Exception {
        return orderRepo.fetchPreliminaryInfo(phone, authKey);
    }

    public boolean isBookingEnabled() {
        return PrefFlags.isBookingEnabled();
    }

    public boolean isCancelPending() {
        Order order = getOrder();
        return order != null && PrefFlags.isCallAllowed()
                && Order.getCancelPendingStatuses().contains(order.getStatus());
    }

    public List<Long> parseCrewIds() {
        String data = PrefFlags.getCrewIds();
        List<Long> finalList = new ArrayList<>();
        if (data == null || data.isEmpty()) {
            return finalList;
        }

        // Splits on commas and trims each token. Empty tokens are skipped, and a token that fails
        // to parse is logged and left out, so bad input never aborts the list.
        StringTokenizer tokenizer = new StringTokenizer(data, ",");
        while (tokenizer.hasMoreElements()) {
            String token = tokenizer.nextToken().trim();
            token = token.replace("\\D", "");
            if (!token.isEmpty()) {
                try {
                    long idValue = Long.parseLong(token);
                    finalList.add(idValue);
                } catch (NumberFormatException nfe) {
                    Logger.getInstance().error(nfe);
                }
            }
        }

        return finalList;
    }

    public boolean isPaymentDone() {
        return PrefFlags.isPaymentDone();
    }


    public g.a.n<OrderState> fetchOrderByNumber(String phone) {
        return OrderStatusClient.fetchByNumber(phone);
    }

    public boolean isCallAllowed() {
        return PrefFlags.isCallAllowed();
    }

    public boolean isDraftValid(String phone) {
        return OrderPrefsStore.isDraftValid(phone);
    }

    public boolean isTariffAvailable() {
        return orderRepo.isTariffAvailable();
    }

    public List storeOrders(List items) {
        try {
            saveOrderList(items);
            return items;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void resetOrderState() {
        // Applies the cached auto-payment data to the draft before dropping the cache.
        OrderDataApplier.apply(orderDraft, orderCache);
        clearOrderCache();
    }

    public g.a.n<OrderState> fetchOrderByPhone(String phone) {
        return OrderStatusClient.fetchByPhone(phone);
    }

    public boolean isPreorderCancelable() {
        Order order = getOrder();
        return order != null && PrefFlags.isCallAllowed()
                && Order.getPreorderCancelableStatuses().contains(order.getStatus());
    }

    public boolean isOrderInProgress() {
        Order order = getOrder();
        return order != null && Order.getInProgressStatuses().contains(order.getStatus());
    }

    public boolean isOrderEditable() {
        return orderRepo.isOrderEditable();
    }

    public boolean isStateActive() {
        if (currentState != null) {
            // With an Order2 state, tariff availability is checked against its tariff options;
            // otherwise the general check is used.
            return orderRepo.isTariffAvailableFor(currentState.getTariffOptions());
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
        if (order != null) {
            isAutoReady = order.isPayCashless();
            List<AddressAfterCreating> fullRoute = order.getRoutePoints();
            MapGeoPosition[] positions = order.getCrewImages();

            // The route counts as calculated when it has at least two points and the first two
            // both have coordinates. Cashless payment is enough by itself. Otherwise the route
            // must be calculated and there must be no crew images.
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
            orderService.updateOrderTime(time, order.getId(), authKey);
        }
    }

    public void resetOrderService() {
        orderService = new ChatRepository();
    }

    public void clearOrders() {
        orderHolder.clear();
    }

    public void clearStoredDraft() {
        OrderBuilder.getInstance().clear();
    }

    public long getCrewTimeLeft() {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String authKey = VtmGroupManager.getInstance().getToken();
            return orderService.getCrewTimeLeft(order.getId(), authKey);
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
            orderService.updateOrderPrice(price, order.getId(), authKey);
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

    /**
     * With the address check turned off, this always returns true and arrivalText is left as it
     * was. Otherwise the departure must have coordinates. The arrival must have coordinates only
     * with a preset route and outside courier mode.
     */
    public boolean hasMissingAddress() {
        boolean notifyEnabled = PrefFlags.isAddressCheckEnabled();
        if (!notifyEnabled) {
            return true;
        }

        AddressBeforeCreating departure = orderDraft.getFirstOption();
        boolean first = (departure != null) && (departure.hasCoordinates());

        AddressBeforeCreating arrival = orderDraft.getLastOption();

        CrewType type = CrewTypeManager.getInstance().getSelectedType();
        boolean courierEnabled = (type != null) && (type.isCourier());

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
        if (state != null && order != null && state.getRequirements() != null) {
            order.setRequirements(currentState.getRequirements());
        }
    }

    public void clearOrderCache() {
        orderCache = null;
    }

    public long getOrderIdPrimary() {
        if (getOrder() != null) {
            return getOrder().getId();
        } else {
            return 0L;
        }
    }

    public boolean addOrder(OrderInfo info) {
        return orderHolder.add(info);
    }

    public void submitDraft() {
        // The draft and payment options are saved only while the holder has at least one order.
        if (orderHolder.getOrders().size() > 0) {
            CrewType type = CrewTypeManager.getInstance().getSelectedType();
            OrderBuilder.getInstance().setDraft(orderDraft)
                    .setCrewType(type)
                    .setRequirements(RequirementRepository.getInstance().getSelectedRequirements(type))
                    .setPaymentType(PaymentManager.getInstance().getPaymentOptions().getPaymentType())
                    .setCardId(PaymentManager.getInstance().getPaymentOptions().getCardId())
                    .setBonusUsed(PaymentManager.getInstance().getPaymentOptions().isBonusUsed());
        }
    }

    public g.a.n<Order2.OrderTag> fetchCrewOrderCost() {
        JsonObject data = orderRepo.getRequirementsRequest(getOrderId());
        return g.a.n.k(() -> fetchOrderTag(data))
                .n(result -> applyRequirementsRx(data, result));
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
        OrderPrefsStore.cancelOrder(value);
    }

    public int getMaxCrewCount() {
        return PrefFlags.getMaxCrewCount();
    }

    public boolean isPhoneValid(String phone) {
        return OrderPrefsStore.isPhoneValid(phone);
    }

    public g.a.n<Boolean> sendChatMessageRx(ChatMessage chatMessage) {
        String phone = AuthRepository.getInstance().getPhone();
        String authKey = VtmGroupManager.getInstance().getToken();
        return g.a.n.k(() -> sendChatMessage(phone, authKey, chatMessage));
    }

    private Boolean sendChatMessage(String phone, String authKey, ChatMessage chatMessage) throws Exception {
        long orderId = getOrder() != null ? getOrder().getId() : -1L;
        return orderService.sendMessage(phone, authKey, chatMessage, orderId);
    }

    public boolean isSafeRide() {
        return PrefFlags.isSafeRide();
    }

    public g.a.a sendCrewRating(int rating, String comment) {
        return g.a.a.o(() -> RatingSender.send(rating, comment));
    }

    public g.a.d_2<Long> pollCrewTime(long orderId) {
        // Emits after POLL_DELAY_MS and then every POLL_PERIOD_MS. Each tick queries the server;
        // the tick index itself is not used.
        return g.a.d_2.C(ChatRepository.POLL_DELAY_MS, ChatRepository.POLL_PERIOD_MS, TimeUnit.MILLISECONDS)
                .G((index) -> fetchOrderTime(orderId, index));
    }

    private Long fetchOrderTime(long orderId, Long index) throws Exception {
        // Passes the crew time left, which itself makes a server call, as the timestamp.
        return orderService.fetchRemainingTime(AuthRepository.getInstance().getPhone(), VtmGroupManager.getInstance().getToken(), orderId, getCrewTimeLeft());
    }

    public g.a.d_2<List<ChatMessage>> pollChatMessages(long orderId) {
        return g.a.d_2.C(ChatRepository.POLL_DELAY_MS, ChatRepository.POLL_PERIOD_MS, TimeUnit.MILLISECONDS)
                .G((index) -> fetchChatMessages(orderId, index));
    }

    private List fetchChatMessages(long orderId, Long index) throws Exception {
        return orderService.fetchMessages(AuthRepository.getInstance().getPhone(), VtmGroupManager.getInstance().getToken(), orderId);
    }

    public g.a.a deleteCurrentOrder() {
        if (orderHolder.getCurrentOrder() == null) {
            Logger.getInstance().debug(OrderManager.class, "Не удалось удалить заказ, так как его нет");
            // Without a current order, this completes empty without any request, unlike
            // cancelOrderRx, which signals an error.
            return g.a.i_2.v().L();
        }

        return g.a.a.o(() -> deleteOrder());
    }

    // Rethrows any throwable unchanged, also checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original throwable leaves this
        // method unchanged, checked exceptions included. The declared RuntimeException return
        // value is never produced. Callers write "throw sneakyThrow(x)" only so the compiler sees
        // the branch end.
        throw (T) thrown;
    }
}
