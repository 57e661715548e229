/*
 * Mutable holder that groups a settings snapshot, a crew types response, a requirements group and
 * office info. Each field starts null and stays null until its setter runs. Setters store the
 * given reference without checks, so later changes to those objects show through the getters.
 */
package ru.zenrenix.taxophone.validation;

import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;

public class DriverContext {
    private SettingsSnapshot profile;
    private CrewTypesResponse crewType;
    private RequirementsGroup requirements;
    /**
     * The office info also carries its own validation state from ValidatableItem.
     */
    private OfficeInfo officeInfo;

    public SettingsSnapshot getProfile() {
        return profile;
    }

    public CrewTypesResponse getCrewType() {
        return crewType;
    }

    public RequirementsGroup getRequirements() {
        return requirements;
    }

    public OfficeInfo getOfficeInfo() {
        return officeInfo;
    }

    public void setProfile(SettingsSnapshot profile) {
        this.profile = profile;
    }

    public void setCrewType(CrewTypesResponse crewType) {
        this.crewType = crewType;
    }

    public void setRequirements(RequirementsGroup requirements) {
        this.requirements = requirements;
    }

    public void setOfficeInfo(OfficeInfo officeInfo) {
        this.officeInfo = officeInfo;
    }
}
