/*
 * Sends named events and errors to Yandex Metrica. Every send is gated by the enabled flag in
 * YandexMetricaSettings, so nothing is reported until setup enables it. Parameterless events go
 * through trackEvent with the shared settings params. Events with data build a fresh map per call,
 * and reportEventWithParams merges the shared params into it before sending. Each sent event name
 * or error message is also written to the debug log.
 */
package ru.zenrenix.taxophone.analytics.yandex;

import android.text.TextUtils;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.citycache.YandexMetricaSettings;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;

public class YandexEvents {
	public static void reportAccelerateOrderClicked() {
		trackEvent("Accelerate_Order_Clicked");
	}

	/**
	 * When reporting is disabled, the error is neither sent nor logged; when enabled, the message
	 * is logged only if it is non-empty.
	 */
	private static void reportError(String message, Throwable throwable) {
		if (YandexMetricaSettings.getInstance().isEnabled()) {
			YandexMetrica.reportError(message, throwable);
			if (!TextUtils.isEmpty(message)) {
				Logger.getInstance().debug(YandexEvents.class, message);
			}
		}
	}

	public static void reportAddDriverToBlackList() {
		trackEvent("Add_Driver_To_Black_List");
	}

	public static void reportAddDriverToFavoriteList() {
		trackEvent("Add_Driver_To_Favorite_List");
	}

	/**
	 * Sends the shared params from the settings as the event's attributes. When reporting is
	 * disabled, the call does nothing, including no logging.
	 */
	private static void trackEvent(String eventName) {
		if (YandexMetricaSettings.getInstance().isEnabled()) {
			YandexMetrica.reportEvent(eventName, YandexMetricaSettings.getInstance().getParams());
			if (!TextUtils.isEmpty(eventName)) {
				Logger.getInstance().debug(YandexEvents.class, eventName);
			}
		}
	}

	/**
	 * The map is modified in place, so callers pass a freshly built one. Shared params are merged
	 * after the event's own keys, so a shared key with the same name overwrites the event-specific
	 * value.
	 */
	private static void reportEventWithParams(String eventName, Map<String, Object> map) {
		if (YandexMetricaSettings.getInstance().isEnabled()) {
			map.putAll(YandexMetricaSettings.getInstance().getParams());
			YandexMetrica.reportEvent(eventName, map);
			if (!TextUtils.isEmpty(eventName)) {
				Logger.getInstance().debug(YandexEvents.class, eventName);
			}
		}
	}

	public static void reportAddFavoriteAddress() {
		trackEvent("Add_Favorite_Address");
	}

	public static void reportOrderRequirementsChanged() {
		trackEvent("OrderDetails_Requirements_Changed");
	}

	public static void reportAddStopClicked() {
		trackEvent("Add_Stop_Clicked");
	}

	/**
	 * Raw maps hold values of mixed types (strings, booleans, numbers) in one attribute map.
	 */
	public static void reportAddressDestination(String type, String obtainedFrom) {
		Map arrayMap = new HashMap();
		arrayMap.put("type", type);
		arrayMap.put("obtained_from", obtainedFrom);
		reportEventWithParams("Address_Destination", arrayMap);
	}

	public static void reportAddressSearchMapOpened() {
		trackEvent("AddressSearch_Map_Open");
	}

	public static void reportAddressSearchBackClicked() {
		trackEvent("AddressSearch_Back_Clicked");
	}

	public static void reportAddressSource(String type, String obtainedFrom, boolean entranceSet) {
		Map arrayMap = new HashMap();
		arrayMap.put("type", type);
		arrayMap.put("obtained_from", obtainedFrom);
		arrayMap.put("entrance_set", entranceSet);
		reportEventWithParams("Address_Source", arrayMap);
	}

	public static void reportArrivalMarkerClicked() {
		trackEvent("Arrival_Marker_Clicked");
	}

	public static void reportSetCrewClicked(String action) {
		Map arrayMap = new HashMap();
		arrayMap.put("action", action);
		reportEventWithParams("Set_Crew_Clicked", arrayMap);
	}

	public static void reportClientIsComingClicked() {
		trackEvent("Client_Is_Coming_Clicked");
	}

