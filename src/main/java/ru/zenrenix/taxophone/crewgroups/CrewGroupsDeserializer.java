/*
 * Turns a payload of the form {"timestamp": n, "data": {"crew_groups": [...]}} back into a
 * CrewTypesResponse. The array entries are parsed by a separate Gson instance.
 */
package ru.zenrenix.taxophone.crewgroups;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;

/**
 * Deserializes a JSON object with a timestamp and the crew groups under "data" into a CrewTypesResponse.
 */
public class CrewGroupsDeserializer implements JsonDeserializer<CrewTypesResponse> {
    @Override
    public CrewTypesResponse deserialize(JsonElement inArrayValue, Type typeOfValue, JsonDeserializationContext context) throws JsonParseException {
        JsonObject wholePayloadObject = inArrayValue.getAsJsonObject();
        Long timestamp = wholePayloadObject.get("timestamp").getAsLong();
        JsonArray crewTypes = wholePayloadObject.get("data").getAsJsonObject().get("crew_groups").getAsJsonArray();

        Type listType = new TypeToken<ArrayList<CrewType>>() {
        }.getType();

        // Built on each call without this adapter registered, so CrewType entries are read field
        // by field. Fields marked static, final or transient are not filled.
        final Gson innerGsonParser = new GsonBuilder()
                // Static, final and transient fields are skipped
        .excludeFieldsWithModifiers(java.lang.reflect.Modifier.STATIC, java.lang.reflect.Modifier.FINAL,  java.lang.reflect.Modifier.TRANSIENT)
                .create();

        List<CrewType> parsedCrewTypes = innerGsonParser.fromJson(crewTypes, listType);

        // CrewGroupsSerializer writes "timestamp" from getId(), so the first constructor argument
        // carries that value across a round trip.
        return new CrewTypesResponse(timestamp, parsedCrewTypes);
    }
}
