/*
 * RxJava map step that applies each OrderState through the static OrderManager.applyOrderState,
 * passing the bound manager explicitly. It returns the state unchanged.
 */
package ru.zenrenix.taxophone.order;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;

public final class OrderStateCallback implements Function {
    public final OrderManager orderManager;

    public OrderStateCallback(OrderManager orderManager) {
        this.orderManager = orderManager;
    }

    @Override
    public final Object apply(Object obj) {
        OrderState state = (OrderState) obj;
        OrderManager.applyOrderState(orderManager, state);
        return state;
    }
}
