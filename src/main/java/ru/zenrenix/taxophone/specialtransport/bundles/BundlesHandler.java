/*
 * RxJava mapping step that hands each loaded work type list to the manager's onBundlesLoaded,
 * which caches the list and returns it downstream.
 */
package ru.zenrenix.taxophone.specialtransport.bundles;

import io.reactivex.functions.Function;

import java.util.List;

public final class BundlesHandler implements Function {
    public final SpecialTransportManager manager;

    public BundlesHandler(SpecialTransportManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object apply(Object obj) {
        return this.manager.onBundlesLoaded((List) obj);
    }
}
