/*
 * Runs the startup splash: it waits for a location fix, a 4-second timeout, or an immediate skip
 * when location is unavailable, and, once group info is loaded, combines that wait with the app's
 * initial sync and the token-dependent loads before choosing the next screen. The finished flag
 * and finishSubject form a one-shot gate that markFinished opens and combineReady waits on.
 * startLoading loads group info, and openNextScreen then either sends the user to city or group
 * selection or starts the chain that ends in routeAfterAuth. Dialog callbacks rerun loading, place
 * calls or open the store listing.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.auth2.ResendTimer;
import ru.zenrenix.taxophone.core.favorites.FavoriteManager;
import ru.zenrenix.taxophone.guide.GuideManager;
import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.location.LocationState;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.push.PushMessageHandler;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import ru.zenrenix.taxophone.ui.dialogs.BlackListDialog;
import ru.zenrenix.taxophone.dialogs.DeprecatedVersionDialog;
import ru.zenrenix.taxophone.dialogs.NetworkErrorDialog;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.SpecialTransportBundleStatusActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderValidationActivity2;

public class InitialActivity extends OrderValidationActivity2 implements NetworkErrorDialog.Listener, DeprecatedVersionDialog.Listener, BlackListDialog.Listener {
    /**
     * A BehaviorSubject replays its latest value, so the true emitted by markFinished still
     * reaches combineReady if it was emitted before the chain subscribed, for example when GPS is
     * off in onCreate.
     */
    private final io.reactivex.subjects.BehaviorSubject<Boolean> finishSubject = io.reactivex.subjects.BehaviorSubject.create();
    /**
     * Makes markFinished emit only once, and stops the exit methods from logging again after the
     * gate is open.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * The 4-second location timeout; it is disposed when coordinates arrive and again in
     * onDestroy.
     */
    private io.reactivex.disposables.Disposable timerDisposable;
    private io.reactivex.disposables.Disposable dotsDisposable;
    /**
     * Assigned in showLocatingStatus, which onCreate calls before anything reads this view in
     * animateDots or hideProgress.
     */
    private TextView dotsView;

    /**
     * On API 23 and later, locating needs both the runtime location permission and GPS; below
     * that, GPS alone is enough. A true result makes the UI show the coordinates message, while
     * false opens the gate at once so startup does not wait for a location.
     */
    private boolean tryStartLocating() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                hasLocationPermission() && isGpsEnabled() :
                isGpsEnabled()) {
            // If IntegrationManager reports that location is not needed, requestLocation does
            // nothing, and the timer started next is the only thing that opens the gate, 4000 ms
            // later.
            requestLocation();
            startTimeoutTimer();
            return true;
        } else {
            Logger.getInstance().debugWithTag(getClass(), "Initial_load", "gps disabled");
            disposeTimer();
            markFinished();
            return false;
        }
    }

    // при успешном получении координат - проходим дальше
    private void exitByCoordsObtained() {
        // Logs only the first exit; calls made after the gate is already open pass silently.
        if (!finished.get()) {
            Logger.getInstance().debugWithTag(getClass(), "Initial_load", "exit by coords obtained");
        }

        // Cancels the pending timeout so exitByTimer does not fire later; markFinished would
        // ignore that call anyway.
        disposeTimer();
        markFinished();
    }

    // через 4 секунды без изменений - идем дальше
    private void exitByTimer() {
        // The timer is not disposed here because this method is that timer's own completion.
        if (!finished.get()) {
            Logger.getInstance().debugWithTag(getClass(), "Initial_load", "exit by timer");
        }

        markFinished();
    }

    // убираем текст о поиске координат
    private void hideProgress() {
        // Changes visibility only; the dots interval keeps ticking until onDestroy disposes it.
        findViewById(R.id.msg).setVisibility(View.GONE);
        dotsView.setVisibility(View.GONE);
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    private void saveCurrentVtmGroup() {
        VtmCompany checkedGroup = VtmGroupManager.getInstance().findCheckedGroup();
        // Hands the checked group to the synchronizer before startStartupChain subscribes to its
        // results.
        AppDataSynchronizer.getInstance().synchronize(checkedGroup);
    }

    // задаем цвет ProgressBar
    private void setProgressBarColor() {
        ProgressBar progressBar = findViewById(R.id.progress_bar);

        progressBar.setBackgroundColor(getSplashBackgroundColor());
    }

    /**
     * When locating has started, the message and the dots are tinted with the splash contrast
     * color and the animation begins; otherwise all three progress views are hidden.
     */
    private void showLocatingStatus(boolean locatingStarted) {
        TextView initialActivityMsg = findViewById(R.id.msg);

        dotsView = findViewById(R.id.dots);

        if (locatingStarted) {
            int color = getSplashBackgroundColor();

            initialActivityMsg.setTextColor(color);
            initialActivityMsg.setText(R.string.initial_activity_obtaining_coordinates_msg);

            dotsView.setTextColor(color);
            // Starts from zero dots, so the first tick shows a single dot.
            dotsView.setText("");
            startDotsAnimation();
            setProgressBarColor();
        } else {
            hideProgress();
        }
    }

    /**
     * Returns true only when it has taken over navigation. Order-state pushes return false and are
     * left to the count-based routing in routeAfterAuth. A VTM-key push received while
     * notifications are disabled turns them on and switches VTM. An order push that carries an id
     * selects that order and opens its screen.
     */
    private boolean handlePendingStartup() {
        if (PushMessageHandler.getInstance().isOrderState()) {
            return false;
        }

        if (PushMessageHandler.getInstance().checkVtmKey() && !PushMessageHandler.getInstance().isNotificationsEnabled()) {
            PushMessageHandler.getInstance().setNotificationsEnabled(true);
            // restartInitial is passed to switchVtm as the callback to run after the switch.
            switchVtm(this::restartInitial);
            return true;
        }

        if (PushMessageHandler.getInstance().isOrderMessage()) {
            String orderId = PushMessageHandler.getInstance().getOrderId();
            // An order push without an id falls through to the normal count-based routing.
            if (TextUtils.isEmpty(orderId)) {
                return false;
            }

            OrderManager.getInstance().selectCrew(Long.parseLong(orderId));
            // Read before setData(null) and setOrderType(null) reset the handler, so that the push
            // is not handled a second time.
            boolean isChatMessage = PushMessageHandler.getInstance().isChatMessage();
            PushMessageHandler.getInstance().setData(null);
            PushMessageHandler.getInstance().setOrderType(null);

            openCrewOrMain(isChatMessage, orderId);

            return true;
        }

        return false;
    }

    /**
     * Selects the group named by the push's VTM key, calls onLogout on the synchronizer, then
     * starts a fresh InitialActivity and finishes this one, so startup runs again for the new
     * group.
     */
    private void restartInitial() {
        VtmGroupManager.getInstance().selectGroupByName(PushMessageHandler.getInstance().getVtmKey());
        AppDataSynchronizer.getInstance().onLogout();

        startInitialActivity(this);
        finish();
    }

    /**
     * A group-info failure shows the deprecated-version dialog, and a ServerTimeException is
     * dropped with no log and no dialog. Any other error is logged and shows the network dialog,
     * whose onTryAgain reruns startLoading.
     */
    private void handleLoadError(Throwable throwable) throws Exception {
        if (throwable instanceof VtmGroupManager.GroupInfoException) {
            Logger.getInstance().logException(throwable);
            showDeprecatedVersionDialog(this);
        } else if (!(throwable instanceof PreOrderTime.ServerTimeException)) {
            Logger.getInstance().logException(throwable);
            super.showNetworkErrorDialog(this);
        }
    }

    /**
     * загрузка приложения
     **/

    // есть финал ожидания геолокации - идем дальше
    private void onLocation(Location location) {
        exitByCoordsObtained();
    }

    /**
     * The zipped value is ignored, even when it is false. Without a token this step emits true at
     * once; with a token it waits for the synchronizer's groups-loaded signal.
     */
    private ObservableSource<Boolean> loadOrdersStep(Boolean aBoolean) throws Exception {
        return getOrdersObservable();
    }

    private ObservableSource<Boolean> loadCrewsStep(Boolean aBoolean) throws Exception {
        return getCrewsObservable();
    }

    /**
     * The flag comes from the last step of the chain; false returns without finishing, which
     * leaves the splash on screen. An outdated app stops at the deprecated-version dialog. Every
     * other path that does not return early ends with the locale check, the launch tracking and
     * finish.
     */
    private void routeAfterAuth(SpecialTransportManager specialTransportManager, OrderManager orderManager, Boolean crewsLoad) throws Exception {
        if (!crewsLoad) {
            return;
        }

        if (!AppDataSynchronizer.isAppUpToDate(this)) {
            showDeprecatedVersionDialog(this);
            return;
        }

        AuthRepository privateAuthManager = AuthRepository.getInstance();
        GuideManager guideManager = GuideManager.getInstance();

        if (privateAuthManager.isRegistrationRequired() && !privateAuthManager.isInitialized()) {
            hideProgress();
            AuthActivity.start(this);
        } else {
            // Captured before handlePendingStartup runs, because that method can clear the push
            // data.
            String orderId = PushMessageHandler.getInstance().getOrderId();

            if (handlePendingStartup()) {
                return;
            }

            int calcOrderCount = OrderManager.getInstance().getOrderCount();
            int bundleMapSize = 0;
            // Bundles are counted only when special transport is enabled; otherwise the count
            // stays 0 and the bundle branches cannot match.
            if (isSpecialTransportEnabled()) {
                bundleMapSize = specialTransportManager.getBundleCount();
            }

            // Example: 1 bundle and 0 orders with the manager not loaded opens the bundle status
            // screen; 0 bundles and 1 order opens that order; 2 orders, or 1 order plus 1 bundle
            // while not loaded, opens the orders list. Anything else falls through to guides, the
            // privacy update or the main screen.
            if (bundleMapSize == 1 && calcOrderCount == 0 && !specialTransportManager.isLoaded()) {
                hideProgress();
                openSpecialTransportOrder();
            } else if (calcOrderCount == 1 && bundleMapSize == 0) {
                // Selects the only order so that the crew or finish screen shows it.
                orderManager.selectCrew(orderManager.getOrders().get(0).getId());

                hideProgress();
                openCrewOrMain(PushMessageHandler.getInstance().isChatMessage(), orderId);
            } else if ((calcOrderCount >= 1 || bundleMapSize >= 1) && !specialTransportManager.isLoaded()) {
                hideProgress();
                OrdersActivity.start(this);
            } else if (guideManager.hasGuideScreens() && guideManager.shouldShowGuides()) {
                GuidesActivity.start(this);
                TrackingFacade.getInstance().trackGuidesShown();
            } else if (privateAuthManager.hasToken() && privateAuthManager.isModeChanged()) {
                PrivacyVersionUpdatedActivity.start(this);
            } else {
                hideProgress();
                MainActivity.start(this);
            }
        }

        // Runs after every branch above, including the one that opens AuthActivity.
        if (LocaleManager.getInstance().isSavedLocaleExcluded(this)) {
            LocaleManager.getInstance().refreshLocales();
        }

        TrackingFacade.getInstance().trackAppLaunch();

        finish();
    }

    /**
     * Maps three ResendTimer exception types to their own dialogs and everything else to the
     * network dialog; the error is logged in every case after the dialog is shown.
     */
    private void handleStartupError(Throwable throwable) throws Exception {
        if (throwable instanceof ResendTimer.TooManyAttemptsException) {
            showMobileAppNotAllowedDialog();
        } else if (throwable instanceof ResendTimer.SessionExpiredException) {
            showClientNotRegisteredDialog();
        } else if (throwable instanceof ResendTimer.BlockedAccountException) {
            showBlackListDialog();
        } else {
            showNetworkErrorDialog(this);
        }

        Logger.getInstance().logException(throwable);
    }

    /**
     * Uses the first non-null key the bundle map yields. It sets that bundle as current, prefills
     * the order address from the bundle's first address when one exists, marks special transport
     * active and opens the status screen. If the feature is disabled, or the map is empty or holds
     * only null keys, it returns without starting anything.
     */
    private void openSpecialTransportOrder() {
        if (!isSpecialTransportEnabled()) {
            return;
        }

        SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();

        Map<OrderBundle, List<SpecialTransportOrder>> bundleMap = specialTransportManager.getBundleMap();

        if (!bundleMap.isEmpty()) {
            for (OrderBundle iter : bundleMap.keySet()) {
                if (iter == null) {
                    continue;
                }

                specialTransportManager.setBundleId(iter.getBundleId());
                specialTransportManager.setCurrentBundle(iter);
                List<AddressAfterCreating> addresses = iter.getAddresses();
                if (addresses != null && !addresses.isEmpty()) {
                    AddressAfterCreating addressAfterCreating = addresses.get(0);

                    if (addressAfterCreating != null) {
                        // Converts the created address into the form that setAddressFor takes.
                        OrderManager.getInstance().setAddressFor(new AddressBeforeCreating(addressAfterCreating));
                    }
                }

                specialTransportManager.setActive(true);

                SpecialTransportBundleStatusActivity.start(this);
                finish();

                return;
            }
        }
    }


    /**
     * When the order is not active, it resets the route flag and then opens the crew screen with
     * chat for chat pushes, the plain crew screen for a null or valid id, and the main screen for
     * any other id. An active order opens the finish screen. If neither state check holds, it
     * returns without finishing.
     */
    private void openCrewOrMain(boolean isChatMessage, String orderIdFromPush) {
        if (OrderManager.getInstance().isOrderNotActive()) {
            OrderManager.getInstance().setRouteShown(false);
            if (isChatMessage) {
                SelectCrewActivity.launchWithChat(this);
            } else if (isOrderIdValid(orderIdFromPush) || orderIdFromPush == null) {
                SelectCrewActivity.launch(this);
            } else {
                MainActivity.start(this);
            }
        } else if (OrderManager.getInstance().isOrderActive()) {
            FinishOrderActivity.start(this);
        } else {
            return;
        }

        finish();
    }

    private void requestLocation() {
        if (!IntegrationManager.getInstance().isLocationNotNeeded()) {
            obtainLocation(location -> onLocation(location), false);
        }
    }

    /**
     * A missing intent or extras gives -1, and a missing key gives Bundle.getLong's default of 0;
     * only positive ids select a favorite.
     */
    private void applyFavoriteId() {
        long favoriteId = getFavoriteId();

        if (favoriteId > 0) {
            FavoriteManager.getInstance().selectFavorite(favoriteId);
        }
    }

    /**
     * finish
     ***/

    private void markFinished() {
        // Callers include the timer, the location callback and onCreate. The class lock makes the
        // check and the set a single step, so finishSubject receives exactly one true, emitted
        // after location is marked enabled.
        synchronized (InitialActivity.class) {
            if (!finished.get()) {
                LocationState.getInstance().setLocationEnabled(true);
                finished.set(true);

                finishSubject.onNext(true);
            }
        }
    }

    public static void startInitialActivity(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);

        context.startActivity(intent);
    }

    /**
     * Every 750 ms the dots cycle through 0, 1, 2 and 3 dots and back to 0, one full cycle every 3
     * s. Updates run on the main thread because they touch a view.
     */
    private void startDotsAnimation() {
        this.dotsDisposable = Observable
                .interval(750, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    animateDots(tick);
                }, Logger.getInstance()::logException);
    }

    private void startTimeoutTimer() {
        // A one-shot 4000 ms timeout whose completion calls exitByTimer on the main thread; errors
        // are only logged.
        this.timerDisposable = io.reactivex.Completable.timer(4000, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::exitByTimer, Logger.getInstance()::logException);
    }

    /**
     * The chain waits for the sync result and the location gate together, then for groups and then
     * settings (only when a token exists), and hands the final flag to routeAfterAuth on the main
     * thread. It is tracked in disposables so it can be cleared with the activity.
     */
    private void startStartupChain() {
        OrderManager orderManager = OrderManager.getInstance();
        SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();

        // combineReady emits at most once, because finishSubject only ever receives a single
        // value.
        io.reactivex.disposables.Disposable disposable = combineReady()
                .flatMap(this::loadOrdersStep)
                .flatMap(this::loadCrewsStep)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> routeAfterAuth(specialTransportManager, orderManager, aBoolean),
                        this::handleStartupError);

        disposables.add(disposable);
    }

    private void animateDots(long tick) {
        // The current text length serves as the animation state; a length of 3 wraps back to
        // empty, and any other length leaves the text unchanged.
        int dotsCount = dotsView.getText().toString().length();

        switch (dotsCount) {
            case 0:
                dotsView.setText(".");
                break;
            case 1:
                dotsView.setText("..");
                break;
            case 2:
                dotsView.setText("...");
                break;
            case 3:
                dotsView.setText("");
                break;
        }
    }

    private void disposeDotsTimer() {
        // Nulling the field after disposing makes a repeated call a no-op.
        if (dotsDisposable != null && !dotsDisposable.isDisposed()) {
            dotsDisposable.dispose();
            dotsDisposable = null;
        }
    }

    private void disposeTimer() {
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
    }

    @Override
    public void onCallRequested() {
        // Calls the office phone only when it is non-null, and keeps the activity open.
        String officePhone = OfficeInfoRepository.getInstance().getOfficePhone();
        if (officePhone != null) {
            PhoneUtils.callPhone(this, officePhone);
        }
    }

    @Override
    public void onCall() {
        // Requires a non-empty default phone, and finishes the activity after placing the call.
        String defaultPhone = OfficeInfoRepository.getInstance().getDefaultPhone();
        if (!TextUtils.isEmpty(defaultPhone)) {
            PhoneUtils.callPhone(this, defaultPhone);
            finish();
        }
    }

    @Override
    public void onExit2() {
        PackageManager packageManager = getPackageManager();
        Uri uri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        if (goToMarket.resolveActivity(packageManager) != null) {
            startActivity(goToMarket);
            // Posted, so it runs after the current callback returns rather than inside it.
            new Handler().post(() -> finishWithPlayMarketResult());
        } else {
            Toast.makeText(this, R.string.play_market_not_exists_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void onTryAgain() {
        // Restarts from the group-info load, not just the failed step.
        startLoading();
    }

    @Override
    public void onClose() {
        finish();
    }


    protected void showBlackListDialog() {
        BlackListDialog blackListDialog = new BlackListDialog();
        blackListDialog.setListener(this);
        blackListDialog.show(getSupportFragmentManager(), "BLACK_LIST_DIALOG_TAG");
    }

    /**
     * A needed item choice leads to city selection, and a needed group choice leads to VTM
     * selection; both then finish. Otherwise the checked group is synchronized and the startup
     * chain starts, and the return keeps this activity alive for it.
     */
    public void openNextScreen() {
        if (VtmGroupManager.getInstance().needsItemChoice()) {
            SelectCityActivity.startWithFlagDisabled(this);
        } else if (VtmGroupManager.getInstance().needsGroupChoice()) {
            SelectVtmActivity.startWithoutSelection(this);
        } else {
            saveCurrentVtmGroup();

            startStartupChain();
            return;
        }

        finish();
    }

    @Override
    public void startLoading() {
        // openNextScreen runs on the main thread once group info loading completes; errors go to
        // handleLoadError.
        io.reactivex.disposables.Disposable disposable = VtmGroupManager.getInstance()
                .loadGroupInfo()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        this::openNextScreen,
                        this::handleLoadError
                );

        disposables.add(disposable);
    }

    @Override
    public void readIntentExtras() {
        IntegrationManager.getInstance().handleIntent(getIntent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locating is attempted after the base setup, and its outcome decides whether the
        // coordinates message and animation are shown.
        super.onCreate(savedInstanceState);

        boolean locatingStarted = tryStartLocating();
        showLocatingStatus(locatingStarted);

        applyFavoriteId();
    }

    private void finishWithPlayMarketResult() {
        // Opens the exit screen and finishes with result code 1.
        openExitScreen();
        setResult(1);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops both timers before the base teardown.
        disposeTimer();
        disposeDotsTimer();
        super.onDestroy();
    }

    /**
     * Pairs the first sync result with the gate's single true and emits their AND. Because the
     * gate only emits true, the output equals the sync result; for example, a false sync gives
     * false.
     */
    private Observable<Boolean> combineReady() {
        return Observable.zip(
                AppDataSynchronizer.getInstance().getInitialSyncResult(),
                finishSubject,
                (a, b) -> a && b);
    }

    private int getSplashBackgroundColor() {
        // Samples the splash drawable's color: a brightness below 127 lightens it by 0.45 and
        // anything else darkens it by 0.65, so the tint contrasts with the background. For
        // example, 40 is lightened and 200 is darkened.
        int bitmap = ResourceUtils.getDrawableColor(R.drawable.splash);

        return (ResourceUtils.getBrightness(bitmap) < 127) ?
                ResourceUtils.lighten(bitmap, 0.45f) :
                ResourceUtils.darken(bitmap, 0.65f)
                ;
    }

    private Observable<Boolean> getOrdersObservable() {
        if (AuthRepository.getInstance().hasToken()) {
            return AppDataSynchronizer.getInstance().getGroupsLoaded();
        } else {
            return Observable.just(true);
        }
    }

    /**
     * With a token it waits for the synchronizer's settings-loaded signal, whose value becomes
     * routeAfterAuth's flag; without one it emits true at once.
     */
    private Observable<Boolean> getCrewsObservable() {
        if (AuthRepository.getInstance().hasToken()) {
            return AppDataSynchronizer.getInstance().getSettingsLoaded();
        } else {
            return Observable.just(true);
        }
    }

    private long getFavoriteId() {
        Intent intent = getIntent();

        if (intent == null) {
            return -1;
        }

        Bundle extras = intent.getExtras();

        if (extras == null) {
            return -1;
        }

        return extras.getLong("FAVORITE_ID");
    }

    @Override
    public void onChooseAnotherVtm() {
        // Delegates to the base selection, which finishes this activity.
        super.openVtmSelection();
    }
}
