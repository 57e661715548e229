/*
 * RxJava mapping step that hands each polled list of bundle orders to the manager's
 * onBundleItemsUpdated and passes that method's return value downstream.
 */
package ru.zenrenix.taxophone.specialtransport.bundles;

import io.reactivex.functions.Function;

import java.util.List;

public final class BundleItemsUpdateHandler implements Function {
    public final SpecialTransportManager manager;

    public BundleItemsUpdateHandler(SpecialTransportManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object apply(Object obj) {
        return this.manager.onBundleItemsUpdated((List) obj);
    }
}
