/*
 * Writes a snapshot as {"timestamp", "data"}, the shape `SettingsDeserializer` reads back. The
 * validation state is not written, so a round trip keeps only these two fields.
 */
package ru.zenrenix.taxophone.settings.cache.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;

public class SettingsSerializer implements JsonSerializer<SettingsSnapshot> {

    @Override
    public JsonElement serialize(SettingsSnapshot settings, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("timestamp", settings.getTimestamp());
        jsonObject.add("data", settings.getData());

        return jsonObject;
    }
}
