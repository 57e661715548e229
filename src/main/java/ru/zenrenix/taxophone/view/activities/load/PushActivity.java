/*
 * Routes app launches that come from a push notification. readIntentExtras stores the push payload
 * and its type in PushMessageHandler, or hands off to InitialActivity when group info is missing.
 * startLoading then waits for the initial sync, requests fine location, and fetches the state of
 * the pushed order. setOrderState stores that state in orderState, which openOrderStateOrCrew
 * later reads, and routeByPush picks the screen by the kind of push. onNewIntent repeats the same
 * cycle for each new notification while the activity is alive.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Intent;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.push.PushMessageHandler;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.dialogs.NetworkErrorDialog;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.NewsActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SpecialTransportBundleStatusActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderValidationActivity2;

public class PushActivity extends OrderValidationActivity2 implements NetworkErrorDialog.Listener {
    /**
     * Written by setOrderState before any routing, and cleared when an aborted order sends the
     * user to the main screen.
     */
    private OrderState orderState;

    @Override
    public void onCall() {
        // Calls the office phone only when it is non-empty; the activity stays open.
        String officePhone = OfficeInfoRepository.getInstance().getOfficePhone();

        if (!TextUtils.isEmpty(officePhone)) {
            PhoneUtils.callPhone(this, officePhone);
        }
    }

    @Override
    public void onExit() {
        finish();
    }

    public void routeByState() {
        // With a single order, only a valid pushed id opens the order screens, and any other id
        // opens the main screen. Several orders open the list, and none opens the main screen.
        if (OrderManager.getInstance().hasSingleOrder()) {
            String orderId = PushMessageHandler.getInstance().getOrderId();
            if (isOrderIdValid(orderId)) {
                openOrderStateOrCrew();
            } else {
                MainActivity.start(this);
            }
        } else if (OrderManager.getInstance().hasOrders()) {
            OrdersActivity.start(this);
        } else {
            MainActivity.start(this);
        }
    }

    @Override
    public void onTryAgain() {
        startLoading();
    }

    public void routeByPush() {
        // Checked first, so a push that is also an order message is still handled as a bundle
        // push.
        if (PushMessageHandler.getInstance().isOrderState()) {
            loadOrderBundle();
            return;
        }

        if (PushMessageHandler.getInstance().isOrderMessage()) {
            openOrderStateOrCrew();
        } else if (PushMessageHandler.getInstance().isNeedAuth()) {
            AuthActivity.start(this);
        } else if (PushMessageHandler.getInstance().handleReferralCode()) {
            ReferralCodeSharingActivity.start(this);
        } else if (PushMessageHandler.getInstance().handleClientNews()) {
            NewsActivity.start(this);
        } else {
            routeByState();
        }
    }

    @Override
    public void startLoading() {
        // The permission request runs after the switch to the main thread. Its outcome is ignored,
        // so the order-state fetch runs whether or not permission was granted. Any error in the
        // chain shows the network dialog.
        io.reactivex.disposables.Disposable disposable = AppDataSynchronizer.getInstance()
                .getInitialSyncResult()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap(this::requestPermissionStep)
                .flatMap(this::loadOrderStateStep)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        orderState -> setOrderState(orderState),
                        e -> handlePushError(e)
                );

        disposables.add(disposable);
    }

    @Override
    public void readIntentExtras() {
        // Started without the push extra (not from a notification), data and type stay null.
        HashMap<String, String> data = (HashMap) getIntent().getSerializableExtra("ru.zenrenix.taxophone.push_extra");
        // The push type is taken from the payload's "type" key.
        String orderType = data != null ? (String) data.get("type") : null;

        // Overwrites whatever an earlier push left in the handler; with no payload, both the data
        // and the type end up null.
        PushMessageHandler.getInstance().setData(null);
        PushMessageHandler.getInstance().setData(data);
        PushMessageHandler.getInstance().setOrderType(null);
        PushMessageHandler.getInstance().setOrderType(orderType);

        // Group info must be loaded first, so this hands off to InitialActivity. onNewIntent still
        // calls startLoading after this returns.
        if (VtmGroupManager.getInstance().isInfoMissing()) {
            InitialActivity.startInitialActivity(this);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that readIntentExtras reads the new payload.
        setIntent(intent);

        readIntentExtras();
        startLoading();
    }

    @Override
    public void onChooseAnotherVtm() {
        super.openVtmSelection();
    }

    private Observable<OrderState> getLastOrderState() {
        String orderId = PushMessageHandler.getInstance().getOrderId();

        // A missing or empty id yields a blank OrderState without any request.
        if (orderId == null || orderId.isEmpty()) {
            return Observable.just(new OrderState());
        }

        return OrderManager.getInstance()
                .fetchOrderByPhone(orderId)
                .toObservable();
    }

    private void openSelectedOrder() {
        String orderIdFromPush = PushMessageHandler.getInstance().getOrderId();

        if (TextUtils.isEmpty(orderIdFromPush)) {
            return;
        }

        // A value that cannot be parsed is logged and leaves this at 0, so nothing opens.
        long orderId = 0;

        try {
            orderId = Long.parseLong(orderIdFromPush);
        } catch (NumberFormatException e) {
            Logger.getInstance().logException(e);
        }

        if(orderId > 0) {
            // A push for a different order resets the order service, payment options and crew
            // type, turns special transport off and pauses the order. For example, a push for
            // order 42 while 42 is already current skips the resets and only opens the crew
            // screen.
            if (OrderManager.getInstance().getOrderIdLong() != orderId) {
                OrderManager.getInstance().selectCrew(orderId);
                OrderManager.getInstance().resetOrderService();
                PaymentManager.getInstance().resetPaymentOptions();
                CrewTypeManager.getInstance().setUserSelected(true);
                SpecialTransportManager.getInstance().setActive(false);
                CrewTypeManager.getInstance().refresh();

                OrderManager.getInstance().setPaused(true);
            }

            if (PushMessageHandler.getInstance().isChatMessage()) {
                SelectCrewActivity.launchWithChat(this);
            } else {
                SelectCrewActivity.launch(this);
            }
        }
    }

    private void openOrderStateOrCrew() {
        // An inactive order resets the route flag and then opens the selected order, and an active
        // order opens only the finish screen. When neither holds and the stored state is
        // "aborted", the state is cleared and the main screen opens; any other state opens the
        // selected order.
        boolean openSelectedOrderRequired = true;

        if (OrderManager.getInstance().isOrderNotActive()) {
            OrderManager.getInstance().setRouteShown(false);
        } else if (OrderManager.getInstance().isOrderActive()) {
            FinishOrderActivity.start(this);

            openSelectedOrderRequired = false;
        } else if (orderState != null && orderState.getState().equals("aborted")) {
            orderState = null;
            PushMessageHandler.getInstance().setFromPush(true);

            openSelectedOrderRequired = false;
            MainActivity.start(this);
        }

        if (openSelectedOrderRequired) {
            openSelectedOrder();
        }
    }

    private void loadOrderBundle() {
        // A missing or empty bundle id does nothing, and an id that cannot be parsed is only
        // logged.
        String orderBundleId = PushMessageHandler.getInstance().getOrderBundleId();

        if (orderBundleId == null || orderBundleId.isEmpty()) {
            return;
        }

        try {
            final long bundleId = Long.parseLong(orderBundleId);

            SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();

            // Waits for the bundle map load to finish and drops its value, then observes the
            // orders of the pushed bundle and routes them on the main thread.
            io.reactivex.disposables.Disposable disposable = specialTransportManager.observeBundleMap()
                    .ignoreElement()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .andThen(specialTransportManager.observeBundleItemsById(bundleId))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(orders -> routeOrderBundleOnLoad(bundleId, orders),
                            error -> Logger.getInstance().logException(error));

            disposables.add(disposable);
        } catch (NumberFormatException e) {
            Logger.getInstance().logException(e);
        }
    }

    private void routeOrderBundleOnLoad(long bundleId, List<SpecialTransportOrder> orders) throws Exception {
        routeOrderBundle(orders, bundleId);
    }

    private void routeOrderBundle(List<SpecialTransportOrder> orderList, long orderBundleId) {
        SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();

        Map<OrderBundle, List<SpecialTransportOrder>> bundles = specialTransportManager.getBundleMap();

        // With exactly one bundle, the status screen opens only if that bundle's id matches the
        // push, using the first order of the list; a mismatch opens nothing. Several bundles open
        // the orders list, and a null or empty map opens the main screen.
        if (bundles != null && bundles.size() == 1) {
            Map<OrderBundle, List<SpecialTransportOrder>> bundleMap = specialTransportManager.getBundleMap();
            Set<OrderBundle> bundlesSet = bundleMap.keySet();

            if (!bundlesSet.isEmpty()) {
                for (OrderBundle iter : bundlesSet) {
                    if (iter == null || iter.getBundleId() != orderBundleId) {
                        continue;
                    }

                    specialTransportManager.setBundleId(orderBundleId);
                    specialTransportManager.setCurrentBundle(iter);
                    specialTransportManager.setBundleOrder(orderList.get(0));

                    SpecialTransportBundleStatusActivity.start(this);
                    break;
                }
            }

        } else if (bundles != null && bundles.size() > 1) {
            OrdersActivity.start(this);
        } else {
            MainActivity.start(this);
        }
    }

    private ObservableSource<com.tbruyelle.rxpermissions2.Permission> requestPermissionStep(Boolean aBoolean) throws Exception {
        // The sync flag is ignored; requestEach emits one Permission result for the single
        // location permission.
        com.tbruyelle.rxpermissions2.RxPermissions rxPermissions = getRxPermissions();
        return rxPermissions.requestEach(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private ObservableSource<OrderState> loadOrderStateStep(com.tbruyelle.rxpermissions2.Permission permission) throws Exception {
        // The permission outcome is ignored, and the state fetch is subscribed on the io
        // scheduler.
        return getLastOrderState()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private void setOrderState(OrderState orderState) throws Exception {
        // Stored before routing so that openOrderStateOrCrew can check for an aborted order.
        this.orderState = orderState;
        routeByPush();
    }

    private void handlePushError(Throwable e) throws Exception {
        Logger.getInstance().logException(e);
        // The network dialog's onTryAgain reruns the whole startLoading chain.
        super.showNetworkErrorDialog(this);
    }
}
