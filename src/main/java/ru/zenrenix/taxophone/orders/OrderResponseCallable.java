/*
 * Returns the order response given at construction, so Single.fromCallable can emit it unchanged
 * when there are no addresses to submit.
 */
package ru.zenrenix.taxophone.orders;

import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;

public final class OrderResponseCallable implements Callable {
    public final OrderForCreatingResponse response;

    public OrderResponseCallable(OrderForCreatingResponse response) {
        this.response = response;
    }

    @Override
    public final Object call() throws Exception {
        return this.response;
    }
}
