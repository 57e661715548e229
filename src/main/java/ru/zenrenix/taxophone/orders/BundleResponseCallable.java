/*
 * Returns the bundle response given at construction, so Single.fromCallable can emit it unchanged
 * when there is nothing to submit.
 */
package ru.zenrenix.taxophone.orders;

import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;

public final class BundleResponseCallable implements Callable {
    public final CreateOrderBundleResponse response;

    public BundleResponseCallable(CreateOrderBundleResponse response) {
        this.response = response;
    }

    @Override
    public final Object call() throws Exception {
        return this.response;
    }
}
