/*
 * Fetches the VTM group synchronously through the API client and turns the data.group object into
 * a VtmGroupInfo with a Gson that uses VtmGroupDeserializer for geo objects. Network failures,
 * unsuccessful responses, null bodies and parse errors all end as a plain IOException after
 * logging. A body with code 4 instead raises GroupInfoException.
 */
package ru.zenrenix.taxophone.vtmgroup.selection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Modifier;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager.GroupInfoException;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

public class VtmGroupLoader {

    public static VtmGroupInfo fetch() throws IOException {
        return parseGroup(requestBody());
    }

    private static JsonElement requestBody() throws IOException {
        try {
            Response<JsonObject> response = TaxophoneApiClient.getInstance().getVtmGroup();
            // An unsuccessful response or a null body falls through to the IOException, which
            // carries no message or cause; caught exceptions are logged first.
            if (response != null && response.body() != null && response.isSuccessful()) {
                return response.body();
            }
        } catch (Exception ex) {
            Logger.getInstance().logException(ex);
        }
        throw new IOException();
    }

    private static VtmGroupInfo parseGroup(JsonElement body) throws IOException {
        // A body with code 4 is reported as GroupInfoException before parsing. A body without
        // "code" goes straight to parsing.
        if (body.isJsonObject()
                && body.getAsJsonObject().has("code")
                && body.getAsJsonObject().get("code").getAsInt() == 4) {
            // Thrown before the try block, so this exception is neither logged nor turned into
            // IOException.
            throw new GroupInfoException();
        }
        try {
            // Setting these modifiers replaces Gson's default exclusions of transient and static,
            // so final fields are skipped as well.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(VtmGeoObject.class, new VtmGroupDeserializer())
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();
            if (body != null) {
                // A missing "data" object causes a NullPointerException that ends as IOException,
                // but a missing "group" inside "data" makes Gson return null, so fetch returns
                // null.
                return gson.fromJson(body.getAsJsonObject()
                                .getAsJsonObject("data")
                                .getAsJsonObject("group"),
                        VtmGroupInfo.class);
            }
        } catch (Exception ex) {
            Logger.getInstance().logException(ex);
        }
        throw new IOException();
    }
}
