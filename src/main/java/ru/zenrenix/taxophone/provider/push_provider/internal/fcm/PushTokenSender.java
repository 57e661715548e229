/*
 * Registers this device for push delivery with the backend. sendPushToken reads the FCM token
 * stored in PushSettings and the authorization token from AuthRepository. Only when both are
 * non-empty does it build a JSON body and pass it to PushApi.registerDevice; otherwise it logs at
 * debug level and sends nothing. The class keeps no state of its own, so every call re-reads both
 * tokens.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.push.PushApi;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.core.push.internal.PushSettings;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;

/**
 * Пытается отослать FCM token на сервер.
 */
class PushTokenSender {

    /**
     * Высылает push-token по сети
     *
     * @param context       - контекст
     * @param firebaseToken - Firebase_Token устройства
     */
    private void sendTokenToServer(Context context, String firebaseToken) {
        JsonObject requestBody = buildRequestBody(context, firebaseToken);
        PushApi.getInstance().registerDevice(requestBody);
    }

    private JsonObject buildRequestBody(Context context, String pushToken) {
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("platform", "android");
        requestBody.addProperty("push_token", pushToken);
        // device_id carries the same AuthRepository token that sendPushToken checks before
        // sending.
        requestBody.addProperty("device_id", AuthRepository.getInstance().getToken());
        requestBody.addProperty("release", AppDataSynchronizer.getInstance().getAppVersionName());
        // app_key is the sender id read from string resources, which is why a Context is passed
        // down to this method.
        requestBody.addProperty("app_key", context.getString(R.string.gcm_defaultSenderId));
        return requestBody;
    }

    void sendPushToken() {
        Context context = TaxophoneApplication.instance();

        String firebaseToken = PushSettings.getToken();
        String driverToken = AuthRepository.getInstance().getToken();
        // TextUtils.isEmpty treats null and "" alike, so either token being null or empty skips
        // registration with only a debug log.
        if (TextUtils.isEmpty(firebaseToken) || TextUtils.isEmpty(driverToken)) {
            Logger.getInstance().debug(PushTokenSender.class, "Нет токена авторизации или FCM для регистрации на пуши");
            return;
        }

        sendTokenToServer(context, firebaseToken);
    }
}
