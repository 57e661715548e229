/*
 * Loads office info for one company key through the API client and parses a successful reply with
 * CrewGroupJsonParser.
 */
package ru.zenrenix.taxophone.officeinfo.cache;

import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;
import ru.zenrenix.taxophone.utils.json.CrewGroupJsonParser;

public class OfficeInfoFetcher {
    public static OfficeInfo fetchOfficeInfo(String tmKey) throws IOException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchTaxiInfo(tmKey);
        // A null response, a non-success HTTP status, a null body or a "code" other than 0 all end
        // in the same IOException with no message.
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject == null) {
                throw new IOException();
            }
            if (jsonObject.get("code").getAsInt() == 0) {
                return new CrewGroupJsonParser().parse(jsonObject);
            }
            throw new IOException();
        }
        throw new IOException();
    }
}
