/*
 * Holds the value set for one order requirement, keyed by the requirement's id, in a boolean,
 * number or string slot. A state comes from Gson, from a Requirement whose typed value the
 * constructor converts into at most one slot, or as a copy of another state. findRequirement and
 * matchesRequirement lead back from a state to its Requirement by id, and equals also compares ids
 * only.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class RequirementState implements Serializable {

    @SerializedName("id")
    private long requirementId;

    /**
     * Boxed types let null stand for "not set", which the primitive requirementId cannot express;
     * an unset id is 0.
     */
    @SerializedName("bool_value")
    private Boolean boolValue;

    @SerializedName("num_value")
    private Double numValue;

    @SerializedName("str_value")
    private String strValue;

    public RequirementState() {

    }

    /**
     * A null requirement leaves the id at 0, and a null value leaves all slots null; value types
     * the switch does not list also leave every slot null.
     */
    public RequirementState(Requirement sourceRequirement) {
        if (sourceRequirement != null) {
            requirementId = sourceRequirement.getRequirementId();
            final Requirement.Value sourceRequirementValue = sourceRequirement.getValue();
            if (sourceRequirementValue != null) {
                switch (sourceRequirementValue.getValueType()) {
                    case STR:
                        strValue = sourceRequirementValue.getStringValue();
                        break;

                    case BOOL:
                        boolValue = sourceRequirementValue.getBooleanValue();
                        break;

                    case NUM_LIST:
                    // A number becomes 0.0 unless the value was changed. A non-zero decimal wins
                    // over the integer, so a decimal of 2.5 gives 2.5, while a decimal of 0 with a
                    // number of 3 gives 3.0.
                    case NUM: {
                        double value = 0;
                        if (sourceRequirementValue.isValueChanged()) {
                            if (sourceRequirementValue.getDecimalValue() != 0.0) {
                                value = sourceRequirementValue.getDecimalValue();
                            } else if (sourceRequirementValue.getNumberValue() != 0L) {
                                value = sourceRequirementValue.getNumberValue();
                            }
                        }
                        numValue = value;
                        break;
                    }

                    // The string value is matched against each entry's first element, and the
                    // matching entry's second element is stored as the number; with no match,
                    // numValue stays null.
                    case ENUM: {
                        List<Requirement.EnumValue> enumValues = sourceRequirementValue.getTypeEnumValues();
                        if (!enumValues.isEmpty()) {
                            for (Requirement.EnumValue enumValue : enumValues) {
                                if (enumValue.first.equals(sourceRequirement.getValue().getStringValue())) {
                                    numValue = (double) enumValue.second;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Copies all four fields; a null source leaves an empty state with id 0.
     */
    public RequirementState(RequirementState state) {
        if (state != null) {
            requirementId = state.requirementId;
            boolValue = state.boolValue;
            numValue = state.numValue;
            strValue = state.strValue;
        }
    }

    public Boolean getBoolValue() {
        return boolValue;
    }

    public long getRequirementId() {
        return requirementId;
    }

    public Double getNumValue() {
        return numValue;
    }

    public String getStrValue() {
        return strValue;
    }

    /**
     * Поиск требования в списке
     */
    public Requirement findRequirement(List<Requirement> requirementList) {
        // Null entries are skipped and the first match wins; null or empty lists, and lists
        // without a match, return null.
        if (requirementList != null && !requirementList.isEmpty()) {
            for (Requirement requirement : requirementList) {
                if (requirement != null && matchesRequirement(requirement)) {
                    return requirement;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // The exact class is required, so an instance of a subclass never equals a
        // RequirementState.
        if (object == null || RequirementState.class != object.getClass()) return false;

        RequirementState that = (RequirementState) object;

        // Values are ignored: two states for the same requirement with different values are equal,
        // which lets list lookups find a state by its id alone.
        return getRequirementId() == that.getRequirementId();
    }

    /**
     * Проверка совпадения идентификатора требования
     */
    public boolean matchesRequirement(Requirement requirement) {
        if (requirement == null) {
            return false;
        }
        return requirement.getRequirementId() == requirementId;
    }

    public void setBoolValue(Boolean boolValue) {
        this.boolValue = boolValue;
    }

    public void setNumValue(Double numValue) {
        this.numValue = numValue;
    }

    public void setStrValue(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String toString() {
        return "RequirementState{" +
                "id=" + requirementId +
                ", booleanValue=" + boolValue +
                ", numberValue=" + numValue +
                ", stringValue='" + strValue + '\'' +
                '}';
    }

    /**
     * Aliases of getNumValue and getStrValue.
     */
    public Double getNumberValue() {
        return numValue;
    }

    public String getStringValue() {
        return strValue;
    }
}
