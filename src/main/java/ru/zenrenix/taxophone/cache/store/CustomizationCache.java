/*
 * Process-wide two-level cache for settings snapshots, crew types, requirements and office info,
 * each keyed by a program string. Reads ask the in-memory level first and the file level only on a
 * null result, and writes go to memory and then to file. Both levels are built lazily by their
 * getters and discarded by clearAll or clearCache. After that, memory starts empty while saved
 * files still answer reads.
 */
package ru.zenrenix.taxophone.cache.store;

import ru.zenrenix.taxophone.cache.store.backend.AbstractCacheStore;
import ru.zenrenix.taxophone.cache.store.backend.FileCache;
import ru.zenrenix.taxophone.cache.store.backend.MemoryCache;
import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;

public class CustomizationCache extends AbstractCacheStore
{
    private static CustomizationCache instance;

    private MemoryCache memoryCache;
    private FileCache fileCache;

    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test under the class lock stops two threads that both saw null from each building a
     * cache.
     */
    public static CustomizationCache getInstance()
    {
        if (instance == null)
        {
            synchronized (CustomizationCache.class)
            {
                if (instance == null)
                {
                    instance = new CustomizationCache();
                }
            }
        }
        return instance;
    }

    private FileCache getFileCache()
    {
        if (fileCache == null)
        {
            fileCache = new FileCache();
        }
        return fileCache;
    }

    private MemoryCache getMemoryCache()
    {
        if (memoryCache == null)
        {
            memoryCache = new MemoryCache();
        }
        return memoryCache;
    }

    /**
     * Drops both levels without deleting any file, so reads come from disk or bundled assets until
     * values are put again.
     */
    public void clearAll()
    {
        fileCache = null;
        memoryCache = null;
    }

    /**
     * Removes the four files for this program and drops the in-memory level, so entries loaded
     * for it are no longer served.
     */
    public void clearCache(String program)
    {
        getFileCache().deleteAll(program);
        fileCache = null;
        // This discards memory entries for every program, not only the given one, so other
        // programs then read from their files.
        memoryCache = null;
    }

    // сначала память, при промахе - файл
    @Override
    public CrewTypesResponse getCrewTypes(String program)
    {
        CrewTypesResponse result = getMemoryCache().getCrewTypes(program);
        // A value found on file is not copied into memory, so each later read for the same program
        // goes to the file again until a put stores it.
        return result == null ? getFileCache().getCrewTypes(program) : result;
    }

    @Override
    public void putCustomization(SettingsSnapshot customization, String program)
    {
        // Memory is written before the file, and FileCache catches file write errors, so this
        // process still serves the value from memory even if saving it failed.
        getMemoryCache().putCustomization(customization, program);
        getFileCache().putCustomization(customization, program);
    }

    @Override
    public RequirementsGroup getRequirements(String program)
    {
        RequirementsGroup result = getMemoryCache().getRequirements(program);
        return result == null ? getFileCache().getRequirements(program) : result;
    }

    @Override
    public void putCrewTypes(CrewTypesResponse crewTypes, String program)
    {
        getMemoryCache().putCrewTypes(crewTypes, program);
        getFileCache().putCrewTypes(crewTypes, program);
    }

    @Override
    public OfficeInfo getTaxiInfo(String program)
    {
        OfficeInfo result = getMemoryCache().getTaxiInfo(program);
        return result == null ? getFileCache().getTaxiInfo(program) : result;
    }

    public void putTaxiInfo(OfficeInfo taxiInfo, String program)
    {
        getMemoryCache().putTaxiInfo(taxiInfo, program);
        getFileCache().putTaxiInfo(taxiInfo, program);
    }

    @Override
    public void putRequirements(RequirementsGroup requirements, String program)
    {
        getMemoryCache().putRequirements(requirements, program);
        getFileCache().putRequirements(requirements, program);
    }

    @Override
    public SettingsSnapshot getCustomization(String program)
    {
        SettingsSnapshot result = getMemoryCache().getCustomization(program);
        return result == null ? getFileCache().getCustomization(program) : result;
    }
}
