/*
 * Persists each kind of per-program data as its own JSON file in the application's files
 * directory, named after the kind and the program. Writes turn the object into JSON with a shared
 * Gson carrying type adapters. Reads load the text, parse it to a JsonObject and rebuild the
 * object with CrewGroupJsonParser, so both sides must agree on the format. When no saved file
 * exists, a bundled asset with the same name is read instead. All state and work are static, so
 * every instance sees the same files, and I/O errors are printed and swallowed rather than thrown.
 */
package ru.zenrenix.taxophone.cache.store.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crewrequirements.RequirementsDeserializer;
import ru.zenrenix.taxophone.officeinfo.cache.OfficeInfoSerializer;
import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;
import ru.zenrenix.taxophone.crewgroups.CrewGroupsSerializer;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.settings.cache.storage.SettingsSerializer;
import ru.zenrenix.taxophone.utils.json.CrewGroupJsonParser;
import ru.zenrenix.taxophone.validation.ValidatableItem;

public class FileCache extends AbstractCacheStore
{
    /**
     * Shared converter used for writing only. Fields marked transient, static or final are left
     * out of reflective serialization, and the four cached types go through their registered
     * adapters.
     */
    private static Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL)
            .registerTypeAdapter(OfficeInfo.class, new OfficeInfoSerializer())
            .registerTypeAdapter(RequirementsGroup.class, new RequirementsDeserializer())
            .registerTypeAdapter(CrewTypesResponse.class, new CrewGroupsSerializer())
            .registerTypeAdapter(SettingsSnapshot.class, new SettingsSerializer())
            .create();

    /**
     * Parser used for reading all four kinds. Its expectations must match what the Gson adapters
     * write.
     */
    private static CrewGroupJsonParser serializer = new CrewGroupJsonParser();

    /**
     * For program "abc" this gives "get_options-abc.json", and the program string goes into the
     * name unchanged.
     */
    private static String getOptionsFileName(String program)
    {
        return "get_options-" + program + ".json";
    }

    private static String getRequirementsFileName(String program)
    {
        return "get_requirements-" + program + ".json";
    }

    private static String getCrewGroupsFileName(String program)
    {
        return "get_crew_groups-" + program + ".json";
    }

    private static String getTaxiInfoFileName(String program)
    {
        return "get_taxi_info-" + program + ".json";
    }

    /**
     * Replaces any earlier content of the file. On any exception the stack trace is printed and
     * the caller carries on as if the write had succeeded.
     */
    private static void writeFile(String fileName, String fileData)
    {
        try
        {
            // readJson and deleteAll resolve names against the same base directory, so all three
            // must stay in step.
            File file = new File(TaxophoneApplication.instance().getFilesDir(), fileName);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            if (!file.exists())
            {
                file.createNewFile();
            }
            fileOutputStream.write(fileData.getBytes());
            fileOutputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void saveRequirements(RequirementsGroup requirements, String program)
    {
        writeFile(getRequirementsFileName(program), gson.toJson(requirements));
    }

    private static void saveCrewTypes(CrewTypesResponse requestCrewGroups, String program)
    {
        writeFile(getCrewGroupsFileName(program), gson.toJson(requestCrewGroups));
    }

    private static void saveTaxiInfo(OfficeInfo taxiInfo, String program)
    {
        writeFile(getTaxiInfoFileName(program), gson.toJson(taxiInfo));
    }

    private static void saveCustomization(SettingsSnapshot customization, String program)
    {
        writeFile(getOptionsFileName(program), gson.toJson(customization));
    }

    /**
     * A saved file shadows the asset of the same name. Returns null when neither exists, since
     * opening a missing asset throws IOException. It also returns null when the content is
     * malformed, or is valid JSON but not an object, for example an array, which makes
     * getAsJsonObject throw IllegalStateException.
     */
    private static JsonObject readJson(String fileName)
    {
        try
        {
            File file = new File(TaxophoneApplication.instance().getFilesDir(), fileName);
            InputStream inputStream;
            if (file.exists())
            {
                inputStream = new FileInputStream(file);
            }
            else
            {
                // если сохранённого файла нет, читаем из assets
                inputStream = TaxophoneApplication.instance().getAssets().open(fileName);
            }
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            inputStream.read(buffer);
            inputStream.close();
            String json = new String(buffer, "UTF-8");
            return new JsonParser().parse(json).getAsJsonObject();
        }
        catch (IOException | IllegalStateException | JsonParseException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    private static CrewTypesResponse loadCrewTypes(String program)
    {
        JsonObject jo = readJson(getCrewGroupsFileName(program));
        // jo is null here when reading failed, and the status is set only on a non-null result.
        CrewTypesResponse result = serializer.parseCrewTypes(jo);
        if (result != null)
        {
            result.setStatus(ValidatableItem.Status.CACHE_UNCHECKED);
        }
        return result;
    }

    private static SettingsSnapshot loadCustomization(String program)
    {
        JsonObject jo = readJson(getOptionsFileName(program));
        SettingsSnapshot result = serializer.parseSettings(jo);
        if (result != null)
        {
            result.setStatus(ValidatableItem.Status.CACHE_UNCHECKED);
        }
        return result;
    }

    /**
     * Unlike the other three loaders, this one leaves the status of the parsed office info
     * untouched.
     */
    private static OfficeInfo loadTaxiInfo(String program)
    {
        JsonObject jo = readJson(getTaxiInfoFileName(program));
        return serializer.parse(jo);
    }

    private static RequirementsGroup loadRequirements(String program)
    {
        JsonObject jo = readJson(getRequirementsFileName(program));
        RequirementsGroup result = serializer.parseRequirement(jo);
        if (result != null)
        {
            result.setStatus(ValidatableItem.Status.CACHE_UNCHECKED);
        }
        return result;
    }

    @Override
    public void putCustomization(SettingsSnapshot customization, String program)
    {
        saveCustomization(customization, program);
    }

    @Override
    public CrewTypesResponse getCrewTypes(String program)
    {
        // Reads the file on every call, since this object keeps nothing between calls.
        return loadCrewTypes(program);
    }

    public void putTaxiInfo(OfficeInfo taxiInfo, String program)
    {
        saveTaxiInfo(taxiInfo, program);
    }

    @Override
    public OfficeInfo getTaxiInfo(String program)
    {
        return loadTaxiInfo(program);
    }

    @Override
    public void putRequirements(RequirementsGroup requirements, String program)
    {
        saveRequirements(requirements, program);
    }

    @Override
    public RequirementsGroup getRequirements(String program)
    {
        return loadRequirements(program);
    }

    @Override
    public SettingsSnapshot getCustomization(String program)
    {
        return loadCustomization(program);
    }

    @Override
    public void putCrewTypes(CrewTypesResponse crewTypes, String program)
    {
        saveCrewTypes(crewTypes, program);
    }

    /**
     * Deletes the four saved files for the program, ignoring whether each delete succeeds. Bundled
     * assets are untouched, so a later read for this program gets the asset copy where one exists.
     */
    public void deleteAll(String program)
    {
        String fileName = getRequirementsFileName(program);
        File file = new File(TaxophoneApplication.instance().getFilesDir(), fileName);
        if (file.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        fileName = getCrewGroupsFileName(program);
        file = new File(TaxophoneApplication.instance().getFilesDir(), fileName);
        if (file.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        fileName = getTaxiInfoFileName(program);
        file = new File(TaxophoneApplication.instance().getFilesDir(), fileName);
        if (file.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        fileName = getOptionsFileName(program);
        file = new File(TaxophoneApplication.instance().getFilesDir(), fileName);
        if (file.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }
}
