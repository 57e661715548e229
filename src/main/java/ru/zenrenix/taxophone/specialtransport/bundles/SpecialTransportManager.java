/*
 * Holds, in one shared instance, the state of special transport ordering: cached work types,
 * routes and orders, a map from each order bundle to its orders, the bundle in focus and the
 * current cars-for-bundle result. Public observe, poll and create methods build RxJava streams.
 * Most of them first check the token and the client's permission and return an error stream
 * otherwise, then capture the token and group name and run blocking repository calls inside
 * fromCallable or on interval ticks. Their map steps route results back into the manager, through
 * the handler classes or lambdas, which write the fields. Only the bundle map is a concurrent
 * collection; the other fields are plain and are read and written from whichever thread runs the
 * stream.
 */
package ru.zenrenix.taxophone.specialtransport.bundles;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.history.logic.OrdersCountProvider;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.special_transport.json.BundleRepository;
import ru.zenrenix.taxophone.special_transport.json.OrderBundleApi;
import ru.zenrenix.taxophone.special_transport.json.OrderBundleUtils;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewSlot;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderDetails;

public class SpecialTransportManager {
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static SpecialTransportManager instance = null;
    /**
     * Receives a cars result from onOrderChanged only when isEligible accepts it; subscribers
     * reach it through getEventSubject.
     */
    private io.reactivex.subjects.PublishSubject<CarsForOrderBundleResult> eventSubject = io.reactivex.subjects.PublishSubject.create();
    /**
     * Set to true by reset and otherwise changed only through setLoaded.
     */
    private boolean loaded = false;
    /**
     * Id of the bundle in focus. It is adopted from a successful create response or set by
     * setBundleId, and reset zeroes it. Bundle syncing uses it to resolve currentBundle, and the
     * polling fetch reads it on every tick.
     */
    private long bundleId;
    private final BundleRepository remoteApi = new BundleRepository();
    /**
     * Its order count is sent as the first argument of the route request.
     */
    private final OrdersCountProvider idGenerator = new OrdersCountProvider();
    /**
     * Cached work types. While the list is non-empty, observeBundleList serves it without a
     * request.
     */
    private List<WorkType> bundles;
    private WorkType selectedBundle;
    private OrderBundle currentBundle;
    /**
     * Replaced as a whole by the result of each bundle sync, so a reference taken from
     * getBundleMap may stop being the one the manager uses.
     */
    private ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> ordersByBundle = new ConcurrentHashMap();
    private SpecialTransportOrder bundleOrder;
    private boolean busy;
    private CarsForOrderBundleResult currentOrder;
    private boolean active;
    /**
     * True once addCrew or removeCrew leaves the crew list empty. While it is set, onOrderChanged
     * empties the groups of each newly loaded result, so the empty selection survives a reload.
     */
    private boolean hasNoItems;
    private List<OrderDetails> routes;
    private OrderDetails selectedRoute;
    private SpecialTransportOrder pendingOrder;
    private List<SpecialTransportOrder> orders;

    private SpecialTransportManager() {
    }

    /**
     * The result is the provider's current order count, not a value created for this call.
     */
    private int generateId() {
        return this.idGenerator.getOrdersCount();
    }

    /**
     * Compares the new result against the shared order draft and the selected work type;
     * currentOrder takes no part.
     */
    private boolean isEligible(CarsForOrderBundleResult order) {
        return OrderBundleUtils.isOrderChanged(order, OrderManager.getInstance().getOrderDraft(), this.selectedBundle);
    }

    /**
     * Emits whatever Boolean the repository's cancelOrderBundle call returns; observeAccessCheck
     * exposes this as its value.
     */
    private Boolean checkAccess(String token, String groupName) throws Exception {
        return this.remoteApi.cancelOrderBundle(token, groupName);
    }

    private void submitBundle() throws Exception {
        this.remoteApi.submitBundleOrder(this.bundleOrder);
    }

