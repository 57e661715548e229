/*
 * Sends a text query with a region through the DoubleGisApi singleton and parses the JSON reply
 * into suggested addresses with this class's own DoubleGisParser. An absent, empty-bodied or
 * unsuccessful reply is logged and becomes null, which the parser turns into an empty list.
 */
package ru.zenrenix.taxophone.c.m.d.doublegis;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.double_gis.DoubleGisApi;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.logging2.Logger;

public class DoubleGisTextSearch {
    private static DoubleGisParser parser = new DoubleGisParser();

    private static JsonObject fetchResponse(String query, String region, String key, String fields) {
        Response<JsonObject> response = DoubleGisApi.getInstance()
                .reverseGeocode(query, region, key, fields);
        if (response != null && response.body() != null && response.isSuccessful()) return response.body();
        Logger.getInstance().debugWithTag(DoubleGisTextSearch.class, "double gis api",
                "response или response.body null");
        return null;
    }

    public static ArrayList<SuggestedAddress> search(String query, String region, String key, String fields) {
        JsonObject json = fetchResponse(query, region, key, fields);
        // Copies the parser's result into a fresh ArrayList before returning it.
        return new ArrayList<>(parser.parseItems(json));
    }
}
