/*
 * Runs a geocoder search through the shared YandexApiClient and hands the JSON body to a
 * GeoObjectParser, which turns every featureMember into a SuggestedAddress. requestSearch turns a
 * null, bodiless or unsuccessful response into null, and the parser gives an empty list for that,
 * so search never returns null.
 */
package ru.zenrenix.taxophone.geo.yandex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.yandex.YandexApiClient;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.logging2.Logger;

public class GeoSearchClient {

    private static GeoObjectParser parser = new GeoObjectParser();

    private static JsonElement requestSearch(String mask, String searchTerm, String localeIdentifier) {

        Response<JsonObject> response = YandexApiClient.getInstance().reverseGeocode(mask, searchTerm, localeIdentifier);

        if (response == null || response.body() == null || !response.isSuccessful()) {
            Logger.getInstance().debugWithTag(YandexReverseGeocoder.class, "yandex api", "response null");
            return null;
        }
        return response.body();
    }

    public static ArrayList<SuggestedAddress> search(String mask, String searchTerm, String localeIdentifier) {
        JsonElement response = requestSearch(mask, searchTerm, localeIdentifier);
        return parser.parseAllResults(response);
    }
}