    /**
     * Sends the shared draft together with the current cars result, which createBundle has already
     * checked is non-null and free of incorrect data.
     */
    private CreateOrderBundleResponse requestCreateBundle(String token, OrderDraft order) throws Exception {
        return this.remoteApi.createOrderBundle(token, order, this.currentOrder);
    }

    /**
     * State changes only when the response reports success and carries an id above zero. For
     * example, a success with id 0 leaves bundleId and the selection untouched. The response is
     * returned unchanged in every case.
     */
    private CreateOrderBundleResponse applyCreateResponse(CreateOrderBundleResponse response) throws Exception {
        if (response.isResultSuccess() && response.getOrderBundleId() > 0L) {
            this.bundleId = response.getOrderBundleId();
            this.selectedBundle = null;
            this.resetSelection();
        }

        return response;
    }

    private List loadBundleList(String token, String groupName, Long i) throws Exception {
        return this.remoteApi.getOrderBundles(token, groupName);
    }

    /**
     * Merges the fetched bundles into the map, then resolves currentBundle again by bundleId so it
     * refers to a key of the new map. It returns a new list of the keys, a snapshot whose order
     * follows ConcurrentHashMap iteration rather than the fetch order.
     */
    private List mapBundles(List bundleList) throws Exception {
        this.ordersByBundle = OrderBundleUtils.syncBundles(bundleList, this.ordersByBundle);
        this.currentBundle = OrderBundleUtils.findBundleById(this.bundleId, this.ordersByBundle);
        return new ArrayList(this.ordersByBundle.keySet());
    }

    private List fetchBundleItems(long id, String token, String groupName) throws Exception {
        return this.remoteApi.getOrders(id, token, groupName);
    }

    private List setOrders(List items) throws Exception {
        this.orders = items;
        return items;
    }

    private List fetchRoutes(String token, String groupName) throws Exception {
        return this.remoteApi.getOrderBundleList(this.generateId(), token, groupName);
    }

    private List setRoutes(List routeList) throws Exception {
        this.routes = routeList;
        return routeList;
    }

    private List fetchBundleItemsById(long id, String token, String groupName) throws Exception {
        return this.remoteApi.getOrders(id, token, groupName);
    }

    private void resetSelection() {
        this.selectedBundle = null;
        this.hasNoItems = false;
        this.currentOrder = null;
        this.busy = false;
    }

    /**
     * Updates the map entries for the given id, then recomputes bundleOrder from the map,
     * currentBundle and the previous bundleOrder. It differs from applyItemsToMap only in taking
     * the id as a parameter instead of reading the field.
     */
    private List applyBundleItems(long id, List items) throws Exception {
        OrderBundleUtils.updateCrews(items, this.ordersByBundle, id);
        this.bundleOrder = OrderBundleUtils.findCrewInBundle(this.ordersByBundle, this.currentBundle, this.bundleOrder);
        return items;
    }

    /**
     * The event goes out before currentOrder is replaced, so a subscriber that reads
     * getCurrentOrder synchronously inside onNext still sees the previous result. Groups are
     * cleared only after emission, on the same object the subscribers received.
     */
    private void onOrderChanged(CarsForOrderBundleResult order) throws Exception {
        if (this.isEligible(order)) {
            this.eventSubject.onNext(order);
        }

        this.currentOrder = order;
        if (this.hasNoItems) {
            order.getGroups().clear();
        }

    }

    /**
     * May return null for an unknown type id; addCrew then adds nothing.
     */
    private CrewType getCrewType(int typeId) {
        return OrderBundleUtils.findCrewType(typeId);
    }

    private List fetchBundles(String token, String groupName) throws Exception {
        return this.remoteApi.getOrderBundles(token, groupName);
    }

    /**
     * Same sync as mapBundles, but it returns the live map itself rather than a snapshot of its
     * keys.
     */
    private Map applyBundleMap(List bundleList) throws Exception {
        this.ordersByBundle = OrderBundleUtils.syncBundles(bundleList, this.ordersByBundle);
        this.currentBundle = OrderBundleUtils.findBundleById(this.bundleId, this.ordersByBundle);
        return this.ordersByBundle;
    }

