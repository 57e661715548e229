/*
 * Builds one lazily created Retrofit client for the push server and sends device registration
 * requests through it synchronously. The private constructor reads the build flavor once, sets up
 * an OkHttp client with a header interceptor and a request-id interceptor, and binds
 * PushApiService to a base URL built from string resources. Headers are added when each request is
 * sent, so the group name reflects the group checked at that moment. registerDevice blocks the
 * caller and reports failures as a null result.
 */
package ru.zenrenix.taxophone.api.push;

import android.content.Context;

import com.google.gson.JsonObject;

import okhttp3.Request;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.api.zenrenix.interceptors.RequestIdInterceptor;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

public class PushApi {
    /**
     * Set once by getInstance and reused by every later call.
     */
    private static PushApi instance;

    private final PushApiService pushService;

    private static final String applicationIdHeader = TaxophoneApiParamsKeeper.applicationIdHeader();
    private static final String keyHeader = TaxophoneApiParamsKeeper.keyHeader();
    private static final String requestAlgHeader = TaxophoneApiParamsKeeper.requestAlgHeader();
    private static final String requestAlgHeaderValue = TaxophoneApiParamsKeeper.requestAlgHeaderValue();
    private static final String groupKeyHeader = TaxophoneApiParamsKeeper.groupKeyHeader();
    private static final String  virtualServicesListKey = TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);

    private PushApi() {
        // Read only at construction and captured by the interceptor, so every request carries this
        // same flavor value.
        String buildFlavor = AppDataSynchronizer.getInstance().getBuildFlavor();

        Interceptor headersInterceptor = new Interceptor() {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                Request.Builder request = chain.request().newBuilder();
                // Read per request, so a later group change applies to later calls; a null name is
                // sent as an empty header value.
                String checkedGroupName = VtmGroupManager.getInstance().getCheckedGroupName();

                request.addHeader(applicationIdHeader, buildFlavor);
                request.addHeader(keyHeader, checkedGroupName != null ? checkedGroupName : "");
                request.addHeader(requestAlgHeader, requestAlgHeaderValue);
                request.addHeader(groupKeyHeader, virtualServicesListKey);

                return chain.proceed(request.build());
            }
        };

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The resource value is in milliseconds and limits only connecting; read and write
        // timeouts stay at OkHttp defaults.
        builder.connectTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS);
        builder.retryOnConnectionFailure(true);
        builder.addInterceptor(headersInterceptor);
        // Interceptors run in the order they are added, so the custom headers are already on the
        // request when RequestIdInterceptor sees it.
        builder.addInterceptor(new RequestIdInterceptor());

        Retrofit retrofit = new Retrofit.Builder()
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(getBaseUrl())
                .build();

        pushService = retrofit.create(PushApiService.class);
    }

    public static PushApi getInstance() {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // keeps two threads from both constructing it.
        if (instance == null) {
            synchronized (PushApi.class) {
                if (instance == null) {
                    instance = new PushApi();
                }
            }
        }
        return instance;
    }

    private int getConnectionTimeout() {
        Context context = TaxophoneApplication.instance();
        return context.getResources().getInteger(R.integer.check_connection_timeout);
    }

    private String getBaseUrl() {
        Context context = TaxophoneApplication.instance();
        return String.format("https://%1$s:%2$s/api/v2/",
                context.getString(R.string.push_address),
                context.getString(R.string.push_port));
    }

    public Response<JsonObject> registerDevice(JsonObject body) {
        Call<JsonObject> call = pushService.registerDevice(body);
        try {
            // execute blocks until the server answers, so this must run off the Android main
            // thread. Non-2xx responses are returned and logged, not thrown.
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "push_api");
            return response;
        } catch (IOException | RuntimeException e) {
            // Network failures and runtime errors such as a conversion failure both end here, so
            // callers must check for null.
            Logger.getInstance().logException(e);
            return null;
        }
    }

}
