/*
 * Reads order-related settings from SettingsManager by key and returns them as booleans, strings
 * and ints. Many methods return one setting as is. Others invert it, compare the int setting
 * entrance_field or app_mode with a fixed value, or clamp an int into a range. A further group
 * reads no key of its own and returns the result of another method in this class, so several names
 * can share one setting. Changing a key or default in one method therefore changes every method
 * that delegates to it.
 */
package ru.zenrenix.taxophone.order.prefs;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;

/**
 * Предикаты и значения настроек, влияющих на логику заказа.
 */
public class PrefFlags {

    public static boolean isNotifyNoCarsInCrewGroup() {
        return SettingsManager.getInstance().getBoolean("notify_no_cars_found_in_current_crew_group");
    }

    public static boolean isPriorOrderNotGuaranteed() {
        return SettingsManager.getInstance().getBoolean("prior_order_not_guaranted");
    }

    public static boolean isPrevDisplayEnabled() {
        return SettingsManager.getInstance().getBoolean("enable_prev_display");
    }

    public static boolean isNotifySourceAddressNotRecognized() {
        return SettingsManager.getInstance().getBoolean("notify_source_address_not_recognized");
    }

    public static boolean isTripCostShownOnCompletion() {
        // Inverted: the result is true unless disable_trip_cost_on_completion_screen is set.
        return !SettingsManager.getInstance().getBoolean("disable_trip_cost_on_completion_screen");
    }

    public static boolean isUseFlightNumber() {
        return SettingsManager.getInstance().getBoolean("use_flight_number");
    }

    public static boolean isUseHourMinuteFormatForCashless() {
        return SettingsManager.getInstance().getBoolean("use_hourminute_format_for_cashless");
    }

    public static boolean isUseMilesAndFeet() {
        return SettingsManager.getInstance().getBoolean("use_miles_and_feet");
    }

    public static boolean isDisplayChooseCrewOnMainScreen() {
        return SettingsManager.getInstance().getBoolean("display_choose_crew_on_main_screen");
    }

    public static boolean isUseOrderComment() {
        return SettingsManager.getInstance().getBoolean("use_order_comment");
    }

    public static boolean isUseConnectClientAndDriver() {
        return SettingsManager.getInstance().getBoolean("use_connect_client_and_driver");
    }

    public static boolean isUseDestination() {
        return SettingsManager.getInstance().getBoolean("use_destination");
    }

    public static boolean hasEntranceField() {
        // True for any non-zero entrance_field, while isEntranceFieldEnabled needs exactly 1 and
        // isPaymentDone needs exactly 2.
        return SettingsManager.getInstance().getInt("entrance_field") != 0;
    }

    public static boolean isUseSimultaneousOrders() {
        return SettingsManager.getInstance().getBoolean("use_simultaneous_orders");
    }

    public static boolean isUsePriorOrders() {
        return SettingsManager.getInstance().getBoolean("use_prior_orders");
    }

    public static boolean isUseCalcOrderCost() {
        return SettingsManager.getInstance().getBoolean("use_calc_order_cost");
    }

    public static boolean isUseStops() {
        return SettingsManager.getInstance().getBoolean("use_stops");
    }

    public static boolean isUseUpdateOrder() {
        return SettingsManager.getInstance().getBoolean("use_update_order");
    }

    public static boolean isDisableOrderFriend() {
        return SettingsManager.getInstance().getBoolean("disable_order_friend");
    }

    public static boolean isAllowEmptyRequiredAddresses() {
        return SettingsManager.getInstance().getBoolean("allow_empty_required_addresses");
    }

    public static boolean isAllowUnrecognizedOptionalAddresses() {
        return SettingsManager.getInstance().getBoolean("allow_unrecognized_optional_addresses");
    }

    public static boolean isAllowUnrecognizedRequiredAddresses() {
        return SettingsManager.getInstance().getBoolean("allow_unrecognized_required_addresses");
    }

    public static String getDistanceFormat() {
        return SettingsManager.getInstance().getString("distance_format");
    }

    public static String getAttributesIds() {
        return SettingsManager.getInstance().getString("attributes_ids");
    }

    public static int getPriorOrderDaysBeforeLimit() {
        int days = SettingsManager.getInstance().getInt("prior_order_days_before_limit");
        // A stored 0 falls back to 30 days, and other values, including negatives, pass through
        // unchanged; for example, 0 gives 30 and 7 gives 7.
        return days == 0 ? 30 : days;
    }

    public static int getMinTimeLimitForPriorOrder() {
        int minutes = SettingsManager.getInstance().getInt("min_time_limit_for_prior_order");
        // Negative minutes are clamped to 0, so -15 gives 0 and 20 gives 20.
        return Math.max(minutes, 0);
    }

    public static int getSimultaneousOrders() {
        int count = SettingsManager.getInstance().getInt("simultaneous_orders");
        // Counts below 1 become 1, so 0 or -3 yield 1 and the result is never below one.
        return count < 1 ? 1 : count;
    }

    public static boolean isHideAttributesUnlessUseStops() {
        return SettingsManager.getInstance().getBoolean("hide_attributes_unless_use_stops");
    }

    public static boolean isAppMode1() {
        // app_mode is compared exactly, so a value other than 0 or 1 makes both isAppMode0 and
        // isAppMode1 false.
        return SettingsManager.getInstance().getInt("app_mode") == 1;
    }

    public static boolean isAppMode0() {
        return SettingsManager.getInstance().getInt("app_mode") == 0;
    }

    public static boolean isDestinationRequired() {
        return SettingsManager.getInstance().getBoolean("destination_required");
    }

    public static boolean isEntranceFieldEnabled() {
        return SettingsManager.getInstance().getInt("entrance_field") == 1;
    }

