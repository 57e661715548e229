/*
 * Shows the order history screen: it loads the history list, swaps list, detail, route-map, chat
 * and driver-location fragments into one container, and turns list actions into edits of the
 * current order draft before finishing back to the main screen. Most item actions first check
 * whether the item's details are loaded; if not, loadDetailsThenAct fetches the order state and
 * crew on io threads, merges them into the item and replays the same action through handleAction
 * on the main thread. Every subscription goes into one CompositeDisposable that onStop clears, and
 * the ordersLoadPending flag lets onRestart start again a history load that was cleared before it
 * finished.
 */
package ru.zenrenix.taxophone.view.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.DriverLocationMapFragment;
import ru.zenrenix.taxophone.fragments.OrderChatFragment;
import ru.zenrenix.taxophone.fragments.OrderHistoryDetailFragment;
import ru.zenrenix.taxophone.fragments.OrderHistoryListFragment;
import ru.zenrenix.taxophone.fragments.OrderHistoryMapFragment;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.orderhistory.OrdersHistoryManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.adapters.OrdersHistoryAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.order.model.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.order.model.OrderSelectionState;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

/**
 * Activity list orders history
 */
public class OrdersHistoryActivity extends RestartActivity implements OrderHistoryDetailFragment.OrderHistoryDetailListener, OrderHistoryListFragment.OrderHistoryListListener {

    /**
     * The fragment fields are created lazily on first use and reused on later calls instead of
     * being recreated.
     */
    private OrderHistoryListFragment ordersListFragment;
    private OrderHistoryDetailFragment orderDetailsFragment;
    private OrderHistoryMapFragment orderTrackFragment;
    private OrderChatFragment chatFragment;
    private DriverLocationMapFragment driverCoordsFragment;
    private TopBarView topBar;
    /**
     * Holds every Rx subscription of this screen; onStop calls clear rather than dispose, so the
     * container stays usable and later calls can add new work after a restart.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * True from the start of a history load until its success or error handler runs; if onStop
     * clears the subscription first, the flag stays true and onRestart starts the load again.
     */
    private boolean ordersLoadPending;

