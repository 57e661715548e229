/*
 * Polls the server for the user's current orders and cuts the list down to what this device should
 * show. loadOrders fetches the orders with the auth token and checked group, deserializes them,
 * then runs four in-place filters in a fixed order: group, untracked ids, driver mode and expiry.
 * Without simultaneous orders it keeps only one order. The filters also update shared state: the
 * untracked-id store, PaymentManager and OrderManager. observeOrders repeats loadOrders every ten
 * seconds.
 */
package ru.zenrenix.taxophone.order2;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.order.prefs.OrderPrefsStore;
import ru.zenrenix.taxophone.order.prefs.PrefFlags;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.state.VisibilityState;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.utils.DateUtils;

public class ActiveOrdersLoader {

    // Drops untracked order ids that are finished or no longer returned by the server
    private void removeSyncedOrders(List<OrderState> orderStates, Set<String> untrackedList) {
        // An id is cleared from the untracked store only if it is both untracked and reported as
        // "finished"; its card number is stored at the same time.
        for (OrderState orderState : orderStates) {
            String orderId = String.valueOf(orderState.getOrderId());
            if (untrackedList.contains(orderId) && "finished".equals(orderState.getState())) {
                OrderPrefsStore.removeUntrackedOrderId(Long.valueOf(orderId));
                PaymentManager.getInstance().storeCardNumber(orderId);
            }
        }

        // Any untracked id the server no longer returns is also cleared. Because this runs on the
        // list after the profile filter, only orders still in that list count as returned.
        List<String> activeOrdersId = new ArrayList<>();
        for (OrderState orderState : orderStates) {
            activeOrdersId.add(String.valueOf(orderState.getOrderId()));
        }
        for (String untrackedOrderId : untrackedList) {
            if (!activeOrdersId.contains(untrackedOrderId)) {
                OrderPrefsStore.removeUntrackedOrderId(Long.valueOf(untrackedOrderId));
                PaymentManager.getInstance().storeCardNumber(untrackedOrderId);
            }
        }
    }

    /**
     * The interval tick value is ignored; each tick simply reloads.
     */
    private List<OrderState> loadOrdersForArg(final String isFilteringStr, final Long aLong) throws Exception {
        return loadOrders(isFilteringStr);
    }

    /**
     * With no group checked, every order is kept. Otherwise an order with an empty vtm key is
     * given the checked group, so it survives, and any order from a different group is removed.
     * The list is changed in place.
     */
    private List<OrderState> filterByProfile(List<OrderState> result) {
        String checkedGroup = VtmGroupManager.getInstance().getCheckedGroupName();
        if (TextUtils.isEmpty(checkedGroup)) {
            return result;
        }
        for (Iterator<OrderState> iterator = result.listIterator(); iterator.hasNext(); ) {
            OrderState orderState = iterator.next();
            if (TextUtils.isEmpty(orderState.getVtmKey())) {
                orderState.setVtmKey(checkedGroup);
            }
            if (!checkedGroup.equals(orderState.getVtmKey())) {
                iterator.remove();
            }
        }
        return result;
    }

    /**
     * Removes nothing when simultaneous orders are on. When they are off, only orders flagged as
     * taxophone orders remain.
     */
    private List<OrderState> filterByDriverMode(List<OrderState> result) {
        for (Iterator<OrderState> iterator = result.listIterator(); iterator.hasNext(); ) {
            OrderState orderState = iterator.next();
            if (!PrefFlags.isUseSimultaneousOrders() && !orderState.isTaxophoneOrder()) {
                iterator.remove();
            }
        }
        return result;
    }

