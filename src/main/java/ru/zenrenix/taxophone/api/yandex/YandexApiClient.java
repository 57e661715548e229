/*
 * Lazily creates one Retrofit client for Yandex geocoding and locator endpoints and offers three
 * blocking calls that return raw JSON. getInstance runs initService right after construction, yet
 * each public method still checks mService and returns null when it is absent. Both geocoding
 * calls pass the full base URL through @Url, together with the system locale mapped by
 * YandexLocaleMapper and a value from CrewMapState, while locate posts a multipart form. Every
 * call logs its request and its response, and any exception is logged and becomes null.
 */
package ru.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.crew.map.CrewMapState;
import ru.zenrenix.taxophone.geo.yandex.YandexLocaleMapper;

public class YandexApiClient {
    private static YandexApiClient instance;
    private YandexApiService mService;
    private static final String baseUrl = TaxophoneApplication.instance().getString(R.string.geocode_maps_yandex_url);

    public static YandexApiClient getInstance() {
        if (instance == null) {
            instance = new YandexApiClient();
            instance.initService();
        }

        return instance;
    }

    /**
     * Puts the whole JSON text into a single multipart/form-data field named json; locate rejects
     * null before calling, so only the first branch is reached from there.
     */
    private RequestBody buildLocatorBody(JsonObject jsonObject) {
        if (jsonObject != null) {
            MultipartBody.Builder requestBody = new MultipartBody.Builder();
            requestBody.setType(MultipartBody.FORM);
            requestBody.addFormDataPart("json", jsonObject.toString());

            return requestBody.build();
        } else {
            final MultipartBody.Builder builder = new MultipartBody.Builder();
            return builder.build();
        }
    }

    private void initService() {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        // Only the connect timeout of 5 seconds is set, so read and write timeouts stay at the
        // OkHttp defaults.
        okHttpClientBuilder.connectTimeout(5000, TimeUnit.MILLISECONDS);
        okHttpClientBuilder.retryOnConnectionFailure(true);

        final OkHttpClient okHttpClient = okHttpClientBuilder.build();

        // Retrofit needs a base URL to build, even though every service method here overrides it
        // with @Url.
        final Retrofit retrofitBuilder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        mService = retrofitBuilder.create(YandexApiService.class);
    }

    /**
     * The query is sent as the geocode parameter, with the response format fixed to json.
     */
    public Response<JsonObject> forwardGeocode(String query) {
        if (mService != null) {
            final Call<JsonObject> geocodeCall = mService.forwardGeocodeWithYandex(
                    baseUrl,
                    query,
                    "json",
                    YandexLocaleMapper.toYandexLocale(LocaleManager.getInstance().getSystemLocale()),
                    CrewMapState.getInstance().getLocality());

            // request() builds the HTTP request from the call without sending it, so the request
            // is logged even when execute later fails.
            Logger.getInstance().logRequest(geocodeCall.request(), "yandex api");

            // Every Exception is caught, so a failure of any kind returns null rather than
            // propagating.
            try {
                final Response<JsonObject> geocodeResponse = geocodeCall.execute();
                Logger.getInstance().logResponse(geocodeResponse, "yandex api");
                return geocodeResponse;
            } catch (Exception e) {
                Logger.getInstance().logException(e);
                return null;
            }
        }

        return null;
    }

    public Response<JsonObject> locate(JsonObject jsonObject) {
        // A null jsonObject or a missing service returns null at once, with no request and no log
        // entry.
        if (mService != null && jsonObject != null) {
            final Call<JsonObject> locationCall = mService.getLocationWithYandexLocator(
                    "https://api.lbs.yandex.net/geolocation",
                    buildLocatorBody(jsonObject));

            Logger.getInstance().logRequest(locationCall.request(), "yandex api");

            try {
                Response<JsonObject> locationResponse = locationCall.execute();
                Logger.getInstance().logResponse(locationResponse, "yandex api");
                return locationResponse;
            } catch (Exception e) {
                Logger.getInstance().logException(e);
                return null;
            }
        }

        return null;
    }

    /**
     * The coordinates arrive as strings and are passed on unchanged, and the fixed "1" fills the
     * rspn query parameter.
     */
    public Response<JsonObject> reverseGeocode(String pointKey, String longitude, String latitude) {
        if (mService != null) {
            final Call<JsonObject> geocodeCall = mService.reverseGeocodeWithYandex(
                    baseUrl,
                    pointKey,
                    longitude,
                    latitude,
                    "1",
                    "json",
                    YandexLocaleMapper.toYandexLocale(LocaleManager.getInstance().getSystemLocale()),
                    CrewMapState.getInstance().getLocality());

            // Like the geo-service reverse lookup, this stores the call in CrewMapState before
            // sending it.
            CrewMapState.getInstance().setRequest(geocodeCall);
            Logger.getInstance().logRequest(geocodeCall.request(), "yandex api");

            try {
                Response<JsonObject> geocodeResponse = geocodeCall.execute();
                Logger.getInstance().logResponse(geocodeResponse, "yandex api");
                return geocodeResponse;
            } catch (Exception e) {
                Logger.getInstance().logException(e);
                return null;
            }
        }

        return null;
    }
}
