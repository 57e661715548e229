package ru.zenrenix.taxophone.specialtransport.bundles;

import g.a.s.f_2;

import java.util.List;

/**
 * Maps a loaded item list into the manager's orders field and passes the same list on.
 */
public final class OrdersHandler implements f_2 {
    public final SpecialTransportManager manager;

    public OrdersHandler(SpecialTransportManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object apply(Object obj) {
        return this.manager.onOrdersLoaded((List) obj);
    }
}
