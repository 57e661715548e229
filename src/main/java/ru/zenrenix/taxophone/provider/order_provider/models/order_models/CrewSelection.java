package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

/**
 * Equality is by crew id alone; the selected flag is ignored.
 */
public class CrewSelection {
    private int crewId;
    private boolean selected;

    public CrewSelection(int crewId) {
        this.crewId = crewId;
    }

    public CrewSelection(int crewId, boolean selected) {
        this.crewId = crewId;
        this.selected = selected;
    }

    public int getCrewId() {
        return crewId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Exact class match, so subclasses never equal a CrewSelection.
        if (obj == null || CrewSelection.class != obj.getClass()) {
            return false;
        }

        CrewSelection otherCrewSel = (CrewSelection) obj;
        // hashCode uses the same crew id, so hash-based collections find equal selections.
        return this.getCrewId() == otherCrewSel.getCrewId();
    }

    @Override
    public int hashCode() {
        return crewId;
    }

    /**
     * Finish-screen choices keep the string resource of their text in the crew id.
     */
    public int getTextRes() {
        return crewId;
    }
}
