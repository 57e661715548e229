/*
 * Shows the state of the current special-transport bundle: a map, a pager of the bundle's orders
 * with crew details, a bundle info panel and a bottom bar that cancels or closes the bundle.
 * Almost all data is read from and written to the SpecialTransportManager singleton. onCreate
 * builds the views and subscribes to bundle updates, and each update runs onBundleStateChanged,
 * which attaches or restores the panels and then calls updateOrdersView to pick the shown order,
 * set texts and possibly show the canceled or finished dialog once. Cancelling either tears the
 * bundle down at once or goes through a warning dialog and a server check, and finishes when the
 * bundle map next emits, which opens the main screen. screenState switches the bottom area between
 * the state panels and an attribute list, and map touches are forwarded only in STATE.
 */
package ru.zenrenix.taxophone.view.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.location.LocationState;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.core.push.PushMessageHandler;
import ru.zenrenix.taxophone.c.b.roadevents.RoadEventRepository;
import ru.zenrenix.taxophone.roadevent.RoadEvent;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.dialogs.CancelOrderErrorDialog;
import ru.zenrenix.taxophone.dialogs.CreateEventDialog;
import ru.zenrenix.taxophone.dialogs.EventViewDialog;
import ru.zenrenix.taxophone.dialogs.SpecialTransportCanceledDialog;
import ru.zenrenix.taxophone.dialogs.SpecialTransportCloseWarningDialog;
import ru.zenrenix.taxophone.dialogs.SpecialTransportFinishedDialog;
import ru.zenrenix.taxophone.dialogs.UnableToCancelBundleDialog;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter3;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapmarkers.CreateOrderMap2;
import ru.zenrenix.taxophone.view.view.order.model.MapCrewMarker;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.order.model.OrderEditStep;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportAttrsListView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBottomView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBundleInfoView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportCrewInfoView;

/**
 * Implements the listener interfaces of the map, its touch layer, the order pager, the bottom bar,
 * the bundle panel, the attribute list and several dialogs, so all their callbacks arrive here;
 * several of them are left empty.
 */
