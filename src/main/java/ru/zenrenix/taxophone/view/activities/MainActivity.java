package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.location.LocationState;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.utils.animation.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.view.main_menu.MainActivityMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapmarkers.CreateOrderMap;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.order.model.MapCrewMarker;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.order.model.OrderSelectionState;

/**
 * The main screen: the map with the pickup pin and the order form (MainActivityMenuView) over it.
 * The form calls this screen through its MenuListener; placing the order runs the validation
 * dialogs of OrderValidationActivity, creates the order and opens SelectCrewActivity.
 */
public class MainActivity extends RestartActivity implements MainActivityMenuView.MenuListener,
        MapViewBase.MapListener, MapViewTouchableLayer.MapTouchListener {

    /**
     * What the screen shows when it comes back; set by other screens through
     * orders.OrderManager.setDisplayType.
     */
    public enum DisplayType {
        /**
         * The only value; a null type means there is nothing to restore.
         */
        MENU_VIEW
    }

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Kept apart from disposables because it lives only from onResume to onPause.
     */
    private Disposable crewsSubscription;

    private MainActivityMenuView menuView;
    private MapViewBase mapView;
    private ViewGroup mapContainer;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
    }

    /**
     * Goes back to the main screen already in the task, if there is one, keeping it as it is.
     */
    public static void start3(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // Together these flags clear the screens above the existing instance and hand it the
        // intent, instead of creating the screen again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * A new main screen in a new task, with nothing behind it.
     */
    public static void startFresh(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TASK takes effect only with NEW_TASK; together they empty the task before the
        // screen starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Like startFresh; used after a change (language, accepted policy) that the screen must be
     * built again for.
     */
    public static void relaunch(Activity activity) {
        startFresh(activity);
    }

    /**
     * Creates the main screen in the task again, closing everything above it.
     */
    public static void restart(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // Without SINGLE_TOP, the existing instance is finished and created anew.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMode(MenuActivity.MenuMode.MAIN_ACTIVITY);
        setupLayout(R.layout.activity_main);

        // The form comes first, so map callbacks always find it.
        setupMenu();
        setupMap();
        setupTouchLayer();
    }

    private void setupMap() {
        mapContainer = findViewById(R.id.map_container);
        mapView = new CreateOrderMap().createMapView(this, this);
        // No map view means no map source; the form works without a map.
        if (mapView != null) {
            addToContainer(R.id.map_container, mapView);
        }
    }

    private void setupTouchLayer() {
        MapViewTouchableLayer touchableLayer = findViewById(R.id.map_touchable_layer);
        touchableLayer.setListener(this);
        touchableLayer.setMapUserInteractionEnabled(true);
        // Map gestures pass through the layer, and long presses are not reported.
        touchableLayer.setLongPressable(false);
    }

    private void setupMenu() {
        menuView = new MainActivityMenuView(this);
        menuView.setListener(this);
        addToContainer(R.id.main_menu_container, menuView);
        // The form's animations size it against the room that its container's parent gives.
        ((View) findViewById(R.id.main_menu_container).getParent()).addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> ViewAnimations.setAnimationDuration(bottom - top));
        // The next updateView measures the form before showing it.
        menuView.setNeedToMeasureView(true);
        menuView.updateView();
    }

    /**
     * Checks the addresses, then answers the validation questions, then creates the order.
     */
    private void placeOrder() {
        // Each step answers through its callback; a false answer at either step stops here with
        // nothing more from this screen.
        checkAddresses(addressesOk -> {
            if (addressesOk) {
                validateOrder(orderOk -> {
                    if (orderOk) {
                        createOrder();
                    }
                });
            }
        });
    }

    private void createOrder() {
        // Created on io; the result and errors come back on the main thread because both update
        // views.
        disposables.add(OrderManager.getInstance().createOrderRx()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderCreated, this::onOrderCreationError));
    }

    private void onOrderCreated(OrderForCreatingResponse response) {
        // A reply the server marks unsuccessful takes the same path as a failed request, so its
        // message is shown.
        if (!response.isSuccess()) {
            onOrderCreationError(new OrderForCreatingResponse.OrderCreationException(response.getMessage()));
            return;
        }
        SelectCrewActivity.launch(this);
    }

    /**
     * Special transport's "Order" footer (MenuTabsAndButtonView, after regenerateOrderId) reaches
     * this screen as onStateRefreshed; the taxi order's validation does not apply to bundles.
     */
    private void createBundle() {
        // On success the bundle status screen opens; errors take the order error path.
        disposables.add(SpecialTransportManager.getInstance().createBundle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> SpecialTransportBundleStatusActivity.start(this), this::onOrderCreationError));
    }

    private void onOrderCreationError(Throwable throwable) {
        Logger.getInstance().logException(throwable);
        // The server's message (data.message / incorrect field) is shown as it came.
        if (!TextUtils.isEmpty(throwable.getMessage())) {
            // An error without a message is only logged.
            Toast.makeText(this, throwable.getMessage(), Toast.LENGTH_LONG).show();
        }
        if (menuView != null) {
            // The form is redrawn from the draft after any failure.
            menuView.updateView();
        }
    }

    /**
     * A screen that set the display type (e.g. the balance screen) brings the form back to the
     * step it asked for.
     */
    private void applyDisplayType() {
        ru.zenrenix.taxophone.orders.OrderManager displayState = ru.zenrenix.taxophone.orders.OrderManager.getInstance();
        // Only MENU_VIEW with a stored listener restores a step.
        if (displayState.getDisplayType() == DisplayType.MENU_VIEW && displayState.getListener() != null) {
            menuView.setDisplayingType(displayState.getListener());
            menuView.updateView();
        }
        // Cleared every time, so a requested step is applied once, on the first resume after it
        // was set.
        displayState.setDisplayType(null);
    }

    /**
     * 422 is the contact picked in PhoneToDialView (an order for someone else): its number goes to
     * the draft and the form shows it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and empty results are ignored.
        if (requestCode == 422 && resultCode == RESULT_OK && data != null) {
            disposables.add(OrderManager.getInstance().loadPhoneFromUri(data.getData())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(phone -> menuView.updateView(), e -> Logger.getInstance().logException(e)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A route link's pickup, destination and tariff go to the draft before the map and the form
        // are brought up to date; its referral warnings show here.
        syncReferralData();
        checkReferralStatus();
        if (mapView != null) {
            mapView.onViewResumed();
        }
        menuView.updateView();
        // Applied after the plain refresh, so the requested step is what stays on screen.
        applyDisplayType();
        // Started on every resume and disposed in onPause, so cars are polled only while the
        // screen is visible.
        followCrews();
    }

    @Override
    protected void onPause() {
        if (crewsSubscription != null) {
            // onResume makes a new subscription each time, so the previous one must end here.
            crewsSubscription.dispose();
        }
        super.onPause();
    }

    /**
     * While resumed, the cars around (CrewCache.loadCrews polls getCrewsCoords) are drawn on the map.
     */
    private void followCrews() {
        // The crews are not read here; each emission only redraws the markers around the current
        // location.
        crewsSubscription = CrewCache.getInstance().loadCrews()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crews -> {
                    if (mapView != null) {
                        mapView.showCurrentLocationMarkers(LocationState.getInstance().getLocation());
                    }
                }, e -> Logger.getInstance().logException(e));
    }

    /**
     * Back closes what the form shows over its addresses (the address search, lists); at the addresses it
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {
        // The form handles back first; the screen leaves only when the form has nothing to close.
        if (!menuView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        if (menuView != null) {
            menuView.releaseResources();
        }
        if (mapView != null) {
            mapView.releaseResources();
            mapView = null;
        }
        super.onDestroy();
    }

    // region MainActivityMenuView.MenuListener

    @Override
    public void onTabsPrimaryAction(MenuTabsAndButtonView tabsView) {
        // Order placement first runs the address and validation checks.
        placeOrder();
    }

    @Override
    public void onTabsSecondaryAction(MenuTabsAndButtonView tabsView) {
    }

    @Override
    public void onCallRequested() {
        PhoneUtils.call(this, OfficeInfoRepository.getInstance().getOfficePhone());
    }

    @Override
    public void onCloseRequested() {
        // Closing behaves like back, so the form first closes what it shows.
        onBackPressed();
    }

    @Override
    public void onMenuHeightChanged(int menuHeight) {
        if (mapView != null) {
            // The map is padded by the form's height, so what it places stays clear of the form.
            mapView.setBottomPadding(menuHeight);
        }
    }

    @Override
    public void onAddressTypeSelected(AddressSelectionType itemType) {
        if (mapView != null) {
            // Moving the map now picks an address of this type.
            mapView.setAddressTypeToSelectByMoving(itemType);
        }
    }

    @Override
    public void animateViews(View showView, View hideView1, View hideView2, View[] hideViews, int duration,
                             PropertyAnimator.EndCallback endCallback) {
        animateViewsWithDelay(showView, hideView1, hideView2, hideViews, duration, 0, endCallback);
    }

    /**
     * Fades the hidden views out (then GONE) and the shown view in, after the delay; the callback
     * runs when the shown view is in place.
     */
    @Override
    public void animateViewsWithDelay(View showView, View hideView1, View hideView2, View[] hideViews, int duration,
                                      int delayBeforeAnimation, PropertyAnimator.EndCallback endCallback) {
        // The fixed-size list is copied so hideViews can be appended; null entries are skipped
        // below.
        List<View> viewsToHide = new ArrayList<>(Arrays.asList(hideView1, hideView2));
        if (hideViews != null) {
            viewsToHide.addAll(Arrays.asList(hideViews));
        }
        for (View view : viewsToHide) {
            // A view that is also the one to show is never faded out.
            if (view != null && view != showView) {
                // Each hidden view ends GONE, so it takes no room once faded.
                view.animate().alpha(0f).setStartDelay(delayBeforeAnimation).setDuration(duration)
                        .withEndAction(() -> view.setVisibility(View.GONE));
            }
        }
        Runnable endAction = () -> {
            if (endCallback != null) {
                endCallback.onFinished();
            }
        };
        if (showView != null) {
            // The shown view starts transparent, so it fades in from nothing even if it was
            // visible.
            showView.setAlpha(0f);
            showView.setVisibility(View.VISIBLE);
            showView.animate().alpha(1f).setStartDelay(delayBeforeAnimation).setDuration(duration)
                    .withEndAction(endAction);
        } else {
            // With nothing to show, the callback still runs after the same total time; example:
            // delay 100 and duration 300 give 400 ms.
            menuView.postDelayed(endAction, delayBeforeAnimation + duration);
        }
    }

    @Override
    public void onDepartureSuggestionsShown() {
    }

    @Override
    public void onCrewGroupSelected() {
    }

    @Override
    public void onArrivalSuggestionsShown() {
    }

    @Override
    public void onCrewGroupsClicked() {
    }

    @Override
    public void onDisplayingTypeChanged(OrderSelectionState state) {
    }

    @Override
    public void onAddressSelectionCancelled() {
    }

    @Override
    public void onDisplayingTypeRestored() {
    }

    @Override
    public void onCrewTypesReset() {
    }

    @Override
    public void onCrewTypesShown() {
    }

    @Override
    public void onCrewChosen() {
    }

    @Override
    public void onArrivalSuggestionsOpened() {
    }

    @Override
    public void onAddressPicked(AddressSelectionType itemType, String address) {
    }

    @Override
    public void onOrderReset() {
    }

    @Override
    public void onArrivalAddressSelecting() {
    }

    @Override
    public void onStateRefreshed() {
        createBundle();
    }

    @Override
    public void onEditAllAddressesRequested() {
    }

    @Override
    public void onAddressSelectionFinished() {
    }

    // endregion

    // region MapViewBase.MapListener

    @Override
    public void onMarkerClicked(MapCrewMarker uiMarker) {
    }

    @Override
    public void onGeocodingStarted() {
        // While the pin's address is geocoded, the form shows its addresses as being searched.
        menuView.setAddressesSearching(true);
    }

    @Override
    public void onGeocodingFinished() {
        menuView.setAddressesSearching(false);
    }

    @Override
    public void onPreScreenCrewsShown() {
    }

    /**
     * The pin's address changed: the form shows it.
     */
    @Override
    public void onAddressUpdated() {
        menuView.updateView();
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
        // The layer lies over the map, so touches are passed down to the container that holds the
        // map.
        mapContainer.dispatchTouchEvent(motionEvent);
    }

    // endregion
}
