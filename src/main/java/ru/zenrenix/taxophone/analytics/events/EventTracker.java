/*
 * Turns app-level UI and order events into YandexEvents report calls, reading extra context from
 * app-wide singletons at the moment of each call. Most methods forward directly with no arguments.
 * The methods that carry parameters pull the current order, draft, crew type, VTM company, place
 * and payment options, and replace missing objects with empty strings or "new". Some of them skip
 * reporting when the state they need is absent. Because values are read at call time, each report
 * reflects whatever those singletons hold at that instant, so callers should invoke these after
 * the relevant state has been stored.
 */
package ru.zenrenix.taxophone.analytics.events;

import android.text.TextUtils;

import java.util.List;

import ru.zenrenix.taxophone.analytics.yandex.YandexEvents;
import ru.zenrenix.taxophone.analytics.yandex.YandexMetricaSetup;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.crew.map.CrewMapState;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

public class EventTracker {

    public static void onAccelerateOrderClicked() {
        YandexEvents.reportAccelerateOrderClicked();
    }

    /**
     * Must run before any report is sent, because YandexEvents only sends once the setup has
     * marked the settings as enabled.
     */
    public static void initYandexMetrica(VtmGroupInfo vtmGroupInfo) {
        YandexMetricaSetup.initYandexMetrica(vtmGroupInfo);
    }

    public static void onAddDriverToBlackList() {
        YandexEvents.reportAddDriverToBlackList();
    }

    public static void onAddDriverToFavoriteList() {
        YandexEvents.reportAddDriverToFavoriteList();
    }

    public static void onAddFavoriteAddress() {
        YandexEvents.reportAddFavoriteAddress();
    }

    public static void onAddStopClicked() {
        YandexEvents.reportAddStopClicked();
    }

    public static void onAddressSearchMapOpened() {
        YandexEvents.reportAddressSearchMapOpened();
    }

    public static void onAddressSearchBackClicked() {
        YandexEvents.reportAddressSearchBackClicked();
    }

    public static void onArrivalMarkerClicked() {
        YandexEvents.reportArrivalMarkerClicked();
    }

    public static void onClientIsComingClicked() {
        YandexEvents.reportClientIsComingClicked();
    }

    public static void onCrewAutoselect() {
        YandexEvents.reportCrewAutoselect();
    }

    public static void onCrewGroupOpened() {
        YandexEvents.reportCrewGroupOpened();
    }

    /**
     * Reports only when a crew type is currently selected, and reads its name at call time, so
     * call this after the new selection has been stored; hasChanged is passed through as given.
     */
    public static void onCrewGroupSelected(boolean hasChanged) {
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
        if (selectedType != null) {
            YandexEvents.reportCrewGroupSelected(hasChanged, selectedType.getName());
        }
    }

    public static void onCrewSelect() {
        YandexEvents.reportCrewSelect();
    }

    public static void onCrewSelectInList() {
        YandexEvents.reportCrewSelectInList();
    }

    public static void onDeleteStopClicked() {
        YandexEvents.reportDeleteStopClicked();
    }

    public static void onDepartureMarkerClicked() {
        YandexEvents.reportDepartureMarkerClicked();
    }

    public static void onDiscountShown() {
        YandexEvents.reportDiscountShown();
    }

    public static void onAppError(Throwable throwable) {
        YandexEvents.reportAppError(throwable);
    }

    public static void onFavoriteAddressClicked() {
        YandexEvents.reportFavoriteAddressClicked();
    }

    public static void onFavoriteAddressTabClicked() {
        YandexEvents.reportFavoriteAddressTabClicked();
    }

    public static void onFinishOrderClicked() {
        YandexEvents.reportFinishOrderClicked();
    }

    public static void onMenuAboutCompanyOpened() {
        YandexEvents.reportMenuAboutCompanyOpened();
    }

    public static void onMenuBalanceInfoOpened() {
        YandexEvents.reportMenuBalanceInfoOpened();
    }

    public static void onMenuCityVtmSelectionOpened() {
        YandexEvents.reportMenuCityVtmSelectionOpened();
    }

    public static void onMenuFavoriteOpened() {
        YandexEvents.reportMenuFavoriteOpened();
    }

    public static void onMenuGuideOpened() {
        YandexEvents.reportMenuGuideOpened();
    }

    public static void onGuidesShown() {
        YandexEvents.reportGuidesShown();
    }

    public static void onMenuHistoryOpened() {
        YandexEvents.reportMenuHistoryOpened();
    }

    public static void onMenuLanguageSelectionOpened() {
        YandexEvents.reportMenuLanguageSelectionOpened();
    }

