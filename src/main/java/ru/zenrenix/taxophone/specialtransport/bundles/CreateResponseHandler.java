/*
 * RxJava mapping step that passes each bundle creation response to the manager's onCreateResponse.
 * A successful response with a positive id is adopted and the selection cleared before the
 * response goes on.
 */
package ru.zenrenix.taxophone.specialtransport.bundles;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;

public final class CreateResponseHandler implements Function {
    public final SpecialTransportManager manager;

    public CreateResponseHandler(SpecialTransportManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object apply(Object obj) {
        return this.manager.onCreateResponse((CreateOrderBundleResponse) obj);
    }
}
