/*
 * Pairs a list of crew types with the id of the set, on top of ValidatableItem's validation state.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import java.util.List;

import ru.zenrenix.taxophone.validation.ValidatableItem;

public class CrewTypesResponse extends ValidatableItem {

    private long id;
    private List<CrewType> crewTypes;

    /**
     * id is unboxed into a primitive, so a null Long throws NullPointerException; the list is kept
     * as passed.
     */
    public CrewTypesResponse(Long id, List<CrewType> crewTypes) {
        this.id = id;
        this.crewTypes = crewTypes;
    }

    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }

    public long getId() {
        return id;
    }

    /**
     * The id of a crew group set is the timestamp the server gave it.
     */
    public long getTimestamp() {
        return getId();
    }

    /**
     * Overwrites the same field getId reads.
     */
    public void setTimestamp(long timestamp) {
        this.id = timestamp;
    }

    /**
     * Only forwards to ValidatableItem.setState.
     */
    public void setStatus(ValidatableItem.Status status) {
        setState(status);
    }
}
