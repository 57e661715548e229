/*
 * Looks up addresses through the TmGeoservice client singleton and turns its JSON reply into a
 * list of suggested addresses. The public searchAddresses passes its parameters unchanged to
 * requestSearch, which returns the response body or null, and hands that object to parseAddresses.
 * Parsing never returns null: a missing body or a missing "addresses" array gives an empty list,
 * and a malformed entry stops the loop but keeps the entries already added. Each entry becomes a
 * ComposedAddress tagged with the TAXI_MASTER source type.
 */
package ru.zenrenix.taxophone.search.tmgeo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.address.ComposedAddress;
import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.api.tmgeoservice.TmGeoserviceClient;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.search.SearchSourceProvider;

public class TmGeoAddressSearch {

    /**
     * Returns the JSON body, or null when the client gives no response or a response without a
     * body; that case is logged at debug level rather than thrown, so the caller must handle null.
     */
    private static JsonObject requestSearch(String address, String cityId, String provinceId,
                                            boolean isSearchStreets, boolean isSearchHouses, boolean isSearchPoi, boolean isSearchCities,
                                            int maxResultCount, double lat, double lon, double radius, boolean exactMatch, String language) {
        Response<JsonObject> response = TmGeoserviceClient.getInstance()
                .reverseGeocode(address, cityId, provinceId,
                        isSearchStreets, isSearchHouses, isSearchPoi, isSearchCities,
                        maxResultCount, lat, lon, radius, exactMatch, language);

        if (response == null || response.body() == null) {
            Logger.getInstance().debugWithTag(TmGeoAddressSearch.class, "geocoder_api", "response или response.body = null");
            return null;
        }
        return response.body();
    }

    /**
     * Builds one ComposedAddress per element of the "addresses" array, in array order. The outer
     * catch wraps the whole loop, so an exception from any entry (an element that is not an
     * object, a missing "kind", a value that cannot be read as a string) ends parsing and returns
     * the entries collected up to that point.
     */
    private static ArrayList<SuggestedAddress> parseAddresses(JsonObject jsonObject) {
        ArrayList<SuggestedAddress> addresses = new ArrayList<>();
        try {
            if (jsonObject == null) {
                return addresses;
            }
            JsonArray jsonArray = jsonObject.getAsJsonArray("addresses");
            if (jsonArray == null) {
                return addresses;
            }

            for (JsonElement jsonElement : jsonArray) {
                JsonObject jsonAddress = (JsonObject) jsonElement;

                String city = "";
                String point = "";
                // A missing "kind" makes get return null and this call throw, which the outer
                // catch turns into an early return.
                String kind = jsonAddress.get("kind").getAsString();

                SuggestedAddress.AddressType type;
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
                    // Any other kind is kept as UNKNOWN rather than dropped; its text fields stay
                    // empty and its geoPoint stays null because the block below only runs for the
                    // three known kinds.
                    default: {
                        type = SuggestedAddress.AddressType.UNKNOWN;
                    }
                }

                JsonElement cityElement = jsonAddress.get("city");
                JsonElement streetElement = jsonAddress.get("street");
                JsonElement houseElement = jsonAddress.get("house");
                JsonElement pointElement = jsonAddress.get("point");
                JsonElement latElement = jsonAddress.get("lat");
                JsonElement lonElement = jsonAddress.get("lon");


                String street = "";
                String house = "";
                GeoPoint geoPoint = null;
                // Missing fields fall back to empty strings. For example
                // {"kind":"house","city":"A","street":"B","lat":55.7} gives house "", point "",
                // latitude 55.7 and longitude 0, so GeoPoint(55.7, 0).
                if (kind.equals("point") || kind.equals("street") || kind.equals("house")) {
                    city = cityElement != null ? cityElement.getAsString() : "";
                    street = streetElement != null ? streetElement.getAsString() : "";
                    house = houseElement != null ? houseElement.getAsString() : "";
                    point = pointElement != null ? pointElement.getAsString() : "";

                    // A missing or unreadable coordinate is logged and left at 0, so one bad lat
                    // or lon never drops the entry.
                    double latitude = 0;
                    try {
                        latitude = latElement != null ? latElement.getAsDouble() : latitude;
                    } catch (Exception e) {
                        Logger.getInstance().logException(e);
                    }

                    double longitude = 0;
                    try {
                        longitude = lonElement != null ? lonElement.getAsDouble() : longitude;
                    } catch (Exception e) {
                        Logger.getInstance().logException(e);
                    }

                    geoPoint = new GeoPoint(latitude, longitude);
                }

                point = kind.equals("point") && pointElement != null
                        ? pointElement.getAsString()
                        : point;

                // Street results carry no coordinates
                geoPoint = type == SuggestedAddress.AddressType.STREET ? null : geoPoint;

                SuggestedAddress suggestedAddress = new ComposedAddress(
                        street, house, city, point, geoPoint, type, SearchSourceProvider.SourceType.TAXI_MASTER);
                addresses.add(suggestedAddress);
            }
        } catch (Exception exception) {
            Logger.getInstance().logException(exception);
        }
        return addresses;
    }

    /**
     * Public entry point; since parseAddresses returns a list on every path, the result is never
     * null, only empty when the request or parsing yields nothing.
     */
    public static ArrayList<SuggestedAddress> searchAddresses(String address, String cityId, String provinceId,
                                                              boolean isSearchStreets, boolean isSearchHouses, boolean isSearchPoi, boolean isSearchCities,
                                                              int maxResultCount, double lat, double lon, double radius, boolean exactMatch,
                                                              String language) {
        JsonObject result = requestSearch(address, cityId, provinceId,
                isSearchStreets, isSearchHouses, isSearchPoi, isSearchCities,
                maxResultCount, lat, lon, radius, exactMatch, language);
        return parseAddresses(result);
    }
}
