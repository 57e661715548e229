/*
 * Queries the Taxophone API client singleton for address suggestions and converts the JSON reply
 * into SuggestedAddress objects. searchAddresses forwards its arguments to requestSearch, which
 * shapes the street and house query and returns the response body or null, and parseAddresses then
 * reads the "addresses" array nested under "data". The result is never null: failures give an
 * empty list or the entries parsed before the failing one, each a ComposedAddress tagged with the
 * TAXI_MASTER source type.
 */
package ru.zenrenix.taxophone.search.zenrenix;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.address.ComposedAddress;
import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.search.SearchSourceProvider;

public class ZenreNixAddressSearch {

    /**
     * With separateHouse the street and house go as two arguments; without it the house is
     * appended to the street after a space and the house argument is null. For example street
     * "Lenina" and house "5" give "Lenina 5" and null, or "Lenina" and "5" when separateHouse is
     * set; an empty or null house leaves just "Lenina".
     */
    private static JsonObject requestSearch(String street, String house, String city, String region, boolean searchStreets, boolean searchHouses, boolean separateHouse) {
        Response<JsonObject> response = TaxophoneApiClient.getInstance()
                .reverseGeocode(true,
                        true,
                        separateHouse,
                        separateHouse ? street : street + (!TextUtils.isEmpty(house) ? " " + house : ""),
                        separateHouse ? house : null,
                        city,
                        region,
                        searchStreets,
                        searchHouses);
        // A missing response or body is logged at debug level and reported as null, which
        // parseAddresses turns into an empty list.
        if (response == null || response.body() == null) {
            Logger.getInstance().debugWithTag(ZenreNixAddressSearch.class, "taxi master geocoding api",
                    "response или response.body null");
            return null;
        }
        return response.body();
    }

    private static ArrayList<SuggestedAddress> parseAddresses(JsonObject jsonObject) {
        ArrayList<SuggestedAddress> addresses = new ArrayList<>();
        try {
            if (jsonObject == null) {
                return addresses;
            }
            // A reply without a "data" object makes getAsJsonObject return null and the chained
            // call throw, so the outer catch returns the still empty list.
            JsonArray jsonArray = jsonObject.getAsJsonObject("data").getAsJsonArray("addresses");
            if (jsonArray == null) {
                return addresses;
            }

            for (JsonElement jsonElement : jsonArray) {
                JsonObject jsonAddress = (JsonObject) jsonElement;
                SuggestedAddress.AddressType type;
                String kind = jsonAddress.get("kind").getAsString();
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
                    // Unrecognised kinds get a null type and keep empty strings and a null
                    // geoPoint, but are still added to the list.
                    default: {
                        type = null;
                        break;
                    }
                }

                GeoPoint geoPoint = null;
                String city = "";
                String street = "";
                String house = "";
                String point = "";
                // Here every text field is required: get returns null for an absent key and the
                // call throws, ending the whole loop through the outer catch. Only the point kind
                // reads the "point" name; street and house entries leave it empty.
                if (kind.equals("point")) {
                    city = jsonAddress.get("city").getAsString();
                    street = jsonAddress.get("street").getAsString();
                    house = jsonAddress.get("house").getAsString();
                    point = jsonAddress.get("point").getAsString();
                    // A failed lat or lon read is logged and leaves geoPoint null, so the entry is
                    // kept without coordinates; street entries also keep their coordinates when
                    // present.
                    try {
                        double lat = jsonAddress.get("lat").getAsDouble();
                        double lon = jsonAddress.get("lon").getAsDouble();
                        geoPoint = new GeoPoint(lat, lon);
                    } catch (Exception e) {
                        Logger.getInstance().logException(e);
                    }
                } else if (kind.equals("street") || kind.equals("house")) {
                    city = jsonAddress.get("city").getAsString();
                    street = jsonAddress.get("street").getAsString();
                    house = jsonAddress.get("house").getAsString();
                    try {
                        double lat = jsonAddress.get("lat").getAsDouble();
                        double lon = jsonAddress.get("lon").getAsDouble();
                        geoPoint = new GeoPoint(lat, lon);
                    } catch (Exception e) {
                        Logger.getInstance().logException(e);
                    }
                }

                SuggestedAddress suggestedAddress = new ComposedAddress(street, house, city, point, geoPoint, type, SearchSourceProvider.SourceType.TAXI_MASTER);
                addresses.add(suggestedAddress);
            }
        } catch (Exception exception) {
            Logger.getInstance().logException(exception);
        }
        return addresses;
    }

    /**
     * Public entry point; returns an empty list rather than null when the request or the reply
     * fails.
     */
    public static ArrayList<SuggestedAddress> searchAddresses(String street,
                                                              String house,
                                                              String city,
                                                              String region,
                                                              boolean searchStreets,
                                                              boolean searchHouses,
                                                              boolean separateHouse) {
        JsonObject result = requestSearch(street, house, city, region, searchStreets, searchHouses, separateHouse);
        return parseAddresses(result);
    }
}
