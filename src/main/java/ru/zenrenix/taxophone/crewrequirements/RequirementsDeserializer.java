/*
 * Turns a server requirements response into a RequirementsGroup: the response timestamp becomes
 * the group id, and each entry of data.crew_props becomes a Requirement. Each entry is first
 * mapped by a plain Gson instance. Its default value is then read from value.default_value, which
 * may be an object or a bare primitive. That value is copied into both the current and the default
 * value according to the value type. Entries without a default object, or with a value type the
 * switch does not cover, are left out of the result.
 */
package ru.zenrenix.taxophone.crewrequirements;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;

public class RequirementsDeserializer implements JsonDeserializer<RequirementsGroup> {
    private List<Requirement> parseRequirements(JsonArray crewProps)
    {
        List<Requirement> requirements = new ArrayList<>();
        try {
            if(crewProps != null && crewProps.size() > 0) {
                // Uses its own exclusions: fields declared final, transient or static are not
                // filled. No custom adapters are registered, so nested types use Gson's reflective
                // mapping.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                Type itemType = new TypeToken<Requirement>(){}.getType();
                for(JsonElement element : crewProps) {
                    if(element != null) {
                        Requirement requirement = gson.fromJson(element, itemType);
                        // Every later step depends on the value type. A requirement without a
                        // value object throws NullPointerException here, which the outer catch
                        // turns into the end of the whole loop.
                        Requirement.ValueType valueType = requirement.getValue().getValueType();
                        JsonObject defaultValueObj = null;
                        JsonElement defaultValue;

                        try {
                            // default_value is either an object with bool_value, num_value or
                            // str_value, or a bare primitive; the primitive case throws
                            // ClassCastException here.
                            // A JSON null default is treated like a missing one and leaves the
                            // object null.
                            JsonElement rawDefault = element.getAsJsonObject().getAsJsonObject("value").get("default_value");
                            // Runs when the key is absent or holds a non-null value. An absent key
                            // also yields a null object, so only the object form leaves
                            // defaultValueObj set.
                            if (rawDefault == null || !rawDefault.isJsonNull()) {
                                defaultValueObj = element.getAsJsonObject().getAsJsonObject("value").getAsJsonObject("default_value");
                            }
                        } catch (ClassCastException ex) {
                            // default_value пришёл примитивом, а не объектом: собираем объект сами
                            switch (valueType) {
                                // A bare true or false becomes an object with bool_value, the same
                                // shape the object form uses.
                                case BOOL:
                                    defaultValueObj = new JsonObject();
                                    boolean defaultValueBool = element.getAsJsonObject().getAsJsonObject("value").getAsJsonPrimitive("default_value").getAsBoolean();
                                    defaultValueObj.addProperty("bool_value", defaultValueBool);
                                    break;
                                // NUM and NUM_LIST share the num_value field; for example, a bare
                                // 2.5 becomes an object with num_value 2.5.
                                case NUM:
                                case NUM_LIST:
                                    defaultValueObj = new JsonObject();
                                    double defaultValueNum = element.getAsJsonObject().getAsJsonObject("value").getAsJsonPrimitive("default_value").getAsDouble();
                                    defaultValueObj.addProperty("num_value", defaultValueNum);
                                    break;
                                case ENUM:
                                    // A bare string names an enum entry. It is matched against
                                    // each pair's first element, and the matching pair's second
                                    // element is stored as num_value, later used as an index. If
                                    // nothing matches, the object stays empty and the requirement
                                    // gets no default but is still added.
                                    String defaultValueEnum = element.getAsJsonObject().getAsJsonObject("value").getAsJsonPrimitive("default_value").getAsString();
                                    defaultValueObj = new JsonObject();
                                    List<Requirement.EnumValue> type_enum = requirement.getValue().getTypeEnumValues();
                                    if (type_enum != null && !type_enum.isEmpty()) {
                                        for (Requirement.EnumValue enumValue : type_enum) {
                                            if (enumValue.first.equals(defaultValueEnum)) {
                                                defaultValueObj.addProperty("num_value", enumValue.second);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case STR:
                                    // A bare string is wrapped as str_value.
                                    defaultValueObj = new JsonObject();
                                    String str_value = element.getAsJsonObject().getAsJsonObject("value").getAsJsonPrimitive("default_value").getAsString();
                                    defaultValueObj.addProperty("str_value", str_value);
                                    break;
                            }
                        }

                        // Entries whose default object stayed null skip this block and are never
                        // added.
                        if (defaultValueObj != null && defaultValueObj.isJsonObject()) {
                            switch (valueType) {
                                case BOOL:
                                    defaultValue = defaultValueObj.get("bool_value");
                                    // There is no null check here: an object without bool_value
                                    // throws NullPointerException. The catch outside the loop
                                    // catches it, so the remaining entries are not parsed.
                                    requirement.getValue().setCurrentValue(defaultValue.getAsBoolean());
                                    requirement.getValue().setDefaultValue(defaultValue.getAsBoolean());
                                    break;
                                case NUM:
                                    // Decimal values are stored as double and others as long;
                                    // num_value 3.0 gives 3.0 for a decimal requirement and 3
                                    // otherwise. A missing num_value breaks out of the switch, so
                                    // the requirement is still added, without defaults.
                                    if(requirement.getValue().isDecimalValue()) {
                                        defaultValue = defaultValueObj.get("num_value");
                                        if (defaultValue == null) {
                                            break;
                                        }
                                        requirement.getValue().setCurrentValue(defaultValue.getAsDouble());
                                        requirement.getValue().setDefaultValue(defaultValue.getAsDouble());
                                    }
                                    else {
                                        defaultValue = defaultValueObj.get("num_value");
                                        if (defaultValue == null) {
                                            break;
                                        }
                                        requirement.getValue().setCurrentValue(defaultValue.getAsLong());
                                        requirement.getValue().setDefaultValue(defaultValue.getAsLong());
                                    }
                                    break;
                                case NUM_LIST:
                                    List<Double> numList = requirement.getValue().getTypeNumListValues();
                                    defaultValue = defaultValueObj.get("num_value");
                                    if (defaultValue != null) {
                                        double value = defaultValue.getAsDouble();
                                        // The default is kept only if it is one of the allowed
                                        // values. With allowed values 1.0 and 2.5, a default of
                                        // 2.5 is set while 3.0 is ignored; in both cases the
                                        // requirement is added.
                                        if (numList != null && !numList.isEmpty() && numList.contains(value)) {
                                            requirement.getValue().setCurrentValue(value);
                                            requirement.getValue().setDefaultValue(value);
                                        }
                                    }
                                    break;
                                case ENUM:
                                    List<String> enumList = requirement.getValue().getTypeStrListValues();
                                    defaultValue = defaultValueObj.get("num_value");
                                    if (defaultValue != null) {
                                        int value = defaultValue.getAsInt();
                                        // num_value is an index into the string list. With list
                                        // "a", "b" and index 1, both values become "b", while
                                        // index 2 leaves them unset.
                                        if (enumList != null && !enumList.isEmpty() && value < enumList.size()) {
                                            requirement.getValue().setCurrentValue(enumList.get(value));
                                            requirement.getValue().setDefaultValue(enumList.get(value));
                                        }
                                    }
                                    break;
                                case STR:
                                    defaultValue = defaultValueObj.get("str_value");
                                    if (defaultValue != null) {
                                        requirement.getValue().setCurrentValue(defaultValue.getAsString());
                                        requirement.getValue().setDefaultValue(defaultValue.getAsString());
                                    }
                                    break;
                                default:
                                    // Other value types skip the add, so they never appear in the
                                    // result.
                                    continue;
                            }
                            requirements.add(requirement);
                        }
                    }
                }
            }
        } catch (JsonParseException | NullPointerException e) {
            // A parse or null-pointer failure stops the whole loop. Requirements collected before
            // it are still returned.
            Logger.getInstance().logException(e);
        }
        return requirements;
    }

    @Override
    public RequirementsGroup deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject root = json.getAsJsonObject();
        // The timestamp becomes the group id, which RequirementRepository.isUpdateNeeded compares
        // with the VTM requirements timestamp. A response without timestamp, data or crew_props
        // throws before any requirement is parsed.
        long timestamp = root.get("timestamp").getAsLong();
        JsonArray crewProps = root.get("data")
                .getAsJsonObject()
                .get("crew_props")
                .getAsJsonArray();
        RequirementsGroup group = new RequirementsGroup();
        group.setGroupId(timestamp);
        group.setRequirements(parseRequirements(crewProps));
        return group;
    }
}
