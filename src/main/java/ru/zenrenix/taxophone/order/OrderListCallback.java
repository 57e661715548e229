/*
 * RxJava map step that stores an incoming list through OrderManager.setAllOrders and returns that
 * same list downstream.
 */
package ru.zenrenix.taxophone.order;

import io.reactivex.functions.Function;

import java.util.List;

public final class OrderListCallback implements Function {
    public final OrderManager orderManager;

    public OrderListCallback(OrderManager orderManager) {
        this.orderManager = orderManager;
    }

    @Override
    public final Object apply(Object obj) {
        List list = (List) obj;
        orderManager.setAllOrders(list);
        return list;
    }
}
