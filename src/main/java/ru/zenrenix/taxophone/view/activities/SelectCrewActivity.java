package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.services.ServicesCache;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapmarkers.UpdateOrderMap;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.order.model.CrewSortOrder;
import ru.zenrenix.taxophone.view.view.order.model.MapCrewMarker;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.order.model.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.order.model.OrderState;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderCancelReasonsListView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewListView;

/**
 * Tracking of the placed order: the order and its crew on the map, the status panel with its
 * buttons (call, "I'm coming", speed up, chat, cancel) and the panels they open. A finished order
 * moves on to FinishOrderActivity, an aborted one back to MainActivity.
 */
public class SelectCrewActivity extends RestartActivity implements OrderStatusView.Listener,
        SelectCrewButtonsView.Listener, OrderCancelReasonsListView.OrderCancelReasonsListener,
        OrderCancelReasonsListView.ViewCloseListener, OrderAccelerationListView.AccelerationCompletedListener,
        ChatView.ChatListener, MapViewBase.MapListener, MapViewTouchableLayer.MapTouchListener,
        SelectCrewListView.SelectCrewListener {

    /**
     * Read once in onCreate. If the extra is missing it reads as false, so launch() opens the
     * screen without the chat.
     */
    private static final String EXTRA_OPEN_CHAT = "open_chat";

    /**
     * Every subscription goes here and is disposed in onDestroy, so no late answer touches the
     * views of a destroyed screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private TopBarView topBarView;
    private ViewGroup mapContainer;
    private MapViewBase mapView;
    private OrderStatusView statusView;
    private SelectCrewButtonsView buttonsView;
    private SelectCrewListView listView;
    private OrderAccelerationListView accelerationView;
    /**
     * Non-null exactly while an order editor is open. Its change from non-null to null in
     * setDoneAction sends the edited order.
     */
    private Runnable doneAction;
    /**
     * While non-null, back runs it instead of closing the screen. setBackAction and
     * openAddressSearch set it; setDoneAction clears it when editing ends.
     */
    private Runnable backAction;

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, SelectCrewActivity.class));
    }

    /**
     * Opens the screen with the chat with the driver shown, e.g. from a chat push.
     */
    public static void launchWithChat(Activity activity) {
        Intent intent = new Intent(activity, SelectCrewActivity.class);
        intent.putExtra(EXTRA_OPEN_CHAT, true);
        activity.startActivity(intent);
    }

    /**
     * The top bar's pager indicator, for the crew group pager shown on this screen.
     */
    public TabLayout getPageIndicator() {
        return topBarView.getPagerIndicator();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMode(MenuActivity.MenuMode.SELECT_CREW_ACTIVITY);
        setupLayout(R.layout.activity_select_crew);

        topBarView = findViewById(R.id.top_bar_view);
        mapContainer = findViewById(R.id.map_container);

        setupMap();
        setupTouchLayer();
        setupListView();
        setupStatusView();
        setupButtonsView();

        // This runs after the list is set up, so the chat takes the list's place in the main
        // container.
        if (getIntent().getBooleanExtra(EXTRA_OPEN_CHAT, false)) {
            showChat();
        }
        // Subscribed last, because onOrderUpdated uses statusView and mapView, which must already
        // exist.
        observeOrder();
    }

    private void setupMap() {
        // This can be null. Every later use of mapView checks for that.
        mapView = new UpdateOrderMap().createMapView(this, this);
        if (mapView != null) {
            addToContainer(R.id.map_container, mapView);
        }
    }

    private void setupTouchLayer() {
        MapViewTouchableLayer touchableLayer = findViewById(R.id.map_touchable_layer);
        touchableLayer.setListener(this);
        // The map can be panned, which openAddressSearch relies on to pick an address by moving
        // it. Long presses are off, and onLongPress does nothing anyway.
        touchableLayer.setMapUserInteractionEnabled(true);
        touchableLayer.setLongPressable(false);
    }

    /**
     * The crew list and the placed order's details (with their editors) fill the main container
     * until a panel takes its place.
     */
    private void setupListView() {
        listView = new SelectCrewListView(this);
        listView.initViews();
        listView.setListener(this);
        addToContainer(R.id.select_crew_activity_main_container, listView);
    }

    private void setupStatusView() {
        statusView = new OrderStatusView(this);
        statusView.setListener(this);
        // The panel is shown expanded: its flap (shown while collapsed) would swallow the button taps.
        statusView.hideFlapView();
        addToContainer(R.id.select_crew_activity_state_container, statusView);
    }

    private void setupButtonsView() {
        buttonsView = new SelectCrewButtonsView(this);
        buttonsView.setListener(this);
        addToContainer(R.id.select_crew_activity_bottom_container, buttonsView);
    }

    /**
     * Follows the order's state from the server polling.
     */
    private void observeOrder() {
        // The work runs on io and the results come back on the main thread because they touch
        // views. An error is only logged, and it ends the subscription, so no later updates
        // arrive.
        disposables.add(OrderManager.getInstance().observeOrders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderUpdated, e -> Logger.getInstance().logException(e)));
    }

    private void onOrderUpdated(Order order) {
        // Completed and aborted are checked before showState, so an order that has ended never
        // updates the panel. It only leaves the screen.
        if (order.isCompleted()) {
            FinishOrderActivity.start(this);
            finish();
            return;
        }
        if (order.isAborted()) {
            MainActivity.start(this);
            finish();
            return;
        }
        showState(order.getState());
        if (mapView != null) {
            // The assigned crew with the pick-up; on the way (onCrewOnTheWay) with the destination.
            if (Order.getCrewAssignedStates().contains(order.getState())) {
                // Other states leave the current display type as it is, for example one set by the
                // chat.
                mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
            }
            // Called on every update, not just the first one.
            mapView.markInitiated();
            mapView.onViewResumed();
        }
    }

    private void showState(String state) {
        // The constant is compared with the state, so a null state falls through to the last
        // branch, the same as any unknown state.
        if ("new".equals(state)) {
            statusView.showOrderAccepted(true);
        } else if ("in_queue".equals(state)) {
            statusView.showOrderInQueue();
        } else if ("crew_assigned".equals(state)) {
            statusView.showElapsedTime(true);
        } else if ("crew_at_place".equals(state)) {
            statusView.showCrewArrived(true);
        } else if ("client_inside".equals(state)) {
            statusView.showCrewOnTheWay(true);
        } else if ("driver_refused".equals(state)) {
            statusView.showCrewUnavailable(true);
        } else {
            statusView.showCheckingAvailability(true);
        }
    }

    /**
     * Shows the panel in the main container in place of the one shown there.
     */
    private void showPanel(View panel) {
        // Each panel is created fresh by its caller and takes the place of whatever is shown in
        // the main container.
        showContent(R.id.select_crew_activity_main_container, panel);
    }

    private void closePanel() {
        // This returns to the listView created in onCreate, so the list keeps its state.
        showContent(R.id.select_crew_activity_main_container, listView);
    }

    private void showChat() {
        ChatView chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.ChatWorkMode.STATE);
        chatView.setListener(this);
        showPanel(chatView);
        chatView.reload();
    }

    private void showCancelReasons(OrderState state) {
        OrderCancelReasonsListView cancelReasonsView = new OrderCancelReasonsListView(this);
        cancelReasonsView.setCancelState(state);
        cancelReasonsView.setListener(this);
        cancelReasonsView.setViewCloseListener(this);
        showPanel(cancelReasonsView);
    }

    /**
     * Both callbacks run on the main thread. The caller decides what success and failure do.
     */
    private void cancelOrder(OrderStatusView.DialogCallback onSuccess, OrderStatusView.ErrorCallback onError) {
        disposables.add(OrderManager.getInstance().cancelOrderRx()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::onConfirm, onError::onError));
    }

    private void openMainAfterCancel() {
        MainActivity.start(this);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onViewResumed();
        }
    }

    /**
     * While the order is edited, back goes to the action its details handed on.
     */
    @Override
    public void onBackPressed() {
        if (backAction != null) {
            backAction.run();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposed before the map is released, so no pending callback reaches a released map.
        // mapView is set to null so the later null checks skip it.
        disposables.dispose();
        if (mapView != null) {
            mapView.releaseResources();
            mapView = null;
        }
        super.onDestroy();
    }

    // region OrderStatusView.Listener

    /**
     * As the bundle status screen's call: a call-back request (connectClientAndDriver) while the
     * crew is online, else the driver's phone, else the office's.
     */
    @Override
    public void onDriverCallClicked() {
        // With no order, crew is null and only the office phone is tried. If neither phone is set,
        // nothing happens.
        Order order = OrderManager.getInstance().getOrder();
        Crew crew = order != null ? order.getCrew() : null;
        if (OrderManager.getInstance().isCrewOnline() && crew != null) {
            disposables.add(OrderManager.getInstance().deleteCurrentOrder()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> Toast.makeText(this, R.string.select_crew_activity_call_request_send, Toast.LENGTH_SHORT).show(),
                            e -> Logger.getInstance().logException(e)));
        } else if (crew != null && !TextUtils.isEmpty(crew.getDriverPhone())) {
            PhoneUtils.call(this, crew.getDriverPhone());
        } else if (!TextUtils.isEmpty(OfficeInfoRepository.getInstance().getOfficePhone())) {
            PhoneUtils.call(this, OfficeInfoRepository.getInstance().getOfficePhone());
        }
    }

    /**
     * Tells the driver the client is coming out (OrderManager.finishOrderRx sends setClientIsComing);
     * once sent, the order is marked so the button stays hidden.
     */
    @Override
    public void onClientComingClicked() {
        disposables.add(OrderManager.getInstance().finishOrderRx()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    OrderManager.getInstance().saveCrewPhone(String.valueOf(OrderManager.getInstance().getOrder().getId()));
                    statusView.resetClientComingButton();
                }, e -> Logger.getInstance().logException(e)));
    }

    @Override
    public void onAccelerationClicked() {
        accelerationView = new OrderAccelerationListView(this);
        accelerationView.setAccelerationCompletedListener(this);
        accelerationView.reload();
        showPanel(accelerationView);
    }

    /**
     * The cancel confirmation was answered yes.
     */
    @Override
    public void onStateDialogConfirmed(OrderState state) {
        // A failure is only logged and the screen stays open. The state is not used.
        cancelOrder(this::openMainAfterCancel, e -> Logger.getInstance().logException(e));
    }

    @Override
    public void onOrderCancelWarningClosed(boolean finishOrderSource) {
        // Leaves for the main screen whatever finishOrderSource is.
        openMainAfterCancel();
    }

    /**
     * Cancelling with reasons: the reasons list asks for them and sends the cancel.
     */
    @Override
    public void onStateChanged(OrderState state) {
        showCancelReasons(state);
    }

    @Override
    public void onCrewOnTheWay() {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
        }
    }

    @Override
    public void onChatClicked() {
        showChat();
    }

    // endregion

    // region SelectCrewButtonsView.Listener

    /**
     * The confirm button: while an editor of the order is open it runs the editor's Done.
     */
    @Override
    public void onCallClicked() {
        // While an editor is open, the office is not called.
        if (doneAction != null) {
            doneAction.run();
            return;
        }
        PhoneUtils.call(this, OfficeInfoRepository.getInstance().getOfficePhone());
    }

    @Override
    public void onOrderRetry() {
    }

    /**
     * The buttons view has cleared the chosen crew, so the order is handed to any crew
     * (OrderManager.checkStatusRx sends setCrew with crew_id 0).
     */
    @Override
    public void onAutoSearchClicked() {
        sendCrew();
    }

    private void sendCrew() {
        // The answer is ignored and errors are only logged. The screen follows the result through
        // observeOrder.
        disposables.add(OrderManager.getInstance().checkStatusRx()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sent -> { }, e -> Logger.getInstance().logException(e)));
    }

    @Override
    public void onCancelRequested(OrderStatusView.DialogCallback onSuccess, OrderStatusView.ErrorCallback onError) {
        cancelOrder(onSuccess, onError);
    }

    // endregion

    // region OrderCancelReasonsListView

    @Override
    public void onReasonsRequested(OrderStatusView.DialogCallback onSuccess, OrderStatusView.ErrorCallback onError) {
        disposables.add(ServicesCache.getInstance().fetchServices()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::onConfirm, onError::onError));
    }

    @Override
    public void onViewClosed(boolean orderCanceled) {
        // The panel is closed first, so the list is back even when the screen is about to end.
        closePanel();
        if (orderCanceled) {
            openMainAfterCancel();
        }
    }

    // endregion

    // region OrderAccelerationListView.AccelerationCompletedListener

    @Override
    public void onAccelerate() {
        closePanel();
    }

    /**
     * A speed-up was picked: the changed order goes out (updateOrder), then the panel shows the cost again.
     */
    @Override
    public void onAccelerationStarted() {
        // The method reference binds the accelerationView shown now, so a panel opened later by
        // another tap does not get this answer.
        sendOrderUpdate(accelerationView::updateDisplayState);
    }

    private void sendOrderUpdate(Runnable onAnswer) {
        // doFinally runs onAnswer after success or error, and also when the subscription is
        // disposed in onDestroy.
        disposables.add(OrderManager.getInstance().fetchCrewOrderCost()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(onAnswer::run)
                .subscribe(answer -> { }, e -> Logger.getInstance().logException(e)));
    }

    // endregion

    // region ChatView.ChatListener

    @Override
    public void onLoadingStarted() {
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public void onStateLoaded() {
    }

    @Override
    public void onMessagesShown() {
    }

    /**
     * The chat asks the map to show the point or the driver it talks about.
     */
    @Override
    public void onActionRequested(MarkersDisplayType action) {
        // The chat's action is applied as it comes and replaces the display type set by an order
        // update.
        if (mapView != null) {
            mapView.setMarkersDisplayingType(action);
        }
    }

    // endregion

    // region SelectCrewListView.SelectCrewListener

    @Override
    public void collapseToTabs(View tabsView, View tabsShadowView, View dragView) {
    }

    @Override
    public void onDragEvent(MotionEvent motionEvent, View crewView, View tabsView, View tabsShadowView, View dragView,
                            View listView) {
    }

    /**
     * A crew was chosen in the list (OrderManager holds it): the order is handed to it
     * (OrderManager.checkStatusRx sends setCrew with its crew_id).
     */
    @Override
    public void onCrewSelectionDone() {
        sendCrew();
    }

    @Override
    public void expandCrewList(View crewView, View tabsView, View tabsShadowView, View listView, View detailView,
                               boolean resizeDetail) {
    }

    @Override
    public void setDraggableViewsState(int draggableViewsState) {
    }

    @Override
    public void setSpecialTariffVisible(boolean showSpecialTariff) {
    }

    @Override
    public void onCrewListCreated() {
    }

    /**
     * An open editor hands on its Done (the confirm button runs it); once it hands none back, the
     * editing has ended and its edit is in the edited order, which goes out (updateOrder).
     */
    @Override
    public void setDoneAction(boolean dragEnabled, Runnable updateAction) {
        // Only the change from an open editor to none sends the update. Switching from one editor
        // to another, or a repeated null, sends nothing.
        if (doneAction != null && updateAction == null) {
            backAction = null;
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(AddressSelectionType.NONE);
            }
            sendOrderUpdate(() -> { });
        }
        doneAction = updateAction;
        // The confirm button shows exactly while an editor is open. dragEnabled is not used here.
        buttonsView.setConfirmVisible(updateAction != null);
    }

    /**
     * The requirements of the edited order changed: its cost is loaded and shown.
     */
    @Override
    public void onRequirementsUpdated(Order2 currentOrder) {
        // The cost area shows before the request. Requests are not cancelled, so with quick edits
        // the answer that arrives last is the one stored and shown.
        listView.setCostVisible(true);
        disposables.add(OrderManager.getInstance().fetchCostByOrder(currentOrder)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(OrderManager.getInstance()::setPreliminary)
                .subscribe(info -> listView.updatePreliminaryCost(), e -> Logger.getInstance().logException(e)));
    }

    @Override
    public void showSelectedCrew(View crewView, View tabsView, View tabsShadowView, View dragView, View listView) {
    }

    @Override
    public void setButtonsVisible(boolean showButtons) {
    }

    @Override
    public void setBackAction(Runnable backAction) {
        this.backAction = backAction;
    }

    /**
     * The address is picked by moving the map (UPDATE_ORDER) into the edited copy; back returns to the list.
     */
    @Override
    public void openAddressSearch(AddressSelectionType selectionType, Order2 currentOrder, Runnable backAction) {
        if (mapView != null) {
            // The work copy is set before the selection type, so moving the map writes the address
            // into this copy.
            mapView.setUpdatedOrderWorkCopy(currentOrder);
            mapView.setAddressTypeToSelectByMoving(selectionType);
        }
        // This replaces any earlier back action. setDoneAction clears it when editing ends.
        setBackAction(backAction);
    }

    @Override
    public void onCrewChanged(Crew availableCrew) {
    }

    @Override
    public void onTabChanged(CrewSortOrder tabName) {
    }

    // endregion

    // region MapViewBase.MapListener

    @Override
    public void onMarkerClicked(MapCrewMarker uiMarker) {
    }

    @Override
    public void onGeocodingFinished() {
    }

    @Override
    public void onGeocodingStarted() {
    }

    @Override
    public void onPreScreenCrewsShown() {
    }

    @Override
    public void onAddressUpdated() {
    }

    @Override
    public void onMapMoved(MapGeoPosition position) {
    }

    // endregion

    // region MapViewTouchableLayer.MapTouchListener

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public void onTap(MotionEvent motionEvent) {
    }

    /**
     * Touches over the map go on to the map view below the layer.
     */
    @Override
    public void onMapTouch(MotionEvent motionEvent) {
        // The event goes to mapContainer, the parent that holds the map view.
        mapContainer.dispatchTouchEvent(motionEvent);
    }

    // endregion
}
