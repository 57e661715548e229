package ru.zenrenix.taxophone.view.activities;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

/**
 * List step of OrdersActivity: fills the details of each bundle and passes it on.
 */
public final class OrdersBundleApplyFunction implements Function<OrderBundle, OrderBundle> {
    private final OrdersActivity activity;

    public OrdersBundleApplyFunction(OrdersActivity activity) {
        this.activity = activity;
    }

    /**
     * The activity is kept only to hand to the static prepareBundle; an exception it throws goes
     * to the stream's onError.
     */
    @Override
    public OrderBundle apply(OrderBundle item) throws Exception {
        // Whatever prepareBundle returns moves on down the stream, whether that is the same bundle
        // or another one.
        return OrdersActivity.prepareBundle(activity, item);
    }
}
