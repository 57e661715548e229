package ru.zenrenix.taxophone.api.push;

import android.content.Context;

import com.google.gson.JsonObject;

import j.a0;
import j.c0;
import j.u;
import j.x;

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
    private static PushApi instance;

    private final PushApiService pushService;

    private static final String applicationIdHeader = TaxophoneApiParamsKeeper.applicationIdHeader();
    private static final String keyHeader = TaxophoneApiParamsKeeper.keyHeader();
    private static final String requestAlgHeader = TaxophoneApiParamsKeeper.requestAlgHeader();
    private static final String requestAlgHeaderValue = TaxophoneApiParamsKeeper.requestAlgHeaderValue();
    private static final String groupKeyHeader = TaxophoneApiParamsKeeper.groupKeyHeader();
    private static final String  virtualServicesListKey = TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);

    private PushApi() {
        String buildFlavor = AppDataSynchronizer.getInstance().getBuildFlavor();
        final String checkedGroupName = VtmGroupManager.getInstance().getCheckedGroupName();

        u headersInterceptor = new u() {
            @Override
            public c0 a(u.a chain) throws IOException {
                a0.a request = chain.request().g();

                request.a(applicationIdHeader, buildFlavor);
                request.a(keyHeader, checkedGroupName != null ? checkedGroupName : "");
                request.a(requestAlgHeader, requestAlgHeaderValue);
                request.a(groupKeyHeader, virtualServicesListKey);

                return chain.c(request.b());
            }
        };

        x.b builder = new x.b();
        builder.c(getConnectionTimeout(), TimeUnit.MILLISECONDS);
        builder.f(true);
        builder.a(headersInterceptor);
        builder.a(new RequestIdInterceptor());

        Retrofit retrofit = new Retrofit.Builder()
                .client(builder.b())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(getBaseUrl())
                .build();

        pushService = retrofit.create(PushApiService.class);
    }

    public static PushApi getInstance() {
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
        return String.format("http://%1$s:%2$s/api/v2/",
                context.getString(R.string.push_address),
                context.getString(R.string.push_port));
    }

    public Response<JsonObject> registerDevice(JsonObject body) {
        Call<JsonObject> call = pushService.registerDevice(body);
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "push_api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

}
