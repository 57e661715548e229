/*
 * Wraps a Retrofit service for a geo backend in a lazily created singleton and offers blocking
 * calls for forward geocoding, timezone lookup and reverse geocoding that return the raw JSON
 * response. The private constructor builds an OkHttp client whose timeouts come from an app
 * resource and whose first interceptor adds a group-derived key header, a client-type header and a
 * JSON content type before RequestIdInterceptor runs. Each public method builds a call, executes
 * it on the calling thread and logs the response. An IOException or RuntimeException is logged and
 * turned into null, and reverse geocoding also hands its call to CrewMapState before executing it.
 */
package ru.zenrenix.taxophone.api.tmgeoservice;

import com.google.gson.JsonObject;

import okhttp3.Request;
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
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.crew.map.CrewMapState;

public class TmGeoserviceClient {
    private static TmGeoserviceClient instance;

    private final TMGeoserviceApiService service;

    /**
     * These values come from native methods, so initialising this class also initialises
     * TaxophoneApiParamsKeeper and loads its native library; if that load fails, the first use of
     * this client fails.
     */
    private static final String keyHeaderName = TaxophoneApiParamsKeeper.keyHeader();
    private static final String clientTypeHeaderName = TaxophoneApiParamsKeeper.clientTypeIdHeader();
    private static final String clientTypeValue = TaxophoneApiParamsKeeper.clientTypeTaxophoneValue();

    public static final String geocoderSearchMethod = TaxophoneApiParamsKeeper.geocoderSearchMethod();

    private OkHttpClient createHttpClient() {
        // One resource value in milliseconds bounds connect, write and read, and each limit
        // applies on its own, so it is not a deadline for the whole call.
        long timeoutValue = TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(timeoutValue, TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeoutValue, TimeUnit.MILLISECONDS);
        builder.readTimeout(timeoutValue, TimeUnit.MILLISECONDS);
        builder.retryOnConnectionFailure(true);

        builder.addInterceptor(chain -> {
            Request request = chain.request();

            // The group is read on every request, so a change of checked group in VtmGroupManager
            // reaches the next call without rebuilding the client; null is sent as an empty value
            // because OkHttp rejects a null header value.
            String group = VtmGroupManager.getInstance().getCheckedGroupName();

            Request.Builder newBuilder = request.newBuilder();
            newBuilder.addHeader(keyHeaderName, group != null ? group : "");
            newBuilder.addHeader(clientTypeHeaderName, clientTypeValue);
            newBuilder.addHeader("Content-Type", "application/json");
            return chain.proceed(newBuilder.build());
        });
        // Application interceptors run in the order they are added, so this one sees the request
        // with the headers above already attached.
        builder.addInterceptor(new RequestIdInterceptor());

        return builder.build();
    }

    /**
     * The first caller builds the client, and that build reads resources through
     * TaxophoneApplication.instance(), so the application must already exist.
     */
    public static TmGeoserviceClient getInstance() {
        if (instance == null) {
            synchronized (TmGeoserviceClient.class) {
                if (instance == null) {
                    instance = new TmGeoserviceClient();
                }
            }
        }

        return instance;
    }

    private TmGeoserviceClient() {
        final OkHttpClient httpClient = createHttpClient();

        // Retrofit rejects a base URL whose path does not end in a slash at build time, and the
        // Gson converter turns bodies into JsonObject.
        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(TaxophoneApplication.instance().getResources().getString(R.string.tm_geoservice_url))
                .build();

        service = retrofit.create(TMGeoserviceApiService.class);
    }

    /**
     * Blocks the calling thread until the call ends; an HTTP error status still comes back as a
     * Response, so callers must check isSuccessful as well as handle null.
     */
    public Response<JsonObject> forwardGeocode(double latitude, double longitude, int radius) {
        Call<JsonObject> geocodeCall = service.forwardGeocodeWithTMGeoservice(latitude, longitude, radius);

        try {
            Response<JsonObject> geocodeResponse = geocodeCall.execute();
            Logger.getInstance().logResponse(geocodeResponse, "geocoder_api");

            return geocodeResponse;
        } catch (IOException | RuntimeException e) {
            // A network failure or a runtime error is logged and returns null instead of
            // propagating.
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Follows the same path as forwardGeocode, execute then log then null on failure, under the
     * same log label.
     */
    public Response<JsonObject> getTimezoneByCoords(double latitude, double longitude) {
        Call<JsonObject> timezoneCall = service.getTimezoneByCoords(latitude, longitude);

        try {
            Response<JsonObject> timezoneResponse = timezoneCall.execute();
            Logger.getInstance().logResponse(timezoneResponse, "geocoder_api");

            return timezoneResponse;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Longitude comes before latitude here, the reverse of forwardGeocode, and every argument is
     * passed to the service in this exact order.
     */
    public Response<JsonObject> reverseGeocode(
            String clientQuery,
            String lang,
            String format,
            boolean center,
            boolean street,
            boolean house,
            boolean find,
            int deltaMeters,
            double longitude,
            double latitude,
            double radius,
            boolean doFindCity,
            String formatCoords) {

        Call<JsonObject> geocodeCall = service.reverseGeocodeWithTMGeoservice(
                clientQuery,
                lang,
                format,
                center,
                street,
                house,
                find,
                deltaMeters,
                longitude,
                latitude,
                radius,
                doFindCity,
                formatCoords);

        // The call is stored in the shared CrewMapState before execute starts, so that state
        // already holds it while this thread blocks.
        CrewMapState.getInstance().setRequest(geocodeCall);

        try {
            Response<JsonObject> geocodeResponse = geocodeCall.execute();
            Logger.getInstance().logResponse(geocodeResponse, "geocoder_api");

            return geocodeResponse;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }
}
