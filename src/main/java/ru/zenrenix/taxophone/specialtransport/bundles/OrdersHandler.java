/*
 * RxJava mapping step that hands each loaded order list to the manager's onOrdersLoaded, which
 * stores it as the cached orders and returns it.
 */
package ru.zenrenix.taxophone.specialtransport.bundles;

import io.reactivex.functions.Function;

import java.util.List;

public final class OrdersHandler implements Function {
    public final SpecialTransportManager manager;

    public OrdersHandler(SpecialTransportManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object apply(Object obj) {
        return this.manager.onOrdersLoaded((List) obj);
    }
}
