/*
 * Drives FcmMsgListenerService.onMessageReceived with hand-built data pushes and reads the results
 * from Robolectric's notification manager shadow. A push with a text is posted on the order or the
 * chat channel, chosen by its type. Its tap intent carries the whole data map to PushActivity. The
 * shared PushMessageHandler switch is turned off for the last push and restored in a finally
 * block, because that singleton outlives the test.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.push.PushMessageHandler;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;

/** An FCM data push becomes a system notification through NotificationBuilder, unless pushes are off. */
@RunWith(RobolectricTestRunner.class)
public class FcmMsgListenerServiceTest {

    /**
     * Arguments are read as key, value pairs; an odd count makes the last key read one past the
     * array's end.
     */
    private static RemoteMessage push(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void pushesArePostedAsNotificationsUnlessTurnedOff() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // create() runs the service's onCreate, as the system would, before any message is
        // delivered.
        FcmMsgListenerService service = Robolectric.buildService(FcmMsgListenerService.class).create().get();

        service.onMessageReceived(push("type", "client_order_message", "msg", "Your taxi",
                "body", "White car A123 arrives in 5 min", "order_id", "42"));
        // A chat push has no "body", so its "msg" becomes the notification text and the title
        // comes from a string resource.
        service.onMessageReceived(push("type", "chat_message", "msg", "I am at the gate", "order_id", "42"));
        // A push without its text is not shown.
        service.onMessageReceived(push("type", "orderState", "order_id", "42"));
        // Work posted to the main looper only runs when it is idled, so the counts below are read
        // after all three pushes are handled.
        shadowOf(Looper.getMainLooper()).idle();

        // Three pushes went in; the one with no "msg" or "body" was dropped.
        assertEquals(2, notifications.size());
        Notification order = notifications.getNotification(0);
        assertEquals("Your taxi", order.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("White car A123 arrives in 5 min", order.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("ORDER_CHANNEL_ID", order.getChannelId());
        // getNotification takes a notification id, not a list position.
        Notification chat = notifications.getNotification(2);
        assertEquals(app.getString(R.string.chat_msg_push_title), chat.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("I am at the gate", chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("CHAT_CHANNEL_ID", chat.getChannelId());

        // A tap opens PushActivity with the whole push.
        Intent tap = shadowOf(order.contentIntent).getSavedIntent();
        // The shadow's saved intent is the Intent wrapped in the PendingIntent, so its component
        // shows which activity a tap opens.
        assertEquals(PushActivity.class.getName(), tap.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Map<String, String> data = (Map<String, String>) tap.getSerializableExtra("ru.zenrenix.taxophone.push_extra");
        assertNotNull(data);
        assertEquals("42", data.get("order_id"));
        assertEquals("client_order_message", data.get("type"));

        // Pushes turned off in the settings (pref PushNotificationsAvailable): a news push is dropped.
        PushMessageHandler.getInstance().setPushEnabled(false);
        // A failed assertion still reaches the finally block, so later tests never see pushes left
        // off.
        try {
            service.onMessageReceived(push("type", "client_news", "msg", "News", "body", "Night tariff"));
            shadowOf(Looper.getMainLooper()).idle();
            // Still two: the news push was dropped while pushes were off.
            assertEquals(2, notifications.size());
        } finally {
            PushMessageHandler.getInstance().setPushEnabled(true);
        }
    }
}
