/*
 * Turns a map point into a single suggested address from the TM geoservice. reverseGeocode passes
 * the point's coordinates and radius to the client's geocode request, then maps the "address"
 * object of the reply to a ComposedAddress tagged with the TM geoservice source. Each step hands
 * null forward: no reply, no body, no "address" object or a parse error all end in a null result.
 */
package ru.zenrenix.taxophone.core.geo.search.geoservice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Response;

import ru.zenrenix.taxophone.address.ComposedAddress;
import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.api.tmgeoservice.TmGeoserviceClient;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.search.SearchSourceProvider;

public class GeoServiceReverseGeocoder {

    /**
     * Null when nothing usable comes back, so callers must check the result.
     */
    public static SuggestedAddress reverseGeocode(GeoPoint geoPoint, int geocodeRadius) {
        JsonObject result = requestReverseGeocode(geoPoint.getLatitude(),
                geoPoint.getLongitude(),
                geocodeRadius);
        return parseAddress(result);
    }

    private static JsonObject requestReverseGeocode(double latitude,
                                                    double longitude,
                                                    int geocodeRadius) {
        Response<JsonObject> response = TmGeoserviceClient.getInstance().forwardGeocode(latitude, longitude, geocodeRadius);
        // Retrofit gives a null body for a non-2xx status, so server errors land here too and are
        // logged, not thrown.
        if (response == null || response.body() == null) {
            Logger.getInstance().debugWithTag(GeoServiceReverseGeocoder.class, "geocoder_api",
                    "response или response.body = null");
            return null;
        }
        return response.body();
    }

    private static SuggestedAddress parseAddress(JsonObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        SuggestedAddress resultAddress = null;
        try {
            JsonObject jsonAddress = jsonObject.getAsJsonObject("address");
            if (jsonAddress == null) {
                return resultAddress;
            }

            // Every field is optional: a missing string becomes "" and a missing coordinate 0, so
            // an address without lat and lon is placed at 0,0. A field present as JSON null still
            // throws in getAsString and ends in the catch below.
            JsonElement kindElement = jsonAddress.get("kind");
            String kind = kindElement != null ? kindElement.getAsString() : "";

            String province = "";
            JsonElement provinceElement = jsonAddress.get("city");
            province = provinceElement != null ? provinceElement.getAsString() : province;

            String street = "";
            JsonElement streetElement = jsonAddress.get("street");
            street = streetElement != null ? streetElement.getAsString() : street;

            String house = "";
            JsonElement houseElement = jsonAddress.get("house");
            house = houseElement != null ? houseElement.getAsString() : house;

            String point = "";
            JsonElement pointElement = jsonAddress.get("point");
            point = pointElement != null ? pointElement.getAsString() : point;

            double latitude = 0;
            JsonElement latitudeElement = jsonAddress.get("lat");
            latitude = latitudeElement != null ? latitudeElement.getAsDouble() : latitude;

            double longitude = 0;
            JsonElement longitudeElement = jsonAddress.get("lon");
            longitude = longitudeElement != null ? longitudeElement.getAsDouble() : longitude;

            SuggestedAddress.AddressType type;
            // A missing kind arrives as "" and, like any other value such as "district", maps to
            // UNKNOWN.
            switch (kind) {
                case "point": {
                    type = SuggestedAddress.AddressType.POINT;
                    break;
                }
                case "street": {
                    type = SuggestedAddress.AddressType.STREET;
                    break;
                }
                case "house": {
                    type = SuggestedAddress.AddressType.HOUSE;
                    break;
                }
                default: {
                    type = SuggestedAddress.AddressType.UNKNOWN;
                }
            }

            GeoPoint geoPoint = new GeoPoint(latitude, longitude);
            // The reply's city fills the province argument of the address.
            resultAddress = new ComposedAddress(street, house, province, point, geoPoint, type, SearchSourceProvider.SourceType.TM_GEO_SERVICE);
        } catch (Exception exception) {
            Logger.getInstance().logException(exception);
        }
        return resultAddress;
    }

}