	public static void reportAppStart(String vtmCompanyName, String vtmPlaceName) {
		Map arrayMap = new HashMap();
		arrayMap.put("VTM", vtmCompanyName);
		arrayMap.put("city", vtmPlaceName);
		reportEventWithParams("App_Start", arrayMap);
	}

	public static void reportCrewAutoselect() {
		trackEvent("CrewSelection_Crew_Autoselect");
	}

	public static void reportStopMarkerClicked() {
		trackEvent("Stop_Marker_Clicked");
	}

	public static void reportCrewGroupOpened() {
		trackEvent("Crew_group_opened");
	}

	public static void reportStopScreenAddAddressClicked() {
		trackEvent("Stop_Screen_Add_Address_Clicked");
	}

	/**
	 * The boolean is boxed explicitly; the crew group name comes from the caller, which only calls
	 * when a type is selected.
	 */
	public static void reportCrewGroupSelected(boolean crewGroupChanged, String crewGroupName) {
		Map arrayMap = new HashMap();
		arrayMap.put("crew_group_changed", Boolean.valueOf(crewGroupChanged));
		arrayMap.put("crew_group_name", crewGroupName);
		reportEventWithParams("Crew_group_selected", arrayMap);
	}

	public static void reportStopScreenDoneClicked() {
		trackEvent("Stop_Screen_Done_Btn_Clicked");
	}

	public static void reportCrewSelect() {
		trackEvent("CrewSelection_Crew_Select");
	}

	public static void reportStopScreenEntered() {
		trackEvent("Stop_Screen_Entered");
	}

	public static void reportCrewSelectInList() {
		trackEvent("CrewSelection_Crew_Select_InList");
	}

	public static void reportStopScreenAddressMoved() {
		trackEvent("Stop_Screen_Address_Moved");
	}

	public static void reportDeleteStopClicked() {
		trackEvent("Delete_Stop_Clicked");
	}

	public static void reportStopScreenRemoveClicked() {
		trackEvent("Stop_Screen_Remove_Btn_Clicked");
	}

	public static void reportStopScreenBackClicked() {
		trackEvent("Stop_Screen_Back_Clicked");
	}

	public static void reportDepartureMarkerClicked() {
		trackEvent("Departure_Marker_Clicked");
	}

	public static void reportOrderStopsChanged() {
		trackEvent("OrderDetails_Stops_Changed");
	}

	public static void reportDiscountShown() {
		trackEvent("Discount_Show");
	}

	public static void reportOrderTimeChanged() {
		trackEvent("OrderDetails_Time_Changed");
	}

	public static void reportPreOrderScreenOpened() {
		trackEvent("PreOrder_Screen_Open");
	}

	public static void reportAppError(Throwable throwable) {
		reportError("App_Error", throwable);
	}

	public static void reportFavoriteAddressClicked() {
		trackEvent("Favorite_Address_Clicked");
	}

	public static void reportFavoriteAddressTabClicked() {
		trackEvent("Favorite_Address_Tab_Clicked");
	}

	public static void reportFinishOrderClicked() {
		trackEvent("Finish_Order_Clicked");
	}

	public static void reportMenuAboutCompanyOpened() {
		trackEvent("Menu_AboutCompany_Open");
	}

	public static void reportMenuBalanceInfoOpened() {
		trackEvent("Menu_BalanceInfo_Open");
	}

	public static void reportMenuCityVtmSelectionOpened() {
		trackEvent("Menu_CityVTMSelection_Open");
	}

	public static void reportMenuFavoriteOpened() {
		trackEvent("Menu_Favorite_Open");
	}

	public static void reportMenuGuideOpened() {
		trackEvent("Menu_Guide_Open");
	}

	public static void reportGuidesShown() {
		trackEvent("Guides_Show");
	}

	public static void reportMenuHistoryOpened() {
		trackEvent("Menu_History_Open");
	}

	public static void reportMenuLanguageSelectionOpened() {
		trackEvent("Menu_LanguageSelection_Open");
	}

	public static void reportMenuNewsOpened() {
		trackEvent("Menu_News_Open");
	}

	public static void reportMenuMyReferralCodeOpened() {
		trackEvent("Menu_My_Referral_Code_Open");
	}

	public static void reportMenuInputReferralCodeOpened() {
		trackEvent("Menu_Input_Referral_Code_Open");
	}

	public static void reportMenuTariffsOpened() {
		trackEvent("Menu_Tariffs_Open");
	}

