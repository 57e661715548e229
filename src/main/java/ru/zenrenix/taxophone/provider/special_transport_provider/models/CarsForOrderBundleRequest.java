/*
 * Builds the JSON body that asks the server which special transport vehicles can serve a bundle
 * order, with Gson mapping each field to its snake_case key. The constructor stores the work type,
 * start time, duration, addresses, requested vehicle groups and client id as given. It turns the
 * app's Requirement models into flat RequestRequirement entries, each carrying an id and one typed
 * value.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * Модель запроса спец.транспорта
 */
@Keep
public class CarsForOrderBundleRequest {
    /**
     * The work type id is sent under the order bundle type key.
     */
    @SerializedName("order_bundle_type_id")
    private int workTypeId;
    @SerializedName("start_time_iso8601")
    private String startTime;
    @SerializedName("duration")
    private int duration;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @SerializedName("vehicles")
    private List<RequestedGroup> vehicles;
    /**
     * Boxed so that no client can be expressed as null, which Gson's default settings leave out of
     * the JSON.
     */
    @SerializedName("client_id")
    private Integer clientId;
    @SerializedName("requirements")
    private List<RequestRequirement> requirements;

    public CarsForOrderBundleRequest(int workTypeId, String startTime, int duration,
                                     List<AddressAfterCreating> addresses, List<RequestedGroup> requestedGroups,
                                     Integer clientId, List<Requirement> requirements) {
        this.workTypeId = workTypeId;
        this.startTime = startTime;
        this.duration = duration;
        this.addresses = addresses;
        this.vehicles = requestedGroups;
        this.clientId = clientId;
        this.requirements = initRequirementsList(requirements);
    }

    /**
     * Returns null rather than an empty list when no requirements are given, so Gson's default
     * null handling drops the key. Entries that are null, have no value, or have no value type are
     * skipped. Every other entry is kept, even when the getter chosen for its type yields null.
     */
    private List<RequestRequirement> initRequirementsList(List<Requirement> requirements) {
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }

        List<RequestRequirement> request = new ArrayList<>();
        for (Requirement item : requirements) {
            if (item == null) {
                continue;
            }

            Requirement.Value value = item.getValue();
            if (value == null) {
                continue;
            }

            Requirement.ValueType type = value.getValueType();
            if (type == null) {
                continue;
            }

            RequestRequirement requirement = new RequestRequirement();
            requirement.id = item.getRequirementId();
            // Picks the JSON slot by value type: BOOL goes to bool_value, STR goes to str_value,
            // and ENUM, NUM_LIST and NUM all go to num_value.
            switch (type) {
                case BOOL:
                    requirement.booleanValue = value.getBooleanValue();
                    break;
                case ENUM:
                    requirement.numberValue = value.getValueByName();
                    break;
                // A current selection wins; otherwise the first list item is used, and an empty or
                // null list leaves num_value unset. Example: no current value and the list [2.0,
                // 5.0] sends 2.0.
                case NUM_LIST:
                    if (value.getCurrentValue() != null) {
                        requirement.numberValue = value.getCurrentValue();
                    } else {
                        List<Double> doubleList = value.getTypeNumListValues();
                        if (doubleList != null && !doubleList.isEmpty()) {
                            requirement.numberValue = doubleList.get(0);
                        }
                    }
                    break;
                case STR:
                    requirement.stringValue = value.getStringValue();
                    break;
                case NUM:
                    requirement.numberValue = value.getCurrentValue();
                    break;
            }

            request.add(requirement);
        }

        return request;
    }

    /**
     * One requirement as sent: its id plus the value fields. The fields are typed Object so any
     * getter result fits, and slots that are never set stay null.
     */
    @Keep
    public static class RequestRequirement {
        @SerializedName("id")
        long id;

        @SerializedName("num_value")
        Object numberValue;
        @SerializedName("str_value")
        Object stringValue;
        @SerializedName("bool_value")
        Object booleanValue;
    }
}
