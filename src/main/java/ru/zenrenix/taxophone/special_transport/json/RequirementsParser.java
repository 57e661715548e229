/*
 * Gson deserializer that builds a WorkType from a server object and attaches its requirements.
 * Each requirement entry names an id that is looked up in the RequirementRepository singleton, and
 * the entry's typed value field then becomes both the current and the default value of that
 * requirement. parseRequirements is public and static, so requirement arrays can also be parsed
 * outside Gson. Missing fields and parse errors are logged rather than thrown: a bad work type
 * yields null, and a bad or unknown requirement is dropped from the list.
 */
package ru.zenrenix.taxophone.special_transport.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;

public class RequirementsParser implements JsonDeserializer<WorkType> {
    /**
     * Reads id, default_duration, name and can_change_duration, all of them required. If any is
     * missing, the resulting NullPointerException is caught and the whole work type becomes null.
     * A missing requirements field only gives an empty list.
     */
    @Override public WorkType deserialize(JsonElement src, Type srcType, JsonDeserializationContext context) throws JsonParseException {

        WorkType workType = new WorkType();

        JsonObject jsonElement = src.getAsJsonObject();
        if (jsonElement != null) {
            try {

                int id = jsonElement.get("id").getAsInt();
                workType.setId(id);

                int defaultDuration = jsonElement.get("default_duration").getAsInt();
                workType.setDefaultDuration(defaultDuration);

                String name = jsonElement.get("name").getAsString();
                workType.setName(name);

                boolean changeDuration = jsonElement.get("can_change_duration").getAsBoolean();
                workType.setCanChangeDuration(changeDuration);

                JsonElement requirementsJSon = jsonElement.get("requirements");
                List<Requirement> requirements = parseRequirements(requirementsJSon);
                workType.setRequirements(requirements);

            } catch (JsonParseException | NullPointerException e) {
                Logger.getInstance().logException(e);
                return null;
            }
        }

        return workType;
    }

    /**
     * Returns the repository's requirement for the entry's id, with current and default values set
     * from the entry, or null if the id is unknown or the entry is malformed. An absent value
     * field leaves both values as the lookup returned them.
     */
    private static Requirement parseRequirement(JsonElement jsonElement) {
        if (jsonElement != null) {

            try {
                JsonObject jsonRequirement = jsonElement.getAsJsonObject();
                if (jsonRequirement != null) {
                    int requirementId = jsonRequirement.get("id").getAsInt();
                    Requirement requirement = RequirementRepository.getInstance().getRequirementById(requirementId);

                    if (requirement == null) {
                        return null;
                    }

                    // The JSON field that is read depends on the value type registered for the id,
                    // not on which fields the entry carries.
                    switch (requirement.getValue().getValueType()) {
                        case BOOL:
                            JsonElement valueBool = jsonRequirement.get("bool_value");
                            if (valueBool != null) {
                                requirement.getValue().setCurrentValue(valueBool.getAsBoolean());
                                requirement.getValue().setDefaultValue(valueBool.getAsBoolean());
                            }
                            break;
                        case NUM:
                            // Decimal NUM requirements take num_value as a double and the others
                            // as a long, matching how BundleRepository sends them.
                            if (requirement.getValue().isDecimalValue()) {
                                JsonElement valueNumDouble = jsonRequirement.get("num_value");
                                if (valueNumDouble != null) {
                                    requirement.getValue().setCurrentValue(valueNumDouble.getAsDouble());
                                    requirement.getValue().setDefaultValue(valueNumDouble.getAsDouble());
                                }
                            } else {
                                JsonElement valueNumInt = jsonRequirement.get("num_value");
                                if (valueNumInt != null) {
                                    requirement.getValue().setCurrentValue(valueNumInt.getAsLong());
                                    requirement.getValue().setDefaultValue(valueNumInt.getAsLong());
                                }
                            }
                            break;
                        case NUM_LIST:

                            List<Double> numListValues = requirement.getValue().getTypeNumListValues();
                            JsonElement valueNumDouble = jsonRequirement.get("num_value");

                            // The value is taken only if it is one of the allowed list values;
                            // with allowed [1.0, 2.0], a num_value of 3 leaves the requirement
                            // unchanged.
                            if (valueNumDouble != null) {
                                double currentValue = valueNumDouble.getAsDouble();
                                if (numListValues != null && !numListValues.isEmpty() &&
                                        numListValues.contains(currentValue)) {
                                    requirement.getValue().setCurrentValue(currentValue);
                                    requirement.getValue().setDefaultValue(currentValue);
                                }
                            }
                            break;
                        case STR:
                            JsonElement valueStr = jsonRequirement.get("str_value");
                            if (valueStr != null) {
                                requirement.getValue().setCurrentValue(valueStr.getAsString());
                                requirement.getValue().setDefaultValue(valueStr.getAsString());
                            }
                            break;
                        case ENUM:

                            List<String> enumListValues = requirement.getValue().getTypeStrListValues();
                            JsonElement valueEnum = jsonRequirement.get("num_value");

                            // For ENUM, num_value is an index into the string list: with values
                            // ["A", "B"], 1 selects "B" while 2 is ignored.
                            if (valueEnum != null) {
                                int intValue = valueEnum.getAsInt();

                                if (enumListValues != null && !enumListValues.isEmpty() &&
                                        intValue < enumListValues.size()) {
                                    requirement.getValue().setCurrentValue(enumListValues.get(intValue));
                                    requirement.getValue().setDefaultValue(enumListValues.get(intValue));
                                }
                            }

                            break;
                        default:
                            break;
                    }

                    return requirement;
                }
            } catch (JsonParseException | NullPointerException e) {
                Logger.getInstance().logException(e);
            }
        }

        return null;
    }

    /**
     * Never returns null. A null element, an empty array or a caught error gives an empty or
     * partial list, and entries that fail to parse are left out.
     */
    public static List<Requirement> parseRequirements(JsonElement jsonElement) {
        List<Requirement> requirements = new ArrayList<>();

        if (jsonElement != null) {
            try {
                JsonArray jsonRequirements = jsonElement.getAsJsonArray();
                if (jsonRequirements != null && jsonRequirements.size() > 0) {
                    for (JsonElement item : jsonRequirements) {
                        Requirement requirement = parseRequirement(item);
                        if (requirement != null) {
                            requirements.add(requirement);
                        }
                    }
                }
            } catch (JsonParseException | NullPointerException e) {
                Logger.getInstance().logException(e);
            }
        }

        return requirements;
    }
}
