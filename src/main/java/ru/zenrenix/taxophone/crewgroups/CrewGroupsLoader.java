package ru.zenrenix.taxophone.crewgroups;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.utils.json.CrewGroupJsonParser;

/**
 * Fetches the Crew Groups List (as Json Raw) from the server and deserializes it into a Java POJO model
 */
public class CrewGroupsLoader {

    /**
     * Batches Api call to the server and parses JSON result into Java POJO
     * @return Java pojo serialized from JSON data
     * @throws JsonParseException something messed up during parsing JSON into Java Object
     * @throws IOException Network failure, empty body or an error result code
     * @throws IllegalStateException Unexpected server response
     */
    public static CrewTypesResponse fetchCrewGroups() throws JsonParseException, IllegalStateException, IOException {
        // Blocking call; run it off the main thread.
        Response<JsonObject> serverResponse = TaxophoneApiClient.getInstance().getCrewGroups();

        if (serverResponse != null && serverResponse.isSuccessful()) {
            JsonObject jsonObject = serverResponse.body();
            if (jsonObject == null) {
                throw new IOException();
            }
            // A missing "code" member throws NullPointerException; any non-zero code is reported
            // as IOException.
            int resultCode = jsonObject.get("code").getAsInt();
            if (resultCode == 0) {
                CrewGroupJsonParser parser = new CrewGroupJsonParser();
                return parser.parseCrewTypes(jsonObject);
            }
        }

        // Throw IOExceptions for network failures and error result codes
        throw new IOException();
    }
}
