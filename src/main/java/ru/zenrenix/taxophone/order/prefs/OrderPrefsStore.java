/*
 * Persists per-order flags and two sets of order ids in AppPreferences. Flag keys are built as
 * prefix + orderId + suffix, and the suffix is the group name read from VtmGroupManager on each
 * call. As a result, one order id has separate flags per group, and no flag is read or written
 * while no group name is available. The two id sets carry no suffix. Each change to a set reads
 * the stored set, copies it, edits the copy and writes the whole set back.
 */
package ru.zenrenix.taxophone.order.prefs;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import ru.zenrenix.taxophone.preferences.AppPreferences;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/**
 * Хранение флагов и множеств идентификаторов заказов в настройках приложения;
 * ключи флагов заказа дополняются суффиксом, полученным от VtmGroupManager.
 */
public class OrderPrefsStore {

    /**
     * Holds the suffix from the latest isSessionSuffixAvailable call; the keyed methods read it
     * right after that call has refreshed it.
     */
    private static String sessionSuffix;

    public static boolean isIAmComingStatus(String orderId) {
        // The orderId check runs first, so an empty id returns false without refreshing the
        // suffix. Example: id "42" with group "g" reads the key "i_am_coming_status42g".
        if (TextUtils.isEmpty(orderId) || !isSessionSuffixAvailable())
            return false;
        return AppPreferences.getBooleanOrDefault("i_am_coming_status" + orderId + sessionSuffix, false);
    }

    public static void setIAmComingStatus(String orderId) {
        if (!TextUtils.isEmpty(orderId) && isSessionSuffixAvailable())
            AppPreferences.putBoolean("i_am_coming_status" + orderId + sessionSuffix, true);
    }

    public static void clearIAmComingStatus(String orderId) {
        // Removes only the key for the current group, so a flag set under another group name stays
        // stored.
        if (!TextUtils.isEmpty(orderId) && isSessionSuffixAvailable())
            AppPreferences.remove("i_am_coming_status" + orderId + sessionSuffix);
    }

    public static boolean isOrderCreatedFromDialog(String orderId) {
        if (!TextUtils.isEmpty(orderId) && isSessionSuffixAvailable()) {
            String value = AppPreferences.getString2("order_created_from_dialog" + orderId + sessionSuffix);
            // The stored value counts only if it matches the order id, ignoring case; any other
            // value, or an empty one, reads as false.
            return !TextUtils.isEmpty(value) && value.equalsIgnoreCase(orderId);
        }
        return false;
    }

    public static void saveOrderCreatedFromDialog(String orderId) {
        if (!TextUtils.isEmpty(orderId) && isSessionSuffixAvailable())
            AppPreferences.putString("order_created_from_dialog" + orderId + sessionSuffix, orderId);
    }

    public static void markOrderCreatedFromDialog(String orderId) {
        // Deletes the entry written by saveOrderCreatedFromDialog, after which
        // isOrderCreatedFromDialog returns false for this id and group.
        if (!TextUtils.isEmpty(orderId) && isSessionSuffixAvailable())
            AppPreferences.remove("order_created_from_dialog" + orderId + sessionSuffix);
    }

    public static void addNeedToShowCompletionOrderId(long orderId) {
        // Ids are stored as decimal strings; adding an id that is already present writes back an
        // unchanged set.
        Set<String> ids = new HashSet<>(getNeedToShowCompletionOrderIds());
        ids.add(String.valueOf(orderId));
        AppPreferences.putStringSet("need_to_show_completion_order_ids", ids);
    }

    public static void removeNeedToShowCompletionOrderId(long orderId) {
        Set<String> ids = new HashSet<>(getNeedToShowCompletionOrderIds());
        // Removing an id that is not in the set still writes the set back unchanged.
        ids.remove(String.valueOf(orderId));
        AppPreferences.putStringSet("need_to_show_completion_order_ids", ids);
    }

    public static Set<String> getNeedToShowCompletionOrderIds() {
        return AppPreferences.getStringSet2("need_to_show_completion_order_ids");
    }

    public static void addUntrackedOrderId(long orderId) {
        // Uses the same read, copy and write pattern as the completion ids, under its own key.
        Set<String> ids = new HashSet<>(getUntrackedOrderIds());
        ids.add(String.valueOf(orderId));
        AppPreferences.putStringSet("untracked_order_ids", ids);
    }

    public static void removeUntrackedOrderId(long orderId) {
        Set<String> ids = new HashSet<>(getUntrackedOrderIds());
        ids.remove(String.valueOf(orderId));
        AppPreferences.putStringSet("untracked_order_ids", ids);
    }

    public static Set<String> getUntrackedOrderIds() {
        return AppPreferences.getStringSet2("untracked_order_ids");
    }

    private static boolean isSessionSuffixAvailable() {
        // Overwrites sessionSuffix on every call, so each key must be built only after this runs,
        // as every keyed method does inside its condition.
        sessionSuffix = VtmGroupManager.getInstance().getCheckedGroupName();
        return !TextUtils.isEmpty(sessionSuffix);
    }
}
