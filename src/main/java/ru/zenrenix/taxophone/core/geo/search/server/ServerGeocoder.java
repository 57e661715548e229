/*
 * Looks up addresses around a point through the taxophone server's geocode call, which can be told
 * to search Google, the TM base or both. findAddresses builds the request body, sends it, and
 * turns each entry of "data.addresses" into a ComposedAddress tagged with the Taxi Master source.
 * The list it returns is never null; it is empty when the request or parsing fails.
 */
package ru.zenrenix.taxophone.core.geo.search.server;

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

public class ServerGeocoder {

    public static ArrayList<SuggestedAddress> findAddresses(GeoPoint geoPoint, double radius, boolean searchInGoogle, boolean searchInTm) {
        JsonObject result = requestGeocode(radius,
                String.valueOf(geoPoint.getLatitude()),
                String.valueOf(geoPoint.getLongitude()),
                searchInGoogle, searchInTm);
        return parseAddresses(result);
    }

    private static JsonObject requestGeocode(double radius,
                                             String latitude,
                                             String longitude,
                                             boolean searchInGoogle,
                                             boolean searchInTm) {

        final JsonObject params = new JsonObject();
        params.addProperty("radius", radius);
        // Coordinates travel as float, so only about seven significant digits survive: near 55
        // degrees a value may move by up to about 0.000002 degrees, some 0.2 m.
        params.addProperty("lat", Float.valueOf(latitude));
        params.addProperty("lon", Float.valueOf(longitude));
        params.addProperty("search_in_google", searchInGoogle);
        params.addProperty("search_in_tm", searchInTm);

        Response<JsonObject> response = TaxophoneApiClient.getInstance().forwardGeocode(params);
        // A null here is not handled separately later: parseAddresses gets null, throws on its
        // first lookup and returns an empty list.
        if (response == null || response.body() == null) {
            Logger.getInstance().debugWithTag(ServerGeocoder.class, "taxi master geocoding api",
                    "response или response.body null");
            return null;
        }
        return response.body();
    }

    private static ArrayList<SuggestedAddress> parseAddresses(JsonObject jsonObject) {
        ArrayList<SuggestedAddress> addresses = new ArrayList<>();
        try {
            // A reply without "data" throws and ends empty; without "addresses", getAsJsonArray
            // returns null, which is handled next.
            JsonArray jsonArray = jsonObject.getAsJsonObject("data").getAsJsonArray("addresses");
            if (jsonArray == null) {
                return addresses;
            }
            for (JsonElement arrayElement : jsonArray) {
                // Each element must be an object carrying all seven fields; a missing field or a
                // non-object throws, stops the loop and keeps the addresses added before it. For
                // example, with three entries where the second lacks "house", only the first is
                // returned.
                JsonObject jsonAddress = (JsonObject) arrayElement;
                String city = jsonAddress.get("city").getAsString();
                String street = jsonAddress.get("street").getAsString();
                String house = jsonAddress.get("house").getAsString();
                String point = jsonAddress.get("point").getAsString();
                String kind = jsonAddress.get("kind").getAsString();
                double lat = jsonAddress.get("lat").getAsDouble();
                double lon = jsonAddress.get("lon").getAsDouble();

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
                    // An unrecognised kind leaves the type null rather than UNKNOWN.
                    default: {
                        type = null;
                    }
                }

                GeoPoint geoPoint = new GeoPoint(lat, lon);
                // The city goes into the province argument of ComposedAddress.
                SuggestedAddress suggestedAddress = new ComposedAddress(street, house, city, point, geoPoint, type, SearchSourceProvider.SourceType.TAXI_MASTER);
                addresses.add(suggestedAddress);
            }
        } catch (Exception exception) {
            Logger.getInstance().logException(exception);
        }
        return addresses;
    }
}
