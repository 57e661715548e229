package ru.zenrenix.taxophone.view.activities;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * Order stream step of FinishOrderActivity, after the apply step: checks the payment result of each order and passes it on unchanged.
 */
public final class FinishOrderSaveFunction implements Function<Order, Order> {
    private final FinishOrderActivity activity;

    public FinishOrderSaveFunction(FinishOrderActivity activity) {
        this.activity = activity;
    }

    @Override
    public Order apply(Order item) throws Exception {
        // Runs on the stream's thread; an exception thrown here ends the stream with an error
        // instead of passing the order on.
        return FinishOrderActivity.onPaymentChecked(activity, item);
    }
}
