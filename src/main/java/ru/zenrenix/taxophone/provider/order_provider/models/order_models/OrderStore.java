/*
 * Keeps the app-wide set of orders keyed by order id, plus the id of the one order the user has
 * selected. Server refreshes go through updateOrders, which rebuilds each Order from its state and
 * carries over the locally gathered data of the selected order. selectOrder and putOrder add
 * orders one at a time. The selection is stored as an id, so it survives a refresh and resolves to
 * whichever Order holds that id afterwards.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

public class OrderStore {

    private final LongSparseArray<Order> orders = new LongSparseArray<>();
    /**
     * Null when nothing is selected. It can name an id that is no longer in the map, and then
     * getCurrentOrder returns null.
     */
    private Long currentOrderId;
    private static OrderStore instance = null;

    private OrderStore() {
    }

    /**
     * Created lazily on the first call; the null check is repeated inside the class lock so that
     * two threads cannot both create an instance.
     */
    public static OrderStore getInstance() {
        if (instance == null) {
            synchronized (OrderStore.class) {
                if (instance == null)
                    instance = new OrderStore();
            }
        }

        return instance;
    }

    public void clearSelection() {
        currentOrderId = null;
    }

    public Order getCurrentOrder() {
        return currentOrderId == null ? null : orders.get(currentOrderId);
    }

    public List<Order> getAllOrders() {
        // Builds a new list in ascending id order, the key order of LongSparseArray; changing the
        // list does not change the store.
        List<Order> allOrders = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            allOrders.add(orders.valueAt(i));
        }
        return allOrders;
    }

    public List<Order> getOnTimeOrders() {
        List<Order> onTimeOrders = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            Order order = orders.valueAt(i);
            if (order != null && order.isOnTime()) {
                onTimeOrders.add(order);
            }
        }

        return onTimeOrders;
    }

    public boolean isCurrent(OrderInfo orderInfo) {
        // An order with id 0 never counts as current.
        return orderInfo.getId() != 0L && currentOrderId != null && orderInfo.getId() == currentOrderId;
    }

    public void removeOrder(Order orderInfo) {
        if (orderInfo == null)
            return;

        long orderId = orderInfo.getId();
        // Removing the selected order also clears the selection.
        if (currentOrderId != null && currentOrderId == orderId) {
            currentOrderId = null;
        }
        orders.remove(orderId);
    }

    public void updateOrders(List<OrderState> listOrdersState) {
        Order current = getCurrentOrder();

        long currOrderId = -1;
        TimeZoneInfo paymentInfo = null;
        Location location = null;
        List<Integer> crewIds = null;
        MapGeoPosition[] markers = null;
        Location destination = null;

        // These values are read before clear(), which drops the current Order along with all the
        // others.
        if (current != null) {
            currOrderId = getCurrentOrder().getId();
            paymentInfo = getCurrentOrder().getPaymentInfo();
            location = getCurrentOrder().getLocation();
            crewIds = getCurrentOrder().getCrewIds();
            markers = getCurrentOrder().getMarkers();
            destination = getCurrentOrder().getDestinationLocation();
        }

        // Orders missing from the new list are gone afterwards, while the selected id is kept even
        // then.
        orders.clear();
        for (OrderState orderState : listOrdersState) {
            Order order = new Order(orderState);
            // keep the locally collected data of the selected order
            if (currOrderId != -1 && order.getId() == currOrderId) {
                order.setPaymentInfo(paymentInfo);
                order.setLocation(location);
                order.setDestinationLocation(destination);
                // Crew ids are copied only when some were collected, so the new order otherwise
                // keeps its own empty list.
                if (crewIds != null && !crewIds.isEmpty()) {
                    order.setCrewIds(crewIds);
                }
                order.setMarkers(markers);
            }
            // Replaces each order's locked flag with the same-route check against the previously
            // selected order, overriding the value the constructor set.
            order.setLocked(OrderManager.getInstance().isSameRoute(current, order));
            orders.put(order.getId(), order);
        }
    }

    public void putOrder(Order order) {
        orders.put(order.getId(), order);
    }

    /**
     * Selecting an unknown id inserts an empty Order with only that id, so getCurrentOrder is
     * non-null right afterwards. The next updateOrders replaces it with server data if the id is
     * in the list.
     */
    public void selectOrder(long orderId) {
        currentOrderId = orderId;
        if (getCurrentOrder() == null) {
            Order order = new Order();
            order.setId(orderId);
            putOrder(order);
        }
    }
}
