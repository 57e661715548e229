package ru.zenrenix.taxophone.api.zenrenix.interceptors;

import j.a0;
import j.c0;
import j.u;

import java.io.IOException;
import java.util.UUID;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.utils.Util;

/**
 * Gives each request a fresh id and a key derived from that id, unless the request already has
 * them.
 */
public class RequestIdInterceptor implements u {

    private static final String requestKeyHeader = TaxophoneApiParamsKeeper.requestKeyHeader();
    private static final String requestIdHeader = TaxophoneApiParamsKeeper.requestIdHeader();
    private static final String virtualServicesListKey = TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);

    @Override
    public c0 a(final u.a chain) throws IOException {
        final a0 requestOriginal = chain.request();
        final a0.a builder = requestOriginal.g();

        // A UUID is generated for every request, even when the id header is already present, and
        // the key is then derived from this new UUID rather than from the existing header.
        final String requestId = UUID.randomUUID().toString();
        if (requestOriginal.c(requestIdHeader) == null) {
            builder.a(requestIdHeader, requestId);
        }

        if (requestOriginal.c(requestKeyHeader) == null) {
            // Derived from the group key and the generated request id
            final String requestKey = Util.doWork(virtualServicesListKey, requestId);
            builder.a(requestKeyHeader, requestKey);
        }

        return chain.c(builder.b());
    }
}
