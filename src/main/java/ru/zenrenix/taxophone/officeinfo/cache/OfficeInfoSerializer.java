/*
 * Writes an OfficeInfo as {"timestamp": ..., "data": ...}, the shape that OfficeInfoDeserializer
 * reads back.
 */
package ru.zenrenix.taxophone.officeinfo.cache;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;

public class OfficeInfoSerializer
implements JsonSerializer<OfficeInfo> {
    @Override
    public JsonElement serialize(OfficeInfo officeInfo, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject object = new JsonObject();
        object.addProperty("timestamp", Long.valueOf(officeInfo.getTimestamp()));
        // Details are serialized through the context so the outer Gson's settings apply; the
        // validation state is not written, so a round trip resets it to UNKNOWN.
        object.add("data", jsonSerializationContext.serialize(officeInfo.getData()));
        return object;
    }
}
