/*
 * Tests that a push tapped from its notification reaches PushActivity, and that the activity
 * routes by the push's type. tapOn sends a push through the FCM listener service and returns the
 * intent stored in the posted notification. push builds a PushActivity intent directly, holding a
 * data map. The first test reads the kept push back from PushMessageHandler.getInstance(). The
 * second calls routeByPush on activities that are already set up, and reads ReferralStorage
 * afterwards.
 */
package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

import java.util.HashMap;

import ru.zenrenix.taxophone.core.push.PushMessageHandler;
import ru.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService;
import ru.zenrenix.taxophone.referral.prefs.ReferralStorage;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;

/** A tapped push opens PushActivity, which reads the push and routes by its type. */
@RunWith(RobolectricTestRunner.class)
public class PushActivityTest {

    /** The intent the notification for this push carries, as NotificationBuilder builds it. */
    private static Intent tapOn(String... keysAndValues) {
        Context app = RuntimeEnvironment.getApplication();
        RemoteMessage.Builder push = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments are read in key/value pairs, so ("type","x","order_id","42") adds two data
        // entries, at i=0 and i=2; an odd count throws at i + 1.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            push.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The service is created and its onMessageReceived is called directly, with the built
        // RemoteMessage, in the way FCM delivers a push.
        Robolectric.buildService(FcmMsgListenerService.class).create().get().onMessageReceived(push.build());
        // Runs any work queued on the main looper, so a notification posted from there exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the notification posted under id 0; if there is none, posted is null and the next
        // line fails.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        // The PendingIntent's saved intent is what a tap would launch, so the activity is opened
        // with exactly that.
        return shadowOf(posted.contentIntent).getSavedIntent();
    }

    private static Intent push(String type, String key, String value) {
        HashMap<String, String> data = new HashMap<>();
        data.put("type", type);
        // A null key leaves only "type" in the map and ignores value, giving a push without its
        // payload field.
        if (key != null) data.put(key, value);
        return new Intent(RuntimeEnvironment.getApplication(), PushActivity.class)
                .putExtra("ru.zenrenix.taxophone.push_extra", data);
    }

    @Test
    public void tappedOrderPushIsKeptAndTheStartChainRuns() {
        Intent tap = tapOn("type", "client_order_message", "msg", "Your taxi", "body", "Arrives in 5 min",
                "order_id", "42");
        // setup() takes the activity through create, start and resume, so its start-up handling of
        // the push runs before the assertions.
        PushActivity activity = Robolectric.buildActivity(PushActivity.class, tap).setup().get();

        assertEquals("42", PushMessageHandler.getInstance().getOrderId());
        assertTrue(PushMessageHandler.getInstance().isOrderMessage());
        assertFalse(PushMessageHandler.getInstance().isChatMessage());
        // Group info is not loaded yet (it comes through the hidden names), so the full start runs
        // first and routes by the kept push.
        assertEquals(InitialActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushTypesRouteToTheirScreens() {
        PushActivity auth = Robolectric.buildActivity(PushActivity.class, push("needAuth", null, null)).setup().get();
        // Clears what setup() started, so getNextStartedActivity returns only the screen that
        // routeByPush starts.
        shadowOf(auth).clearNextStartedActivities();
        auth.routeByPush();
        assertEquals(AuthActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());

        // The screen, reused for the next tapped push, routes that push.
        auth.onNewIntent(push("referralCode", "referral_code", "FRIEND7"));
        shadowOf(auth).clearNextStartedActivities();
        auth.routeByPush();
        assertEquals(ReferralCodeSharingActivity.class.getName(),
                shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        // Routing a referral push also records it in ReferralStorage's static state.
        assertTrue(ReferralStorage.wasShownByPush());

        // A referral push without its code, and an unknown type, fall back to the state: no orders -> main.
        PushActivity noCode = Robolectric.buildActivity(PushActivity.class, push("referralCode", null, null)).setup().get();
        shadowOf(noCode).clearNextStartedActivities();
        noCode.routeByPush();
        assertEquals(MainActivity.class.getName(), shadowOf(noCode).getNextStartedActivity().getComponent().getClassName());
    }
}
