/*
 * Rebuilds an OfficeInfo from a JSON object holding a numeric "timestamp" and a "data" object,
 * e.g. {"timestamp":5,"data":{"phone":"x"}} gives timestamp 5 and details with that phone.
 */
package ru.zenrenix.taxophone.officeinfo.cache;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;
import ru.zenrenix.taxophone.officeinfo.model.OfficeInfoDetails;

public class OfficeInfoDeserializer
implements JsonDeserializer<OfficeInfo> {
    @Override
    public OfficeInfo deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        Long timestamp = jsonObject.get("timestamp").getAsLong();
        // Skips final (16), transient (128) and static (8) fields
        OfficeInfoDetails officeInfoDetails = new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create().fromJson(jsonObject.get("data").getAsJsonObject(), OfficeInfoDetails.class);
        // The state is not read, so the result starts as UNKNOWN.
        return new OfficeInfo(timestamp, officeInfoDetails);
    }
}
