package ru.zenrenix.taxophone.view.activities;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;

/**
 * The caller API's endpoint paths are hidden names: tests stand a client in for TaxophoneApiClient.getInstance()
 * whose overridden calls give the server's answers.
 */
public final class ApiAnswers {

    private ApiAnswers() {
    }

    /** The client getInstance() hands out; null lets it make the real one again. */
    public static void standIn(TaxophoneApiClient client) throws ReflectiveOperationException {
        Field instance = TaxophoneApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, client);
    }

    public static Response<JsonObject> answer(String json) {
        return Response.success(new JsonParser().parse(json).getAsJsonObject());
    }
}
