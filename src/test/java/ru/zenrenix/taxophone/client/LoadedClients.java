package ru.zenrenix.taxophone.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.client.model.ClientInfo;

/**
 * The client accounts start-up loads (ClientManager.loadClientsFromServer; getClientInfo is in the native library),
 * parsed as ClientFetcher parses them and kept where ClientManager keeps them.
 */
public final class LoadedClients {

    /**
     * Static helper only.
     */
    private LoadedClients() {
    }

    /**
     * Parses a JSON array of client accounts and replaces ClientManager's list with it. Fields
     * that are final, transient or static are skipped by Gson and keep their defaults. The
     * returned list is the same object ClientManager now holds.
     */
    public static List<ClientInfo> set(String json) throws Exception {
        List<ClientInfo> clients = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
                .fromJson(new JsonParser().parse(json), new TypeToken<ArrayList<ClientInfo>>() { }.getType());
        // The name must match ClientManager's private field. If that field is renamed, this throws
        // NoSuchFieldException.
        Field field = ClientManager.class.getDeclaredField("clients");
        field.setAccessible(true);
        field.set(ClientManager.getInstance(), clients);
        return clients;
    }
}
