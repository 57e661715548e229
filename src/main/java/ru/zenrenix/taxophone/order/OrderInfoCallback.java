/*
 * RxJava map step bound to one OrderManager and one JsonObject captured at construction. Each
 * OrderTag is passed with that JSON to applyRequirementsRx and then returned unchanged for the
 * next stage.
 */
package ru.zenrenix.taxophone.order;

import com.google.gson.JsonObject;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;

public final class OrderInfoCallback implements Function {
    public final OrderManager orderManager;
    public final JsonObject jsonObject;

    public OrderInfoCallback(OrderManager orderManager, JsonObject jsonObject) {
        this.orderManager = orderManager;
        this.jsonObject = jsonObject;
    }

    @Override
    public final Object apply(Object obj) {
        Order2.OrderTag tag = (Order2.OrderTag) obj;
        orderManager.applyRequirementsRx(jsonObject, tag);
        return tag;
    }
}
