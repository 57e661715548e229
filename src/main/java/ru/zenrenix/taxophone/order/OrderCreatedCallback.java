/*
 * RxJava map step that hands a create-order response to OrderManager.storeOrderNumber and passes
 * the same response on unchanged. The next stage therefore sees exactly what the server returned.
 */
package ru.zenrenix.taxophone.order;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;

public final class OrderCreatedCallback implements Function {
    public final OrderManager orderManager;

    public OrderCreatedCallback(OrderManager orderManager) {
        this.orderManager = orderManager;
    }

    @Override
    public final Object apply(Object obj) {
        OrderForCreatingResponse response = (OrderForCreatingResponse) obj;
        orderManager.storeOrderNumber(response);
        return response;
    }
}
