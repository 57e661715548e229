package ru.zenrenix.taxophone.core.details;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;

/**
 * Fills in the details the orders list shows for an order or a bundle that came without them:
 * the time zone its times are given in.
 */
public class OrderDetailsResolver {
    private static OrderDetailsResolver instance;

    private OrderDetailsResolver() {
    }

    public static OrderDetailsResolver getInstance() {
        if (instance == null) {
            synchronized (OrderDetailsResolver.class) {
                if (instance == null) {
                    instance = new OrderDetailsResolver();
                }
            }
        }
        return instance;
    }

    /**
     * Both lookups are left wholly to PreOrderTime, so what a bundle or order without a usable
     * zone yields is decided there.
     */
    public TimeZoneInfo resolveBundleDetails(OrderBundle bundle) {
        return PreOrderTime.getInstance().getTimeZoneFromBundle(bundle);
    }

    public TimeZoneInfo resolveOrderDetails(Order order) {
        return PreOrderTime.getInstance().getTimeZoneFromOrder(order);
    }
}
