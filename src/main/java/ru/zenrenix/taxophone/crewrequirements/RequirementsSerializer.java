/*
 * Writes a RequirementsGroup in the shape RequirementsDeserializer reads: the group id as
 * timestamp and the requirements under data.crew_props.
 */
package ru.zenrenix.taxophone.crewrequirements;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;

public class RequirementsSerializer implements JsonSerializer<RequirementsGroup> {

    @Override
    public JsonElement serialize(RequirementsGroup src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject root = new JsonObject();
        root.addProperty("timestamp", src.getGroupId());
        JsonArray items = new JsonArray();
        List<Requirement> snapshot = src.getRequirements();
        for (Requirement item : snapshot) {
            // Each item goes through the context, so adapters registered on the calling Gson
            // apply. A null requirement list throws NullPointerException.
            items.add(context.serialize(item));
        }
        JsonObject data = new JsonObject();
        data.add("crew_props", items);
        root.add("data", data);
        return root;
    }
}
