/*
 * Retrofit interface for Yandex endpoints in which every method takes its full target URL through
 * @Url, so the client's base URL is replaced on each call, and each method returns a Call of raw
 * JsonObject.
 */
package ru.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface YandexApiService {

    /**
     * The body is posted exactly as given; YandexApiClient passes a multipart form holding the
     * JSON.
     */
    @POST
    Call<JsonObject> getLocationWithYandexLocator(@Url String url, @Body RequestBody body);

    @GET
    Call<JsonObject> forwardGeocodeWithYandex(@Url String url, @Query("geocode") String address,
                                              @Query("format") String format, @Query("lang") String lang,
                                              @Query("apikey") String apikey);

    @GET
    Call<JsonObject> reverseGeocodeWithYandex(@Url String url, @Query("geocode") String address,
                                              @Query("ll") String longitude, @Query("spn") String latitude,
                                              @Query("rspn") String rspn, @Query("format") String format,
                                              @Query("lang") String lang, @Query("apikey") String apikey);
}
