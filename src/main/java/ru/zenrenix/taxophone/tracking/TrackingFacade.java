package ru.zenrenix.taxophone.tracking;

import ru.zenrenix.taxophone.analytics.events.EventTracker;
import ru.zenrenix.taxophone.analytics.FacebookAnalytics;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

/**
 * A thin facade over EventTracker and FacebookAnalytics, with one shared instance from
 * getInstance(). Some method names do not match the event they send, so check the forwarded call
 * before you reuse a method.
 */
public class TrackingFacade {
    private static TrackingFacade instance;

    /**
     * Creates the instance lazily on first use. The second null check inside the lock stops two
     * threads that both saw null from each creating an instance.
     */
    public static TrackingFacade getInstance() {
        if (instance == null) {
            synchronized (TrackingFacade.class) {
                if (instance == null) {
                    instance = new TrackingFacade();
                }
            }
        }
        return instance;
    }

    public void trackMenuGuideOpened() {
        EventTracker.trackMenuGuideOpened();
    }

    public void trackMenuHistoryOpened() {
        EventTracker.trackMenuHistoryOpened();
    }

    public void trackMenuLanguageSelectionOpened() {
        EventTracker.trackMenuLanguageSelectionOpened();
    }

    public void trackMenuNewsOpened() {
        EventTracker.trackMenuNewsOpened();
    }

    public void trackMenuMyReferralCodeOpened() {
        EventTracker.trackMenuMyReferralCodeOpened();
    }

    public void trackMenuInputReferralCodeOpened() {
        EventTracker.trackMenuInputReferralCodeOpened();
    }

    public void trackMenuTariffsOpened() {
        EventTracker.trackMenuTariffsOpened();
    }

    public void trackOrderAborted() {
        EventTracker.trackOrderAborted();
    }

    public void trackOrderCanceled() {
        EventTracker.trackOrderCanceled();
    }

    /**
     * Order creation is the only order-lifecycle event here that also logs to FacebookAnalytics.
     */
    public void trackOrderCreated() {
        EventTracker.trackOrderCreated();
        FacebookAnalytics.logOrderCreate();
    }

    public void trackOrderRouteClicked() {
        EventTracker.trackOrderRouteClicked();
    }

    /**
     * Sends the order-starred event with the given index, even though the method name is generic.
     */
    public void trackIndex(int index) {
        EventTracker.trackOrderStarred(index);
    }

    public void trackOrderStateChanged() {
        EventTracker.trackOrderStateChanged();
    }

    /**
     * Reaching the finished state also logs a FacebookAnalytics order-state event.
     */
    public void trackOrderFinishedState() {
        EventTracker.trackOrderFinishedState();
        FacebookAnalytics.logOrderState();
    }

    public void trackPartnerFrameOpened() {
        EventTracker.trackPartnerFrameOpened();
    }

    public void trackPartnerOrderFinished() {
        EventTracker.trackPartnerOrderFinished();
    }

    public void trackPartnerOrderCanceled() {
        EventTracker.trackPartnerOrderCanceled();
    }

    public void trackPartnerSiteOpened() {
        EventTracker.trackPartnerSiteOpened();
    }

    public void trackPaymentCompleted() {
        EventTracker.trackPaymentCompleted();
    }

    public void trackPaymentConfirmationClicked() {
        EventTracker.trackPaymentConfirmationClicked();
    }

    public void trackPaymentDistributeShown() {
        EventTracker.trackPaymentDistributeShown();
    }

    /**
     * Despite its name, this only reports a payment-method change, with the flag passed through.
     * It does not enable or disable tracking.
     */
    public void setEnabled(boolean enabled) {
        EventTracker.trackOrderPaymentMethodChanged(enabled);
    }

    public void trackPaymentMethodShown() {
        EventTracker.trackPaymentMethodShown();
    }

    public void trackPreScreenFavoriteClicked() {
        EventTracker.trackPreScreenFavoriteClicked();
    }

    public void trackPreScreenWhereClicked() {
        EventTracker.trackPreScreenWhereClicked();
    }

    /**
     * Sends the rate-app dialog event with this name.
     */
    public void trackName(String name) {
        EventTracker.trackRateAppDialog(name);
    }

    public void trackAccelerateOrderClicked() {
        EventTracker.trackAccelerateOrderClicked();
    }

    public void trackMyReferralCodeShown() {
        EventTracker.trackMyReferralCodeShown();
    }