    private List setBundles(List bundleList) throws Exception {
        this.bundles = bundleList;
        return bundleList;
    }

    private List fetchBundleItemsLater(String token, String groupName, Long i) throws Exception {
        return this.remoteApi.getOrders(this.bundleId, token, groupName);
    }

    private List applyItemsToMap(List items) throws Exception {
        OrderBundleUtils.updateCrews(items, this.ordersByBundle, this.bundleId);
        this.bundleOrder = OrderBundleUtils.findCrewInBundle(this.ordersByBundle, this.currentBundle, this.bundleOrder);
        return items;
    }

    /**
     * The second null check runs inside the class lock, so a thread that passed the first check
     * while another was creating the instance does not build a second one.
     */
    public static SpecialTransportManager getInstance() {
        if (instance == null) {
            synchronized (SpecialTransportManager.class) {
                if (instance == null) {
                    instance = new SpecialTransportManager();
                }
            }
        }

        return instance;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers affect the manager.
     */
    public ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> getBundleMap() {
        return this.ordersByBundle;
    }

    /**
     * The cache is consulted only after the permission checks, so a client without access gets an
     * error even when work types are cached. An empty cached list counts as no cache and triggers
     * a new fetch, whose result BundlesHandler stores.
     */
    public Single<List<WorkType>> observeBundleList() {
        AuthRepository authRepo = AuthRepository.getInstance();
        if (!authRepo.hasToken()) {
            return Single.error(new IOException("authorized users only"));
        } else {
            ClientInfo client = ClientManager.getInstance().getCurrentClient();
            if (client == null) {
                return Single.error(new IOException("access restricted"));
            } else if (!client.isCanUseSpecialTransport()) {
                return Single.error(new IOException("access restricted"));
            } else if (this.bundles != null && !this.bundles.isEmpty()) {
                return Single.just(this.bundles);
            } else {
                String token = authRepo.getToken();
                String group = VtmGroupManager.getInstance().getCheckedGroupName();
                return Single.fromCallable(() -> OrderBundleApi.fetchOrderBundleTypes(token, group)).map(new BundlesHandler(this));
            }
        }
    }

    /**
     * Token and group are read before the cache check, so they are captured even when the cached
     * routes are returned.
     */
    public Single<List<OrderDetails>> observeRoutes() {
        AuthRepository authRepo = AuthRepository.getInstance();
        if (!authRepo.hasToken()) {
            return Single.error(new IOException("authorized users only"));
        } else {
            ClientInfo client = ClientManager.getInstance().getCurrentClient();
            if (client == null) {
                return Single.error(new IOException("access restricted"));
            } else if (!client.isCanUseSpecialTransport()) {
                return Single.error(new IOException("access restricted"));
            } else {
                String token = authRepo.getToken();
                String group = VtmGroupManager.getInstance().getCheckedGroupName();
                if (this.routes != null && !this.routes.isEmpty()) {
                    return Single.just(this.routes);
                } else {
                    return Single.fromCallable(() -> this.fetchRoutes(token, group)).map(new RoutesHandler(this));
                }
            }
        }
    }

    /**
     * Emits immediately and then every 10 seconds. Token and group are captured once, but bundleId
     * is read on each tick, so setBundleId switches the polled bundle mid-stream. An exception
     * thrown by a fetch ends the Flowable with onError, which stops polling. No token or
     * permission check is made here.
     */
    public Flowable<List<SpecialTransportOrder>> pollBundleItems() {
        String token = AuthRepository.getInstance().getToken();
        String group = VtmGroupManager.getInstance().getCheckedGroupName();
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS).map(i -> this.fetchBundleItemsLater(token, group, i)).map(new BundleItemsUpdateHandler(this));
    }

