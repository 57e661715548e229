package ru.zenrenix.taxophone.provider.connectivity_provider.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.state.VisibilityState;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;

/** Losing and regaining the network while the trip summary (FinishOrderActivity) is shown. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityListenerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * Passing null makes the system report no active network. The idle runs the queued broadcast
     * on the main looper, so the listener has acted before the next assertion.
     */
    private void networkChanges(NetworkInfo active) {
        shadowOf(connectivity).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The notification must exist and carry EXTRA_TEXT, or this throws a NullPointerException.
     */
    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void lossHidesAndNotifiesRestoreWhileHiddenNotifiesOnlyWhileScreenIsResumed() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // setup() takes the screen through to resumed, so the listener is registered before the
        // first broadcast.
        ActivityController<FinishOrderActivity> screen = Robolectric.buildActivity(FinishOrderActivity.class).setup();

        // No network: the app is marked hidden and the local "networkState" notification (id 1) tells so.
        networkChanges(null);
        assertFalse(VisibilityState.getInstance().isVisible());
        assertEquals(1, notifications.size());
        assertEquals(app.getString(R.string.error_not_connected), text(notifications.getNotification(1)));

        // Wi-Fi is back while hidden: shown again, and the same notification says the connection is restored.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Same id 1 as the loss notice: the restore message replaces it rather than adding a
        // second one.
        networkChanges(wifi);
        assertTrue(VisibilityState.getInstance().isVisible());
        assertEquals(app.getString(R.string.error_connection_restored), text(notifications.getNotification(1)));

        // Already known to be up: nothing is posted.
        manager.cancelAll();
        // The earlier notifications were cancelled, so a size of 0 proves that a repeat of the
        // known state posted nothing.
        networkChanges(wifi);
        assertEquals(0, notifications.size());

        // The screen paused unregisters the listener: a loss is no longer seen.
        screen.pause();
        networkChanges(null);
        // Still visible from the restore step: after pause the loss broadcast reached no one.
        assertTrue(VisibilityState.getInstance().isVisible());
        assertEquals(0, notifications.size());
    }
}
