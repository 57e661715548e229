/*
 * Fetches a JSON reply for a point-and-radius query from the DoubleGisApi singleton and hands it
 * to a shared DoubleGisParser, which turns it into suggested addresses. A missing, empty-bodied or
 * unsuccessful reply becomes null, which the parser maps to an empty list, so callers get a list
 * rather than null.
 */
package ru.zenrenix.taxophone.c.m.d.doublegis;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.double_gis.DoubleGisApi;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.logging2.Logger;

public class DoubleGisNearbySearch {
    private static DoubleGisParser parser = new DoubleGisParser();

    public static ArrayList<SuggestedAddress> search(String point, double radius, String key, String locale,
                                                     String fields, String type) {
        JsonObject json = fetchResponse(point, radius, key, locale, fields, type);
        return parser.parseItems(json);
    }

    private static JsonObject fetchResponse(String point, double radius, String key, String locale,
                                             String fields, String type) {

        Response<JsonObject> response = DoubleGisApi.getInstance().forwardGeocode(point, radius, key, locale,
                fields, type);
        // The body is returned only when the response exists, has a body and reports success; any
        // other case is logged and ends in null.
        if (response != null && response.body() != null && response.isSuccessful()) return response.body();
        Logger.getInstance().debugWithTag(DoubleGisNearbySearch.class, "double gis api",
                "response или response.body null");
        return null;
    }

}
