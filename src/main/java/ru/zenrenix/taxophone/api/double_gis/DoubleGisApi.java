/*
 * Runs blocking requests against the 2GIS catalog API through one Retrofit service held by a
 * lazily built singleton. getInstance builds the service on first use. Each query method then
 * creates a call, logs it, executes it on the caller's thread, logs the response and returns it.
 * Any exception during execution is logged and becomes a null result, while HTTP error statuses
 * still come back as a Response. The text query method also hands its call to the shared crew map
 * state before running it.
 */
package ru.zenrenix.taxophone.api.double_gis;

import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.api.zenrenix.interceptors.RequestIdInterceptor;
import ru.zenrenix.taxophone.crew.map.CrewMapState;
import ru.zenrenix.taxophone.logging2.Logger;

public class DoubleGisApi {

    private static DoubleGisApi instance;

    private DoubleGisApiService apiService;

    public static DoubleGisApi getInstance() {
        if (instance == null) {
            instance = new DoubleGisApi();
            // initService must run before either query method, because apiService stays null until
            // it does, and getInstance is its only caller.
            instance.initService();
        }
        return instance;
    }

    private void initService() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5000, TimeUnit.MILLISECONDS);
        builder.retryOnConnectionFailure(true);
        builder.addInterceptor(new RequestIdInterceptor());

        OkHttpClient client = builder.build();

        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://catalog.api.2gis.ru/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        apiService = retrofit.create(DoubleGisApiService.class);
    }

    public Response<JsonObject> forwardGeocode(String point, double radius, String fields, String type,
                                               String pageSize, String key) {
        // Searches around a point within the given radius. The page is fixed at "1" and the format
        // at "json", so this method returns only the first page of pageSize results.
        Call<JsonObject> call = apiService.forwardGeocodeWithDoubleGisGeoSearch(point, radius, fields, type, "1", pageSize, "json", key);
        Logger.getInstance().logRequest(call.request(), "double gis api");
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "double gis api");
            return response;
        } catch (Exception e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> reverseGeocode(String q, String regionId, String pageSize, String key) {
        Call<JsonObject> call = apiService.reverseGeocodeWithDoubleGisGeoSearch(q, regionId, "1", pageSize, "items.address,items.adm_div,items.geometry.selection,items.point", key);
        // The call is stored in CrewMapState before it executes, so that state holds it for the
        // whole blocking request.
        CrewMapState.getInstance().setRequest(call);
        Logger.getInstance().logRequest(call.request(), "double gis api");
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "double gis api");
            return response;
        } catch (Exception e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

}
