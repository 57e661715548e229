/*
 * Base class giving each store "current" shortcuts that pick a program key from the group
 * VtmGroupManager reports as checked, then call the subclass's per-program get or put. Only
 * getCurrentCustomization falls back to the saved last program. The other shortcuts return null or
 * do nothing when no group is checked.
 */
package ru.zenrenix.taxophone.cache.store.backend;

import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;
import ru.zenrenix.taxophone.preferences.AppPreferences;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;

public abstract class AbstractCacheStore implements CacheStore
{
    private String getLastProgram()
    {
        return AppPreferences.getString2("LastProgramKey");
    }

    /**
     * The group's tmKey wins only when it is non-null and non-empty. A null company or an empty
     * key yields the value stored under "LastProgramKey", which the caller then checks for null or
     * empty.
     */
    private String getCurrentProgram(VtmCompany company)
    {
        return (company != null && company.getTmKey() != null && !company.getTmKey().isEmpty()) ? company.getTmKey() : getLastProgram();
    }

    public SettingsSnapshot getCurrentCustomization()
    {
        String program = getCurrentProgram(VtmGroupManager.getInstance().findCheckedGroup());
        // With no usable key the store is not asked at all and null is returned.
        return (program == null || program.isEmpty()) ? null : getCustomization(program);
    }

    public CrewTypesResponse getCurrentCrewTypes()
    {
        VtmCompany vtmCompany = VtmGroupManager.getInstance().findCheckedGroup();
        // No last-program fallback here: a checked group's tmKey is passed on as is, even if null
        // or empty.
        return vtmCompany != null ? getCrewTypes(vtmCompany.getTmKey()) : null;
    }

    public OfficeInfo getCurrentTaxiInfo()
    {
        VtmCompany vtmCompany = VtmGroupManager.getInstance().findCheckedGroup();
        return vtmCompany != null ? getTaxiInfo(vtmCompany.getTmKey()) : null;
    }

    public RequirementsGroup getCurrentRequirements()
    {
        VtmCompany vtmCompany = VtmGroupManager.getInstance().findCheckedGroup();
        return vtmCompany != null ? getRequirements(vtmCompany.getTmKey()) : null;
    }

    public void putCurrentCustomization(SettingsSnapshot customization)
    {
        VtmCompany vtmCompany = VtmGroupManager.getInstance().findCheckedGroup();
        if (vtmCompany != null)
        {
            putCustomization(customization, vtmCompany.getTmKey());
        }
    }

    public void putCurrentCrewTypes(CrewTypesResponse crewTypes)
    {
        VtmCompany vtmCompany = VtmGroupManager.getInstance().findCheckedGroup();
        if (vtmCompany != null)
        {
            putCrewTypes(crewTypes, vtmCompany.getTmKey());
        }
    }

    public void setCurrentRequirements(RequirementsGroup requirements)
    {
        // Silently skipped when no group is checked. There is no matching current shortcut for
        // storing office info.
        VtmCompany vtmCompany = VtmGroupManager.getInstance().findCheckedGroup();
        if (vtmCompany != null)
        {
            putRequirements(requirements, vtmCompany.getTmKey());
        }
    }
}
