/*
 * Fetches the payment agreement text for the current build flavor and selected group and returns
 * the "text" member of the response's "meta" object. A null or non-success response, an empty
 * body, or a missing or mistyped member all end in IOException, and shape errors are logged first.
 */
package ru.zenrenix.taxophone.payment.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentApi;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.logging2.Logger;

public class PaymentNoticeLoader {

    public static String fetchNoticeText() throws IOException {
        String taximeterApp = AppDataSynchronizer.getInstance().getBuildFlavor();
        String groupName = VtmGroupManager.getInstance().getCheckedGroupName();

        Response<JsonObject> response = PaymentApi.getInstance().getAgreement(taximeterApp, groupName);
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                if (body == null) {
                    // IOException is outside the catch, so it leaves the method directly.
                    throw new IOException();
                }
                JsonObject metadata = body.get("meta").getAsJsonObject();
                return metadata.get("text").getAsString();
            } catch (JsonParseException | IllegalStateException | NullPointerException e) {
                Logger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }
}