    /**
     * An id of zero or less fails at once without a request. Loaded orders are merged into the
     * bundle map for this id; observeBundleItems only caches them instead.
     */
    public Single<List<SpecialTransportOrder>> observeBundleItemsById(long id) {
        if (id <= 0L) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        } else {
            String token = AuthRepository.getInstance().getToken();
            String group = VtmGroupManager.getInstance().getCheckedGroupName();
            return Single.fromCallable(() -> this.fetchBundleItemsById(id, token, group)).map(new BundleItemsHandler(this, id));
        }
    }

    public void removeCurrentBundle() {
        // Removal depends on currentBundle being set, since it is the key removed; a null key
        // would make the concurrent map throw.
        if (this.currentBundle != null) {
            this.ordersByBundle.remove(this.currentBundle);
        }

    }

    /**
     * A null crew removes nothing but still recomputes hasNoItems. List.remove drops only the
     * first element equal to the crew.
     */
    public void removeCrew(CrewSlot crew) {
        if (this.currentOrder != null) {
            List<CrewSlot> items = this.currentOrder.getGroups();
            if (crew != null) {
                items.remove(crew);
            }

            this.hasNoItems = items.isEmpty();
        }
    }

    public PublishSubject<CarsForOrderBundleResult> getEventSubject() {
        return this.eventSubject;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public WorkType getSelectedBundle() {
        return this.selectedBundle;
    }

    public void setBundleId(long id) {
        this.bundleId = id;
    }

    public List<WorkType> getBundles() {
        return this.bundles;
    }

    public void setBundleLocation(TimeZoneInfo timeZone) {
        if (this.currentBundle != null) {
            this.currentBundle.setTimeZone(timeZone);
        }

    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void setSelectedRoute(OrderDetails route) {
        this.selectedRoute = route;
    }

    public boolean isBusy() {
        return this.busy;
    }

    public void setPendingOrder(SpecialTransportOrder order) {
        this.pendingOrder = order;
    }

    public void setBundleOrder(SpecialTransportOrder order) {
        this.bundleOrder = order;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setCurrentBundle(OrderBundle bundle) {
        this.currentBundle = bundle;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setSelectedBundle(WorkType bundle) {
        this.selectedBundle = bundle;
    }

    /**
     * Deactivating clears the selected work type. Activating removes the intermediate addresses
     * from the shared order draft.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            this.selectedBundle = null;
        } else {
            OrderManager.getInstance().getOrderDraft().removeIntermediateAddresses();
        }

    }

    /**
     * Every on-callback wraps its private worker this way, so the checked exception it declares
     * passes through the Function unchanged.
     */
    public CreateOrderBundleResponse onCreateResponse(CreateOrderBundleResponse response) {
        try {
            return this.applyCreateResponse(response);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * An unknown type id adds nothing, but the flag is still recomputed from the current list.
     */
    public void addCrew(int id) {
        if (this.currentOrder != null) {
            List<CrewSlot> items = this.currentOrder.getGroups();
            CrewType groupType = this.getCrewType(id);
            if (groupType != null) {
                items.add(new CrewSlot(groupType));
            }

            this.hasNoItems = items.isEmpty();
        }
    }

    /**
     * Requires both the client's permission and at least one known crew group type. With no
     * current client it returns false.
     */
    public boolean isServiceAvailable() {
        ClientInfo client = ClientManager.getInstance().getCurrentClient();
        if (client == null) {
            return false;
        } else {
            return client.isCanUseSpecialTransport() && CrewTypeManager.getInstance().hasGroupTypes();
        }
    }

    public List onOrdersLoaded(List items) {
        try {
            return this.setOrders(items);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public Single<Boolean> observeAccessCheck() {
        AuthRepository authRepo = AuthRepository.getInstance();
        if (!authRepo.hasToken()) {
            return Single.error(new IOException("authorized users only"));
        } else {
            ClientInfo client = ClientManager.getInstance().getCurrentClient();
            if (client == null) {
                return Single.error(new IOException("access restricted"));
            } else if (!client.isCanUseSpecialTransport()) {
                return Single.error(new IOException("access restricted"));
            } else {
                String token = authRepo.getToken();
                String group = VtmGroupManager.getInstance().getCheckedGroupName();
                return Single.fromCallable(() -> this.checkAccess(token, group));
            }
        }
    }

    /**
     * Marks the manager as loaded and clears the bundle focus. Selection, routes, cached orders
     * and the current cars result are kept.
     */
    public void reset() {
        this.bundleId = 0L;
        this.bundleOrder = null;
        this.currentBundle = null;
        this.selectedBundle = null;
        this.loaded = true;
        OrderBundleUtils.resetRequirementValues(this.bundles);
    }

    public void clearCurrentOrder() {
        this.currentOrder = null;
        this.hasNoItems = false;
    }

    /**
     * Clears the history-side state only; the bundle map and currentOrder are left in place.
     */
    public void clearLists() {
        this.routes = null;
        this.pendingOrder = null;
        this.selectedRoute = null;
        this.orders = null;
    }

    public List onRoutesLoaded(List routeList) {
        try {
            return this.setRoutes(routeList);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Only the start and end dates are cleared; the slots themselves stay in the list. Null slots
     * are skipped.
     */
    public void clearCrewLinks() {
        if (this.currentOrder != null) {
            Iterator iterator = this.currentOrder.getGroups().iterator();

            while (iterator.hasNext()) {
                CrewSlot item = (CrewSlot) iterator.next();
                if (item != null) {
                    item.endDate = null;
                    item.startDate = null;
                }
            }
        }

    }

    /**
     * The lambda reads bundleOrder when the Completable is subscribed, not when this method is
     * called.
     */
    public Completable submitBundleAsync() {
        return Completable.fromAction(() -> this.submitBundle());
    }

    /**
     * Checks run in order: token, client present, permission, a current cars result, then that
     * result's validity. For invalid data, the result's message is placed between the ^^^ markers
     * of the error text. The chain sends the create request and passes the response to the
     * OrderManager in the orders package along with the draft's addresses. That OrderManager is a
     * different class from the imported one that supplies the draft. The response then reaches
     * applyCreateResponse through CreateResponseHandler.
     */
    public Single<CreateOrderBundleResponse> createBundle() {
        AuthRepository authRepo = AuthRepository.getInstance();
        if (!authRepo.hasToken()) {
            return Single.error(new IOException("authorized users only"));
        } else {
            ClientInfo client = ClientManager.getInstance().getCurrentClient();
            if (client == null) {
                return Single.error(new IOException("access restricted"));
            } else if (!client.isCanUseSpecialTransport()) {
                return Single.error(new IOException("access restricted"));
            } else if (this.currentOrder == null) {
                return Single.error(new IOException("parameter error"));
            } else if (this.currentOrder.isIncorrectData()) {
                return Single.error(new IOException(String.format("attr error ^^^%s^^^", this.currentOrder.getIncorrectDataMessage())));
            } else {
                String token = authRepo.getToken();
                OrderDraft order = OrderManager.getInstance().getOrderDraft();
                return Single.fromCallable(() -> this.requestCreateBundle(token, order)).flatMap(response -> ru.zenrenix.taxophone.orders.OrderManager.getInstance().createOrderBundles(order.getAddresses(), response)).map(new CreateResponseHandler(this));
            }
        }
    }

    public List onBundleItemsLoaded(long id, List items) {
        try {
            return this.applyBundleItems(id, items);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Linear search of the cached work types for the id that matches currentBundle's work type id.
     * For example, with a work type id of 3 and cached ids 1 and 3, it returns the second entry.
     * It returns null when there is no focus, no cache or no match.
     */
    public WorkType findCurrentBundle() {
        if (this.currentBundle != null && this.bundles != null && !this.bundles.isEmpty()) {
            Iterator iterator = this.bundles.iterator();

            while (iterator.hasNext()) {
                WorkType work = (WorkType) iterator.next();
                if (work != null && work.getId() == this.currentBundle.getWorkTypeId()) {
                    return work;
                }
            }
        }

        return null;
    }

    public int getBundleCount() {
        return this.ordersByBundle != null ? this.ordersByBundle.size() : 0;
    }

    public CarsForOrderBundleResult getCurrentOrder() {
        return this.currentOrder;
    }

    public long getBundleId() {
        return this.bundleId;
    }

    /**
     * When the bundle has an entry, returns the live list stored in the map. Otherwise it returns
     * a new empty list each time, so adding to that list does not touch the map.
     */
    public List<SpecialTransportOrder> getCurrentItems() {
        if (this.ordersByBundle.isEmpty()) {
            return new ArrayList();
        } else if (this.currentBundle == null) {
            return new ArrayList();
        } else {
            List<SpecialTransportOrder> items = (List) this.ordersByBundle.get(this.currentBundle);
            return items == null ? new ArrayList() : items;
        }
    }

    public TimeZoneInfo getBundleLocation() {
        return this.currentBundle != null ? this.currentBundle.getTimeZone() : null;
    }

    public OrderDetails getSelectedRoute() {
        return this.selectedRoute;
    }

    public SpecialTransportOrder getPendingOrder() {
        return this.pendingOrder;
    }

    public List<SpecialTransportOrder> getOrders() {
        return this.orders;
    }

    public List onBundlesLoaded(List bundleList) {
        try {
            return this.setBundles(bundleList);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public SpecialTransportOrder getBundleOrder() {
        return this.bundleOrder;
    }

    public OrderBundle getCurrentBundle() {
        return this.currentBundle;
    }

    /**
     * Polling counterpart of observeBundleMap: emits at once and then every 10 seconds, each time
     * a fresh snapshot of the bundle keys after a merge. A failed fetch ends the stream.
     */
    public Flowable<List<OrderBundle>> observeBundles() {
        AuthRepository authRepo = AuthRepository.getInstance();
        if (!authRepo.hasToken()) {
            return Flowable.error(new IOException("authorized users only"));
        } else {
            ClientInfo client = ClientManager.getInstance().getCurrentClient();
            if (client == null) {
                return Flowable.error(new IOException("access restricted"));
            } else if (!client.isCanUseSpecialTransport()) {
                return Flowable.error(new IOException("access restricted"));
            } else {
                String token = authRepo.getToken();
                String group = VtmGroupManager.getInstance().getCheckedGroupName();
                return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS).map(i -> this.loadBundleList(token, group, i)).map(list -> this.mapBundles(list));
            }
        }
    }

    public List<OrderDetails> getRoutes() {
        return this.routes;
    }

    /**
     * Returns the incoming list directly; applyItemsToMap hands back the same list.
     */
    public List onBundleItemsUpdated(List items) {
        try {
            this.applyItemsToMap(items);
            return items;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * An id of zero or less fails at once. Loaded orders only replace the cached orders list and
     * never touch the bundle map.
     */
    public Single<List<SpecialTransportOrder>> observeBundleItems(long id) {
        if (id <= 0L) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        } else {
            String token = AuthRepository.getInstance().getToken();
            String group = VtmGroupManager.getInstance().getCheckedGroupName();
            return Single.fromCallable(() -> this.fetchBundleItems(id, token, group)).map(new OrdersHandler(this));
        }
    }

    /**
     * doOnSuccess runs onOrderChanged before the subscriber receives the result, so currentOrder
     * and the event subject are already updated when the value arrives.
     */
    public Single<CarsForOrderBundleResult> observeCurrentOrder() {
        AuthRepository authRepo = AuthRepository.getInstance();
        if (!authRepo.hasToken()) {
            return Single.error(new IOException("authorized users only"));
        } else {
            ClientInfo client = ClientManager.getInstance().getCurrentClient();
            if (client == null) {
                return Single.error(new IOException("access restricted"));
            } else if (!client.isCanUseSpecialTransport()) {
                return Single.error(new IOException("access restricted"));
            } else {
                String token = authRepo.getToken();
                String group = VtmGroupManager.getInstance().getCheckedGroupName();
                return Single.fromCallable(() -> OrderBundleApi.fetchCarsForOrderBundle(token, group)).doOnSuccess(order -> this.onOrderChanged(order));
            }
        }
    }

    /**
     * One-shot form of observeBundles that emits the live map instead of a key snapshot.
     */
    public Single<Map<OrderBundle, List<SpecialTransportOrder>>> observeBundleMap() {
        AuthRepository authRepo = AuthRepository.getInstance();
        if (!authRepo.hasToken()) {
            return Single.error(new IOException("authorized users only"));
        } else {
            ClientInfo client = ClientManager.getInstance().getCurrentClient();
            if (client == null) {
                return Single.error(new IOException("access restricted"));
            } else if (!client.isCanUseSpecialTransport()) {
                return Single.error(new IOException("access restricted"));
            } else {
                String token = authRepo.getToken();
                String group = VtmGroupManager.getInstance().getCheckedGroupName();
                return Single.fromCallable(() -> this.fetchBundles(token, group)).map(list -> this.applyBundleMap(list));
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as is and the method
        // never returns. The declared RuntimeException return type lets call sites write throw and
        // satisfy the compiler's flow checks.
        throw (T) thrown;
    }

    // Set when the user changed the time of the bundle order.
    private boolean timeChanged;

    public boolean isSpecialTransportMode() {
        return isActive();
    }

    public boolean isEnabled() {
        return isServiceAvailable();
    }

    /**
     * Reflects the selected work type, not the active flag, so it can be false after
     * setSelected(true).
     */
    public boolean isSelected() {
        return getSelectedBundle() != null;
    }

    public WorkType getSelectedWorkType() {
        return getSelectedBundle();
    }

    public void setSelectedWorkType(WorkType workType) {
        setSelectedBundle(workType);
    }

    public CarsForOrderBundleResult getCarsForOrder() {
        return getCurrentOrder();
    }

    public CarsForOrderBundleResult getCarsForOrderResult() {
        return getCurrentOrder();
    }

    /**
     * The bundle order opened from the orders list, a push or the bundle status screen.
     */
    public SpecialTransportOrder getAssignedOrder() {
        // Returns the same object as getBundleOrder, so changes made through setBundleOrder or a
        // bundle items update show up here.
        return getBundleOrder();
    }

    /**
     * The order of the bundle picked in the history, with its fact route as the track; cleared
     * with the history lists.
     */
    public SpecialTransportOrder getHistoryOrder() {
        // Returns the same field that setPendingOrder writes and clearLists nulls.
        return getPendingOrder();
    }

    public List<SpecialTransportOrder> getAssignedOrders() {
        // Same as getCurrentItems, including a new empty list when the focused bundle has no
        // entry.
        return getCurrentItems();
    }

    public List<SpecialTransportOrder> getCachedItems() {
        return getOrders();
    }

    public OrderDetails getHistoryOrderDetails() {
        return getSelectedRoute();
    }

    public OrderBundle getOrderBundle() {
        return getCurrentBundle();
    }

    public long getOrderBundleId() {
        return getBundleId();
    }

    /**
     * Has no effect while no bundle is in focus.
     */
    public void setBundleTimeZone(TimeZoneInfo timeZone) {
        setBundleLocation(timeZone);
    }

    public void setTimeChanged(boolean timeChanged) {
        this.timeChanged = timeChanged;
    }

    /**
     * Delegates to setActive, so false also clears the selected work type and true strips the
     * draft's intermediate addresses.
     */
    public void setSelected(boolean selected) {
        setActive(selected);
    }
}
