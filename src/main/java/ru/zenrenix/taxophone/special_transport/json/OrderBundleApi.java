/*
 * Fetches special-transport data through the Taxophone API client and turns the JSON replies into
 * model objects. Both methods follow the same path. They call the client with the session and
 * connection keys and require an HTTP success, a non-null body and a code of 0. They then map the
 * data member with Gson, and any other outcome ends in an IOException. The cars request body comes
 * from OrderBundleUtils.buildCarsRequest, which reads shared manager state and throws
 * IllegalStateException when that state is incomplete.
 */
package ru.zenrenix.taxophone.special_transport.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

public class OrderBundleApi
{
    /**
     * Throws IllegalStateException before any network call if the selected work type, draft, draft
     * time, addresses or time zone is missing. A body with a non-zero code falls through to the
     * final IOException, the same as an HTTP failure.
     */
    public static CarsForOrderBundleResult fetchCarsForOrderBundle(String sessionKey, String connectionKey) throws JsonParseException, IllegalStateException, IOException
    {
        final JsonObject requestData = OrderBundleUtils.buildCarsRequest();
        Response<JsonObject> response = TaxophoneApiClient.getInstance().findVehiclesForOrderBundle(sessionKey, connectionKey, requestData);
        if (response != null && response.isSuccessful())
        {
            JsonObject responseData = response.body();
            if (responseData == null)
                throw new IOException("response == null");

            // A body without a code member makes get return null, so getAsInt throws
            // NullPointerException, which is not caught here.
            if (responseData.get("code").getAsInt() == 0)
            {
                JsonObject data = responseData.get("data").getAsJsonObject();

                // Listing modifiers replaces Gson's default exclusion of static and transient
                // fields, so final fields are skipped as well.
                final Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                final CarsForOrderBundleResponse arrayOfSlots = gson.fromJson(data, new TypeToken<CarsForOrderBundleResponse>(){}.getType());
                return new CarsForOrderBundleResult(arrayOfSlots);
            }
        }
        throw new IOException("response == null or unsuccessful");
    }

    public static List<WorkType> fetchOrderBundleTypes(String sessionKey, String connectionKey) throws JsonParseException, IllegalStateException, IOException
    {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchOrderBundleTypes(sessionKey, connectionKey);
        if (response != null && response.isSuccessful())
        {
            JsonObject responseData = response.body();
            if (responseData == null)
                throw new IOException("response == null");

            if (responseData.get("code").getAsInt() == 0)
            {
                JsonObject data = responseData.get("data").getAsJsonObject();
                // The list sits under data.order_bundle_types; a missing member throws
                // NullPointerException.
                JsonArray bundleTypes = data.get("order_bundle_types").getAsJsonArray();

                final Gson gson = new GsonBuilder()
                        .registerTypeAdapter(WorkType.class, new RequirementsParser())
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                return gson.fromJson(bundleTypes, new TypeToken<ArrayList<WorkType>>() {}.getType());
            }
        }
        throw new IOException("response == null or unsuccessful");
    }
}
