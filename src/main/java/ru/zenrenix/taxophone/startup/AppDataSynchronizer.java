package ru.zenrenix.taxophone.startup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import g.a.q.a;
import g.a.q.b;

import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.language.models.Language;
import ru.zenrenix.taxophone.location.LocationState;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.news.NewsManager;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.orderhistory.OrdersHistoryManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.preferences.AppPreferences;
import ru.zenrenix.taxophone.core.push.PushMessageHandler;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.services.ServicesCache;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.c.b.appid.AppIdHelper;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.validation.ValidatableItem;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

public class AppDataSynchronizer {
    private static AppDataSynchronizer instance;

    /**
     * Every subscription started by this class is added here, so disposeAll can cancel them
     * together on logout.
     */
    private a disposables = new a();
    /**
     * The initial sync reports through this subject: success when all of the parallel steps in
     * synchronize complete, or the first error otherwise.
     */
    private g.a.y.a<Boolean> initialSyncResult = g.a.y.a.f0();
    private g.a.y.a<Boolean> settingsLoaded = g.a.y.a.f0();
    private g.a.y.a<Boolean> groupsLoaded = g.a.y.a.f0();
    private boolean ready = false;
    /**
     * This starts as false, so subscribers get a value right away, before any sync has run.
     */
    private g.a.y.a<Boolean> readySubject = g.a.y.a.g0(false);
    private boolean waiting = false;
    private g.a.y.a<Boolean> waitingSubject = g.a.y.a.g0(false);
    private g.a.w.a<Boolean> resultSubject = g.a.w.a.b0();
    private b refreshSubscription;

    private void disposeRefresh() throws Exception {
        // This is used as the completion callback of the refresh timer. The timer's own
        // subscription is disposed once the cache clear has finished.
        refreshSubscription.i();
    }

    private void notifyInitialSuccess() throws Exception {
        initialSyncResult.e(true);
    }

    private void notifyInitialError(Throwable ignored) throws Exception {
        initialSyncResult.a(ignored);
    }

    private void notifyRefreshed(Date date) throws Exception {
        resultSubject.e(true);
    }

    private void notifyRefreshFailed(Throwable ignored) throws Exception {
        resultSubject.e(false);
    }

    /**
     * The client, cards and order loads are merged. syncSubject completes only once all three are
     * done, and that in turn lets updateAll complete.
     */
    private void syncCoreData(g.a.y.a<Boolean> syncSubject, final VtmCompany company, final Boolean isAuthValid) throws Exception {
        g.a.a clientObservable = ClientManager.getInstance()
                .loadClientsFromServer().l();
        // When cards are not required, an already completed source takes their place, so the merge
        // does not wait for them.
        g.a.a cardsObservable = PaymentManager.getInstance().isCardsRequired() ?
                PaymentManager.getInstance()
                        .loadCards(true)
                        .l() : g.a.a.g();
        g.a.a orderObservable = OrderManager.getInstance().loadOrderInfo();

        g.a.a mergedObservable = g.a.a.p(clientObservable, cardsObservable, orderObservable);
        final g.a.y.a crewSubject = g.a.y.a.f0();

        final g.a.y.a<Boolean> paymentSubject = g.a.y.a.f0();
        final g.a.y.a<Boolean> ordersSubject = g.a.y.a.f0();


        // An error in the merge is only logged, and syncSubject then never completes. In that case
        // the initial sync in synchronize never reports success.
        b mergedSubscription = mergedObservable.t(
                syncSubject::onComplete,
                ex -> Logger.getInstance().logException(ex));
        disposables.b(mergedSubscription);
        // Crew types and special-transport bundles load only after the client load completes.
        // Payment is reset on success, and the waiting flag and groupsLoaded are signalled even on
        // failure.
        b coreSubscription = clientObservable
                .v(g.a.x.a.b())
                .d(updateCrewTypes(company))
                .d(SpecialTransportManager.getInstance()
                        .observeBundleMap()
                        .l())
                .l(() -> {
                    PaymentManager.getInstance().resetPayment();
                })
                .k(() -> completeCrewSync(crewSubject))
                .t(
                        () -> {
                        },
                        ex -> {
                        }
                );
        disposables.b(coreSubscription);

        b cardsSubscription = cardsObservable
                .v(g.a.x.a.b())
                .k(() -> finishSettingsSync(paymentSubject))
                .t(
                        () -> {
                        },
                        ex -> {
                        }
                );
        disposables.b(cardsSubscription);

        b orderSubscription = orderObservable
                .v(g.a.x.a.b())
                .k(() -> ordersSubject.onComplete())
                .l(() -> markSettingsLoaded())
                .t(
                        () -> {
                        },
                        ex -> {
                        }
                );
        disposables.b(orderSubscription);
    }

