/*
 * Downloads customization options with a blocking call and parses them into a snapshot. A result
 * comes back only for a successful HTTP response with a body whose "code" is 0. A failed response,
 * an empty body or a nonzero code throws `IOException`.
 */
package ru.zenrenix.taxophone.settings.cache.storage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.utils.json.CrewGroupJsonParser;

public class SettingsLoader {

    public static SettingsSnapshot fetchSettings() throws JsonParseException, IllegalStateException, IOException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().getCustomization();

        if (response != null && response.body() != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            // A body without "code" fails here with a `NullPointerException`, not an
            // `IOException`.
            if (jsonObject.get("code").getAsInt() == 0) {
                return (new CrewGroupJsonParser()).parseSettings(jsonObject);
            } else {
                throw new IOException();
            }
        } else {
            throw new IOException();
        }
    }
}
