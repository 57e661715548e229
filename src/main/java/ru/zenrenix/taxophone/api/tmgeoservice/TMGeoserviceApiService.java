package ru.zenrenix.taxophone.api.tmgeoservice;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Retrofit interface of the TM geoservice (base URL R.string.tm_geoservice_url), created by
 * TmGeoserviceClient, whose interceptor adds the key and client type headers.
 */
public interface TMGeoserviceApiService {

    /**
     * Address at a point; answers {"address":{kind, city, street, house, point, lat, lon}}.
     */
    @GET("geocode")
    Call<JsonObject> forwardGeocodeWithTMGeoservice(@Query("lat") double latitude,
                                                    @Query("lon") double longitude,
                                                    @Query("radius") int radius);

    /**
     * Time zone at a point; answers {timezone, utc_offset}.
     */
    @GET("timezone")
    Call<JsonObject> getTimezoneByCoords(@Query("lat") double latitude,
                                         @Query("lon") double longitude);

    /**
     * Text search; answers {"addresses":[{kind, city, street, house, point, lat, lon}]}. The last
     * argument is the search method, the path TmGeoserviceClient.geocoderSearchMethod takes from
     * TaxophoneApiParamsKeeper. Retrofit wants a @Url before any query, so the arguments are passed
     * on to searchAddresses in that order; a null value leaves its query out, as @Query does.
     */
    default Call<JsonObject> reverseGeocodeWithTMGeoservice(String query,
                                                            String city,
                                                            String cities,
                                                            boolean points,
                                                            boolean houses,
                                                            boolean streets,
                                                            boolean street,
                                                            int limit,
                                                            double latitude,
                                                            double longitude,
                                                            double radius,
                                                            boolean geocoderOnly,
                                                            String searchMethod) {
        // A LinkedHashMap keeps the put order, so the query string lists the parameters in the
        // order written below.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("query", query);
        params.put("city", city);
        params.put("cities", cities);
        params.put("points", points);
        params.put("houses", houses);
        params.put("streets", streets);
        params.put("street", street);
        params.put("limit", limit);
        params.put("lat", latitude);
        params.put("lon", longitude);
        params.put("radius", radius);
        params.put("geocoder_only", geocoderOnly);
        // Only query, city and cities can be null here, because the boxed primitives never are.
        // Retrofit's @QueryMap throws on a null value, so those entries must leave the map before
        // the call. Removing through values() drops the whole entry.
        params.values().removeIf(value -> value == null);
        return searchAddresses(searchMethod, params);
    }

    /**
     * searchMethod must not be null. A relative path is resolved against the base URL. A leading
     * slash would resolve against the host root instead of the base path.
     */
    @GET
    Call<JsonObject> searchAddresses(@Url String searchMethod, @QueryMap Map<String, Object> params);
}
