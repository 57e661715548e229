/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming message goes through
 * handleRemoteMessage to the shared PushMessageHandler, and each refreshed registration token is
 * handed to PushSettings.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.zenrenix.taxophone.core.push.PushMessageHandler;
import ru.zenrenix.taxophone.core.push.internal.PushSettings;

@SuppressWarnings({"deprecation", "RedundantSuppression"})
public class FcmMsgListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        handleRemoteMessage(message);
    }

    @Override
    public void onNewToken(String newToken) {
        PushSettings.setToken(newToken);
    }

    // Called by onMessageReceived with no filtering, so every received message reaches
    // PushMessageHandler unchanged.
    public void handleRemoteMessage(RemoteMessage message) {
        PushMessageHandler.getInstance().sendPush(message);
    }
}