    // Removes orders finished more than 30 minutes ago
    private List<OrderState> removeExpired(List<OrderState> result) {
        Calendar calendar = Calendar.getInstance();
        // "Now" is the device time shifted by the pre-order offset, so the age is measured on the
        // same clock as the server's finish times.
        calendar.setTime(PreOrderTime.getInstance().addOffset(new Date()));
        long nowInMs = calendar.getTimeInMillis();
        for (Iterator<OrderState> iterator = result.listIterator(); iterator.hasNext(); ) {
            OrderState orderState = iterator.next();
            if (!TextUtils.isEmpty(orderState.getFinishTimeIso8601())) {
                long finishTimeInMs = DateUtils.parseIsoCalendar(orderState.getFinishTimeIso8601()).getTimeInMillis();
                // 30 * 60 * 1000 = 1,800,000 ms. An order finished 31 minutes ago has its time
                // saved and is removed; one with no finish time is never removed here.
                if (nowInMs - finishTimeInMs > 30 * 60 * 1000) {
                    OrderManager.getInstance().saveOrderTime(orderState.getOrderId());
                    iterator.remove();
                }
            }
        }
        return result;
    }

    /**
     * The set is a copy taken before removeSyncedOrders runs. Ids that routine just cleared from
     * the store therefore still remove their orders from this result.
     */
    private List<OrderState> removeFinished(List<OrderState> result) throws IndexOutOfBoundsException {
        Set<String> untrackedList = new HashSet<>(OrderPrefsStore.getUntrackedOrderIds());
        removeSyncedOrders(result, untrackedList);
        for (Iterator<OrderState> iterator = result.listIterator(); iterator.hasNext(); ) {
            OrderState orderState = iterator.next();
            if (untrackedList.contains(String.valueOf(orderState.getOrderId()))) {
                iterator.remove();
            }
        }
        return result;
    }

    public List<OrderState> loadOrders(String isFilteringStr) throws IOException {
        String authToken = AuthRepository.getInstance().getToken();
        String vtmKey = VtmGroupManager.getInstance().getCheckedGroupName();

        // The second argument is true exactly when simultaneous orders are off.
        Response<JsonObject> response = TaxophoneApiClient
                .getInstance()
                .getExistingOrders(authToken, !PrefFlags.isUseSimultaneousOrders(), isFilteringStr, vtmKey);

        // Any failure ends at the bottom: a missing or unsuccessful response, a non-zero code, or
        // a caught parse or shape error hides the visibility state and throws IOException.
        if (response != null && response.isSuccessful() && response.body() != null) {
            VisibilityState.getInstance().show();

            JsonObject rootObject = response.body();

            try {
                int code = rootObject.get("code").getAsInt();
                if (code == 0) {
                    JsonArray ordersArray = rootObject.get("data").getAsJsonObject().get("orders").getAsJsonArray();
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                    Type orderCardListType = new TypeToken<ArrayList<OrderState>>() {
                    }.getType();
                    List<OrderState> result = gson.fromJson(ordersArray, orderCardListType);

                    // Each filter edits result in place, so ignoring the return values is enough.
                    // The order matters: the untracked-id cleanup only sees orders left by the
                    // group filter, and expired orders are dropped after driver-mode filtering.
                    filterByProfile(result);
                    removeFinished(result);
                    filterByDriverMode(result);
                    removeExpired(result);

                    if (PrefFlags.isUseSimultaneousOrders()) {
                        return result;
                    } else {
                        result = selectFirstOrder(result);
                        return result;
                    }
                }
            } catch (JsonParseException | IllegalStateException | IndexOutOfBoundsException ex) {
                Logger.getInstance().logException(ex);
            }
        }
        VisibilityState.getInstance().hide();
        throw new IOException();
    }

    // Keeps only the order with the smallest id
    private List<OrderState> selectFirstOrder(List<OrderState> result) {
        // For ids 42, 17 and 30, a new list holding only order 17 is returned. Empty and
        // single-element lists come back as the same instance.
        if (result.size() > 1) {
            OrderState firstOrder = null;
            for (OrderState o : result) {
                if (firstOrder == null || o.getOrderId() < firstOrder.getOrderId()) {
                    firstOrder = o;
                }
            }
            result = new ArrayList<>();
            result.add(firstOrder);
        }
        return result;
    }

    /**
     * The first load happens at once, then every 10,000 ms. An IOException from loadOrders ends
     * the Flowable with an error, so no further polls run after the first failed load.
     */
    public io.reactivex.Flowable<List<OrderState>> observeOrders(final String isFilteringStr) {
        return io.reactivex.Flowable
                .interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(aLong -> loadOrdersForArg(isFilteringStr, aLong));
    }
}
