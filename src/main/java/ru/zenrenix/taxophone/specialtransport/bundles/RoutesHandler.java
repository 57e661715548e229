/*
 * RxJava mapping step that hands each loaded route list to the manager's onRoutesLoaded, which
 * caches it and returns it unchanged.
 */
package ru.zenrenix.taxophone.specialtransport.bundles;

import io.reactivex.functions.Function;

import java.util.List;

public final class RoutesHandler implements Function {
    public final SpecialTransportManager manager;

    public RoutesHandler(SpecialTransportManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object apply(Object obj) {
        return this.manager.onRoutesLoaded((List) obj);
    }
}