    public static boolean isEstimateFinal() {
        return SettingsManager.getInstance().getBoolean("estimate_is_final");
    }

    public static boolean isDisplayTimeOnFeedMarker() {
        return SettingsManager.getInstance().getBoolean("display_time_on_feed_marker");
    }

    public static boolean isCallAllowed() {
        // Returns the same value as isUseConnectClientAndDriver.
        return isUseConnectClientAndDriver();
    }

    public static boolean isAnyDepartureAllowed() {
        // Reads allow_unrecognized_required_addresses through
        // isAllowUnrecognizedRequiredAddresses, the same setting as isPreorderEnabled.
        return isAllowUnrecognizedRequiredAddresses();
    }

    public static boolean isAnyDestinationAllowed() {
        // Reads allow_unrecognized_optional_addresses, the same setting as isAutoCancel.
        return isAllowUnrecognizedOptionalAddresses();
    }

    /**
     * Ids of the options that are excluded from orders (see RequirementRepository).
     */
    public static String getCrewIds() {
        // Returns the attributes_ids string through getAttributesIds.
        return getAttributesIds();
    }

    public static boolean isCashlessOnly() {
        // Returns hide_attributes_unless_use_stops through isHideAttributesUnlessUseStops.
        return isHideAttributesUnlessUseStops();
    }

    public static int getCrewLimit() {
        // Shares the clamp in getSimultaneousOrders, so the result is at least 1.
        return getSimultaneousOrders();
    }

    public static int getMaxCrewCount() {
        // Shares getMinTimeLimitForPriorOrder, so the result is never negative.
        return getMinTimeLimitForPriorOrder();
    }

    public static boolean isVipLoaded() {
        return isUseSimultaneousOrders();
    }

    public static int getRequirementCount() {
        // Shares getPriorOrderDaysBeforeLimit, including its fallback of 30 for a stored 0.
        return getPriorOrderDaysBeforeLimit();
    }

    public static boolean isAddressCheckEnabled() {
        return isNotifySourceAddressNotRecognized();
    }

    /**
     * The pre-order tab is offered only with prior orders.
     */
    public static boolean isAssignedDriver() {
        // Reads use_prior_orders, the same setting as isBookingEnabled.
        return isUsePriorOrders();
    }

    public static boolean isBookingEnabled() {
        return isUsePriorOrders();
    }

    public static boolean isPreorderEnabled() {
        return isAllowUnrecognizedRequiredAddresses();
    }

    public static boolean isAutoCancel() {
        return isAllowUnrecognizedOptionalAddresses();
    }

    public static boolean isRoutePreset() {
        // Delegates to isAllowEmptyRequiredAddresses.
        return isAllowEmptyRequiredAddresses();
    }

    public static boolean isTaximeterOn() {
        // Inverted: true when destination_required is not set.
        return !isDestinationRequired();
    }

    public static boolean isRouteActive() {
        return isUseStops();
    }

    /**
     * Crew groups are shown instead of single crew types when the vehicle list is collapsed.
     */
    public static boolean isSoundOn() {
        return SettingsManager.getInstance().getBoolean("collapse_vehicle_list");
    }

    public static boolean isAutoCreated() {
        return SettingsManager.getInstance().getBoolean("hide_payment_method");
    }

    public static boolean isCarPaymentDisabled() {
        // Reads the same hide_cash_and_card key as isCashlessAllowed, so for one stored value the
        // two methods return opposite results.
        return SettingsManager.getInstance().getBoolean("hide_cash_and_card");
    }

    public static boolean isCashlessAllowed() {
        return !SettingsManager.getInstance().getBoolean("hide_cash_and_card");
    }

    /**
     * The pre-order page offers the flight number field (MenuSelectPreOrderView, and the page's
     * tab title in MenuRequirementsAndPreOrderTimeView).
     */
    public static boolean isBonusUsed() {
        // Delegates to isUseFlightNumber.
        return isUseFlightNumber();
    }

    /**
     * Whether a new favourite's entrance may be edited: the order form has an entrance field.
     */
    public static boolean isTariffEnabled() {
        // True for any non-zero entrance_field, which includes both 1 and 2.
        return hasEntranceField();
    }

    /**
     * Entrance field value 2 makes the entrance required.
     */
    public static boolean isPaymentDone() {
        // Needs exactly 2, so value 1 enables the field through isEntranceFieldEnabled without
        // turning this on.
        return SettingsManager.getInstance().getInt("entrance_field") == 2;
    }

    public static boolean isFullyLoaded() {
        return SettingsManager.getInstance().getBoolean("use_client_driver_chat");
    }

    public static boolean isSafeRide() {
        return SettingsManager.getInstance().getBoolean("show_drivers_rating");
    }

    public static boolean isNightMode() {
        // Delegates to isPriorOrderNotGuaranteed.
        return isPriorOrderNotGuaranteed();
    }

    public static boolean isBusyNow() {
        return SettingsManager.getInstance().getBoolean("use_order_cancel_reasons");
    }

    public static boolean isCrewOnline() {
        // Delegates to isDisplayTimeOnFeedMarker.
        return isDisplayTimeOnFeedMarker();
    }

    public static boolean isSubscribed() {
        return SettingsManager.getInstance().getBoolean("use_links_sharing");
    }

    public static boolean isSmsNeeded() {
        // Inverted: true unless use_call_for_auth_code is set.
        return !SettingsManager.getInstance().getBoolean("use_call_for_auth_code");
    }

    public static boolean isRequirementAvailable() {
        // False only when hide_attributes_unless_use_stops is set and use_stops is not; with both
        // set, the result is true.
        return !isHideAttributesUnlessUseStops() || isUseStops();
    }
}