    private void completeCrewSync(g.a.y.a<Boolean> crewSubject) throws Exception {
        setWaiting(true);
        crewSubject.onComplete();
        groupsLoaded.e(true);
    }

    private g.a.a updateCrewTypes(VtmCompany company) {
        // Each update returns a Completable that completes only after its subject does. On a load
        // error the error is only logged, and the returned Completable never completes.
        g.a.y.a<Boolean> subject = g.a.y.a.f0();

        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        // The crew types are reloaded only when they changed for this company. Otherwise the cache
        // is marked as checked and the step completes immediately.
        if (CrewTypeManager.isCrewChanged(crewTypeManager.getModel(), company)) {
            Logger.getInstance().debug(AppDataSynchronizer.class, "shouldUpdateListCrewTypes == true");
            b subscription = crewTypeManager.load()
                    .e()
                    .v(g.a.x.a.b())
                    .t(
                            () -> subject.onComplete(),
                            ex -> Logger.getInstance().logException(ex)
                    );
            disposables.b(subscription);
        } else {
            crewTypeManager.updateStatus(ValidatableItem.Status.CACHE_CHECKED);
            subject.onComplete();
        }

        return subject.L();
    }

    private g.a.a updateCustomization(VtmCompany company) {
        g.a.y.a<Boolean> subject = g.a.y.a.f0();

        SettingsManager settingsManager = SettingsManager.getInstance();
        if (SettingsManager.isUpdateNeeded(settingsManager.getSettings(), company)) {
            Logger.getInstance().debug(AppDataSynchronizer.class, "shouldUpdateCustomization == true");

            b subscription = settingsManager.loadSettings()
                    .v(g.a.x.a.b())
                    .t(
                            () -> subject.onComplete(),
                            ex -> Logger.getInstance().logException(ex)
                    );
            disposables.b(subscription);

            // After settings are reloaded, Glide's memory cache is cleared so images cached
            // earlier are not reused.
            com.bumptech.glide.b.d(TaxophoneApplication.instance()).b();
        } else {
            settingsManager.changeSettingsState(ValidatableItem.Status.CACHE_CHECKED);
            subject.onComplete();
        }

        return subject.L();
    }

    private g.a.a updateRequirements(VtmCompany company) {
        g.a.y.a<Boolean> subject = g.a.y.a.f0();

        RequirementRepository repository = RequirementRepository.getInstance();

        if (RequirementRepository.isUpdateNeeded(repository.getCache(), company)) {
            Logger.getInstance().debug(AppDataSynchronizer.class, "shouldUpdateListRequirements == true");
            b subscription = repository.fetchRequirements()
                    .v(g.a.x.a.b())
                    .t(
                            () -> subject.onComplete(),
                            ex -> Logger.getInstance().logException(ex)
                    );
            disposables.b(subscription);
        } else {
            repository.setStatus(ValidatableItem.Status.CACHE_CHECKED);
            subject.onComplete();
        }

        return subject.L();
    }