    /**
     * Starts this screen with a plain explicit intent and no extras.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, OrdersHistoryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_history);
        setupTopBar();
        // Shows the progress view and subscribes to the history load; the result later decides
        // between the list fragment and the empty message.
        loadOrders();
    }

    private void setupTopBar() {
        topBar = findViewById(R.id.top_bar_view);
        // Guarded so a layout without the top bar still opens, but the title helpers below use
        // topBar without this check.
        if (topBar != null) {
            topBar.setTitle(getString(R.string.activity_orders_history_title_list_view));
            topBar.setClickListener(this::onBackClicked);
            topBar.setBackButtonState(true, false);
            topBar.setShouldShowTitle(true);
            topBar.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
            topBar.refreshView();
        }
    }

    /**
     * Sets the pending flag before subscribing so that a stop during the io-thread load is
     * detected by onRestart; results are delivered on the main thread.
     */
    private void loadOrders() {
        ordersLoadPending = true;
        setProgressVisible(true);
        disposables.add(
            OrdersHistoryManager.getInstance()
                .loadHistory()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onOrdersLoaded, this::onOrdersLoadError)
        );
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Either repeats an interrupted history load or hides a progress view that may have been
        // left visible when onStop cleared its subscription.
        if (ordersLoadPending) {
            loadOrders();
        } else {
            setProgressVisible(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the shared order manager before the framework tears the activity down.
        OrderManager.getInstance().release();
        super.onDestroy();
    }

    /**
     * Called when the detail view comes back to the front; switches the title to the detail text.
     */
    @Override
    public void onScreenResumed() {
        topBar.setTitle(getString(R.string.activity_orders_history_title_detail_view));
        topBar.refreshView();
    }

    /**
     * Called when the list comes back to the front; restores the list title.
     */
    @Override
    public void onListResumed() {
        topBar.setTitle(getString(R.string.activity_orders_history_title_list_view));
        topBar.refreshView();
    }

    /**
     * Opens the detail fragment for an item, first loading its details if needed; handleAction
     * calls this method again once they are loaded, so the second pass reaches the fragment code.
     */
    @Override
    public void onOrderClicked(OrdersHistoryItem item) {
        if (item == null)
            return;
        if (!item.isDetailsLoaded()) {
            setProgressVisible(true);
            loadDetailsThenAct(item, OrderActionType.SHOW_ORDER_INFO);
            return;
        }
        if (orderDetailsFragment == null) {
            orderDetailsFragment = new OrderHistoryDetailFragment();
            orderDetailsFragment.setListener(this);
        }
        // The same detail fragment instance is given the newly clicked item each time.
        orderDetailsFragment.setOrder(item);
        setProgressVisible(false);
        replaceFragment(R.id.fragments_container, orderDetailsFragment, true);
    }

    /**
     * Fills the order form from a history item with asSubmitted true, points the order flow at
     * departure selection, and finishes to the main screen.
     */
    @Override
    public void onRepeatOrder(OrdersHistoryItem item) {
        if (item == null)
            return;
        if (!item.isDetailsLoaded()) {
            loadDetailsThenAct(item, OrderActionType.REPEAT_ORDER);
            return;
        }
        // When needsOrderSetup returns false no form change is made and only the order limit
        // warning is shown.
        if (OrderManager.getInstance().needsOrderSetup()) {
            // True only when a current order existed and was reset; the value decides whether
            // MainActivity is restarted in finishToMain.
            boolean isOrderCancelled = clearCurrentOrder();
            applyOrderToForm(item, true);
            ru.zenrenix.taxophone.orders.OrderManager.getInstance().setCallback(AddressSelectionType.DEPARTURE);
            openDepartureSelection();
            ru.zenrenix.taxophone.orders.OrderManager.getInstance().setListener(OrderSelectionState.SELECTING_DEPARTURE_ADDRESS);
            finishToMain(isOrderCancelled);
        } else {
            Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as onRepeatOrder except applyOrderToForm gets asSubmitted false.
     */
    @Override
    public void onOrderDetailsRequested(OrdersHistoryItem item) {
        if (item == null)
            return;
        if (!item.isDetailsLoaded()) {
            loadDetailsThenAct(item, OrderActionType.REVERSE_AND_REPEAT_ORDER);
            return;
        }
        if (OrderManager.getInstance().needsOrderSetup()) {
            boolean isOrderCancelled = clearCurrentOrder();
            applyOrderToForm(item, false);
            ru.zenrenix.taxophone.orders.OrderManager.getInstance().setCallback(AddressSelectionType.DEPARTURE);
            openDepartureSelection();
            ru.zenrenix.taxophone.orders.OrderManager.getInstance().setListener(OrderSelectionState.SELECTING_DEPARTURE_ADDRESS);
            finishToMain(isOrderCancelled);
        } else {
            Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies only the item's departure address into the draft as the new pickup address, then
     * finishes to the main screen in departure-selection state.
     */
    @Override
    public void onOrderDeleted(OrdersHistoryItem item) {
        if (item == null)
            return;
        if (!item.isDetailsLoaded()) {
            loadDetailsThenAct(item, OrderActionType.INSERT_DEPARTURE);
            return;
        }
        if (OrderManager.getInstance().needsOrderSetup()) {
            boolean cancelValue = clearCurrentOrder();
            AddressAfterCreating departure = item.getDepartureAddress();
            // A history item without a departure address leaves silently, after the current order
            // may already have been reset.
            if (departure == null) {
                return;
            }
            // An address with no coordinates is rejected with a message only while no upload is
            // pending; with one pending, it passes through as is.
            if (!OrdersHistoryManager.getInstance().hasPendingUpload() && !departure.hasCoordinates()) {
                Toast.makeText(this, unrecognizedAddressMessage(R.string.departure_address), Toast.LENGTH_LONG).show();
                return;
            }
            AddressBeforeCreating address = new AddressBeforeCreating(departure);
            // The preliminary and previous addresses are cleared so only the copied departure
            // address is carried into the form.
            OrderManager.getInstance().setPreliminary(null);
            OrderManager.getInstance().setAddressFor(address);
            OrderManager.getInstance().setPickupAddress(address);
            ru.zenrenix.taxophone.orders.OrderManager.getInstance().setCallback(AddressSelectionType.DEPARTURE);
            OrderManager.getInstance().setPreviousAddress(null);
            openDepartureSelection();
            ru.zenrenix.taxophone.orders.OrderManager.getInstance().setListener(OrderSelectionState.SELECTING_DEPARTURE_ADDRESS);
            finishToMain(cancelValue);
        } else {
            Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies only the item's arrival address into the order draft and finishes to the main screen
     * in arrival-selection state.
     */
    @Override
    public void onOrderTrackRequested(OrdersHistoryItem item) {
        if (item == null)
            return;
        if (!item.isDetailsLoaded()) {
            loadDetailsThenAct(item, OrderActionType.INSERT_ARRIVAL);
            return;
        }
        if (OrderManager.getInstance().needsOrderSetup()) {
            boolean cancelValue = clearCurrentOrder();
            AddressAfterCreating arrival = item.getArrivalAddress();
            if (arrival == null) {
                return;
            }
            // Uses the pending-remote check, not the pending-upload check used for departures, to
            // decide whether a coordinate-less address is rejected.
            if (!OrdersHistoryManager.getInstance().hasPendingRemote() && !arrival.hasCoordinates()) {
                Toast.makeText(this, unrecognizedAddressMessage(R.string.arrival_address), Toast.LENGTH_LONG).show();
                return;
            }
            AddressBeforeCreating address = new AddressBeforeCreating(arrival);
            OrderManager.getInstance().setPreliminary(null);
            OrderManager.getInstance().getOrderDraft().setArrivalAddress(address);
            ru.zenrenix.taxophone.orders.OrderManager.getInstance().setCallback(AddressSelectionType.ARRIVAL);
            OrderManager.getInstance().setPreviousAddress(null);
            ru.zenrenix.taxophone.orders.OrderManager.getInstance().setListener(OrderSelectionState.SELECTING_ARRIVAL_ADDRESS);
            finishToMain(cancelValue);
        } else {
            Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the route-map fragment for an item, reusing a track already stored on the matching
     * history entry or loading it otherwise.
     */
    @Override
    public void onOrderRated(OrdersHistoryItem item) {
        if (orderTrackFragment == null) {
            orderTrackFragment = new OrderHistoryMapFragment();
        }
        setTrackTitle();
        // The map is shown with the progress view before any data is present; onTrackLoaded or
        // onTrackError hides the progress later.
        setProgressVisible(true);
        replaceFragment(R.id.fragments_container, orderTrackFragment, true);
        // Looks in the manager's history list rather than at the passed item, because
        // findOrderTrack stores fetched tracks on the list entries.
        OrdersHistoryItem cached = findOrderById(item.getOrderId());
        if (cached != null && cached.getOrderTrack() != null && !cached.getOrderTrack().isEmpty()) {
            setProgressVisible(false);
            OrdersHistoryManager.getInstance().setCurrentItem(cached);
            orderTrackFragment.updateRouteMap();
        } else {
            loadOrderTrack(item.getOrderId());
        }
        // Reports the opened track to the tracking facade on both the cached and the loading path.
        TrackingFacade.getInstance().onOrderTrackOpened();
    }

    /**
     * Opens the chat fragment for the history entry matching the item's id; a new listener
     * replaces any previous one on each call.
     */
    @Override
    public void onOrderCancelled(OrdersHistoryItem orderItem) {
        if (chatFragment == null) {
            chatFragment = new OrderChatFragment();
        }
        setChatTitle();
        // Null when the id is not positive or not found in the history list.
        OrdersHistoryItem item = findOrderById(orderItem.getOrderId());
        chatFragment.setOrder(item);
        chatFragment.setChatListener(new ChatView.ChatListener() {
            @Override
            public void onLoadingStarted() {
                // The chat reports its own loading, so the progress view follows chat state rather
                // than the fragment swap.
                setProgressVisible(true);
            }

            @Override
            public void onAttach() {
            }

            @Override
            public void onDetach() {
            }

            @Override
            public void onStateLoaded() {
                setProgressVisible(false);
            }

            @Override
            public void onMessagesShown() {
            }

            @Override
            public void onActionRequested(MarkersDisplayType action) {
                if (driverCoordsFragment == null) {
                    driverCoordsFragment = new DriverLocationMapFragment();
                }
                // Looks the entry up again when the action happens, so the driver-location map
                // uses the list's current copy.
                OrdersHistoryItem item = findOrderById(orderItem.getOrderId());
                OrdersHistoryManager.getInstance().setCurrentItem(item);
                replaceFragment(R.id.fragments_container, driverCoordsFragment, true);
                driverCoordsFragment.showDriverLocation();
                setDriverCoordsTitle();
            }
        });
        // Shown before the swap; the listener's onStateLoaded hides it.
        setProgressVisible(true);
        replaceFragment(R.id.fragments_container, chatFragment, true);
    }

    /**
     * Removes the item from stored history on an io thread, runs the two isObjectStored checks in
     * sequence, then updates the list on the main thread through removeOrder; any failure shows
     * the cancel error toast.
     */
    @Override
    public void onOrderCallRequested(OrdersHistoryItem item) {
        OrdersHistoryManager manager = OrdersHistoryManager.getInstance();
        disposables.add(
            manager.removeFromHistory(item)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .andThen(manager.isObjectStored(item))
                .flatMap(v -> manager.isObjectStored(item.getAssignedCrew()))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(v -> removeOrder(item, v), this::showCancelError)
        );
    }

    /**
     * Reloads one order: checks stored item and crew, fetches the state, re-requests it by item id
     * when the state lacks an order id, merges it into the item, saves and caches the item and
     * crew, resolves the crew and photo, and finally refreshes list and detail on the main thread.
     */
    @Override
    public void onRefreshOrder(OrdersHistoryItem item) {
        OrdersHistoryManager manager = OrdersHistoryManager.getInstance();
        disposables.add(
            manager.isObjectStored(item)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(v -> manager.isObjectStored(item.getAssignedCrew()))
                .flatMap(v -> manager.loadOrderState(item))
                .flatMap(this::ensureCrewLoaded)
                .flatMap(state -> requestOrderStateForReassign(item, state))
                .flatMap(state -> manager.applyOrderDetails(state, item))
                .doOnSuccess(state -> {
                    // These saves run on the io scheduler inside the chain, before the crew photo
                    // steps and before any UI change.
                    manager.saveObject(item.getAssignedCrew());
                    manager.saveObject(item);
                    manager.cacheObject(item);
                })
                .flatMap(this::loadCrewFromState)
                .flatMap(this::loadCrew)
                .doOnSuccess(manager::addCrew)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(crew -> onOrderUpdated(item, crew), this::onReassignError)
        );
    }

    /**
     * Fetches the route of one order and hands it to onTrackLoaded on the main thread; errors go
     * to onTrackError.
     */
    public void loadOrderTrack(long orderId) {
        disposables.add(
            OrderManager.getInstance()
                .loadOrderTrack(orderId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(track -> onTrackLoaded(orderId, track), this::onTrackError)
        );
    }

    public void setChatTitle() {
        topBar.setTitle(getString(R.string.order_history_view_chat));
        topBar.refreshView();
    }

    public void setDriverCoordsTitle() {
        topBar.setTitle(getString(R.string.chat_msg_driver_coords_header));
        topBar.refreshView();
    }

    /**
     * Hides progress, logs the error and shows a short toast.
     */
    public void onTrackError(Throwable error) {
        setProgressVisible(false);
        Logger.getInstance().logException(error);
        Toast.makeText(OrdersHistoryActivity.this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStop() {
        // clear cancels running work without disposing the container, which loadOrders and the
        // action handlers reuse after a restart.
        if (!disposables.isDisposed())
            disposables.clear();
        // Resets the manager's current item, which onOrderRated, onTrackLoaded and the
        // driver-location action set.
        OrdersHistoryManager.getInstance().setCurrentItem(null);
        super.onStop();
    }

    /**
     * Result of the stored-object check is passed in by onOrderCallRequested; the list change is
     * done by applyOrderChange.
     */
    private void removeOrder(OrdersHistoryItem item, Boolean currentCrew) throws Exception {
        applyOrderChange(item, OrderChangeType.REMOVING);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * When the state carries a non-zero order id, registers the cached crew built from its crew
     * info; the state always passes through unchanged, and with id 0 nothing is added and
     * fetchOrderState refetches later.
     */
    private Single<OrderState> ensureCrewLoaded(OrderState state) {
        OrdersHistoryManager manager = OrdersHistoryManager.getInstance();
        if (state.getOrderId() != 0) {
            manager.addCrew(manager.getCachedCrew(new Crew(state.getCrewInfo())));
        }
        return Single.just(state);
    }

    /**
     * Step of loadDetailsThenAct; delegates to fetchOrderState with the item for the id fallback.
     */
    private SingleSource<OrderState> requestOrderState(OrdersHistoryItem item, OrderState orderState) throws Exception {
        return fetchOrderState(orderState, item);
    }

    /**
     * Replays the user's action once details are in; the early return stops a loop, since each
     * handler would call loadDetailsThenAct again for an item still without details.
     */
    private void handleAction(OrdersHistoryItem item, OrderActionType action, Crew crew) throws Exception {
        if (!item.isDetailsLoaded()) {
            return;
        }
        switch (action) {
            case SHOW_ORDER_INFO:
                onOrderClicked(item);
                break;
            case INSERT_DEPARTURE:
                onOrderDeleted(item);
                break;
            case INSERT_ARRIVAL:
                // The arrival action is dropped without any message when arrival addresses are not
                // allowed.
                if (OrderManager.getInstance().isArrivalAddressAllowed()) {
                    onOrderTrackRequested(item);
                }
                break;
            case REPEAT_ORDER:
                onRepeatOrder(item);
                break;
            case REVERSE_AND_REPEAT_ORDER:
                onOrderDetailsRequested(item);
                break;
        }
    }

    /**
     * Turns off special transport, then passes the item through six manager operations in a fixed
     * order; asSubmitted is true from onRepeatOrder and false from onOrderDetailsRequested.
     */
    private void applyOrderToForm(OrdersHistoryItem item, boolean asSubmitted) {
        SpecialTransportManager.getInstance().setActive(false);
        OrdersHistoryManager manager = OrdersHistoryManager.getInstance();
        manager.setItemStatus(item, asSubmitted);
        manager.restoreItem(item);
        manager.archiveItem(item);
        manager.cancelItem(item);
        manager.deleteItem(item);
        manager.completeItem(item);
    }

    /**
     * Restarts MainActivity only when clearCurrentOrder reset an existing order, and always
     * finishes this screen.
     */
    private void finishToMain(boolean shouldReset) {
        if (shouldReset) {
            MainActivity.restart(this);
        }
        finish();
    }

    /**
     * Returns true only when the order store held a current order and onServerSwitch was called
     * for it.
     */
    private boolean clearCurrentOrder() {
        boolean cancelValue = false;
        if (OrderStore.getInstance().getCurrentOrder() != null) {
            AppDataSynchronizer.getInstance().onServerSwitch();
            cancelValue = true;
        }
        return cancelValue;
    }

    /**
     * Subscribes to the pre-order time of the current order on an io thread; the value is
     * discarded and errors are only logged.
     */
    private void openDepartureSelection() {
        disposables.add(
            PreOrderTime.getInstance()
                .observeTimeForCurrentOrder()
                .toMaybe()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(v -> {
                }, Logger.getInstance()::logException)
        );
    }

    /**
     * Loads the driver photo through CrewCache only when the manager does not yet hold this crew;
     * otherwise returns the crew unchanged.
     */
    private Single<Crew> loadCrew(Crew empty) {
        if (!OrdersHistoryManager.getInstance().containsCrew(empty)) {
            return CrewCache.getInstance().loadDriverPhoto(empty);
        }
        return Single.just(empty);
    }

    /**
     * Builds a crew from the state's crew info; an unknown crew is loaded with a scaled crew
     * photo, a known one is returned as built.
     */
    private Single<Crew> loadCrewFromState(OrderState state) {
        Crew tempCrew = new Crew(state.getCrewInfo());
        if (!OrdersHistoryManager.getInstance().containsCrew(tempCrew)) {
            return CrewCache.getInstance().loadCrewPhotoScaled(new Crew(state.getCrewInfo()));
        }
        return Single.just(tempCrew);
    }

    /**
     * Hides progress, logs, and shows a short toast; used for removal, detail-loading and refresh
     * errors.
     */
    private void showCancelError(Throwable error) {
        setProgressVisible(false);
        Logger.getInstance().logException(error);
        Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
    }

    /**
     * GONE rather than INVISIBLE, so the progress view takes no layout space when hidden.
     */
    public void setProgressVisible(boolean visible) {
        View progress = findViewById(R.id.download_progress);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the list fragment, creating it and registering this activity as its listener on first
     * use.
     */
    private void showOrdersList() {
        if (ordersListFragment == null) {
            ordersListFragment = new OrderHistoryListFragment();
            ordersListFragment.setListener(this);
        }
        replaceFragment(R.id.fragments_container, ordersListFragment, true);
    }

    /**
     * Makes the empty-history text visible with its message.
     */
    private void showEmptyHistory() {
        TextView emptyView = findViewById(R.id.history_empty);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.activity_address_history_empty_msg);
    }

    private void setTrackTitle() {
        topBar.setTitle(getString(R.string.order_history_view_track));
        topBar.refreshView();
    }

    /**
     * Same lookup as findOrderById but also stores the track on the matching entry, so
     * onOrderRated can reuse it later; ids of zero or below return null with no search.
     */
    private OrdersHistoryItem findOrderTrack(List<MapGeoPosition> orderTrack, long orderId) {
        if (orderId <= 0) {
            return null;
        }
        List<OrdersHistoryItem> historyOrders = OrdersHistoryManager.getInstance().getHistoryItems();
        if (historyOrders != null && !historyOrders.isEmpty()) {
            for (OrdersHistoryItem item : historyOrders) {
                if (item != null && item.getOrderId() == orderId) {
                    item.setOrderTrack(orderTrack);
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Linear search over the manager's history list returning the first entry with the id,
     * skipping null entries; ids of zero or below return null.
     */
    private OrdersHistoryItem findOrderById(long orderId) {
        if (orderId <= 0) {
            return null;
        }
        List<OrdersHistoryItem> historyOrders = OrdersHistoryManager.getInstance().getHistoryItems();
        if (historyOrders != null && !historyOrders.isEmpty()) {
            for (OrdersHistoryItem item : historyOrders) {
                if (item != null && item.getOrderId() == orderId) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Attaches the track to its history entry, makes that entry current (null if the id is not
     * found) and redraws the route map.
     */
    private void onTrackLoaded(long orderId, List<MapGeoPosition> orderTrack) throws Exception {
        OrdersHistoryItem item = findOrderTrack(orderTrack, orderId);
        OrdersHistoryManager.getInstance().setCurrentItem(item);
        orderTrackFragment.updateRouteMap();
        setProgressVisible(false);
    }

    /**
     * Loads the address label, turns line breaks into spaces and lowercases it, then inserts it
     * into the unrecognized-address format; a label like "From\nhere" becomes "from here".
     */
    @SuppressLint("StringFormatInvalid")
    private String unrecognizedAddressMessage(int resources) {
        String resources2 = getResources().getString(resources);
        String res = String.format(getResources().getString(R.string.unrecognized_address), resources2.replaceAll("\\n", " ").toLowerCase());
        return res;
    }

    /**
     * Clears the pending flag first so onRestart will not reload; an empty or null list shows the
     * empty message instead of the list.
     */
    private void onOrdersLoaded(List<OrdersHistoryItem> items) throws Exception {
        ordersLoadPending = false;
        setProgressVisible(false);
        if (items == null || items.isEmpty()) {
            showEmptyHistory();
        } else {
            showOrdersList();
        }
    }

    /**
     * A failed load is treated like an empty history after logging.
     */
    private void onOrdersLoadError(Throwable error) throws Exception {
        ordersLoadPending = false;
        setProgressVisible(false);
        showEmptyHistory();
        Logger.getInstance().logException(error);
    }

    /**
     * Step of onRefreshOrder; delegates to fetchOrderState.
     */
    private SingleSource<OrderState> requestOrderStateForReassign(OrdersHistoryItem item, OrderState orderState) throws Exception {
        return fetchOrderState(orderState, item);
    }

    /**
     * An order id of 0 in the state means it is requested again by the item's id as a string, for
     * example id 123 becomes "123"; any other state is passed through.
     */
    private Single<OrderState> fetchOrderState(OrderState orderState, OrdersHistoryItem item) {
        if (orderState.getOrderId() == 0) {
            String currentOrderId = String.valueOf(item.getOrderId());
            return OrderManager.getInstance().getOrderState(currentOrderId);
        } else {
            return Single.just(orderState);
        }
    }

    /**
     * Crew is already registered by the chain; this only refreshes the list and detail views.
     */
    private void onOrderUpdated(OrdersHistoryItem item, Crew crew) throws Exception {
        applyOrderChange(item, OrderChangeType.UPDATING);
    }

    /**
     * Stops the detail fragment's refresh indicator before the common error handling.
     */
    private void onReassignError(Throwable error) throws Exception {
        OrderHistoryDetailFragment detailFragment = orderDetailsFragment;
        if (detailFragment != null) {
            detailFragment.stopRefreshing();
        }
        showCancelError(error);
    }

    /**
     * Pops the framework back stack when it has more than one entry; with exactly one support
     * back-stack entry, clears the manager's history and closes the screen; otherwise uses default
     * back handling.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStackImmediate();
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            OrdersHistoryManager.getInstance().clear();
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fetches the order state and crew on io threads, merges them into the item, caches it,
     * resolves the crew and photo, then replays the action via handleAction on the main thread;
     * unlike onRefreshOrder it saves nothing.
     */
    private void loadDetailsThenAct(OrdersHistoryItem item, OrderActionType action) {
        OrdersHistoryManager manager = OrdersHistoryManager.getInstance();
        disposables.add(
            manager.loadOrderState(item)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(this::ensureCrewLoaded)
                .flatMap(state -> requestOrderState(item, state))
                .flatMap(state -> manager.applyOrderDetails(state, item))
                .doOnSuccess(state -> manager.cacheObject(item))
                .flatMap(this::loadCrewFromState)
                .flatMap(this::loadCrew)
                .doOnSuccess(manager::addCrew)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(crew -> handleAction(item, action, crew), this::showCancelError)
        );
    }

    /**
     * Matches by order id rather than by reference, so a different instance of the same order is
     * found; returns -1 for null or missing items.
     */
    private int indexOfOrder(OrdersHistoryItem item) {
        if (item == null) {
            return -1;
        }

        List<OrdersHistoryItem> items = OrdersHistoryManager.getInstance().getHistoryItems();
        if (items != null) {
            for (int i = 0, size = items.size(); i < size; i++) {
                if (items.get(i).getOrderId() == item.getOrderId()) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Applies a removal or update to the manager's history list and the list adapter; does nothing
     * when the manager has no list.
     */
    private void applyOrderChange(OrdersHistoryItem item, OrderChangeType changeType) {
        OrdersHistoryManager manager = OrdersHistoryManager.getInstance();
        List<OrdersHistoryItem> items = manager.getHistoryItems();
        if (items == null) {
            return;
        }
        OrdersHistoryAdapter adapter = ordersListFragment.getAdapter();
        // Removal: notifies the adapter at the id-matched index, removes the item, leaves a
        // visible detail view, and saves item and crew; an unmatched item on an empty list resets
        // sorting and redraws everything.
        if (changeType == OrderChangeType.REMOVING) {
            if (adapter != null) {
                int orderIndex = indexOfOrder(item);
                if (orderIndex != -1) {
                    adapter.notifyItemRemoved(orderIndex);
                    items.remove(item);
                    if (orderDetailsFragment != null && orderDetailsFragment.isVisible()) {
                        onBackPressed();
                    }
                    manager.saveObject(item.getAssignedCrew());
                    manager.saveObject(item);
                } else if (items.isEmpty()) {
                    manager.sortItems(new ArrayList<>());
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (changeType == OrderChangeType.UPDATING) {
            if (adapter != null) {
                // Update: an item not yet in the list is added, the list is sorted when it has two
                // or more entries, and saved; the adapter then gets the whole list.
                if (!items.contains(item)) {
                    items.add(item);
                    if (items.size() > 1) {
                        manager.sortItems(items);
                    }
                    manager.saveItems(items);
                }
                adapter.setOrders(items);
                adapter.notifyDataSetChanged();
            }
            // The detail fragment is refreshed even when the list adapter is missing.
            if (orderDetailsFragment != null) {
                orderDetailsFragment.setOrder(item);
                orderDetailsFragment.bindOrderContent();
                orderDetailsFragment.stopRefreshing();
            }
        }
    }

    /**
     * Which handler handleAction replays after loadDetailsThenAct has loaded an item's details.
     */
    private enum OrderActionType {
        INSERT_DEPARTURE,
        INSERT_ARRIVAL,
        REPEAT_ORDER,
        REVERSE_AND_REPEAT_ORDER,
        SHOW_ORDER_INFO
    }

    /**
     * Kind of list change applyOrderChange performs.
     */
    private enum OrderChangeType {
        REMOVING,
        UPDATING
    }
}
