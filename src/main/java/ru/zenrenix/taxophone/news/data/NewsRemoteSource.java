/*
 * Fetches the news list in two steps: a version request, then a full download only when the
 * server's version is higher than the one stored for the company key. Any failed call, missing
 * body or non-zero code ends in IOException. The new version is saved only after a successful
 * download, so a failed download is retried on the next check.
 */
package ru.zenrenix.taxophone.news.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.auth.AuthRepository;

public class NewsRemoteSource {

    private JsonObject downloadNews(int versionNumber, String tmKey) throws JsonParseException, IllegalStateException, IOException {
        String tokenValue = AuthRepository.getInstance().getToken();
        if (tokenValue.isEmpty()) {
            tokenValue = null;
        }

        // The company key is not sent with either request; it only names the stored version.
        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchNews(tokenValue);

        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject body = response.body();
        if (body == null) {
            throw new IOException();
        }

        int code = body.get("code").getAsInt();
        if (code == 0) {
            NewsPreferences.setNewsVersion(versionNumber, tmKey);
            return body;
        }

        throw new IOException();
    }

    private JsonObject fetchNewsIfChanged(String tmKey) throws JsonParseException, IllegalStateException, IOException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchNewsVersion();

        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject body = response.body();
        if (body == null) {
            throw new IOException();
        }

        int code = body.get("code").getAsInt();
        if (code == 0) {
            int remoteVersion = body.get("data").getAsJsonObject().get("version").getAsInt();
            int localVersion = NewsPreferences.getNewsVersion(tmKey);

            // With a stored 5 and a server 7, the download runs and stores 7; with both at 7, the
            // synthetic answer below is returned.
            if (localVersion < remoteVersion) {
                return downloadNews(remoteVersion, tmKey);
            }

            // No newer version: an empty answer marked with version -100
            return new JsonParser().parse("{\"code\": 0,\"descr\": \"OK\",\"data\": {\"version\": -100,\"news\": []}}").getAsJsonObject();
        }

        throw new IOException();
    }

    public JsonObject fetchNews(String tmKey) throws JsonParseException, IllegalStateException, IOException {
        return fetchNewsIfChanged(tmKey);
    }
}