    private g.a.a updateTaxiCompanies(VtmCompany company) {
        g.a.y.a<Boolean> subject = g.a.y.a.f0();

        OfficeInfoRepository repository = OfficeInfoRepository.getInstance();

        // The office info is reloaded only when it is stale for this company. It is keyed by the
        // company's key.
        if (OfficeInfoRepository.isStale(repository.getOfficeInfo(company), company)) {
            Logger.getInstance().debug(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany == true");
            b subscription = repository.loadOfficeInfo(company.getTmKey())
                    .u(g.a.x.a.b())
                    .s(it -> subject.onComplete(),
                            ex -> Logger.getInstance().logException(ex));

            disposables.b(subscription);

            com.bumptech.glide.b.d(TaxophoneApplication.instance()).b();
        } else {
            repository.setStatus(ValidatableItem.Status.CACHE_CHECKED, company);
            subject.onComplete();
        }

        return subject.L();
    }

    private void finishSettingsSync(g.a.y.a<Boolean> syncSubject) throws Exception {
        setReady(true);
        syncSubject.onComplete();
    }

    private void clearAllCaches() {
        PushMessageHandler.getInstance().reset();

        CrewTypeManager.getInstance().reset();
        RequirementRepository.getInstance().clear();
        PaymentManager.getInstance().reset();

        CrewCache.getInstance().resetInstance();

        OrderManager.getInstance().release();
        LocationState.getInstance().resetLocationTime();
        LocationState.getInstance().setLocation(null);

        ServicesCache.getInstance().reset();

        OrdersHistoryManager.getInstance().reset();

        IntegrationManager.getInstance().setEnabled(false);

        SpecialTransportManager.getInstance().reset();

        // The refresh timer is stopped after the cache reset, and only when it exists and is not
        // already disposed.
        disposeRefresh2();
    }

    private void markSettingsLoaded() throws Exception {
        settingsLoaded.e(true);
    }

    private void clearCaches() {
        LocaleManager.getInstance().dispose();
        NewsManager.getInstance().dispose();

        ClientManager.getInstance().dispose();
        AuthRepository.getInstance().disposeAll();
        OrderManager.getInstance().disposeSubscriptions();

        // All subscriptions in the composite are cancelled, and it is not used again after this.
        // Later additions to it are disposed immediately.
        disposeAll();
    }

    private void disposeAll() {
        disposables.d();
    }

    private void disposeRefresh2() {
        if (refreshSubscription != null && !refreshSubscription.h()) {
            refreshSubscription.i();
        }
    }

    private void setReady(boolean ready) {
        this.ready = ready;
        readySubject.e(ready);
    }

    private void setWaiting(boolean waiting) {
        this.waiting = waiting;
        waitingSubject.e(waiting);
    }

    /**
     * This lazy singleton is not synchronized, so it assumes it is called from a single thread.
     */
    public static AppDataSynchronizer getInstance() {
        if (instance == null) {
            instance = new AppDataSynchronizer();
        }

        return instance;
    }

    // Without a token only the crew types are refreshed.
    private g.a.a updateAll(VtmCompany company) {
        g.a.y.a<Boolean> subject = g.a.y.a.f0();

        if (AuthRepository.getInstance().hasToken()) {
            b subscription = AuthRepository.getInstance().login()
                    .u(g.a.x.a.b())
                    .i(isAuthValid -> {
                        if (!isAuthValid) {
                            subject.onComplete();
                        }
                        return isAuthValid;
                    })
                    .b(isAuthValid -> syncCoreData(subject, company, isAuthValid))
                    .h(
                            isAuthValid -> {
                            },
                            ex -> {
                                // A login error fails the whole initial sync.
                                subject.a(ex);
                                Logger.getInstance().logException(ex);
                            }
                    );

            disposables.b(subscription);
        } else {
            b subscription = updateCrewTypes(company).t(
                    () -> {
                    },
                    Logger.getInstance()::logException
            );

            disposables.b(subscription);
            // Without authentication there are no cards or orders to wait for, so ready and
            // waiting are set right away.
            setWaiting(true);
            setReady(true);
            subject.onComplete();
        }

        return subject.L();
    }

    private g.a.a syncPushToken() {
        g.a.y.a<Boolean> subject = g.a.y.a.f0();

        // With a token but no known saved locale, the subject is never completed. The initial sync
        // then never reports success.
        if (AuthRepository.getInstance().hasToken()) {
            String locale = LocaleManager.getInstance().getSavedLocale(TaxophoneApplication.instance());
            if (LocaleManager.getInstance().hasLocale(locale)) {
                Language language = new Language(locale, Language.LanguageKind.SYSTEM);
                b subscription = LocaleManager.getInstance()
                        .saveLocale(language)
                        .v(g.a.x.a.b())
                        .t(
                                () -> subject.onComplete(),
                                Logger.getInstance()::logException
                        );

                disposables.b(subscription);
            }
        } else {
            subject.onComplete();
        }

        return subject.L();
    }

    public void onLogout() {
        ClientManager.getInstance().requestReload();
        SettingsManager.getInstance().clear();
        PaymentManager.getInstance().clearCards();
        OrderManager.getInstance().resetOrderCache();
        AuthRepository.getInstance().resetSubject();

        // Logout clears the shared caches first. clearCaches then cancels every subscription held
        // here.
        clearAllCaches();
        clearCaches();
    }

    public void onDataReset() {
        OrderManager.getInstance().cancelOrderTracking();
        OrderManager.getInstance().saveOrderRecord();
        OrderManager.getInstance().refreshOrderList();
        PaymentManager.getInstance().resetPayment();

        IntegrationManager.getInstance().resetAll();

        clearAllCaches();
    }

    public void onServerSwitch() {
        OrderManager.getInstance().submitDraft();
        PaymentManager.getInstance().clearPaymentData();

        IntegrationManager.getInstance().resetAll();

        clearAllCaches();
    }

    public void startRefreshTimer() {
        // Clears Glide's memory cache on the io scheduler. On completion the timer disposes
        // itself.
        refreshSubscription = g.a.a
                .o(
                        () -> com.bumptech.glide.b.d(TaxophoneApplication.instance()).b()
                )
                .q(g.a.x.a.b())
                .v(g.a.x.a.b())
                .t(
                        this::disposeRefresh,
                        Logger.getInstance()::logException
                );
    }

    public String getBuildFlavor() {
        return AppIdHelper.getAppId();
    }

    public String getAppVersionName() {
        Context context = TaxophoneApplication.instance();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app queries its own package, so a failed lookup is treated as fatal.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public g.a.y.a<Boolean> getReadySubject() {
        return readySubject;
    }

    public g.a.w.a<Boolean> getResultSubject() {
        return resultSubject;
    }

    public g.a.y.a<Boolean> getWaitingSubject() {
        return waitingSubject;
    }

    public g.a.y.a<Boolean> getGroupsLoaded() {
        return groupsLoaded;
    }

    public g.a.y.a<Boolean> getSettingsLoaded() {
        return settingsLoaded;
    }

    public g.a.y.a<Boolean> getInitialSyncResult() {
        return initialSyncResult;
    }

    public double getApiVersion() {
        double apiVersion = 0.0D;
        String apiVersionStr = TaxophoneApplication.instance().getString(R.string.api_version);
        // An empty or unparsable value results in 0.0, and a parse error is logged.
        if (!TextUtils.isEmpty(apiVersionStr)) {
            try {
                apiVersion = Double.parseDouble(apiVersionStr);
            } catch (NumberFormatException ex) {
                Logger.getInstance().logException(ex);
            }
        }

        return apiVersion;
    }

    // Falls back to the minimum version when the installed version cannot be read.
    public static boolean isAppUpToDate(Context context) {
        int minVersion = SettingsManager.getInstance().getMinAndroidVersion();
        // If the version code cannot be read, the current version equals the minimum, so the app
        // counts as up to date.
        int currentVersion = minVersion;

        try {
            currentVersion = AppPreferences.getAppVersionCode(context);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        return currentVersion >= minVersion;
    }

    public void synchronize(VtmCompany company) {
        VtmGeoObject geoObject = VtmGroupManager.getInstance().findCheckedItem();
        if (geoObject != null) {
            TrackingFacade.getInstance().trackPair(geoObject.getName(), company.getTitle());
        }

        // The five steps run in parallel. Success is reported only when every one completes, and
        // any error is passed to initialSyncResult.
        b subscription = g.a.a
                .p(updateRequirements(company),
                        updateCustomization(company),
                        updateTaxiCompanies(company),
                        updateAll(company),
                        syncPushToken())
                .t(
                        () -> notifyInitialSuccess(),
                        ex -> notifyInitialError(ex)
                );
        disposables.b(subscription);

        b timeSubscription = PreOrderTime.getInstance()
                .loadServerTimeOffset()
                .u(g.a.x.a.b())
                .o(io.reactivex.android.b.a.a())
                .s(dateObj -> notifyRefreshed(dateObj),
                        ex -> notifyRefreshFailed(ex));
        disposables.b(timeSubscription);

        b newsSubscription = NewsManager.getInstance()
                .loadNews()
                .u(g.a.x.a.b())
                .s(
                        it -> {
                        },
                        Logger.getInstance()::logException
                );
        disposables.b(newsSubscription);
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isWaiting() {
        return waiting;
    }

}
