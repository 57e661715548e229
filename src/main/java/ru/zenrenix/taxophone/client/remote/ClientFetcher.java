/*
 * Fetches the signed-in user's client accounts in one blocking call to TaxophoneApiClient and
 * turns the JSON reply into ClientInfo objects. A reply with code 0 yields the parsed data.clients
 * array, code 110 yields one synthetic individual client, and every other outcome, including an
 * unsuccessful HTTP status or an empty body, ends in IOException.
 */
package ru.zenrenix.taxophone.client.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.client.model.ClientInfo;

public class ClientFetcher
{

    public static List<ClientInfo> fetchClients(String token)
        throws JsonParseException, IllegalStateException, IOException
    {
        TaxophoneApiClient apiClient = TaxophoneApiClient.getInstance();
        // Blocks the calling thread; ClientManager calls it inside Single.fromCallable or directly
        // from loadClientsSync.
        Response<JsonObject> response = apiClient.getClientInfo(token);
        if (response != null && response.isSuccessful())
        {
            JsonObject object = response.body();
            if (object == null)
            {
                throw new IOException();
            }
            final JsonElement code = object.get("code");
            // A non-numeric code makes getAsInt throw rather than reach the IOException path.
            switch (code.getAsInt())
            {
                case 0:
                    JsonObject data = object.get("data").getAsJsonObject();
                    JsonArray clients = data.get("clients").getAsJsonArray();
                    // Excluding final, transient and static fields keeps Gson to ClientInfo's
                    // instance data; an empty array gives an empty list.
                    Gson gson =
                        new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    Type listType = new TypeToken<ArrayList<ClientInfo>>()
                    {
                    }.getType();
                    return gson.fromJson(clients, listType);
                case 110:
                    // A one-element list holding a client with only its type set: id 0, null name
                    // and email, zero balances.
                    return new ArrayList<ClientInfo>()
                    {
                        {
                            add(createIndividualClient());
                        }
                    };
                default:
                    // any other code is treated as a failure
                    break;
            }
        }
        throw new IOException();
    }

    private static ClientInfo createIndividualClient()
    {
        final ClientInfo client = new ClientInfo();
        client.setClientType("individual");
        return client;
    }
}
