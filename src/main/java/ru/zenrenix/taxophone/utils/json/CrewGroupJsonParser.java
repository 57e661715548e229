/*
 * Converts already-parsed JSON objects into settings, crew-type, requirement-group and office-info
 * models through one shared Gson instance. Each of these four target classes has its own
 * registered deserializer, so every parse method only has to name the class it wants.
 */
package ru.zenrenix.taxophone.utils.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Modifier;

import ru.zenrenix.taxophone.crewgroups.CrewGroupsDeserializer;
import ru.zenrenix.taxophone.crewrequirements.RequirementsDeserializer;
import ru.zenrenix.taxophone.officeinfo.cache.OfficeInfoDeserializer;
import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.settings.cache.storage.SettingsDeserializer;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;

public class CrewGroupJsonParser {

    /**
     * All four methods share this instance, so the type adapters and the exclusion rule apply to
     * each of them. excludeFieldsWithModifiers replaces Gson's default of skipping only transient
     * and static fields, so final fields are now skipped too. This matters for reflective binding
     * of any nested type that has no adapter of its own.
     */
    private Gson gson = new GsonBuilder()
            .registerTypeAdapter(RequirementsGroup.class, new RequirementsDeserializer())
            .registerTypeAdapter(CrewTypesResponse.class, new CrewGroupsDeserializer())
            .registerTypeAdapter(OfficeInfo.class, new OfficeInfoDeserializer())
            .registerTypeAdapter(SettingsSnapshot.class, new SettingsDeserializer())
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .create();

    public SettingsSnapshot parseSettings(JsonObject object) throws JsonParseException, IllegalStateException {
        return gson.fromJson(object, SettingsSnapshot.class);
    }

    public CrewTypesResponse parseCrewTypes(JsonObject object) throws JsonParseException, IllegalStateException {
        return gson.fromJson(object, CrewTypesResponse.class);
    }

    public RequirementsGroup parseRequirement(JsonObject object) throws JsonParseException, IllegalStateException {
        return gson.fromJson(object, RequirementsGroup.class);
    }

    public OfficeInfo parse(JsonObject object) throws JsonParseException, IllegalStateException {
        return gson.fromJson(object, OfficeInfo.class);
    }

}
