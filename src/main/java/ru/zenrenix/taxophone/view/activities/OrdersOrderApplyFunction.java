package ru.zenrenix.taxophone.view.activities;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * List step of OrdersActivity: fills the details of each order and passes it on.
 */
public final class OrdersOrderApplyFunction implements Function<Order, Order> {
    private final OrdersActivity activity;

    public OrdersOrderApplyFunction(OrdersActivity activity) {
        this.activity = activity;
    }

    /**
     * The activity is handed to the static prepareOrder; an exception it throws ends the stream
     * through onError.
     */
    @Override
    public Order apply(Order item) throws Exception {
        // Whatever prepareOrder returns moves on down the stream.
        return OrdersActivity.prepareOrder(activity, item);
    }
}