	public static void reportOrderAborted() {
		trackEvent("OrderProcessing_Order_Aborted");
	}

	/**
	 * The order_state value is whatever the caller passes, "new" when there was no current order.
	 */
	public static void reportOrderCanceled(String orderState) {
		Map arrayMap = new HashMap();
		arrayMap.put("order_state", orderState);
		reportEventWithParams("OrderProcessing_Order_Canceled", arrayMap);
	}

	/**
	 * Promo and referral keys are added only when their flag is non-zero. For example,
	 * isPromoCodeUsed 0 means promo_code_used and promo_code_value are absent from the event
	 * rather than sent as 0.
	 */
	public static void reportOrderCreated(int isTimeNow, int addressesCount, int requirementsCount, int isCrewGroupSelected, int isCommentSet, int isPromoCodeUsed, String promoCode, int isReferralCodeUsed, String referralCode) {
		Map arrayMap = new HashMap();
		// flags are passed as 1 (yes) or 0 (no)
		arrayMap.put("is_time_now", isTimeNow);
		arrayMap.put("addresses_count", addressesCount);
		arrayMap.put("requirements_count", requirementsCount);
		arrayMap.put("is_crew_group_set", isCrewGroupSelected);
		arrayMap.put("is_comment_set", isCommentSet);
		if (isPromoCodeUsed != 0) {
			arrayMap.put("promo_code_used", isPromoCodeUsed);
			arrayMap.put("promo_code_value", promoCode);
		}
		if (isReferralCodeUsed != 0) {
			arrayMap.put("referral_code_used", isReferralCodeUsed);
			arrayMap.put("referral_code_value", referralCode);
		}
		// Computed here from the order and auth state rather than passed in by the caller.
		arrayMap.put("friend_number_used", computeFriendNumberUsed());
		reportEventWithParams("Order_Create", arrayMap);
	}

	public static void reportOrderRouteClicked() {
		trackEvent("Order_Route_Clicked");
	}

	/**
	 * Amounts are boxed as Double and flags as Boolean; "VTM" and "city" carry the company and
	 * place names.
	 */
	public static void reportOrderStarred(String vtmCompanyName, double bankCardSum, double bonusSum, double cashSum, boolean cashless, double cashlessSum, String vtmPlaceName, boolean clientUseBonus, boolean clientUseCard, String crewGroupName, int starCount) {
		Map arrayMap = new HashMap();
		arrayMap.put("VTM", vtmCompanyName);
		arrayMap.put("bank_card_sum", Double.valueOf(bankCardSum));
		arrayMap.put("bonus_sum", Double.valueOf(bonusSum));
		arrayMap.put("cash_sum", Double.valueOf(cashSum));
		arrayMap.put("cashless", Boolean.valueOf(cashless));
		arrayMap.put("cashless_sum", Double.valueOf(cashlessSum));
		arrayMap.put("city", vtmPlaceName);
		arrayMap.put("client_use_bonus", Boolean.valueOf(clientUseBonus));
		arrayMap.put("client_use_card", Boolean.valueOf(clientUseCard));
		arrayMap.put("crew_group_name", crewGroupName);
		arrayMap.put("star_count", Integer.valueOf(starCount));
		reportEventWithParams("OrderFinish_Order_Starred", arrayMap);
	}

	/**
	 * Also used with the fixed value "finished" when an order completes.
	 */
	public static void reportOrderStateChanged(String orderState) {
		Map arrayMap = new HashMap();
		arrayMap.put("order_state", orderState);
		reportEventWithParams("OrderProcessing_State_Changed", arrayMap);
	}

	public static void reportPartnerFrameOpened() {
		trackEvent("Partner_Frame_Opened");
	}

