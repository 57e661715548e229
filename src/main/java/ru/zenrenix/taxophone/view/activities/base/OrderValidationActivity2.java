/*
 * Checks whether a string id names one of the orders held by OrderManager. Only ids that parse as
 * a non-negative long and match an order with a positive id and a non-empty state are accepted.
 */
package ru.zenrenix.taxophone.view.activities.base;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.view.activities.load.SplashActivity;

public abstract class OrderValidationActivity2 extends SplashActivity {
    protected boolean isOrderIdValid(String orderId) {
        boolean isValid = false;
        if (orderId != null && !orderId.isEmpty()) {
            long orderIdLong = -1;
            try {
                orderIdLong = Long.parseLong(orderId);
            } catch (NumberFormatException e) {
                Logger.getInstance().logException(e);
            }

            if (orderIdLong >= 0) {
                List<Order> orders = OrderManager.getInstance().getOrders();
                List<Order> filteredOrders = new ArrayList<>();
                for (Order order : orders) {
                    boolean isOrderValid = order != null;
                    // Orders with an id of 0 or below, or with a null or empty state, are dropped,
                    // so an id of "0" can never match.
                    isOrderValid = isOrderValid && order.getId() > 0;
                    isOrderValid = isOrderValid && order.getState() != null;
                    isOrderValid = isOrderValid && !order.getState().isEmpty();

                    if (isOrderValid) {
                        filteredOrders.add(order);
                    }
                }

                for (Order order : filteredOrders) {
                    if (order == null) {
                        continue;
                    }

                    if (order.getId() == orderIdLong) {
                        isValid = true;
                        break;
                    }
                }
            }
        }
        return isValid;
    }
}