    public static void onMenuNewsOpened() {
        YandexEvents.reportMenuNewsOpened();
    }

    public static void onMenuMyReferralCodeOpened() {
        YandexEvents.reportMenuMyReferralCodeOpened();
    }

    public static void onMenuInputReferralCodeOpened() {
        YandexEvents.reportMenuInputReferralCodeOpened();
    }

    public static void onMenuTariffsOpened() {
        YandexEvents.reportMenuTariffsOpened();
    }

    public static void onOrderAborted() {
        YandexEvents.reportOrderAborted();
    }

    /**
     * When there is no current order, the event carries the state "new", so order_state is always
     * present.
     */
    public static void onOrderCanceled() {
        Order order = OrderManager.getInstance().getOrder();
        String orderState = (order != null) ? order.getState() : "new";
        YandexEvents.reportOrderCanceled(orderState);
    }

    /**
     * Nothing is reported without a draft. Every yes/no value is sent as a 0/1 int. For example, a
     * scheduled draft with three addresses, two selected requirements, a selected crew type, no
     * comment and no promo code yields isTimeNow 0, addressesCount 3, requirementsCount 2,
     * isCrewGroupSelected 1, isCommentSet 0, isPromoCodeUsed 0.
     */
    public static void onOrderCreated() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft == null) {
            return;
        }

        // The flag is inverted from the draft: a scheduled draft gives 0 and an immediate one
        // gives 1.
        int isTimeNow = orderDraft.isScheduled() ? 0 : 1;
        int addressesCount = orderDraft.getAddressCount();
        // Counts the requirements selected in the repository, not anything stored on the draft
        // itself.
        int requirementsCount = RequirementRepository.getInstance().getSelectedRequirements().size();
        int isCrewGroupSelected = CrewTypeManager.getInstance().getSelectedType() != null ? 1 : 0;
        // Whitespace-only comments count as set, because TextUtils.isEmpty only treats null and ""
        // as empty.
        int isCommentSet = !TextUtils.isEmpty(orderDraft.getComment()) ? 1 : 0;
        int isPromoCodeUsed = IntegrationManager.getInstance().hasPromoCode() ? 1 : 0;
        // Read even when no promo code is used; YandexEvents drops the value unless the flag is 1.
        String promoCode = IntegrationManager.getInstance().getPromoCode();
        // This flag comes from areRouteOptionsEnabled and its value from the integration manager's
        // last route; both are sent only when the flag is 1.
        int isReferralCodeUsed = areRouteOptionsEnabled() ? 1 : 0;
        String referralCode = IntegrationManager.getInstance().getLastRoute();

        YandexEvents.reportOrderCreated(isTimeNow, addressesCount, requirementsCount, isCrewGroupSelected, isCommentSet, isPromoCodeUsed, promoCode, isReferralCodeUsed, referralCode);
    }

    public static void onOrderRouteClicked() {
        YandexEvents.reportOrderRouteClicked();
    }

    /**
     * A missing company, place or crew type becomes an empty string, so every key is always
     * present. Each payment figure is fetched from the current payment options separately, and
     * starCount is passed through unchanged.
     */
    public static void onOrderStarred(int starCount) {
        VtmCompany vtmCompany = VtmGroupManager.getInstance().findCheckedGroup();
        String vtmCompanyName = (vtmCompany != null) ? vtmCompany.getTitle() : "";

        VtmGeoObject vtmGeoObject = VtmGroupManager.getInstance().findCheckedItem();
        String vtmPlaceName = (vtmGeoObject != null) ? vtmGeoObject.getName() : "";

        CrewType crewType = CrewTypeManager.getInstance().getSelectedType();
        String crewGroupName = (crewType != null) ? crewType.getName() : "";

        YandexEvents.reportOrderStarred(
            vtmCompanyName,
            PaymentManager.getInstance().getPaymentOptions().getBankCardSum(),
            PaymentManager.getInstance().getPaymentOptions().getBonusSum(),
            PaymentManager.getInstance().getPaymentOptions().getCashSum(),
            PaymentManager.getInstance().getPaymentOptions().isCashless(),
            PaymentManager.getInstance().getPaymentOptions().getCashlessSum(),
            vtmPlaceName,
            PaymentManager.getInstance().getPaymentOptions().isUseBonus(),
            PaymentManager.getInstance().getPaymentOptions().isUseCard(),
            crewGroupName,
            starCount);
    }

    /**
     * A missing order is reported as "new". The "finished" state is suppressed here, so a finished
     * order reaches analytics only through onOrderFinished and is not counted twice.
     */
    public static void onOrderStateChanged() {
        String orderState;
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            orderState = order.getState();
        } else {
            orderState = "new";
        }
        if ("finished".equals(orderState)) {
            return;
        }
        YandexEvents.reportOrderStateChanged(orderState);
    }

    /**
     * Always reports "finished", whatever order is currently stored.
     */
    public static void onOrderFinished() {
        YandexEvents.reportOrderStateChanged("finished");
    }

    public static void onPartnerFrameOpened() {
        YandexEvents.reportPartnerFrameOpened();
    }

    /**
     * The integration base URL is sent as the partner type. Without a base URL, nothing is
     * reported.
     */
    public static void onPartnerOrderFinished() {
        String partnerType = IntegrationManager.getInstance().getBaseUrl();
        if (TextUtils.isEmpty(partnerType)) {
            return;
        }

        VtmCompany vtmCompany = VtmGroupManager.getInstance().findCheckedGroup();
        String vtmName = (vtmCompany != null) ? vtmCompany.getTitle() : "";

        VtmGeoObject vtmGeoObject = VtmGroupManager.getInstance().findCheckedItem();
        String placeName = (vtmGeoObject != null) ? vtmGeoObject.getName() : "";

        CrewType crewType = CrewTypeManager.getInstance().getSelectedType();
        String crewGroupName = (crewType != null) ? crewType.getName() : "";

        YandexEvents.reportPartnerOrderFinished(
            vtmName,
            PaymentManager.getInstance().getPaymentOptions().getBankCardSum(),
            PaymentManager.getInstance().getPaymentOptions().getBonusSum(),
            PaymentManager.getInstance().getPaymentOptions().getCashSum(),
            PaymentManager.getInstance().getPaymentOptions().isCashless(),
            PaymentManager.getInstance().getPaymentOptions().getCashlessSum(),
            placeName,
            PaymentManager.getInstance().getPaymentOptions().isUseBonus(),
            PaymentManager.getInstance().getPaymentOptions().isUseCard(),
            crewGroupName,
            partnerType);
    }

    public static void onPartnerScreenOpened() {
        YandexEvents.reportPartnerScreenOpened();
    }

    public static void onPartnerSiteOpened() {
        YandexEvents.reportPartnerSiteOpened();
    }

    /**
     * Sends the same company, city, payment and crew fields as onOrderStarred, minus the star
     * count; missing objects become empty strings.
     */
    public static void onPaymentCompleted() {
        VtmCompany vtmCompany = VtmGroupManager.getInstance().findCheckedGroup();
        String vtmCompanyName = (vtmCompany != null) ? vtmCompany.getTitle() : "";

        VtmGeoObject vtmGeoObject = VtmGroupManager.getInstance().findCheckedItem();
        String vtmPlaceName = (vtmGeoObject != null) ? vtmGeoObject.getName() : "";

        CrewType crewType = CrewTypeManager.getInstance().getSelectedType();
        String crewName = (crewType != null) ? crewType.getName() : "";

        YandexEvents.reportPaymentCompleted(
            vtmCompanyName,
            PaymentManager.getInstance().getPaymentOptions().getBankCardSum(),
            PaymentManager.getInstance().getPaymentOptions().getBonusSum(),
            PaymentManager.getInstance().getPaymentOptions().getCashSum(),
            PaymentManager.getInstance().getPaymentOptions().isCashless(),
            PaymentManager.getInstance().getPaymentOptions().getCashlessSum(),
            vtmPlaceName,
            PaymentManager.getInstance().getPaymentOptions().isUseBonus(),
            PaymentManager.getInstance().getPaymentOptions().isUseCard(),
            crewName);
    }

    public static void onPaymentConfirmationClicked() {
        YandexEvents.reportPaymentConfirmationClicked();
    }

    public static void onPaymentDistributeShown() {
        YandexEvents.reportPaymentDistributeShown();
    }

    /**
     * hasOrder is true only when the order list is non-null and has at least one entry.
     */
    public static void onPaymentMethodChanged(boolean paymentMethodChanged) {
        List<Order> orders = OrderManager.getInstance().getOrders();
        boolean hasOrder = (orders != null) && !orders.isEmpty();
        YandexEvents.reportOrderPaymentMethodChanged(paymentMethodChanged, hasOrder);
    }

    public static void onPaymentMethodShown() {
        YandexEvents.reportPaymentMethodShown();
    }

    public static void onPreScreenFavoriteClicked() {
        YandexEvents.reportPreScreenFavoriteClicked();
    }

    public static void onPreScreenWhereClicked() {
        YandexEvents.reportPreScreenWhereClicked();
    }

    public static void onRateAppDialog(String action) {
        YandexEvents.reportRateAppDialog(action);
    }

    public static void onMyReferralCodeShown() {
        YandexEvents.reportMyReferralCodeShown();
    }

    public static void onShareReferralCode(String action) {
        YandexEvents.reportShareReferralCode(action);
    }

    public static void onOrderRequirementsChanged() {
        YandexEvents.reportOrderRequirementsChanged();
    }

    /**
     * Expects OrderManager to hold a draft. The draft's last address option is taken as the
     * destination, and nothing is reported when it has none.
     */
    public static void onAddressDestinationSet() {
        AddressBeforeCreating addressBeforeCreating = OrderManager.getInstance().getOrderDraft().getLastOption();
        if (addressBeforeCreating == null) {
            return;
        }

        String type = getMapProviderName();
        String obtainedFrom = addressBeforeCreating.getSource();
        YandexEvents.reportAddressDestination(type, obtainedFrom);
    }

    /**
     * The draft's first address option is taken as the pickup point. entranceSet is true when the
     * entrance text is non-empty.
     */
    public static void onAddressSourceSet() {
        AddressBeforeCreating addressBeforeCreating = OrderManager.getInstance().getOrderDraft().getFirstOption();
        if (addressBeforeCreating == null) {
            return;
        }

        String type = getMapProviderName();
        String obtainedFrom = addressBeforeCreating.getSource();
        boolean entranceSet = !TextUtils.isEmpty(addressBeforeCreating.getEntrance());
        YandexEvents.reportAddressSource(type, obtainedFrom, entranceSet);
    }

    public static void onSetCrewClicked(String action) {
        YandexEvents.reportSetCrewClicked(action);
    }

    public static void setYandexMetricaParams(String vtmCompany, String vtmGeoObject) {
        YandexMetricaSetup.setYandexMetricaParams(vtmCompany, vtmGeoObject);
    }

    /**
     * Sends the currently chosen company and place names; each is an empty string when nothing is
     * chosen.
     */
    public static void onAppStart() {
        VtmCompany vtmCompany = VtmGroupManager.getInstance().findCheckedGroup();
        String vtmCompanyName = (vtmCompany != null) ? vtmCompany.getTitle() : "";

        VtmGeoObject vtmGeoObject = VtmGroupManager.getInstance().findCheckedItem();
        String vtmPlaceName = (vtmGeoObject != null) ? vtmGeoObject.getName() : "";

        YandexEvents.reportAppStart(vtmCompanyName, vtmPlaceName);
    }

    public static void onStopMarkerClicked() {
        YandexEvents.reportStopMarkerClicked();
    }

    public static void onStopScreenAddAddressClicked() {
        YandexEvents.reportStopScreenAddAddressClicked();
    }

    public static void onStopScreenDoneClicked() {
        YandexEvents.reportStopScreenDoneClicked();
    }

    public static void onStopScreenEntered() {
        YandexEvents.reportStopScreenEntered();
    }

    public static void onStopScreenAddressMoved() {
        YandexEvents.reportStopScreenAddressMoved();
    }

    public static void onStopScreenRemoveClicked() {
        YandexEvents.reportStopScreenRemoveClicked();
    }

    public static void onStopScreenBackClicked() {
        YandexEvents.reportStopScreenBackClicked();
    }

    /**
     * Reports only when the draft holds more than two addresses. For example, a count of 2 sends
     * nothing and a count of 3 sends the event; with no draft, nothing is sent.
     */
    public static void onOrderStopsChanged() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft == null) {
            return;
        }

        if (orderDraft.getAddressCount() > 2) {
            YandexEvents.reportOrderStopsChanged();
        }
    }

    public static void onOrderTimeChanged() {
        YandexEvents.reportOrderTimeChanged();
    }

    public static void onPreOrderScreenOpened() {
        YandexEvents.reportPreOrderScreenOpened();
    }

    /**
     * Maps the current map provider to the label sent as the "type" parameter of address events.
     * Any provider constant not listed falls through to "unrecognized".
     */
    private static String getMapProviderName() {
        switch(CrewMapState.getInstance().getProvider()) {
            case YANDEX:
                return "yandex";
            case GOOGLE:
                return "google";
            case DOUBLE_GIS:
                return "2gis";
            case TAXI_MASTER:
                return "tm";
            case TM_GEO_SERVICE:
                return "tmgeoservice";
            case LOCAL:
                return "local_db";
        }

        return "unrecognized";
    }

    /**
     * True only when the integration manager reports both that tracking is active and that it is
     * enabled.
     */
    private static boolean areRouteOptionsEnabled() {
        return IntegrationManager.getInstance().isTrackingActive()
                && IntegrationManager.getInstance().isEnabled();
    }
}
