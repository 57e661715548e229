/*
 * Declares the two GET endpoints of the catalog API as Retrofit calls, resolved against the base
 * URL set in DoubleGisApi.
 */
package ru.zenrenix.taxophone.api.double_gis;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface DoubleGisApiService {

    /**
     * Each argument becomes the query parameter named in its annotation. Retrofit skips parameters
     * passed as null, and the radius double is written as text, e.g. 250.0.
     */
    @GET("2.0/geo/search")
    Call<JsonObject> forwardGeocodeWithDoubleGisGeoSearch(@Query("point") String point, @Query("radius") double radius,
                                                          @Query("fields") String fields, @Query("type") String type,
                                                          @Query("page") String page, @Query("page_size") String pageSize,
                                                          @Query("format") String format, @Query("key") String key);

    @GET("3.0/suggests")
    Call<JsonObject> reverseGeocodeWithDoubleGisGeoSearch(@Query("q") String q, @Query("region_id") String regionId,
                                                          @Query("page") String page, @Query("page_size") String pageSize,
                                                          @Query("fields") String fields, @Query("key") String key);

}
