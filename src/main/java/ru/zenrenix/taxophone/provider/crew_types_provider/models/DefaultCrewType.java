/*
 * Crew type fixed at id 0, so equals and hashCode have an id without any JSON.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.models;

public class DefaultCrewType extends CrewType {
    public DefaultCrewType() {
        this.id = 0;
    }
}
