/*
 * Adapts the manager and one captured bundle id into an RxJava mapping step. Each emitted order
 * list goes with that id to onBundleItemsLoaded, and its return value becomes the mapped value.
 */
package ru.zenrenix.taxophone.specialtransport.bundles;

import io.reactivex.functions.Function;

import java.util.List;

public final class BundleItemsHandler implements Function {
    public final long bundleId;
    public final SpecialTransportManager manager;

    public BundleItemsHandler(SpecialTransportManager manager, long bundleId) {
        this.manager = manager;
        this.bundleId = bundleId;
    }

    @Override
    public final Object apply(Object obj) {
        return this.manager.onBundleItemsLoaded(this.bundleId, (List) obj);
    }
}
