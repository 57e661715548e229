package ru.zenrenix.taxophone.crewgroups;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;

/**
 * Serializes a CrewTypesResponse into a JSON object with a timestamp and the crew groups under "data".
 */
public class CrewGroupsSerializer implements JsonSerializer<CrewTypesResponse> {

    @Override
    public JsonElement serialize(CrewTypesResponse src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject wholePayloadObject = new JsonObject();
        // Writes getId as "timestamp", mirroring the deserializer; the response's own timestamp
        // field is not saved.
        wholePayloadObject.addProperty("timestamp", src.getId());

        // Manually reconstruct a structure of
        // { "timestamp": <long>, "data": { "crew_groups": [INNER_ARRAY] } }

        // create empty array
        JsonArray crew_types = new JsonArray();
        // fill it with the serialized crew types
        for (CrewType crewType : src.getCrewTypes()) {
            // Throws NullPointerException if getCrewTypes is null.
            crew_types.add(context.serialize(crewType));
        }

        JsonObject dataObject = new JsonObject();
        dataObject.add("crew_groups", crew_types);

        wholePayloadObject.add("data", dataObject);

        return wholePayloadObject;
    }
}
