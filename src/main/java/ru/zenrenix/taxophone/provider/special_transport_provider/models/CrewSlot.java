/*
 * Describes one crew slot: a crew type, the crew, an optional start and end date, and an enabled
 * flag. Its equals compares slots by crew type id, enabled flag and both dates, and ignores the
 * crew.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.Date;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

public class CrewSlot {
    public CrewType crewType;
    public boolean enabled;
    public Crew crew;
    public Date startDate;
    public Date endDate;

    /**
     * Leaves enabled false and crew and both dates null, so such a slot only matches another slot
     * of the same type id that is also disabled and has no dates.
     */
    public CrewSlot(CrewType crewType) {
        this.crewType = crewType;
    }

    /**
     * Package-private, so only classes in this package can build a fully filled slot.
     */
    CrewSlot(CrewType crewType, Crew crew, Date startDate, Date endDate, boolean isEnabled) {
        this.crewType = crewType;
        this.enabled = isEnabled;
        this.crew = crew;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        CrewSlot that = (CrewSlot) obj;
        // A distinct slot with a null crew type never equals anything, even a copy of itself. Only
        // the same instance passes, through the identity check above.
        if ((this.crewType == null) || (that.crewType == null)) {
            return false;
        }
        boolean enabledEqual = this.enabled == that.enabled;
        boolean startsEqual = false;
        boolean endsEqual = false;
        // The dates match if both are null or both are equal. A slot with a start date never
        // matches one without. For example, start=null vs start=null counts as equal, but null vs
        // any date does not.
        if ((this.startDate != null) && (that.startDate != null)) {
            startsEqual = this.startDate.equals(that.startDate);
        } else if ((this.startDate == null) && (that.startDate == null)) {
            startsEqual = true;
        }
        if ((this.endDate != null) && (that.endDate != null)) {
            endsEqual = this.endDate.equals(that.endDate);
        } else if ((this.endDate == null) && (that.endDate == null)) {
            endsEqual = true;
        }

        // The crew field is not compared, so two slots that differ only in their assigned crew are
        // equal.
        return crewType.getId().equals(that.crewType.getId()) && enabledEqual && startsEqual && endsEqual;
    }
}
