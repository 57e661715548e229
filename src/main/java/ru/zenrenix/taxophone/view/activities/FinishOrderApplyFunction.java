package ru.zenrenix.taxophone.view.activities;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * Order stream step of FinishOrderActivity: applies each order to the screen and passes it on unchanged.
 */
public final class FinishOrderApplyFunction implements Function<Order, Order> {
    private final FinishOrderActivity activity;

    public FinishOrderApplyFunction(FinishOrderActivity activity) {
        this.activity = activity;
    }

    @Override
    public Order apply(Order item) throws Exception {
        // All the work is in the activity's static method; this class only keeps the activity to
        // pass it.
        return FinishOrderActivity.onOrderLoaded(activity, item);
    }
}