    /**
     * Initializes both analytics backends and does not record an event. Metrica is configured from
     * the group info.
     */
    public void trackGroupInfo(VtmGroupInfo groupInfo) {
        EventTracker.initYandexMetrica(groupInfo);
        FacebookAnalytics.initFacebook();
    }

    /**
     * Sends the share-referral-code event with the code as its value.
     */
    public void trackValue(String referralCode) {
        EventTracker.trackShareReferralCode(referralCode);
    }

    public void trackAddDriverToBlackList() {
        EventTracker.trackAddDriverToBlackList();
    }

    public void trackOrderRequirementsChanged() {
        EventTracker.trackOrderRequirementsChanged();
    }

    public void trackAddDriverToFavoriteList() {
        EventTracker.trackAddDriverToFavoriteList();
    }

    public void trackAddressDestination() {
        EventTracker.trackAddressDestination();
    }

    public void trackAddFavoriteAddress() {
        EventTracker.trackAddFavoriteAddress();
    }

    public void trackAddressSource() {
        EventTracker.trackAddressSource();
    }

    public void trackAddStopClicked() {
        EventTracker.trackAddStopClicked();
    }

    /**
     * Always sends the set-crew-clicked event, whatever eventName is passed.
     */
    public void trackEvent(String eventName) {
        EventTracker.trackSetCrewClicked(eventName);
    }

    public void trackAddressSearchMapOpened() {
        EventTracker.trackAddressSearchMapOpened();
    }

    /**
     * Sets a Metrica parameter pair and does not record an event.
     */
    public void trackPair(String key, String value) {
        EventTracker.setYandexMetricaParams(key, value);
    }

    public void trackArrivalMarkerClicked() {
        EventTracker.trackArrivalMarkerClicked();
    }

    public void trackAppStart() {
        EventTracker.trackAppStart();
    }

    public void trackClientIsComingClicked() {
        EventTracker.trackClientIsComingClicked();
    }

    public void trackStopMarkerClicked() {
        EventTracker.trackStopMarkerClicked();
    }

    public void trackCrewAutoselect() {
        EventTracker.trackCrewAutoselect();
    }

    public void trackStopScreenAddAddressClicked() {
        EventTracker.trackStopScreenAddAddressClicked();
    }

    public void trackCrewGroupOpened() {
        EventTracker.trackCrewGroupOpened();
    }

    public void trackStopScreenDoneClicked() {
        EventTracker.trackStopScreenDoneClicked();
    }

    /**
     * Sends the crew-group-selected event with the auto-select flag.
     */
    public void setFlag(boolean needAutoSelect) {
        EventTracker.trackCrewGroupSelected(needAutoSelect);
    }

    public void trackStopScreenEntered() {
        EventTracker.trackStopScreenEntered();
    }

    public void trackCrewSelect() {
        EventTracker.trackCrewSelect();
    }

    public void trackStopScreenAddressMoved() {
        EventTracker.trackStopScreenAddressMoved();
    }

    public void trackCrewSelectInList() {
        EventTracker.trackCrewSelectInList();
    }

    public void trackStopScreenRemoveClicked() {
        EventTracker.trackStopScreenRemoveClicked();
    }

    public void trackDeleteStopClicked() {
        EventTracker.trackDeleteStopClicked();
    }

    public void trackOrderStopsChanged() {
        EventTracker.trackOrderStopsChanged();
    }

    public void trackDepartureMarkerClicked() {
        EventTracker.trackDepartureMarkerClicked();
    }

    public void trackOrderTimeChanged() {
        EventTracker.trackOrderTimeChanged();
    }

    public void trackDiscountShown() {
        EventTracker.trackDiscountShown();
    }

    public void trackError(Throwable t) {
        EventTracker.trackAppError(t);
    }

    public void trackFavoriteAddressClicked() {
        EventTracker.trackFavoriteAddressClicked();
    }

    public void trackFavoriteAddressTabClicked() {
        EventTracker.trackFavoriteAddressTabClicked();
    }

    public void trackFinishOrderClicked() {
        EventTracker.trackFinishOrderClicked();
    }

    public void trackMenuAboutCompanyOpened() {
        EventTracker.trackMenuAboutCompanyOpened();
    }

    public void trackMenuBalanceInfoOpened() {
        EventTracker.trackMenuBalanceInfoOpened();
    }

    public void trackMenuCityVtmSelectionOpened() {
        EventTracker.trackMenuCityVtmSelectionOpened();
    }

    public void trackMenuFavoriteOpened() {
        EventTracker.trackMenuFavoriteOpened();
    }
}
