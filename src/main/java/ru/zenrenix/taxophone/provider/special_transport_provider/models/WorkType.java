/*
 * Describes a kind of work an order can be booked for: id, name, default duration, whether the
 * duration may be changed, and its requirements, all read from JSON. The duration field has no
 * serialized name and keeps its chosen value, set through setDuration. It starts at 0 rather than
 * at the default duration. Two work types are equal when their ids match, whatever their names or
 * durations.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class WorkType {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("can_change_duration")
    private boolean canChangeDuration;
    @SerializedName("default_duration")
    private int defaultDuration;
    @SerializedName("requirements")
    private List<Requirement> requirements;
    /**
     * Not copied from defaultDuration by any method here, so callers must set it before reading
     * getDuration or getDurationHours.
     */
    private int duration;

    public int getDefaultDuration() {
        return defaultDuration;
    }

    public int getDuration() {
        return duration;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        WorkType that = (WorkType) obj;
        // Compares only the id, so an edited copy with a different duration or name still equals
        // the original.
        return this.id == that.id;
    }

    public boolean isCanChangeDuration() {
        return canChangeDuration;
    }

    public void setCanChangeDuration(boolean canChangeDuration) {
        this.canChangeDuration = canChangeDuration;
    }

    public void setDefaultDuration(int defaultDuration) {
        this.defaultDuration = defaultDuration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    @Override
    public String toString() {
        return "WorkType{" +
                "id=" + id +
                ", defaultDuration=" + defaultDuration +
                ", canChangeDuration=" + canChangeDuration +
                ", duration=" + duration +
                ", name='" + name + '\'' +
                '}';
    }

    /**
     * The bundle duration is given in hours.
     */
    public int getDurationHours() {
        // Returns the same field as getDuration, with no unit conversion.
        return duration;
    }

    public boolean isChangeDurationAllowed() {
        return canChangeDuration;
    }
}
