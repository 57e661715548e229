/*
 * Stateless RxJava map step, shared through INSTANCE, that runs OrderManager.validateCreatedOrder
 * on a create-order response and then passes it on. apply declares Exception, so a thrown
 * validation error becomes the stream's error.
 */
package ru.zenrenix.taxophone.order;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;

public final class OrderCreatedValidator implements Function {
    public static final OrderCreatedValidator INSTANCE = new OrderCreatedValidator();

    private OrderCreatedValidator() {
    }

    @Override
    public final Object apply(Object obj) throws Exception {
        OrderForCreatingResponse response = (OrderForCreatingResponse) obj;
        OrderManager.validateCreatedOrder(response);
        return response;
    }
}
