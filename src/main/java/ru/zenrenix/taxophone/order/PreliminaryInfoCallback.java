/*
 * RxJava map step that gives each preliminary cost result to OrderManager.applyPreliminaryInfo and
 * passes it on. apply declares Exception, so a failure there errors the stream.
 */
package ru.zenrenix.taxophone.order;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

public final class PreliminaryInfoCallback implements Function {
    public final OrderManager orderManager;

    public PreliminaryInfoCallback(OrderManager orderManager) {
        this.orderManager = orderManager;
    }

    @Override
    public final Object apply(Object obj) throws Exception {
        OrderPreliminaryInfo info = (OrderPreliminaryInfo) obj;
        orderManager.applyPreliminaryInfo(info);
        return info;
    }
}
