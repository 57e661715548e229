/*
 * Adds the client's standard headers to every outgoing OkHttp request: a session key taken from
 * the currently checked group, fixed platform, algorithm, group-key and application values, and a
 * user agent built from device data. Header names and fixed values are read once, when the class
 * loads. The session key is looked up again on each request. The request is copied, headers are
 * filled in on the copy, and the copy goes down the chain.
 */
package ru.zenrenix.taxophone.api.zenrenix.interceptors;

import android.os.Build;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

public class AppHeadersInterceptor implements Interceptor {

    /**
     * These statics are computed when the class is first used, so the application instance,
     * AppDataSynchronizer and the device build and display data are read at that moment and never
     * read again for the process.
     */
    private static final String sessionKeyHeader = TaxophoneApiParamsKeeper.keyHeader();
    private static final String platformIdHeader = TaxophoneApiParamsKeeper.platformIdHeader();
    private static final String platformIdValue = TaxophoneApiParamsKeeper.platformIdHeaderValue();
    private static final String userAgentHeader = TaxophoneApiParamsKeeper.userAgentHeader();
    private static final String requestAlgHeader = TaxophoneApiParamsKeeper.requestAlgHeader();
    private static final String requestAlgValue = TaxophoneApiParamsKeeper.requestAlgHeaderValue();
    private static final String groupKeyHeader = TaxophoneApiParamsKeeper.groupKeyHeader();
    private static final String virtualServicesListKey = TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);
    private static final String applicationIdHeader = TaxophoneApiParamsKeeper.applicationIdHeader();
    private static final String applicationId = AppDataSynchronizer.getInstance().getBuildFlavor();
    private static final String deviceBrand = Build.BRAND;
    private static final String deviceModel = Build.MODEL;
    private static final String osRelease = Build.VERSION.RELEASE;
    private static final float displayDensity = TaxophoneApplication.instance().getResources().getDisplayMetrics().density;

    // Each header is added only when the request does not already carry it
    @Override
    public Response intercept(final Interceptor.Chain chain) throws IOException {
        String sessionKeyHeaderValue = VtmGroupManager.getInstance().getCheckedGroupName();
        // OkHttp rejects a null header value, so when no group is checked, an empty session key is
        // sent instead of failing the request.
        if (sessionKeyHeaderValue == null) {
            sessionKeyHeaderValue = "";
        }

        final Request requestOriginal = chain.request();
        final Request.Builder builder = requestOriginal.newBuilder();

        // A header set earlier, for example by a Retrofit @Header argument with the same name,
        // wins over the default here, so a service method can override any of these values for a
        // single call.
        if (requestOriginal.header(sessionKeyHeader) == null) {
            builder.addHeader(sessionKeyHeader, sessionKeyHeaderValue);
        }

        if (requestOriginal.header(platformIdHeader) == null) {
            builder.addHeader(platformIdHeader, platformIdValue);
        }

        if (requestOriginal.header(requestAlgHeader) == null) {
            builder.addHeader(requestAlgHeader, requestAlgValue);
        }

        // This header carries the same resource string that RequestIdInterceptor uses when it
        // computes its request key.
        if (requestOriginal.header(groupKeyHeader) == null) {
            builder.addHeader(groupKeyHeader, virtualServicesListKey);
        }

        if (requestOriginal.header(applicationIdHeader) == null) {
            builder.addHeader(applicationIdHeader, applicationId);
        }

        if (requestOriginal.header(userAgentHeader) == null) {
            // The user agent joins the fixed string with the brand, model, OS release and display
            // density. Its inputs never change, yet it is rebuilt on every request that lacks the
            // header.
            builder.addHeader(userAgentHeader, TaxophoneApiParamsKeeper.buildUserAgent("11.1.0-202106221217", deviceBrand, deviceModel, osRelease, displayDensity));
        }

        return chain.proceed(builder.build());
    }
}
