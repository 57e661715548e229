/*
 * Fetches the cancel reasons for a license through the API client and turns the returned JSON into
 * a list of OrderCancelReason objects. The call fails with an IOException that has no message if
 * the HTTP response is missing or unsuccessful, if it has no body, or if its "code" field is not
 * 0.
 */
package ru.zenrenix.taxophone.cancelreason;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.cancelreason.model.OrderCancelReason;

public class CancelReasonLoader {
    public static List<OrderCancelReason> loadCancelReasons(String license) throws JsonParseException, IllegalStateException, IOException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchOrderCancelReasons(license);
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        } else {
            JsonObject responseBody = response.body();
            if (responseBody == null) {
                throw new IOException();
            }

            // Body shape errors are not caught here and reach the caller as runtime exceptions.
            // These include a missing key or a value of the wrong type.
            int code = responseBody.get("code").getAsInt();

            if (code == 0) {
                JsonArray cancelReasonsJSONArray = responseBody.get("data").getAsJsonObject()
                        .get("order_cancel_reasons").getAsJsonArray();

                // The TypeToken keeps the generic element type, so Gson builds OrderCancelReason
                // objects rather than untyped maps.
                Type arrayList = new TypeToken<ArrayList<OrderCancelReason>>() {}.getType();
                // Final, transient and static fields are skipped, so Gson fills only the plain
                // instance fields.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                return gson.fromJson(cancelReasonsJSONArray, arrayList);
            } else {
                throw new IOException();
            }
        }
    }
}
