/*
 * Forwards app, menu, order and address events to EventTracker, one call per event, and also logs
 * a few of them through FacebookAnalytics. The facade keeps no state other than its lazily created
 * shared instance. getInstance re-checks for null under a class lock so that only one instance is
 * constructed. Arguments are passed straight through unchanged.
 */
package ru.zenrenix.taxophone.tracking;

import ru.zenrenix.taxophone.analytics.events.EventTracker;
import ru.zenrenix.taxophone.analytics.FacebookAnalytics;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

public class TrackingFacade {
    private static TrackingFacade instance;

    public static TrackingFacade getInstance() {
        if (instance == null) {
            synchronized (TrackingFacade.class) {
                // This inner check catches a thread that waited on the lock while another thread
                // created the instance.
                if (instance == null) {
                    instance = new TrackingFacade();
                }
            }
        }
        return instance;
    }

    public void trackGuideClick() {
        EventTracker.onMenuGuideOpened();
    }

    public void trackOrdersHistoryClick() {
        EventTracker.onMenuHistoryOpened();
    }

    public void trackLangClick() {
        EventTracker.onMenuLanguageSelectionOpened();
    }

    public void trackNewsClick() {
        EventTracker.onMenuNewsOpened();
    }

    public void trackMyCodeClick() {
        EventTracker.onMenuMyReferralCodeOpened();
    }

    public void trackEnterCodeClick() {
        EventTracker.onMenuInputReferralCodeOpened();
    }

    public void trackTariffsClick() {
        EventTracker.onMenuTariffsOpened();
    }

    public void trackOrderAborted() {
        EventTracker.onOrderAborted();
    }

    public void trackOrderCanceled() {
        EventTracker.onOrderCanceled();
    }

    /**
     * Sends the order-created event and also logs the order creation to FacebookAnalytics.
     */
    public void trackOrderCreated() {
        EventTracker.onOrderCreated();
        FacebookAnalytics.logOrderCreate();
    }

    /**
     * Sends the order-route-clicked event when an order's route is opened from the history.
     */
    public void onOrderTrackOpened() {
        // Takes no order data; only the event itself is recorded.
        EventTracker.onOrderRouteClicked();
    }

    /**
     * Sends the order-starred event with the rating given as the star count.
     */
    public void trackRating(int index) {
        EventTracker.onOrderStarred(index);
    }

    public void trackOrderStateChanged() {
        EventTracker.onOrderStateChanged();
    }

    /**
     * Sends the order-finished event and also logs the order state to FacebookAnalytics.
     */
    public void trackOrderPaid() {
        EventTracker.onOrderFinished();
        FacebookAnalytics.logOrderState();
    }

    /**
     * Sends the partner-frame-opened event.
     */
    public void trackFramePartner() {
        EventTracker.onPartnerFrameOpened();
    }

    /**
     * Sends the partner-order-finished event (only sent for partner orders).
     */
    public void trackOrderClosed() {
        EventTracker.onPartnerOrderFinished();
    }

    /**
     * Sends the partner-screen-opened event.
     */
    public void trackPartner() {
        EventTracker.onPartnerScreenOpened();
    }

    public void trackPartnerSite() {
        EventTracker.onPartnerSiteOpened();
    }

    public void trackPaymentSuccess() {
        EventTracker.onPaymentCompleted();
    }

    public void trackPayClick() {
        // Sends the payment-confirmation-clicked event.
        EventTracker.onPaymentConfirmationClicked();
    }

    public void trackDistributionOpened() {
        // Sends the payment-distribute-shown event when the payment distribution is opened.
        EventTracker.onPaymentDistributeShown();
    }

    public void setEnabled(boolean enabled) {
        // Sends the payment-method-changed event and passes the flag through as given.
        EventTracker.onPaymentMethodChanged(enabled);
    }

    public void trackPaymentMethodShown() {
        EventTracker.onPaymentMethodShown();
    }

    public void trackPreScreenFavoriteClicked() {
        EventTracker.onPreScreenFavoriteClicked();
    }

    public void trackPreScreenWhereClicked() {
        EventTracker.onPreScreenWhereClicked();
    }

    public void trackName(String name) {
        // Sends the rate-app-dialog event with the given name.
        EventTracker.onRateAppDialog(name);
    }

    public void trackAccelerateOrderClicked() {
        EventTracker.onAccelerateOrderClicked();
    }

    public void trackReferralShown() {
        // Sends the my-referral-code-shown event.
        EventTracker.onMyReferralCodeShown();
    }

    public void trackGroupInfo(VtmGroupInfo groupInfo) {
        // Initialises Yandex Metrica with the group info first and then initialises Facebook
        // analytics. Both setups run on every call.
        EventTracker.initYandexMetrica(groupInfo);
        FacebookAnalytics.initFacebook();
    }

    public void trackValue(String referralCode) {
        // Sends the share-referral-code event carrying the given code.
        EventTracker.onShareReferralCode(referralCode);
    }

    public void trackAddedToBlacklist() {
        EventTracker.onAddDriverToBlackList();
    }

    public void trackOrderRequirementsChanged() {
        EventTracker.onOrderRequirementsChanged();
    }

    public void trackAddedToFavorites() {
        EventTracker.onAddDriverToFavoriteList();
    }

