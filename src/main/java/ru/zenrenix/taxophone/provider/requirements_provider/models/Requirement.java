/*
 * Models one requirement as Gson reads it from the JSON keys named in @SerializedName, with @Keep
 * preserving the classes and members under code shrinking. A Requirement carries its id, name,
 * order index, crew groups and usage flags, plus a nested Value. The Value holds a typed current
 * and default value and the limits for its ValueType. Value's typed getters check both the
 * declared type and the runtime class of currentValue, and fall back to false, 0, 0.0 or null on
 * any mismatch. The limit getters turn zero into wide defaults. The copy constructors duplicate
 * the Value but share its lists.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.logging2.Logger;

@Keep
@SuppressWarnings({"SameParameterValue", "unused"})
public class Requirement {

    @Keep
    public enum ValueType {
        @SerializedName("bool") BOOL,
        @SerializedName("num") NUM,
        @SerializedName("num_list") NUM_LIST,
        @SerializedName("str") STR,
        @SerializedName("enum") ENUM
    }

    // One option of an ENUM requirement: getValueByName matches first case-insensitively against
    // the current string and returns second for the matching option.
    @Keep
    public static class EnumValue {
        public @SerializedName("name") String first;
        public @SerializedName("value") int second;
    }

    // The type_* fields apply only to the matching ValueType. Unlike the other fields,
    // currentValue has no @SerializedName; it is set through setCurrentValue, restoreDefault or
    // the copy constructor.
    @Keep
    public static class Value {
        public static final String EMPTY_STRING_LIST_VALUE = "-";

        public static final int INTEGER = 0;
        public static final int GROUP_SIZE = 3;
        private static final double MINIMUM_INCREMENT = 1;

        @SerializedName("value_type")
        private ValueType valueType;
        @SerializedName("type_num_frac_len")
        private int typeNumFracLen;
        @SerializedName("type_num_increment")
        private double typeNumIncrement;
        @SerializedName("type_num_min_value")
        private double typeNumMinValue;
        @SerializedName("type_num_max_value")
        private double typeNumMaxValue;
        @SerializedName("type_numlist_values")
        private List<Double> typeNumListValues;
        @SerializedName("type_str_max_len")
        private int typeStrMaxLen;
        /**
         * Holds the ENUM option list read from type_enum_values; getTypeEnumValues returns it as
         * is, and getTypeStrListValues extracts its names.
         */
        @SerializedName("type_enum_values")
        private List<EnumValue> typeStrListValues;
        /**
         * Typed as Object, so its runtime class depends on what was parsed or passed to
         * setDefaultValue; the getters and isValueChanged test for Boolean, Double, Long, Float
         * and String.
         */
        @SerializedName("default_value")
        private Object defaultValue;
        private Object currentValue;

        /**
         * Copies every field, but the two lists and both value objects are shared by reference, so
         * editing a list through either copy affects both; newValue must be non-null.
         */
        Value(Value newValue) {
            valueType = newValue.valueType;
            typeNumFracLen = newValue.typeNumFracLen;
            typeNumIncrement = newValue.typeNumIncrement;
            typeNumMinValue = newValue.typeNumMinValue;
            typeNumMaxValue = newValue.typeNumMaxValue;
            typeNumListValues = newValue.typeNumListValues;
            typeStrMaxLen = newValue.typeStrMaxLen;
            typeStrListValues = newValue.typeStrListValues;
            currentValue = newValue.currentValue;
            defaultValue = newValue.defaultValue;
        }

        /**
         * Returns true only for a BOOL whose current value is Boolean true; any other type, a null
         * or a non-Boolean value gives false.
         */
        public boolean getBooleanValue() {
            if ((valueType == ValueType.BOOL) && (currentValue instanceof Boolean)) {
                try {
                    return (boolean) currentValue;
                } catch (ClassCastException e) {
                    Logger.getInstance().logException(e);
                }
            }
            return false;
        }

        public Object getCurrentValue() {
            return currentValue;
        }

        /**
         * Reads Double or Float current values of NUM and NUM_LIST. A Long such as 3L is not
         * converted and yields 0.0, as does any other type.
         */
        public double getDecimalValue() {
            if ((valueType == ValueType.NUM) || (valueType == ValueType.NUM_LIST)) {
                if (currentValue instanceof Double) {
                    try {
                        return (Double) currentValue;
                    } catch (ClassCastException e) {
                        Logger.getInstance().logException(e);
                        return 0.0;
                    }
                } else if (currentValue instanceof Float) {
                    try {
                        return (Float) currentValue;
                    } catch (ClassCastException e) {
                        Logger.getInstance().logException(e);
                    }
                }
            }

            return 0.0;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        /**
         * Counterpart of getDecimalValue for whole numbers: only a Long is returned, so a Double
         * such as 3.0 gives 0.
         */
        public long getNumberValue() {
            if ((valueType == ValueType.NUM) || (valueType == ValueType.NUM_LIST)) {
                if (currentValue instanceof Long) {
                    try {
                        return (Long) currentValue;
                    } catch (ClassCastException e) {
                        Logger.getInstance().logException(e);
                    }
                }
            }

            return 0;
        }

        /**
         * Returns the trimmed string for STR and ENUM, e.g. "  Yes " becomes "Yes"; a non-String
         * value or another type gives null, not an empty string.
         */
        public String getStringValue() {
            if ((valueType == ValueType.STR) || (valueType == ValueType.ENUM)) {
                if (currentValue instanceof String) {
                    try {
                        return ((String) currentValue).trim();
                    } catch (ClassCastException e) {
                        Logger.getInstance().logException(e);

                    }
                }
            }

            return null;
        }

        public List<EnumValue> getTypeEnumValues() {
            return typeStrListValues;
        }

        public int getTypeNumFracLen() {
            return typeNumFracLen;
        }

        /**
         * An increment of 0, which is also the field's value when type_num_increment is absent, is
         * replaced by MINIMUM_INCREMENT, so callers never get a step of 0.
         */
        public double getTypeNumIncrement() {
            if (typeNumIncrement != 0) {
                return typeNumIncrement;
            }
            return MINIMUM_INCREMENT;
        }

        public List<Double> getTypeNumListValues() {
            return typeNumListValues;
        }

        /**
         * Both bounds at zero means no range was given, so max becomes Integer.MAX_VALUE. Only the
         * pair counts: min -5 with max 0 stays [-5, 0], and min 0 with max 10 stays [0, 10].
         */
        public double getTypeNumMaxValue() {
            return ((typeNumMaxValue == 0) && (typeNumMinValue == 0)) ? Integer.MAX_VALUE : typeNumMaxValue;
        }

        /**
         * Uses the same both-zero test as getTypeNumMaxValue, so the two bounds are always widened
         * together, to [Integer.MIN_VALUE, Integer.MAX_VALUE].
         */
        public double getTypeNumMinValue() {
            return ((typeNumMaxValue == 0) && (typeNumMinValue == 0)) ? Integer.MIN_VALUE : typeNumMinValue;
        }

        /**
         * Returns only the option names, skipping null entries, e.g. [{Yes,1}, null, {No,2}] gives
         * [Yes, No]. A non-ENUM type or an empty or missing list gives null rather than an empty
         * list.
         */
        public List<String> getTypeStrListValues() {
            if ((valueType == ValueType.ENUM) && (typeStrListValues != null) && !typeStrListValues.isEmpty()) {
                List<String> enumTypeStrListValues = new ArrayList<>(typeStrListValues.size());
                for (EnumValue enumValue : typeStrListValues) {
                    if (enumValue != null) {
                        enumTypeStrListValues.add(enumValue.first);
                    }
                }
                return enumTypeStrListValues;
            }
            return null;
        }

        /**
         * A value of 0, which is what the field holds when type_str_max_len is absent, means no
         * limit and becomes Integer.MAX_VALUE.
         */
        public int getTypeStrMaxLen() {
            return (typeStrMaxLen != 0) ? typeStrMaxLen : Integer.MAX_VALUE;
        }

        /**
         * Maps the trimmed current string to its option's integer by a case-insensitive name
         * match, and the first match wins: " no " with options Yes=1 and No=2 gives 2. No match, a
         * non-ENUM type or an empty list gives 0, the same result as an option whose value is 0.
         */
        public int getValueByName() {
            if ((valueType == ValueType.ENUM) && (typeStrListValues != null) && !typeStrListValues.isEmpty()) {
                String value = getStringValue();
                for (EnumValue enumValue : typeStrListValues) {
                    if ((enumValue != null) && enumValue.first.equalsIgnoreCase(value)) {
                        return enumValue.second;
                    }
                }
            }
            return 0;
        }

        public ValueType getValueType() {
            return valueType;
        }

        /**
         * A value counts as decimal when fractional digits are declared or the current value is a
         * non-zero Double or Float. With fracLen 0, a current value of 2.5 is decimal, while Long
         * 3 or Double 0.0 is not.
         */
        public boolean isDecimalValue() {
            return ((typeNumFracLen > 0) || (getDecimalValue() != 0));
        }

        /**
         * A null type or a missing current or default value hides the attribute. ENUM and numeric
         * values always show, BOOL only when true, and STR only when its trimmed text is
         * non-empty.
         */
        public boolean isNeedToShowAttr() {
            if (valueType == null) {
                return false;
            }
            if ((currentValue == null) || (defaultValue == null)) {
                return false;
            }
            switch (valueType) {
                case ENUM:
                case NUM:
                case NUM_LIST:
                    return true;
                case BOOL:
                    return getBooleanValue();
                case STR:
                    return !TextUtils.isEmpty(getStringValue());
            }

            return false;
        }

        /**
         * Numeric pairs are compared as numbers whatever their Long/Double mix, so Long 5 against
         * Double 5.0 counts as unchanged. Other combinations, such as a Float, fall through to the
         * string case and report false.
         */
        public boolean isValueChanged() {
            if (valueType == null) {
                return false;
            }
            if ((currentValue == null) || (defaultValue == null)) {
                return false;
            }
            switch (valueType) {
                case NUM:
                case NUM_LIST:
                    if ((currentValue instanceof Double) && (defaultValue instanceof Double)) {
                        return (double) currentValue != (double) defaultValue;
                    }
                    if ((currentValue instanceof Long) && (defaultValue instanceof Long)) {
                        return (long) currentValue != (long) defaultValue;
                    }
                    if ((currentValue instanceof Long) && (defaultValue instanceof Double)) {
                        return (long) currentValue != (double) defaultValue;
                    }
                    if ((currentValue instanceof Double) && (defaultValue instanceof Long)) {
                        return (double) currentValue != (long) defaultValue;
                    }
                    // falls through to the string comparison
                case ENUM:
                // The text comparison ignores case but not surrounding spaces, so "abc" against
                // "ABC" is unchanged while "abc " against "abc" is changed.
                case STR:
                    return (currentValue instanceof String) && (defaultValue instanceof String) && (!((String) currentValue).equalsIgnoreCase((String) defaultValue));
                // Both values are unboxed here, so for BOOL they must both be Boolean.
                case BOOL:
                    return (boolean) currentValue != (boolean) defaultValue;
            }
            return false;
        }

        /**
         * Decimal types compare the bounds as doubles, while whole-number types truncate them to
         * long first, so a min of -0.5 becomes 0 and does not allow negatives. With both bounds
         * zero, the min reads as Integer.MIN_VALUE, so negatives are allowed.
         */
        public boolean negativeValuesAllowed() {
            if ((valueType != ValueType.NUM) && (valueType != ValueType.NUM_LIST)) {
                return false;
            }
            boolean isDecimal = isDecimalValue();
            double minimumValue = getTypeNumMinValue();
            if (isDecimal) {
                double maximumValue = getTypeNumMaxValue();
                return (minimumValue < 0) || (maximumValue < 0);
            } else {
                long longMin = (long) minimumValue;
                long longMax = (long) getTypeNumMaxValue();
                return (longMin < 0) || (longMax < 0);
            }


        }

        public void setCurrentValue(Object newValue) {
            currentValue = newValue;
        }

        public void setDefaultValue(Object newValue) {
            defaultValue = newValue;
        }

        @NonNull
        @Override
        public String toString() {
            // Prints "null" when currentValue is null.
            return getValueType() + " " + getCurrentValue();
        }
    }

    private @SerializedName("id") long requirementId;
    // Starts as "" so that a requirement built with the no-argument constructor and no name key
    // still has a non-null name for equals and toString.
    private @SerializedName("name") String name = "";
    private @SerializedName("index") int index;
    private @SerializedName("crew_groups") List<Integer> crewGroups;
    private @SerializedName("car_search_acceleration") boolean acceleration;
    private @SerializedName("can_use_in_orders") boolean canUseInOrders;
    private @SerializedName("can_use_for_order_bundles") boolean canUseForOrderBundles;
    private @SerializedName("value") Value value;

    public Requirement() {}

    // Keeps every field. crewGroups is shared by reference, while value gets a new Value that
    // still shares its lists, so sourceRequirement.value must be non-null.
    public Requirement(Requirement sourceRequirement) {
        requirementId = sourceRequirement.requirementId;
        name = sourceRequirement.name;
        crewGroups = sourceRequirement.crewGroups;
        acceleration = sourceRequirement.acceleration;
        canUseInOrders = sourceRequirement.canUseInOrders;
        canUseForOrderBundles = sourceRequirement.canUseForOrderBundles;
        value = new Value(sourceRequirement.value);
        index = sourceRequirement.index;
    }

    // Equality needs both id and name to match, so the same id under a different name is a
    // different requirement; hashCode uses only the id, which keeps equal objects in the same hash
    // bucket.
    @Override
    public boolean equals(Object otherObject) {

        if (otherObject instanceof Requirement && ((((Requirement) otherObject).getRequirementId() == requirementId)
                && ((Requirement) otherObject).getName().equals(this.name))) {
            return true;
        } else {
            return false;
        }

    }

    public List<Integer> getCrewGroups() {
        return crewGroups;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public long getRequirementId() {
        return requirementId;
    }

    public Value getValue() {
        return value;
    }

    // Truncates the long id to int, so ids differing by 2^32, such as 1 and 4294967297, share a
    // hash code; equals still tells them apart.
    @Override
    public int hashCode() {
        return (int) requirementId;
    }

    // Copies the default reference into currentValue, after which isValueChanged reports false for
    // the same object. Does nothing when there is no Value.
    public void restoreDefault() {
        if (this.value != null) {
            this.value.currentValue = this.value.defaultValue;
        }
    }

    public boolean isAcceleration() {
        return acceleration;
    }

    public boolean isCanUseForOrderBundles() {
        return canUseForOrderBundles;
    }

    public boolean isCanUseInOrders() {
        return canUseInOrders;
    }

    // Only positive ids count: 0, which is the value when the id key is absent, and negative ids
    // do not.
    public boolean isRequirement() {
        return requirementId > 0;
    }

    public void setRequirementId(long requirementId) {
        this.requirementId = requirementId;
    }


    @NonNull
    @Override
    public String toString() {
        // Prints, for example, "12 Seats NUM 4.0", or "12 Seats " with a trailing space when value
        // is null.
        return requirementId + " " + name + " " + (value == null ? "" : value);
    }

}
