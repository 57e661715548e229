/*
 * Fetches the requirements response synchronously through the API client and parses it into a
 * RequirementsGroup.
 */
package ru.zenrenix.taxophone.crewrequirements;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;
import ru.zenrenix.taxophone.utils.json.CrewGroupJsonParser;

public class RequirementsLoader {

    public static RequirementsGroup loadRequirements()
        throws JsonParseException, IllegalStateException, IOException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchRequirements();
        // A missing or unsuccessful response, an empty body or a non-zero code all end in
        // IOException. Callers either get the parser's result or an exception.
        if (response != null && response.isSuccessful()) {
            JsonObject json = response.body();
            if (json == null) {
                throw  new IOException();
            }
            int errorCode = json.get("code").getAsInt();
            if (errorCode == 0) {
                return new CrewGroupJsonParser().parseRequirement(json);
            }
        }
        throw  new IOException();
    }
}