public class SpecialTransportBundleStatusActivity extends ExitConfirmActivity implements MapViewTouchableLayer.MapTouchListener,
        MapViewBase.MapListener, SpecialTransportCrewInfoView.OrderSelectListener,
        SpecialTransportBottomView.OnCancelListener, SpecialTransportCloseWarningDialog.Listener,
        SpecialTransportBundleInfoView.BundleListener, SpecialTransportFinishedDialog.Listener,
        CreateEventDialog.CreateEventListener, CancelOrderErrorDialog.Listener,
        MenuSpecTransportAttrsListView.Listener {

  /**
   * STATE means the crew, bundle and bottom panels are shown and map touches are forwarded; ATTRS
   * means the attribute list is shown. onAttrsClicked sets ATTRS before animating, and
   * showBottomView sets STATE back only when the return animation ends.
   */
  private enum ScreenState {
    STATE,
    ATTRS
  }

  /**
   * Order id taken from a push message, to be selected after a bundle switch finishes; zero means
   * nothing is pending, and restoreCurrentOrder sets it back to zero once the order is selected.
   */
  private long pendingOrderId;

  /**
   * Collects the timer, cancel-check and bundle subscriptions so onDestroy can drop them together;
   * crewSubscription and cancelSubscription are managed on their own.
   */
  private final io.reactivex.disposables.CompositeDisposable disposables;

  /**
   * Kept separately so handleIntentOrder can dispose it before resubscribing for another bundle,
   * and onCancelBundleResult can stop updates before tearing the bundle down.
   */
  private io.reactivex.disposables.Disposable bundleSubscription;
  /**
   * Non-null while road events are loading or loaded; subscribeToCrews returns early while it is
   * set, so callers must dispose and null it first, as onFinished and onPause do through
   * disposeCrewSubscription.
   */
  private io.reactivex.disposables.Disposable crewSubscription;
  private io.reactivex.disposables.Disposable cancelSubscription;
  /**
   * The pending five-second timer that clears the map's user-interacted flag; a new touch-down
   * disposes it so a fresh gesture keeps the flag set.
   */
  private io.reactivex.disposables.Disposable mapHideSubscription;

  /**
   * checkDialogs runs on every bundle update, so these flags limit each dialog to one showing per
   * activity instance; onDestroy resets them.
   */
  private boolean bundleCanceledDialogShown;
  private boolean bundleFinishedDialogShown;
  /**
   * Set when a push message moves the screen to another bundle, so the next bundle update rebuilds
   * the pager and selects pendingOrderId instead of only attaching panels.
   */
  private boolean bundleSwitchPending;

  private ScreenState screenState;

  private SpecialTransportBottomView bottomView;
  private SpecialTransportBundleInfoView bundleInfoView;
  private SpecialTransportCrewInfoView crewInfoView;
  private MenuSpecTransportAttrsListView attrsListView;

  private ViewGroup mainContainer;
  private ViewGroup bottomContainer;
  private ViewGroup stateContainer;
  private TextView ordersCountView;
  private View ordersButton;
  private ConstraintLayout callButton;
  private MapViewBase mapView;
  private View transparentBackground;
  private ImageView backToStateButton;
  private MapViewTouchableLayer mapTouchableLayer;

  /**
   * Uses a plain intent with no extras; everything the screen shows comes from the manager
   * singletons and the push handler.
   */
  public static void start(Context context) {
    Intent intent = new Intent(context, SpecialTransportBundleStatusActivity.class);
    context.startActivity(intent);
  }

  /**
   * Starts in STATE so map touches are forwarded from the first frame.
   */
  public SpecialTransportBundleStatusActivity() {
    disposables = new io.reactivex.disposables.CompositeDisposable();
    screenState = ScreenState.STATE;
  }

  /**
   * Tears the bundle down locally through cancelBundle, without the server access check that
   * onConfirmed runs.
   */
  @Override
  public void onAcknowledged() {
    cancelBundle();
  }

  @Override
  public void onGeocodingFinished() {

  }

  @Override
  public void onGeocodingStarted() {

  }

  /**
   * Restarts road-event loading from scratch; the dispose is required because subscribeToCrews
   * does nothing while crewSubscription is still set.
   */
  @Override
  public void onFinished() {
    disposeCrewSubscription();
    subscribeToCrews();
  }

  /**
   * Makes the pager's chosen order the bundle's current order and refreshes the status line, map
   * and info panel. An id with no match changes nothing; if several items share the id, each match
   * is applied in turn, so the last one wins.
   */
  @Override
  public void onOrderSelected(long bundleOrderId) {
    List<SpecialTransportOrder> currentOrders = SpecialTransportManager.getInstance().getCurrentItems();

    for (SpecialTransportOrder specialTransportOrder : currentOrders) {
      if (specialTransportOrder != null && specialTransportOrder.getId() == bundleOrderId) {
        SpecialTransportManager.getInstance().setBundleOrder(specialTransportOrder);

        crewInfoView.setSingleLine(true);
        crewInfoView.setStatusText(SpecialTransportOrder.getStatusText(specialTransportOrder.getState()));

        if (mapView != null) {
          mapView.onViewResumed();
        }

        if (bundleInfoView != null) {
          bundleInfoView.setSpecialTransportOrder(specialTransportOrder);
          bundleInfoView.refreshContent();
        }
      }
    }
  }

  @Override
  public void onMapMoved(MapGeoPosition position) {

  }

  /**
   * Passes expand as a method reference so the panel's own expand step runs inside the animation
   * together with its inner views.
   */
  @Override
  public void onExpandRequested(boolean isRecurringOrder) {
    ViewAnimations.animateSpecialTransportBundle(
            bundleInfoView,
            bundleInfoView.getInnerViews(),
            bundleInfoView::expand,
            isRecurringOrder
    );
  }

  @Override
  public void onPreScreenCrewsShown() {
  }

  /**
   * Because && binds tighter than ||, the warning is shown when any order is not closable, or when
   * a bundle exists and is new. Example: every order closable and the bundle not new leads
   * straight to cancelBundle, skipping the server check in onConfirmed.
   */
  @Override
  public void onCancel() {
    SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();
    OrderBundle bundle = specialTransportManager.getCurrentBundle();

    if (!canCloseAllOrders() || bundle != null && bundle.isNew()) {
      SpecialTransportCloseWarningDialog dialog = new SpecialTransportCloseWarningDialog();
      dialog.setListener(this);
      dialog.show(obtainFragmentManager(), "CANCEL_BUNDLE_CONFIRMATION_DIALOG_TAG");
    } else {
      cancelBundle();
    }
  }

  /**
   * Server-side cancel path: waits for the access check, and only if it yields true loads the
   * items of the bundle by its id, which onCancelBundleResult treats as success only when empty. A
   * false result is dropped by the filter and nothing further happens; an error in either step
   * shows the cancel-error dialog and is logged.
   */
  @Override
  public void onConfirmed() {
    SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();

    io.reactivex.disposables.Disposable disposable = specialTransportManager.observeAccessCheck()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            // continue only when access is granted
            .filter(accessGranted -> accessGranted)
            .flatMap(pollSpecialTransportOrder -> specialTransportManager.observeBundleItemsById(specialTransportManager.getBundleId()).toMaybe().subscribeOn(io.reactivex.schedulers.Schedulers.io()))
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::onCancelBundleResult, this::showCancelError);

    disposables.add(disposable);
  }

  /**
   * Replays one tap to the map as a DOWN followed by an UP on the same event object, so the map
   * sees a full press and release. It goes through dispatchMapTouch, so it skips the screenState
   * check and the hide timer in onMapTouch.
   */
  @Override
  public void onTap(MotionEvent customMotionEvent) {
    customMotionEvent.setAction(MotionEvent.ACTION_DOWN);
    dispatchMapTouch(customMotionEvent);

    customMotionEvent.setAction(MotionEvent.ACTION_UP);
    dispatchMapTouch(customMotionEvent);
  }

  /**
   * Touches reach the map only in STATE. A DOWN cancels any pending hide timer and marks the map
   * as touched by the user; an UP starts a new five-second timer, overwriting mapHideSubscription,
   * after which the flag is cleared.
   */
  @Override
  public void onMapTouch(MotionEvent motionEvent) {
    if (screenState == ScreenState.STATE) {
      ViewGroup mapContainer = findViewById(R.id.map_container);
      mapContainer.dispatchTouchEvent(motionEvent);

      if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
        if (mapHideSubscription != null && !mapHideSubscription.isDisposed()) {
          mapHideSubscription.dispose();
        }

        if (mapView != null) mapView.setUserInteracted(true);
      } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
        scheduleMapHide();
      }
    }
  }

  @Override
  public void onSelectionRequested(OrderEditStep orderEditStep) {

  }

  /**
   * The state changes before the animation starts, so map touches stop being forwarded at once;
   * the end callback then puts the attribute list into the bottom container.
   */
  @Override
  public void onAttrsClicked() {
    screenState = ScreenState.ATTRS;

    ViewAnimations.animateCrewGroupsIn(
            backToStateButton,
            transparentBackground,
            bottomContainer,
            mainContainer,
            stateContainer,
            createShowOrdersAction()
    );
  }

  @Override
  public void onMarkerClicked(MapCrewMarker mapCrewMarker) {
    // Only markers of type -105 open the road-event dialog, and only while road events are in use;
    // every other marker is ignored.
    if (mapCrewMarker != null && mapCrewMarker.getMarkerType() == -105 && RoadEventRepository.getInstance().isRoadEventsUsed()) {
      showRoadEventDialog(mapCrewMarker);
    }
  }

  @Override
  public void onCollapseRequested() {
    // Passes the attribute view height and the initial panel height so the delayed animation can
    // size the panel while collapse runs as its callback.
    ViewAnimations.animateSpecialTransportBundleWithDelay(
            bundleInfoView,
            bundleInfoView.getInnerViews(),
            bundleInfoView::collapse,
            bundleInfoView.getAttrViewHeight(),
            bundleInfoView.getViewInitialHeight()
    );
  }

  /**
   * Reverses onAttrsClicked; screenState returns to STATE only when showBottomView runs at the end
   * of the animation, so map touches stay ignored until then.
   */
  @Override
  public void onFooterClicked() {
    ViewAnimations.animateCrewGroupsOut(
            backToStateButton,
            transparentBackground,
            bottomContainer,
            mainContainer,
            stateContainer,
            createShowStateAction()
    );
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without bundle history, only the error dialog is shown, and none of the views are set up.
    // onResume and onDestroy then leave the views and the map alone (they stay null).
    if (!isBundlesHistoryAvailable()) {
      showTransportNotAvailable();
      return;
    }

    setMode(MenuActivity.MenuMode.SELECT_CREW_ACTIVITY);
    setupLayout(R.layout.activity_special_transport_status);

    // findViews must come first, since every init call below dereferences the fields it fills; the
    // three panels are not built here but on the first bundle update through attachFragments.
    findViews();
    initCallIcon();
    initMap();
    initOrdersButton();
    initBackButton();
    initCallButton();
    subscribeToBundles();
    initAttrsList();
    initTransparentBackground();
  }

  @Override
  public void onAddressUpdated() {
    // Do nothing
  }

  @Override
  public void onBackPressed() {
    // The callback is stored before the base class handles the press; when it runs it resets the
    // special-transport state and the order draft.
    onExitCallback = () -> {
      SpecialTransportManager.getInstance().reset();
      OrderManager.getInstance().resetDraft();
    };
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // clear disposes every collected subscription but keeps the composite usable. On the
    // not-available path mapView is null, so the map release is skipped.
    disposables.clear();
    if (mapView != null) mapView.releaseResources();

    mapView = null;
    bottomView = null;
    bundleInfoView = null;
    crewInfoView = null;

    bundleCanceledDialogShown = false;
    bundleFinishedDialogShown = false;

    // Drops Glide's in-memory image cache after the map and panels are released.
    com.bumptech.glide.Glide.get(this).clearMemory();
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // A push delivered to the running screen is checked again for bundle history before its ids
    // are applied.
    if (!isBundlesHistoryAvailable()) {
      showTransportNotAvailable();
    } else {
      handleIntentOrder();
    }
  }

  @Override
  protected void onPause() {
    // The map is hidden and road-event loading dropped while paused; onResume restarts loading and
    // shows the map again after a one-second delay.
    hideMap();
    disposeCrewSubscription();

    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (ordersButton == null) return; // onCreate stopped at the not-available dialog
    updateOrdersBadge();
    subscribeToCrews();
    // Shows the map one second after resume, undoing hideMap from onPause.
    scheduleAutoRefresh();
  }

  @Override
  public void onClose() {
    // Only waits for the next bundle-map emission, which opens the main screen through
    // onBundleCancelled.
    subscribeToCancel();
  }

  @Override
  public void onLongPress(MotionEvent motionEvent) {
    // Long press creates a road event at the pressed map point; the touch layer is also set
    // long-pressable only when road events are in use.
    if (mapView != null && RoadEventRepository.getInstance().isRoadEventsUsed()) {
      MapGeoPosition geoPoint = mapView.toGeoPoint(
              motionEvent.getX(), motionEvent.getY()
      );

      CreateEventDialog createRoadEventDialog = new CreateEventDialog();
      createRoadEventDialog.setListener(this);
      createRoadEventDialog.setPoint(geoPoint);
      createRoadEventDialog.showSafely(obtainFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
    }
  }

  private void initCrewInfoView() {
    // setOrders must come before setupPager so the pager is built from the manager's current
    // items.
    crewInfoView = new SpecialTransportCrewInfoView(this);
    crewInfoView.setListener(this);
    crewInfoView.setOrders(SpecialTransportManager.getInstance().getCurrentItems());
    crewInfoView.setupPager();
  }

  private void handleIntentOrder() {
    PushMessageHandler messageHandler = PushMessageHandler.getInstance();
    SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();

    // Both ids come from the push handler and both must be non-empty; otherwise the method does
    // nothing and leaves them in place.
    String orderId = messageHandler.getOrderId();
    String bundleId = messageHandler.getOrderBundleId();

    if (!TextUtils.isEmpty(bundleId)
            && !TextUtils.isEmpty(orderId)) {

      // Cleared right away so the same push is not applied again by a later intent.
      messageHandler.setOrderId(null);
      messageHandler.setBundleId(null);

      long orderIdLong = -1;
      long bundleIdLong = -1;

      // -1 marks a failed parse. pendingOrderId is set only when both ids parse, because it
      // follows the bundle parse; a bad id is logged and the push is dropped.
      try {
        orderIdLong = Long.parseLong(orderId);
        bundleIdLong = Long.parseLong(bundleId);
        pendingOrderId = orderIdLong;
      } catch (NumberFormatException e) {
        Logger.getInstance().logException(e);
      }

      if (orderIdLong != -1 && bundleIdLong != -1) {
        // Another bundle: find it among the known bundles and switch to it. An unknown bundle id,
        // or an empty or null map, leaves the screen on its current bundle.
        if (specialTransportManager.getBundleId() != bundleIdLong) {
          Map<OrderBundle, List<SpecialTransportOrder>> bundlesMap =
                  specialTransportManager.getBundleMap();

          if (bundlesMap == null
                  || bundlesMap.isEmpty()) {
            return;
          }

          for (OrderBundle orderBundle : bundlesMap.keySet()) {
            if (orderBundle != null
                    && orderBundle.getId() == bundleIdLong) {

              // The old stream is dropped first so its updates cannot redraw the panels for the
              // previous bundle while the new one loads.
              if (bundleSubscription != null) {
                bundleSubscription.dispose();
                bundleSubscription = null;
              }

              // Raised before resubscribing so the first update of the new bundle goes through
              // restoreCurrentOrder and selects pendingOrderId.
              bundleSwitchPending = true;

              specialTransportManager.setBundleId(orderBundle.getId());
              specialTransportManager.setCurrentBundle(orderBundle);

              subscribeToBundles();
              return;
            }
          }
        } else {
          // Same bundle: the pager jumps straight to the pushed order, unless it is already the
          // current one or no order is current.
          SpecialTransportOrder specialTransportOrder = specialTransportManager.getBundleOrder();

          if (specialTransportOrder != null
                  && specialTransportOrder.getId() != orderIdLong) {
            crewInfoView.selectOrder(orderIdLong);
          }
        }
      }
    }
  }

  private PropertyAnimator.EndCallback createShowOrdersAction() {
    return SpecialTransportBundleStatusActivity.this::showAttributes;
  }

  private PropertyAnimator.EndCallback createShowStateAction() {
    return SpecialTransportBundleStatusActivity.this::showBottomView;
  }

  /**
   * Sends the event straight to the map container with no state check, unlike onMapTouch.
   */
  private void dispatchMapTouch(MotionEvent customMotionEvent) {
    ViewGroup mapContainer = findViewById(R.id.map_container);
    mapContainer.dispatchTouchEvent(customMotionEvent);
  }

  /**
   * Each panel is created lazily and added only while its container has no first child, so calling
   * this on every bundle update adds each panel at most once.
   */
  private void attachFragments() {
    if (bottomView == null) {
      initBottomView();
    }

    if (bottomContainer != null
            && bottomContainer.getChildAt(0) == null) {
      addToContainer(R.id.select_crew_activity_bottom_container, bottomView);
    }

    if (crewInfoView == null) {
      initCrewInfoView();
    }

    if (mainContainer != null
            && mainContainer.getChildAt(0) == null) {
      addToContainer(R.id.select_crew_activity_main_container, crewInfoView);
    }

    if (bundleInfoView == null) {
      initBundleInfoView();
    }

    if (stateContainer != null
            && stateContainer.getChildAt(0) == null) {
      addToContainer(R.id.select_crew_activity_state_container, bundleInfoView);
    }
  }

  private void scheduleMapHide() {
    // Stored in the field so the next touch-down can cancel it, and also added to the composite so
    // onDestroy drops it.
    mapHideSubscription = io.reactivex.Completable.timer(5, TimeUnit.SECONDS)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::resetUserInteracted);

    disposables.add(mapHideSubscription);
  }

  private void resetUserInteracted() throws Exception {
    if (mapView != null) mapView.setUserInteracted(false);
  }

  /**
   * True when the list is empty or every non-null order is canceled; null entries are skipped.
   * Example: [canceled, null] gives true, [canceled, active] gives false.
   */
  private boolean canCancelAllOrders() {
    List<SpecialTransportOrder> currentOrders = SpecialTransportManager.getInstance().getCurrentItems();

    if (currentOrders.isEmpty()) {
      return true;
    }

    for (SpecialTransportOrder specialTransportOrder : currentOrders) {
      if (specialTransportOrder != null && !specialTransportOrder.isCanceled()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Same rule as canCancelAllOrders but on isClosable; it picks the close or cancel label and
   * decides whether onCancel warns.
   */
  private boolean canCloseAllOrders() {
    List<SpecialTransportOrder> currentOrders = SpecialTransportManager.getInstance().getCurrentItems();

    if (currentOrders.isEmpty()) {
      return true;
    }

    for (SpecialTransportOrder specialTransportOrder : currentOrders) {
      if (specialTransportOrder != null && !specialTransportOrder.isClosable()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Same rule on isFinished; an empty list also counts as all finished.
   */
  private boolean allOrdersFinished() {
    List<SpecialTransportOrder> currentOrders = SpecialTransportManager.getInstance().getCurrentItems();

    if (currentOrders.isEmpty()) {
      return true;
    }

    for (SpecialTransportOrder specialTransportOrder : currentOrders) {
      if (specialTransportOrder != null && !specialTransportOrder.isFinished()) {
        return false;
      }
    }

    return true;
  }

  private void showBundleCanceledDialog() {
    // The flag is set before showing, so an update arriving while the dialog opens cannot show a
    // second one.
    bundleCanceledDialogShown = true;
    SpecialTransportCanceledDialog dialog = new SpecialTransportCanceledDialog();
    dialog.setListener(this);
    dialog.show(obtainFragmentManager(), "BUNDLE_CANCELED_DIALOG_TAG");
  }

  private void showBundleFinishedDialog() {
    bundleFinishedDialogShown = true;
    SpecialTransportFinishedDialog specialTransportFinishedDialog = new SpecialTransportFinishedDialog();
    specialTransportFinishedDialog.setListener(this);
    specialTransportFinishedDialog.show(obtainFragmentManager(), "BUNDLE_FINISHED_DIALOG_TAG");
  }

  private void showTransportNotAvailable() {
    CancelOrderErrorDialog dialog = new CancelOrderErrorDialog();
    dialog.setListener(this);
    // Shown when there is no bundle history; showSafely is given the activity along with the
    // fragment manager.
    dialog.showSafely(obtainFragmentManager(), "TRANSPORT_NOT_AVAILABLE_DIALOG_TAG", this);
  }

  private void subscribeToBundles() {
    SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();

    // Each bundle-list emission polls the bundle items, and each poll result loads the bundle map,
    // which runs onBundleUpdated on the main thread. Only while the manager has no bundle location
    // does the chain go on to load the time for the saved order and refresh the info panel. retry
    // resubscribes the whole upstream, including the bundle list; once the retries are used up,
    // the error is logged and the stream ends.
    bundleSubscription = specialTransportManager.observeBundleList()
            .toFlowable()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .flatMap(tmp -> specialTransportManager.pollBundleItems())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            // A poll that keeps failing gives up after three retries instead of looping at once.
            .retry(3)
            .flatMap(tmp -> specialTransportManager.observeBundleMap().toFlowable().subscribeOn(io.reactivex.schedulers.Schedulers.io()))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnNext(this::onBundleUpdated)
            .filter(tmp -> specialTransportManager.getBundleLocation() == null)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.schedulers.Schedulers.io())
            .flatMapSingle(tmp -> PreOrderTime.getInstance().observeTimeForSavedOrder())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::onOrderInfoUpdated, Logger.getInstance()::logException);

    disposables.add(bundleSubscription);
  }

  private void subscribeToCrews() {
    // Needs an auth token, road events in use and no existing subscription; if any check fails
    // nothing is loaded.
    if (!AuthRepository.getInstance().hasToken()) {
      return;
    }

    RoadEventRepository roadEventRepository = RoadEventRepository.getInstance();

    if (!roadEventRepository.isRoadEventsUsed()) {
      return;
    }

    if (crewSubscription != null) {
      return;
    }

    // Loads the event types and discards their value, then loads the events; success enables road
    // events and refreshes the map, and failure is only logged.
    crewSubscription = roadEventRepository.loadEventTypes()
            .ignoreElement()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .andThen(roadEventRepository.loadEvents())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::onCrewsLoaded, Logger.getInstance()::logException);
  }

  private void disposeCrewSubscription() {
    if (crewSubscription != null) {
      crewSubscription.dispose();
      crewSubscription = null;
    }
  }

  private void subscribeToCancel() {
    // The first emission or error disposes this subscription. A second call overwrites the field,
    // so only the latest subscription is reachable from it.
    cancelSubscription = SpecialTransportManager
            .getInstance()
            .observeBundleMap()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::onBundleCancelled, this::onCancelError);
  }

  private void updateOrdersBadge() {
    // Counts regular orders plus bundles; zero hides the button and clears its text.
    if (getActiveOrdersCount() > 0) {
      ordersButton.setVisibility(View.VISIBLE);
      ordersCountView.setText(String.valueOf(getActiveOrdersCount()));
    } else {
      ordersButton.setVisibility(View.GONE);
      ordersCountView.setText(null);
    }
  }

  private void scheduleAutoRefresh() {
    io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.timer(1000, TimeUnit.MILLISECONDS)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::showMap, Logger.getInstance()::logException);

    disposables.add(disposable);
  }

  private void showMap() throws Exception {
    if (mapView != null) {
      mapView.setMapVisible(true);
    }
  }

  private void hideMap() {
    if (mapView != null) {
      mapView.setMapVisible(false);
    }
  }

  /**
   * Picks the shown order: the manager's current order, otherwise the first order of the current
   * bundle, which is then stored back as current. Example: no current order and the bundle has
   * orders [A, B] makes A current and shows A.
   */
  private void updateOrdersView() {
    SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();
    SpecialTransportOrder currentBundleOrder = specialTransportManager.getBundleOrder();

    if (currentBundleOrder == null) {
      OrderBundle bundle = specialTransportManager.getCurrentBundle();
      List<SpecialTransportOrder> orders = specialTransportManager.getBundleMap().get(bundle);

      if (orders != null && !orders.isEmpty()) {
        currentBundleOrder = orders.get(0);
        specialTransportManager.setBundleOrder(currentBundleOrder);
      }
    }

    bundleInfoView.setCurrentBundle(specialTransportManager.getCurrentBundle());
    bundleInfoView.setSpecialTransportOrder(currentBundleOrder);
    bundleInfoView.refreshContent();

    if (mapView != null) {
      mapView.onViewResumed();
    }

    List<SpecialTransportOrder> currentItems = specialTransportManager.getCurrentItems();
    crewInfoView.setOrders(currentItems);

    // No order: the crew block is hidden, a NEW bundle gets the status text for a null state, and
    // the button offers a bundle cancel.
    if (currentBundleOrder == null) {
      Logger.getInstance().debug(getClass(), "currentOrder == null");

      crewInfoView.setSingleLine(false);
      crewInfoView.setCrewVisible(false);

      if (specialTransportManager.getCurrentBundle().getState()
              == OrderBundle.State.NEW) {
        crewInfoView.setStatusText(SpecialTransportOrder.getStatusText(null));
      }

      checkDialogs();
      bottomView.setButtonText(R.string.special_transport_cancel_bundle);

      return;
    }

    // Dialogs are checked before the state test, so they still appear for an order whose state is
    // empty.
    checkDialogs();

    String state = currentBundleOrder.getState();

    // An empty state returns here, leaving the crew block and button label as the previous update
    // set them.
    if (TextUtils.isEmpty(state)) {
      return;
    }

    Logger.getInstance().debug(getClass(), state);

    crewInfoView.setSingleLine(true);
    crewInfoView.setCrewVisible(true);

    crewInfoView.setStatusText(SpecialTransportOrder.getStatusText(state));
    crewInfoView.refreshContent();

    // The button closes the bundle when every order is closable, and otherwise cancels it.
    if (canCloseAllOrders()) {
      bottomView.setButtonText(R.string.special_transport_close_bundle);
    } else {
      bottomView.setButtonText(R.string.special_transport_cancel_bundle);
    }
  }

  private void initOrdersButton() {
    Drawable ordersDrawable = ResourceUtils.getTintedDrawable(R.drawable.ic_orders,
            R.color.map_buttons_color);
    ((ImageView) findViewById(R.id.orders_img)).setImageDrawable(ordersDrawable);

    // Opens the orders list and finishes this screen.
    findViewById(R.id.orders_clickable).setOnClickListener(this::onOrdersClick);
  }

  private void initCallIcon() {
    Drawable phoneDrawable = ResourceUtils.getTintedDrawable(R.drawable.icon_phone,
            R.color.map_buttons_color);
    ((ImageView) findViewById(R.id.call_button_image)).setImageDrawable(phoneDrawable);

    // hasCrewName checks the crew's phone and hasCrewPhone checks the office phone; the button
    // shows if either is set.
    callButton.setVisibility(hasCrewPhone() || hasCrewName() ? View.VISIBLE : View.GONE);
  }

  @SuppressLint("ClickableViewAccessibility")
  private void initTransparentBackground() {
    transparentBackground.setOnClickListener(this::onTransparentClick);
  }

  /**
   * Places the button on the top edge of a box 80% of the screen high and centred vertically.
   * Example: a 2000 px screen gives a 1600 px box, a top margin of 200, and with an 80 px image a
   * final margin of 160.
   */
  private void initBackButton() {
    int height = ScreenUtils.getScreenHeight();

    int rectMaxHeight = (int) (0.8 * height);
    int topMarginMaxValue = (height - rectMaxHeight) / 2;
    int imageSize = ViewAnimations.measureHeight(backToStateButton);

    ViewGroup.MarginLayoutParams params =
            (ViewGroup.MarginLayoutParams) backToStateButton.getLayoutParams();

    if (params != null) {
      params.topMargin = topMarginMaxValue - imageSize / 2;
      backToStateButton.setLayoutParams(params);
      backToStateButton.requestLayout();
    }

    backToStateButton.setOnClickListener(this::onBackClick);
  }

  private void initCallButton() {
    findViewById(R.id.call_button_clickable).setOnClickListener(this::onCallClick);
  }

  private void initMap() {
    // The map can be null; the touch layer is set up either way and the map-dependent steps are
    // skipped.
    mapView = new CreateOrderMap2().createMapView(this, this);

    if (mapView != null) {
      addToContainer(R.id.map_container, mapView);
    }

    mapTouchableLayer.setListener(this);
    mapTouchableLayer.setMapUserInteractionEnabled(true);

    boolean isRoadEventsUsed = RoadEventRepository.getInstance().isRoadEventsUsed();
    mapTouchableLayer.setLongPressable(isRoadEventsUsed);

    if (mapView != null) mapView.setShouldUseCoordinatesCorrection(true);
  }

  private void initBottomView() {
    // ORDER display type with this activity as the cancel listener; updateIcon is called after the
    // type is set.
    bottomView = new SpecialTransportBottomView(this);
    bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ORDER);
    bottomView.setListener(this);
    bottomView.updateIcon();
  }

  private void initBundleInfoView() {
    bundleInfoView = new SpecialTransportBundleInfoView(this);
    bundleInfoView.setListener(this);
  }

  private void initAttrsList() {
    attrsListView = new MenuSpecTransportAttrsListView(this);
    // STATUS mode with this activity as listener; the view is only shown when onAttrsClicked's
    // animation ends.
    attrsListView.setDisplayMode(RequirementsAdapter3.Mode.STATUS);
    attrsListView.setListener(this);
  }

  private void findViews() {
    mainContainer = findViewById(R.id.select_crew_activity_main_container);
    bottomContainer = findViewById(R.id.select_crew_activity_bottom_container);
    stateContainer = findViewById(R.id.select_crew_activity_state_container);
    ordersCountView = findViewById(R.id.orders_count);
    ordersButton = findViewById(R.id.orders_button);
    callButton = findViewById(R.id.call_button);
    mapTouchableLayer = findViewById(R.id.map_touchable_layer);
    transparentBackground = findViewById(R.id.transparent_black_background);
    backToStateButton = findViewById(R.id.back_to_state);
  }

  private void showRoadEventDialog(MapCrewMarker mapCrewMarker) {
    // An object id of -1 means the marker has no event. A dialog opens for each event whose id
    // matches, so duplicate ids would open several.
    if (mapCrewMarker == null || mapCrewMarker.getObjectId() == -1) {
      return;
    }

    List<RoadEvent> events = RoadEventRepository.getInstance().getEvents();

    if (events.isEmpty()) {
      return;
    }

    for (RoadEvent roadEvent : events) {
      if (roadEvent != null && roadEvent.getId() == mapCrewMarker.getObjectId()) {
        EventViewDialog dialog = new EventViewDialog();
        dialog.setEvent(roadEvent);
        dialog.showSafely(obtainFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
      }
    }
  }

  private void showAttributes() {
    showContent(bottomContainer.getId(), attrsListView);
  }

  private int getActiveOrdersCount() {
    // Used both to decide whether the badge shows and as its number.
    return OrderManager.getInstance().getOrderCount() + SpecialTransportManager.getInstance().getBundleCount();
  }

  /**
   * Shows the unable-to-cancel dialog and logs the cause; onCancelBundleResult also passes a bare
   * IOException when items remain.
   */
  private void showCancelError(Throwable throwable) {
    UnableToCancelBundleDialog dialog = new UnableToCancelBundleDialog();
    dialog.show(obtainFragmentManager(), "CANCEL_BUNDLE_ERROR_DIALOG_TAG");

    Logger.getInstance().logException(throwable);
  }

  private void onBundleStateChanged() {
    // In ATTRS the panels are not touched, but updateOrdersView still runs; in STATE a pending
    // switch is cleared before restoring so only one update restores.
    if (screenState == ScreenState.STATE) {
      if (bundleSwitchPending) {
        bundleSwitchPending = false;
        restoreCurrentOrder();
      } else {
        attachFragments();
      }
    }

    updateOrdersView();
  }

  private void onBackClick(View view) {
    onFooterClicked();
  }

  private void onTransparentClick(View view) {
    // Acts only while the dark overlay is visible, so taps on a hidden overlay do nothing.
    if (transparentBackground.getVisibility() == View.VISIBLE) {
      onFooterClicked();
    }
  }

  private void onCallClick(View view) {
    // Tries in order: a callback request when the crew is online and the order has one, then
    // dialing the crew's phone, then the office phone. After a request the button stays disabled
    // until the ten-second timer or a dial on error re-enables it.
    if (isCrewCallable()) {
      requestCrew();
    } else if (hasCrewName()) {
      PhoneUtils.call(
              this,
              getCrewName()
      );
    } else if (hasCrewPhone()) {
      PhoneUtils.call(
              this,
              OfficeInfoRepository.getInstance().getOfficePhone()
      );
    }

    if (isCrewCallable()) {
      callButton.setEnabled(false);
      scheduleCrewRefresh();
    }
  }

  private void onOrdersClick(View view) {
    // Replaces this screen with the orders list instead of stacking it.
    OrdersActivity.start(this);
    finish();
  }

  private void showCallRequestSent() throws Exception {
    Toast.makeText(
            this,
            R.string.select_crew_activity_call_request_send,
            Toast.LENGTH_SHORT
    ).show();
  }

  private void showBottomView() {
    // STATE is set after the bottom bar is back, ending the ATTRS period started by
    // onAttrsClicked.
    showContent(bottomContainer.getId(), bottomView);
    screenState = ScreenState.STATE;
  }

  private boolean isCrewCallable() {
    // Needs the crew to be online and the current order to have a crew.
    return OrderManager.getInstance().isCrewOnline()
            && getCurrentCrew() != null;
  }

  private void checkDialogs() {
    SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();

    // The canceled dialog takes precedence over the finished one, and neither shows for a new
    // bundle. The finished dialog also needs the bottom bar not marked cancelled. Example: a
    // non-new bundle whose list is empty counts as all canceled, so the canceled dialog shows
    // once.
    if (canCancelAllOrders()
            && !specialTransportManager.getCurrentBundle().isNew()
            && !bundleCanceledDialogShown) {
      showBundleCanceledDialog();
    } else if (allOrdersFinished()
            && !specialTransportManager.getCurrentBundle().isNew()
            && !bottomView.wasCancelled()
            && !bundleFinishedDialogShown) {
      showBundleFinishedDialog();
    }
  }

  /**
   * The map argument is not read; everything is taken again from the manager.
   */
  private void onBundleUpdated(Map<OrderBundle, List<SpecialTransportOrder>> bundleListMap) throws Exception {
    onBundleStateChanged();
  }

  private void onOrderInfoUpdated(TimeZoneInfo timeZoneInfo) throws Exception {
    // Only a non-null time result refreshes the info panel, and only if the panel exists.
    if (timeZoneInfo != null) {
      if (bundleInfoView != null) {
        bundleInfoView.refreshContent();
      }
    }
  }

  private boolean hasCrewName() {
    return !TextUtils.isEmpty(getCrewName());
  }

  private boolean hasCrewPhone() {
    return !TextUtils.isEmpty(OfficeInfoRepository.getInstance().getOfficePhone());
  }

  /**
   * Returns null when no order is current.
   */
  private Crew getCurrentCrew() {
    SpecialTransportOrder specialTransportOrder =
            SpecialTransportManager.getInstance().getBundleOrder();

    if (specialTransportOrder == null) {
      return null;
    }

    return specialTransportOrder.getCrew();
  }

  private String getCrewName() {
    Crew crew = getCurrentCrew();

    if (crew == null) {
      return null;
    }

    // Returns the crew's phone, not a name; null when there is no crew.
    return crew.getPhone();
  }

  private void requestCrew() {
    // On success a toast confirms the request; on failure onCallError falls back to dialing.
    io.reactivex.disposables.Disposable disposable = SpecialTransportManager.getInstance().submitBundleAsync()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::showCallRequestSent, this::onCallError);

    disposables.add(disposable);
  }

  private void onCallError(Throwable throwable) throws Exception {
    String phoneNumber;

    // Falls back to the crew's phone, then the office phone; the button is re-enabled only when a
    // number is dialed, otherwise it waits for the timer.
    if (!TextUtils.isEmpty(getCrewName())) {
      phoneNumber = getCrewName();
      PhoneUtils.call(this, phoneNumber);
      enableCallButton();
    } else if (!TextUtils.isEmpty(
            OfficeInfoRepository.getInstance().getOfficePhone())) {
      phoneNumber = OfficeInfoRepository.getInstance().getOfficePhone();
      PhoneUtils.call(this, phoneNumber);
      enableCallButton();
    }

    Logger.getInstance().logException(throwable);
  }

  private void enableCallButton() {
    callButton.setEnabled(true);
  }

  private void scheduleCrewRefresh() {
    // Re-enables the call button ten seconds after a callback request.
    io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.timer(10, TimeUnit.SECONDS)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::enableCallButton);

    disposables.add(disposable);
  }

  /**
   * The list is not read; success marks road events as enabled and redraws the map.
   */
  private void onCrewsLoaded(List eventTypes) throws Exception {
    RoadEventRepository.getInstance().setEnabled(true);

    if (mapView != null) {
      mapView.onViewResumed();
    }
  }

  private void onCancelError(Throwable throwable) throws Exception {
    // Only drops the subscription; the screen stays open.
    cancelSubscription.dispose();
  }

  private void onBundleCancelled(Map<OrderBundle, List<SpecialTransportOrder>> bundleListMap) throws Exception {
    // The bundle map emitting after a cancel leads to the main screen, and this screen finishes.
    cancelSubscription.dispose();
    MainActivity.start3(this);
    finish();
  }

  /**
   * Local teardown: removes the current bundle, resets the special-transport, crew-type, draft and
   * location state, then waits on the bundle map to leave for the main screen.
   */
  private void cancelBundle() {
    SpecialTransportManager.getInstance().removeCurrentBundle();

    SpecialTransportManager.getInstance().reset();
    CrewTypeManager.getInstance().flush();
    SpecialTransportManager.getInstance().setActive(true);

    OrderManager.getInstance().resetDraft();
    LocationState.getInstance().resetLocationTime();
    LocationState.getInstance().setLocation(null);

    subscribeToCancel();
  }

  private void onCancelBundleResult(List<SpecialTransportOrder> orders) {
    // Any remaining items mean the cancel did not go through, so an error dialog is shown with a
    // generic IOException.
    if (!orders.isEmpty()) {
      showCancelError(new IOException());
      return;
    }

    SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();
    SpecialTransportOrder currentBundleOrder = specialTransportManager.getBundleOrder();

    if (currentBundleOrder != null) {
      // The current order is marked aborted and redrawn before teardown so the panels show the
      // final state.
      currentBundleOrder.setState("aborted");
    }

    updateOrdersView();
    // Stops bundle updates before cancelBundle clears the manager, so later emissions no longer
    // reach the panels.
    bundleSubscription.dispose();

    cancelBundle();
  }

  private void restoreCurrentOrder() {
    SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();

    // Rebuilds the bottom bar and pager for the new bundle before choosing an order.
    bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ORDER);
    bottomView.updateIcon();

    crewInfoView.setOrders(specialTransportManager.getCurrentItems());
    crewInfoView.setupPager();

    List<SpecialTransportOrder> ordersList =
            specialTransportManager.getBundleMap()
                    .get(specialTransportManager.getCurrentBundle());

    if (ordersList != null
            && !ordersList.isEmpty()) {
      // A pending push order is selected only if it belongs to the new bundle; if it is not found,
      // pendingOrderId stays set and only the info panel is refreshed. With nothing pending, the
      // first order becomes current.
      if (pendingOrderId != 0) {
        boolean specialTransportOrderFound = false;

        for (SpecialTransportOrder order : ordersList) {
          if (order != null
                  && order.getId() == pendingOrderId) {

            specialTransportOrderFound = true;
            specialTransportManager.setBundleOrder(order);

            crewInfoView.setSingleLine(true);
            crewInfoView.setStatusText(SpecialTransportOrder.getStatusText(order.getState()));

            crewInfoView.selectOrder(pendingOrderId);
            pendingOrderId = 0;
            break;
          }
        }

        if (!specialTransportOrderFound) {
          bundleInfoView.setCurrentBundle(specialTransportManager.getCurrentBundle());
          bundleInfoView.refreshContent();
          return;
        }
      } else {
        specialTransportManager.setBundleOrder(ordersList.get(0));
        crewInfoView.setSingleLine(true);
        crewInfoView.setStatusText(SpecialTransportOrder.getStatusText(ordersList.get(0).getState()));
      }
    }

    // The info panel always ends up showing the current bundle, even when its order list is null
    // or empty.
    bundleInfoView.setCurrentBundle(specialTransportManager.getCurrentBundle());
    bundleInfoView.refreshContent();
  }
}
