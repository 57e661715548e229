/*
 * In-process store that keeps, for each program key, one DriverContext holding up to four values.
 * Each put fetches or creates the program's context, sets one field and stores it back. Puts of
 * different kinds for the same program therefore accumulate in one entry, and a later put of the
 * same kind replaces the earlier value. Nothing is persisted, so entries last only as long as this
 * object.
 */
package ru.zenrenix.taxophone.cache.store.backend;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.validation.DriverContext;

public class MemoryCache extends AbstractCacheStore
{
    /**
     * One entry per program key, and a HashMap also accepts null as a key.
     */
    private Map<String, DriverContext> entries = new HashMap<>();

    public MemoryCache()
    {
    }

    @Override
    public void putCustomization(SettingsSnapshot customization, String program)
    {
        DriverContext entry = entries.get(program);
        if (entry == null)
        {
            entry = new DriverContext();
        }

        entry.setProfile(customization);
        // Needed for a newly created context; for an existing one it stores the same reference
        // again.
        entries.put(program, entry);
    }

    @Override
    public SettingsSnapshot getCustomization(String program)
    {
        try
        {
            // An unknown program makes get return null and the call throw NullPointerException,
            // which the catch turns into null. Any other exception from the getter is also
            // reported as null.
            return entries.get(program).getProfile();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public void putCrewTypes(CrewTypesResponse crewTypes, String program)
    {
        DriverContext entry = entries.get(program);
        if (entry == null)
        {
            entry = new DriverContext();
        }

        entry.setCrewType(crewTypes);
        entries.put(program, entry);
    }

    @Override
    public CrewTypesResponse getCrewTypes(String program)
    {
        try
        {
            return entries.get(program).getCrewType();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public void putRequirements(RequirementsGroup requirements, String program)
    {
        DriverContext entry = entries.get(program);
        if (entry == null)
        {
            entry = new DriverContext();
        }

        entry.setRequirements(requirements);
        entries.put(program, entry);
    }

    @Override
    public RequirementsGroup getRequirements(String program)
    {
        try
        {
            return entries.get(program).getRequirements();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public void putTaxiInfo(OfficeInfo taxiInfo, String program)
    {
        DriverContext entry = entries.get(program);
        if (entry == null)
        {
            entry = new DriverContext();
        }

        entry.setOfficeInfo(taxiInfo);
        entries.put(program, entry);
    }

    @Override
    public OfficeInfo getTaxiInfo(String program)
    {
        try
        {
            return entries.get(program).getOfficeInfo();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
