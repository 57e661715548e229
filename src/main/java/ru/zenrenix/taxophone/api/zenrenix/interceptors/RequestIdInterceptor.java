/*
 * Tags each outgoing request with a random request id and a request key computed by Util.doWork. A
 * header the request already carries is left unchanged.
 */
package ru.zenrenix.taxophone.api.zenrenix.interceptors;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;
import java.util.UUID;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.utils.Util;

public class RequestIdInterceptor implements Interceptor {

    private static final String requestKeyHeader = TaxophoneApiParamsKeeper.requestKeyHeader();
    private static final String requestIdHeader = TaxophoneApiParamsKeeper.requestIdHeader();
    private static final String virtualServicesListKey = TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);

    @Override
    public Response intercept(final Interceptor.Chain chain) throws IOException {
        final Request requestOriginal = chain.request();
        final Request.Builder builder = requestOriginal.newBuilder();

        // A new random UUID, a 36-character string, is made on every call, even when the request
        // already has an id header.
        final String requestId = UUID.randomUUID().toString();
        if (requestOriginal.header(requestIdHeader) == null) {
            builder.addHeader(requestIdHeader, requestId);
        }

        if (requestOriginal.header(requestKeyHeader) == null) {
            // Derived from the group key and the generated request id
            final String requestKey = Util.doWork(virtualServicesListKey, requestId);
            builder.addHeader(requestKeyHeader, requestKey);
        }

        return chain.proceed(builder.build());
    }
}
