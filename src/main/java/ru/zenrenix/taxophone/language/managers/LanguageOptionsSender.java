/*
 * Reports the chosen language to the app's API as an options object shaped like
 * {"options":{"language":code}}. The build flavor and the JSON are captured when
 * sendLanguageOptions is called. The network post runs only when the returned Completable is
 * subscribed, on whatever scheduler the subscriber uses.
 */
package ru.zenrenix.taxophone.language.managers;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.language.models.Language;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;

public class LanguageOptionsSender {

    public static io.reactivex.Completable sendLanguageOptions(Language language) {
        String buildFlavor = AppDataSynchronizer.getInstance().getBuildFlavor();
        JsonObject optsJSonObject = buildOptionsJson(language);

        return io.reactivex.Completable.fromAction(() -> postOptions(buildFlavor, optsJSonObject));
    }

    private static void postOptions(String buildFlavor, JsonObject options) {
        // Any Throwable from the post is logged and swallowed here, so the Completable completes
        // normally even when the request fails.
        try {
            TaxophoneApiClient.getInstance().setOptions(buildFlavor, options);
        } catch (Throwable t) {
            Logger.getInstance().logException(t);
        }
    }

    private static JsonObject buildOptionsJson(Language language) {
        JsonObject langObject = new JsonObject();
        langObject.add("language", new JsonPrimitive(language.getCode()));
        JsonObject langOptsObject = new JsonObject();
        langOptsObject.add("options", langObject);
        return langOptsObject;
    }
}
