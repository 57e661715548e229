/*
 * Runs the app's start-up sync for a selected company and resets the shared managers on logout,
 * data reset or server switch. synchronize starts requirement, settings, office-info, account and
 * locale steps in parallel. Each step starts its work at once and reports through a
 * BehaviorSubject that replays the outcome, and their merge reports through initialSyncResult. The
 * account step logs in and then loads clients, cards and orders; as these finish they raise the
 * ready and waiting flags and the groupsLoaded and settingsLoaded subjects exposed by the getters.
 * Every subscription goes into one CompositeDisposable, which clearCaches empties, and one lazily
 * created instance holds all this state.
 */
package ru.zenrenix.taxophone.startup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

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
    /**
     * Created on the first getInstance call; every caller then shares its flags and subjects.
     */
    private static AppDataSynchronizer instance;

    /**
     * Collects the subscriptions of every sync step so that disposeAll can cancel them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Receives true once all synchronize steps complete, or the first error any step raises.
     */
    private io.reactivex.subjects.BehaviorSubject<Boolean> initialSyncResult = io.reactivex.subjects.BehaviorSubject.create();
    /**
     * Gets true only when the order info load succeeds.
     */
    private io.reactivex.subjects.BehaviorSubject<Boolean> settingsLoaded = io.reactivex.subjects.BehaviorSubject.create();
    /**
     * Gets true when the client, crew type and bundle chain ends, whether or not it succeeded.
     */
    private io.reactivex.subjects.BehaviorSubject<Boolean> groupsLoaded = io.reactivex.subjects.BehaviorSubject.create();
    private boolean ready = false;
    /**
     * createDefault(false) gives subscribers false before any sync has set the flag.
     */
    private io.reactivex.subjects.BehaviorSubject<Boolean> readySubject = io.reactivex.subjects.BehaviorSubject.createDefault(false);
    private boolean waiting = false;
    /**
     * Starts at false for the same reason as readySubject, and tracks the waiting flag.
     */
    private io.reactivex.subjects.BehaviorSubject<Boolean> waitingSubject = io.reactivex.subjects.BehaviorSubject.createDefault(false);
    /**
     * Gets true when the server time offset loads and false when it fails; new subscribers receive
     * the last value.
     */
    private io.reactivex.processors.BehaviorProcessor<Boolean> resultSubject = io.reactivex.processors.BehaviorProcessor.create();
    /**
     * Set by startRefreshTimer and cancelled either by its own completion or by clearAllCaches.
     */
    private Disposable refreshSubscription;

    /**
     * Has no null check; it runs only as the completion callback of refreshSubscription itself.
     */
    private void disposeRefresh() throws Exception {
        refreshSubscription.dispose();
    }

    private void notifyInitialSuccess() throws Exception {
        initialSyncResult.onNext(true);
    }

    private void notifyInitialError(Throwable ignored) throws Exception {
        initialSyncResult.onError(ignored);
    }

    /**
     * The date is not used; only the fact of success is reported.
     */
    private void notifyRefreshed(Date date) throws Exception {
        resultSubject.onNext(true);
    }

    private void notifyRefreshFailed(Throwable ignored) throws Exception {
        resultSubject.onNext(false);
    }

    /**
     * Starts the client, card and order loads. The card load is replaced by an already complete
     * Completable when cards are not required. syncCoreData is handed the account step's subject
     * from updateAll, so that step ends with these loads.
     */
    private void syncCoreData(io.reactivex.subjects.BehaviorSubject<Boolean> syncSubject, final VtmCompany company, final Boolean isAuthValid) throws Exception {
        io.reactivex.Completable clientObservable = ClientManager.getInstance()
                .loadClientsFromServer().ignoreElement();
        io.reactivex.Completable cardsObservable = PaymentManager.getInstance().isCardsRequired() ?
                PaymentManager.getInstance()
                        .loadCards(true)
                        .ignoreElement() : io.reactivex.Completable.complete();
        io.reactivex.Completable orderObservable = OrderManager.getInstance().loadOrderInfo();

        // The merge completes when all three loads do and fails on the first error.
        io.reactivex.Completable mergedObservable = io.reactivex.Completable.mergeArray(clientObservable, cardsObservable, orderObservable);
        final io.reactivex.subjects.BehaviorSubject crewSubject = io.reactivex.subjects.BehaviorSubject.create();

        final io.reactivex.subjects.BehaviorSubject<Boolean> paymentSubject = io.reactivex.subjects.BehaviorSubject.create();
        final io.reactivex.subjects.BehaviorSubject<Boolean> ordersSubject = io.reactivex.subjects.BehaviorSubject.create();


        // An error in the merge is logged and passed to syncSubject. In that case the initial
        // sync in synchronize reports the error.
        Disposable mergedSubscription = mergedObservable.subscribe(
                syncSubject::onComplete,
                ex -> {
                    Logger.getInstance().logException(ex);
                    syncSubject.onError(ex);
                });
        disposables.add(mergedSubscription);
        // updateCrewTypes is called while the chain is built, so the crew type load starts right
        // away, and andThen only waits for its subject. Errors end in the empty handler.
        // completeCrewSync runs either way through doFinally, but resetPayment runs only on
        // success.
        Disposable coreSubscription = clientObservable
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .andThen(updateCrewTypes(company))
                .andThen(SpecialTransportManager.getInstance()
                        .observeBundleMap()
                        .ignoreElement())
                .doOnComplete(() -> {
                    PaymentManager.getInstance().resetPayment();
                })
                .doFinally(() -> completeCrewSync(crewSubject))
                .subscribe(
                        () -> {
                        },
                        ex -> {
                        }
                );
        disposables.add(coreSubscription);

        // Whatever the card outcome, doFinally calls finishSettingsSync, which raises the ready
        // flag.
        Disposable cardsSubscription = cardsObservable
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doFinally(() -> finishSettingsSync(paymentSubject))
                .subscribe(
                        () -> {
                        },
                        ex -> {
                        }
                );
        disposables.add(cardsSubscription);

        // markSettingsLoaded runs only on success, while ordersSubject completes either way; this
        // subscription ignores errors.
        Disposable orderSubscription = orderObservable
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doFinally(() -> ordersSubject.onComplete())
                .doOnComplete(() -> markSettingsLoaded())
                .subscribe(
                        () -> {
                        },
                        ex -> {
                        }
                );
        disposables.add(orderSubscription);
    }

    /**
     * Raises the flag behind isWaiting and isActual before groupsLoaded subscribers are told.
     */
    private void completeCrewSync(io.reactivex.subjects.BehaviorSubject<Boolean> crewSubject) throws Exception {
        setWaiting(true);
        crewSubject.onComplete();
        groupsLoaded.onNext(true);
    }

    private io.reactivex.Completable updateCrewTypes(VtmCompany company) {
        // Each update returns a Completable that completes only after its subject does. On a load
        // error the error is logged, and the returned Completable fails with it.
        io.reactivex.subjects.BehaviorSubject<Boolean> subject = io.reactivex.subjects.BehaviorSubject.create();

        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        // A reload runs only when isCrewChanged reports a change for this company. Otherwise the
        // cache is marked CACHE_CHECKED and the subject completes at once.
        if (CrewTypeManager.isCrewChanged(crewTypeManager.getModel(), company)) {
            Logger.getInstance().debug(AppDataSynchronizer.class, "shouldUpdateListCrewTypes == true");
            Disposable subscription = crewTypeManager.load()
                    .ignoreElement()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(
                            () -> subject.onComplete(),
                            ex -> {
                                Logger.getInstance().logException(ex);
                                subject.onError(ex);
                            }
                    );
            disposables.add(subscription);
        } else {
            crewTypeManager.updateStatus(ValidatableItem.Status.CACHE_CHECKED);
            subject.onComplete();
        }

        // A BehaviorSubject keeps its terminal event, so the returned Completable still sees
        // completion or error when it is subscribed after the load has ended.
        return subject.ignoreElements();
    }

    private io.reactivex.Completable updateCustomization(VtmCompany company) {
        io.reactivex.subjects.BehaviorSubject<Boolean> subject = io.reactivex.subjects.BehaviorSubject.create();

        SettingsManager settingsManager = SettingsManager.getInstance();
        // Same pattern as updateCrewTypes. Settings are reloaded only when isUpdateNeeded says so
        // for this company.
        if (SettingsManager.isUpdateNeeded(settingsManager.getSettings(), company)) {
            Logger.getInstance().debug(AppDataSynchronizer.class, "shouldUpdateCustomization == true");

            Disposable subscription = settingsManager.loadSettings()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(
                            () -> subject.onComplete(),
                            ex -> {
                                Logger.getInstance().logException(ex);
                                subject.onError(ex);
                            }
                    );
            disposables.add(subscription);

            // Glide's memory cache is cleared as soon as the reload starts, on the calling thread,
            // not when the new settings arrive.
            com.bumptech.glide.Glide.get(TaxophoneApplication.instance()).clearMemory();
        } else {
            settingsManager.changeSettingsState(ValidatableItem.Status.CACHE_CHECKED);
            subject.onComplete();
        }

        return subject.ignoreElements();
    }

    private io.reactivex.Completable updateRequirements(VtmCompany company) {
        io.reactivex.subjects.BehaviorSubject<Boolean> subject = io.reactivex.subjects.BehaviorSubject.create();

        RequirementRepository repository = RequirementRepository.getInstance();

        // Requirements are fetched only when isUpdateNeeded finds the cache out of date for this
        // company; otherwise they are marked CACHE_CHECKED.
        if (RequirementRepository.isUpdateNeeded(repository.getCache(), company)) {
            Logger.getInstance().debug(AppDataSynchronizer.class, "shouldUpdateListRequirements == true");
            Disposable subscription = repository.fetchRequirements()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(
                            () -> subject.onComplete(),
                            ex -> {
                                Logger.getInstance().logException(ex);
                                subject.onError(ex);
                            }
                    );
            disposables.add(subscription);
        } else {
            repository.setStatus(ValidatableItem.Status.CACHE_CHECKED);
            subject.onComplete();
        }

        return subject.ignoreElements();
    }

    private io.reactivex.Completable updateTaxiCompanies(VtmCompany company) {
        io.reactivex.subjects.BehaviorSubject<Boolean> subject = io.reactivex.subjects.BehaviorSubject.create();

        OfficeInfoRepository repository = OfficeInfoRepository.getInstance();

        // isStale judges the office info cached for this company. The reload uses the company's
        // key and completes the subject on success, ignoring the loaded value.
        if (OfficeInfoRepository.isStale(repository.getOfficeInfo(company), company)) {
            Logger.getInstance().debug(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany == true");
            Disposable subscription = repository.loadOfficeInfo(company.getTmKey())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(it -> subject.onComplete(),
                            ex -> {
                                Logger.getInstance().logException(ex);
                                subject.onError(ex);
                            });

            disposables.add(subscription);

            com.bumptech.glide.Glide.get(TaxophoneApplication.instance()).clearMemory();
        } else {
            repository.setStatus(ValidatableItem.Status.CACHE_CHECKED, company);
            subject.onComplete();
        }

        return subject.ignoreElements();
    }

    /**
     * Raises the ready flag read by isReady and isSynchronized, then completes the caller's
     * subject.
     */
    private void finishSettingsSync(io.reactivex.subjects.BehaviorSubject<Boolean> syncSubject) throws Exception {
        setReady(true);
        syncSubject.onComplete();
    }

    /**
     * Resets the shared managers and caches and cancels a running disk cache clear. It leaves the
     * disposables, the flags and the subjects as they are; clearCaches is what empties the
     * disposables.
     */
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

        disposeRefresh2();
    }

    private void markSettingsLoaded() throws Exception {
        settingsLoaded.onNext(true);
    }

    /**
     * Disposes the subscriptions held by the locale, news, client, auth and order managers, then
     * all of this class's own.
     */
    private void clearCaches() {
        LocaleManager.getInstance().dispose();
        NewsManager.getInstance().dispose();

        ClientManager.getInstance().dispose();
        AuthRepository.getInstance().disposeAll();
        OrderManager.getInstance().disposeSubscriptions();

        disposeAll();
    }

    private void disposeAll() {
        // clear, not dispose: it cancels the held subscriptions but still lets later syncs add new
        // ones. A disposed CompositeDisposable would instead dispose anything added to it at once.
        disposables.clear();
    }

    private void disposeRefresh2() {
        // Does nothing when no refresh was started or it has already ended.
        if (refreshSubscription != null && !refreshSubscription.isDisposed()) {
            refreshSubscription.dispose();
        }
    }

    /**
     * Flag and subject change together: the flag serves synchronous reads, and the subject replays
     * the latest value to new observers.
     */
    private void setReady(boolean ready) {
        this.ready = ready;
        readySubject.onNext(ready);
    }

    private void setWaiting(boolean waiting) {
        this.waiting = waiting;
        waitingSubject.onNext(waiting);
    }

    public static AppDataSynchronizer getInstance() {
        if (instance == null) {
            instance = new AppDataSynchronizer();
        }

        return instance;
    }

    // Without a token only the crew types are refreshed.
    private io.reactivex.Completable updateAll(VtmCompany company) {
        io.reactivex.subjects.BehaviorSubject<Boolean> subject = io.reactivex.subjects.BehaviorSubject.create();

        // With a token, login emits whether the session is valid, and that drives the rest of the
        // account step.
        if (AuthRepository.getInstance().hasToken()) {
            Disposable subscription = AuthRepository.getInstance().login()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .filter(isAuthValid -> {
                        // An invalid session completes the step here. The filter then drops the
                        // value, so syncCoreData never runs and no core data loads.
                        if (!isAuthValid) {
                            subject.onComplete();
                        }
                        return isAuthValid;
                    })
                    .doOnSuccess(isAuthValid -> syncCoreData(subject, company, isAuthValid))
                    .subscribe(
                            isAuthValid -> {
                            },
                            ex -> {
                                // A login error fails the account step and, through the merge,
                                // initialSyncResult.
                                subject.onError(ex);
                                Logger.getInstance().logException(ex);
                            }
                    );

            disposables.add(subscription);
        } else {
            // The subject completes without waiting for this crew type load, whose errors are only
            // logged; ready and waiting are raised at once.
            Disposable subscription = updateCrewTypes(company).subscribe(
                    () -> {
                    },
                    Logger.getInstance()::logException
            );

            disposables.add(subscription);
            setWaiting(true);
            setReady(true);
            subject.onComplete();
        }

        return subject.ignoreElements();
    }

    private io.reactivex.Completable syncPushToken() {
        io.reactivex.subjects.BehaviorSubject<Boolean> subject = io.reactivex.subjects.BehaviorSubject.create();

        // With a token but no known saved locale, there is nothing to save and the subject
        // completes at once.
        if (AuthRepository.getInstance().hasToken()) {
            String locale = LocaleManager.getInstance().getSavedLocale(TaxophoneApplication.instance());
            if (LocaleManager.getInstance().hasLocale(locale)) {
                // The saved locale is sent as a SYSTEM language, and the step completes once
                // saving finishes.
                Language language = new Language(locale, Language.LanguageKind.SYSTEM);
                Disposable subscription = LocaleManager.getInstance()
                        .saveLocale(language)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(
                                () -> subject.onComplete(),
                                Logger.getInstance()::logException
                        );

                disposables.add(subscription);
            } else {
                subject.onComplete();
            }
        } else {
            subject.onComplete();
        }

        return subject.ignoreElements();
    }

    /**
     * Clears account data, then runs both the shared reset and the disposal of every subscription,
     * so in-flight syncs stop too.
     */
    public void onLogout() {
        ClientManager.getInstance().requestReload();
        SettingsManager.getInstance().clear();
        PaymentManager.getInstance().clearCards();
        OrderManager.getInstance().resetOrderCache();
        AuthRepository.getInstance().resetSubject();

        clearAllCaches();
        clearCaches();
    }

    /**
     * Order tracking is cancelled, the record saved and the list refreshed before clearAllCaches
     * calls OrderManager.release. Unlike onLogout, this leaves the subscriptions in disposables
     * running.
     */
    public void onDataReset() {
        OrderManager.getInstance().cancelOrderTracking();
        OrderManager.getInstance().saveOrderRecord();
        OrderManager.getInstance().refreshOrderList();
        PaymentManager.getInstance().resetPayment();

        IntegrationManager.getInstance().resetAll();

        clearAllCaches();
    }

    /**
     * Submits the order draft and drops payment data before the shared reset. Like onDataReset, it
     * leaves running subscriptions in place.
     */
    public void onServerSwitch() {
        OrderManager.getInstance().submitDraft();
        PaymentManager.getInstance().clearPaymentData();

        IntegrationManager.getInstance().resetAll();

        clearAllCaches();
    }

    public void startRefreshTimer() {
        // Clears Glide's disk cache once, on an io thread as Glide requires for that call, then
        // disposes its own subscription; errors are only logged. A second call overwrites the
        // stored reference.
        refreshSubscription = io.reactivex.Completable
                .fromAction(
                        () -> com.bumptech.glide.Glide.get(TaxophoneApplication.instance()).clearDiskCache()
                )
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(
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
            // The app queries its own package, and a NameNotFoundException is rethrown unchecked.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public io.reactivex.subjects.BehaviorSubject<Boolean> getReadySubject() {
        return readySubject;
    }

    public io.reactivex.processors.BehaviorProcessor<Boolean> getResultSubject() {
        return resultSubject;
    }

    public io.reactivex.subjects.BehaviorSubject<Boolean> getWaitingSubject() {
        return waitingSubject;
    }

    public io.reactivex.subjects.BehaviorSubject<Boolean> getGroupsLoaded() {
        return groupsLoaded;
    }

    public io.reactivex.subjects.BehaviorSubject<Boolean> getSettingsLoaded() {
        return settingsLoaded;
    }

    public io.reactivex.subjects.BehaviorSubject<Boolean> getInitialSyncResult() {
        return initialSyncResult;
    }

    public double getApiVersion() {
        double apiVersion = 0.0D;
        // Reads the api_version string resource. An empty value gives 0.0, and an unparseable one
        // is logged and also gives 0.0; for example "2.5" gives 2.5 and "x" gives 0.0.
        String apiVersionStr = TaxophoneApplication.instance().getString(R.string.api_version);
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
        // Example: a minimum of 120 with 118 installed gives false. If the installed code cannot
        // be read, currentVersion stays at 120 and the result is true.
        int currentVersion = minVersion;

        try {
            currentVersion = AppPreferences.getAppVersionCode(context);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        return currentVersion >= minVersion;
    }

    public void synchronize(VtmCompany company) {
        // When a geo object is selected, its name is tracked together with the company title.
        VtmGeoObject geoObject = VtmGroupManager.getInstance().findCheckedItem();
        if (geoObject != null) {
            TrackingFacade.getInstance().trackPair(geoObject.getName(), company.getTitle());
        }

        // The five steps run in parallel. Success is reported only when every one completes, and
        // any error is passed to initialSyncResult. A subject ended by an earlier failed sync is
        // replaced, so this sync's result reaches those who subscribe now.
        if (initialSyncResult.hasThrowable()) {
            initialSyncResult = io.reactivex.subjects.BehaviorSubject.create();
        }
        Disposable subscription = io.reactivex.Completable
                .mergeArray(updateRequirements(company),
                        updateCustomization(company),
                        updateTaxiCompanies(company),
                        updateAll(company),
                        syncPushToken())
                .subscribe(
                        () -> notifyInitialSuccess(),
                        ex -> notifyInitialError(ex)
                );
        disposables.add(subscription);

        // Separate from initialSyncResult: the server time result goes to resultSubject, delivered
        // on the main thread.
        Disposable timeSubscription = PreOrderTime.getInstance()
                .loadServerTimeOffset()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(dateObj -> notifyRefreshed(dateObj),
                        ex -> notifyRefreshFailed(ex));
        disposables.add(timeSubscription);

        // News errors are only logged and affect no sync result.
        Disposable newsSubscription = NewsManager.getInstance()
                .loadNews()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(
                        it -> {
                        },
                        Logger.getInstance()::logException
                );
        disposables.add(newsSubscription);
    }

    public boolean isReady() {
        // Set by finishSettingsSync, or at once by updateAll when there is no token; this class
        // never sets it back to false.
        return ready;
    }

    public boolean isWaiting() {
        return waiting;
    }


    /**
     * Emits once the crew groups (and with them the payment options) are loaded.
     */
    public io.reactivex.subjects.BehaviorSubject<Boolean> getSyncObservable() {
        return groupsLoaded;
    }

    /**
     * Emits once the settings, and the requirements that follow them, are loaded.
     */
    public io.reactivex.subjects.BehaviorSubject<Boolean> getActualityObservable() {
        return settingsLoaded;
    }

    public boolean isSynchronized() {
        // Same value as isReady.
        return isReady();
    }

    /**
     * True once the start-up sync has finished (completeCrewSync, or at once when not signed in
     * in updateAll) and set the waiting flag.
     */
    public boolean isActual() {
        return isWaiting();
    }

    public void reset() {
        // Same as onDataReset: subscriptions keep running and only the shared caches are reset.
        onDataReset();
    }
}