	/**
	 * Same payload as the starred-order event, with partner_type in place of star_count.
	 */
	public static void reportPartnerOrderFinished(String vtmCompanyName, double bankCardSum, double bonusSum, double cashSum, boolean cashless, double cashlessSum, String vtmPlaceName, boolean clientUseBonus, boolean clientUseCard, String crewGroupName, String partnerType) {
		Map arrayMap = new HashMap();
		arrayMap.put("VTM", vtmCompanyName);
		arrayMap.put("bank_card_sum", Double.valueOf(bankCardSum));
		arrayMap.put("bonus_sum", Double.valueOf(bonusSum));
		arrayMap.put("cash_sum", Double.valueOf(cashSum));
		arrayMap.put("cashless", Boolean.valueOf(cashless));
		arrayMap.put("cashless_sum", Double.valueOf(cashlessSum));
		arrayMap.put("city", vtmPlaceName);
		arrayMap.put("client_use_bonus", Boolean.valueOf(clientUseBonus));
		arrayMap.put("client_use_card", Boolean.valueOf(clientUseCard));
		arrayMap.put("crew_group_name", crewGroupName);
		arrayMap.put("partner_type", partnerType);
		reportEventWithParams("Partner_Order_Finished", arrayMap);
	}

	public static void reportPartnerScreenOpened() {
		trackEvent("Partner_Screen_Opened");
	}

	public static void reportPartnerSiteOpened() {
		trackEvent("Partner_Site_Opened");
	}

	/**
	 * Same payload as the partner event, without partner_type.
	 */
	public static void reportPaymentCompleted(String vtmCompanyName, double bankCardSum, double bonusSum, double cashSum, boolean cashless, double cashlessSum, String vtmPlaceName, boolean clientUseBonus, boolean clientUseCard, String crewGroupName) {
		Map arrayMap = new HashMap();
		arrayMap.put("VTM", vtmCompanyName);
		arrayMap.put("bank_card_sum", Double.valueOf(bankCardSum));
		arrayMap.put("bonus_sum", Double.valueOf(bonusSum));
		arrayMap.put("cash_sum", Double.valueOf(cashSum));
		arrayMap.put("cashless", Boolean.valueOf(cashless));
		arrayMap.put("cashless_sum", Double.valueOf(cashlessSum));
		arrayMap.put("city", vtmPlaceName);
		arrayMap.put("client_use_bonus", Boolean.valueOf(clientUseBonus));
		arrayMap.put("client_use_card", Boolean.valueOf(clientUseCard));
		arrayMap.put("crew_group_name", crewGroupName);
		reportEventWithParams("Payment_Completion", arrayMap);
	}

	public static void reportPaymentConfirmationClicked() {
		trackEvent("Payment_Confirmation_Clicked");
	}

	public static void reportPaymentDistributeShown() {
		trackEvent("Payment_Distribute_Show");
	}

	public static void reportOrderPaymentMethodChanged(boolean paymentMethodChanged, boolean paymentMethodHaveOrder) {
		Map arrayMap = new HashMap();
		arrayMap.put("payment_method_changed", Boolean.valueOf(paymentMethodChanged));
		arrayMap.put("payment_method_have_order", Boolean.valueOf(paymentMethodHaveOrder));
		reportEventWithParams("OrderDetails_Payment_Method_Changed", arrayMap);
	}

	public static void reportPaymentMethodShown() {
		trackEvent("Payment_Method_Show");
	}

	public static void reportPreScreenFavoriteClicked() {
		trackEvent("PreScreen_Favorite_Clicked");
	}

	public static void reportPreScreenWhereClicked() {
		trackEvent("PreScreen_Where_Clicked");
	}

	public static void reportRateAppDialog(String action) {
		Map arrayMap = new HashMap();
		arrayMap.put("action", action);
		reportEventWithParams("Rate_App_Dialog", arrayMap);
	}

	public static void reportMyReferralCodeShown() {
		trackEvent("My_Referral_Code_Show");
	}

	public static void reportShareReferralCode(String action) {
		Map arrayMap = new HashMap();
		arrayMap.put("action", action);
		reportEventWithParams("Share_Referral_Code", arrayMap);
	}

	/**
	 * Returns 1 only when the number to dial and the signed-in phone are both non-empty and differ
	 * ignoring case. For example, "A" against "A" gives 0, an empty number to dial gives 0, and
	 * "B" against "A" gives 1.
	 */
	private static int computeFriendNumberUsed() {
		String phoneToDial = OrderManager.getInstance().getPhoneToDial();
		String phone = AuthRepository.getInstance().getPhone();
		if (TextUtils.isEmpty(phoneToDial) || TextUtils.isEmpty(phone)) {
			return 0;
		}
		if (phoneToDial.equalsIgnoreCase(phone)) {
			return 0;
		}
		return 1;
	}
}