    public void trackAddressDestination() {
        EventTracker.onAddressDestinationSet();
    }

    public void trackFavoriteAdded() {
        // Sends the add-favorite-address event.
        EventTracker.onAddFavoriteAddress();
    }

    public void trackAddressSource() {
        EventTracker.onAddressSourceSet();
    }

    public void trackAddressAdded() {
        // Sends the add-stop-clicked event.
        EventTracker.onAddStopClicked();
    }

    public void trackEvent(String eventName) {
        // Sends the set-crew-clicked event with the given name as its value.
        EventTracker.onSetCrewClicked(eventName);
    }

    public void trackMapOpened() {
        // Sends the address-search-map-opened event.
        EventTracker.onAddressSearchMapOpened();
    }

    public void trackPair(String key, String value) {
        // Sets a Yandex Metrica parameter from the key and value; no event is sent.
        EventTracker.setYandexMetricaParams(key, value);
    }

    public void trackArrivalMarkerClicked() {
        EventTracker.onArrivalMarkerClicked();
    }

    public void trackAppLaunch() {
        EventTracker.onAppStart();
    }

    public void trackClientIsComingClicked() {
        EventTracker.onClientIsComingClicked();
    }

    public void trackStopMarkerClicked() {
        EventTracker.onStopMarkerClicked();
    }

    public void trackAutoSearch() {
        // Sends the crew-autoselect event.
        EventTracker.onCrewAutoselect();
    }

    public void trackAddAddress() {
        // Sends the stop-screen-add-address-clicked event.
        EventTracker.onStopScreenAddAddressClicked();
    }

    public void trackCrewTypeSelected() {
        // Sends the crew-group-opened event.
        EventTracker.onCrewGroupOpened();
    }

    /**
     * Sends the stop-screen-done event for the footer button of the stop list.
     */
    public void trackEditAddress() {
        EventTracker.onStopScreenDoneClicked();
    }

    public void setFlag(boolean needAutoSelect) {
        // Sends the crew-group-selected event, stating whether auto-selection is needed.
        EventTracker.onCrewGroupSelected(needAutoSelect);
    }

    public void trackTrackListShown() {
        // Sends the stop-screen-entered event when the stop list is shown.
        EventTracker.onStopScreenEntered();
    }

    public void trackCrewSelected() {
        EventTracker.onCrewSelect();
    }

    /**
     * Sends the stop-screen-address-moved event when a stop is dragged to a new place.
     */
    public void applyTrackOrder() {
        EventTracker.onStopScreenAddressMoved();
    }

    public void trackCrewSelectInList() {
        EventTracker.onCrewSelectInList();
    }

    /**
     * Sends the stop-screen-remove event when a stop is swiped away.
     */
    public void applyTrackChanges() {
        EventTracker.onStopScreenRemoveClicked();
    }

    public void trackAddressRemoved() {
        // Sends the delete-stop-clicked event.
        EventTracker.onDeleteStopClicked();
    }

    public void trackOrderStopsChanged() {
        EventTracker.onOrderStopsChanged();
    }

    public void trackDepartureMarkerClicked() {
        EventTracker.onDepartureMarkerClicked();
    }

    public void trackOrderTimeChanged() {
        EventTracker.onOrderTimeChanged();
    }

    /**
     * Sends the discount-shown event when the discounts are opened.
     */
    public void flush() {
        EventTracker.onDiscountShown();
    }

    public void trackError(Throwable t) {
        // Reports the throwable as an app-error event.
        EventTracker.onAppError(t);
    }

    /**
     * Sends the favorite-address-clicked event for a picked address that has a name.
     */
    public void trackAddressComment() {
        EventTracker.onFavoriteAddressClicked();
    }

    public void trackFavoritesOpened() {
        // Sends the favorite-address-tab-clicked event.
        EventTracker.onFavoriteAddressTabClicked();
    }

    /**
     * Sends the finish-order-clicked event when the finished order's screen is closed.
     */
    public void trackCompletionClosed() {
        EventTracker.onFinishOrderClicked();
    }

    public void trackCompanyClick() {
        EventTracker.onMenuAboutCompanyOpened();
    }

    public void trackBalanceClick() {
        EventTracker.onMenuBalanceInfoOpened();
    }

    public void trackCityClick() {
        // Sends the menu city selection opened event.
        EventTracker.onMenuCityVtmSelectionOpened();
    }

    public void trackFavoriteAddressesClick() {
        // Sends the menu-favorite-opened event.
        EventTracker.onMenuFavoriteOpened();
    }

    /**
     * Sends the guides-shown event when the guides are shown at start.
     */
    public void trackGuidesShown() {
        EventTracker.onGuidesShown();
    }

    /**
     * Sends the address-search-back event when the address suggestions are closed by back.
     */
    public void trackSuggestedAddressBack() {
        EventTracker.onAddressSearchBackClicked();
    }

    /**
     * Sends the stop-screen-back event when the stop list is closed by back.
     */
    public void trackTrackListBack() {
        EventTracker.onStopScreenBackClicked();
    }

    /**
     * Sends the pre-order-screen-opened event when the pre-order time screen is set up.
     */
    public void trackScreenOpened() {
        EventTracker.onPreOrderScreenOpened();
    }
}
