/*
 * Thin front for NotificationBuilder. Cancelling and local pushes pass straight through, while
 * remote messages are shown only when PushSettings reports pushes enabled.
 */
package ru.zenrenix.taxophone.core.push.internal.notification;

import com.google.firebase.messaging.RemoteMessage;

import ru.zenrenix.taxophone.core.push.PushMessageHandler;

public class PushDispatcher {
    private NotificationBuilder notificationBuilder = new NotificationBuilder();

    public void cancelAll() {
        notificationBuilder.cancelAll();
    }

    public void showLocal(String from, String body) {
        notificationBuilder.sendLocal(from, body);
    }

    public void show(RemoteMessage remoteMessage) {
        if (PushMessageHandler.getInstance().isLocalPush()) {
            notificationBuilder.handleMessage(remoteMessage);
        }
    }
}
