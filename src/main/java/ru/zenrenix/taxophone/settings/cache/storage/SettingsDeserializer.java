/*
 * Rebuilds a snapshot from the {"timestamp", "data"} object that `SettingsSerializer` writes.
 */
package ru.zenrenix.taxophone.settings.cache.storage;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;

public class SettingsDeserializer implements JsonDeserializer<SettingsSnapshot> {

    @Override
    public SettingsSnapshot deserialize(JsonElement jsonElement,
                                        Type type,
                                        JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        // A missing "timestamp" makes `get` return null, so this line throws.
        Long timestamp = jsonObject.get("timestamp").getAsLong();
        // A missing "data" gives null here. The snapshot is still built, and its getters then
        // return defaults.
        JsonObject data = jsonObject.getAsJsonObject("data");

        return new SettingsSnapshot(timestamp, data);
    }
}
