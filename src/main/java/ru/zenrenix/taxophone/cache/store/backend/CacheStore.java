/*
 * Contract each cache level meets: four kinds of data, each read and written by a program key.
 * Office info has only a getter here, and its putter lives on the concrete classes, so it cannot
 * be stored through this type.
 */
package ru.zenrenix.taxophone.cache.store.backend;

import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;

public interface CacheStore
{
    SettingsSnapshot getCustomization(String program);

    void putCustomization(SettingsSnapshot customization, String program);

    CrewTypesResponse getCrewTypes(String program);

    void putCrewTypes(CrewTypesResponse crewTypes, String program);

    RequirementsGroup getRequirements(String program);

    void putRequirements(RequirementsGroup requirements, String program);

    OfficeInfo getTaxiInfo(String program);
}
