package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import io.reactivex.Completable;
import io.reactivex.internal.operators.completable.CompletableMergeArray;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address.action.AddressManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.database.DatabaseProvider;
import ru.zenrenix.taxophone.dialogs.DeprecatedVersionDialog;
import ru.zenrenix.taxophone.dialogs.NetworkErrorDialog;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import ru.zenrenix.taxophone.referral.prefs.ReferralStorage;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.view.activities.ExitActivity;

/**
 * The splash (InitialActivity). Group info comes only through the hidden names (README), so the
 * start stops at getVtmGroup; these tests cover what runs around it.
 */
@RunWith(RobolectricTestRunner.class)
public class InitialActivityTest {

    @Test
    public void startReadsTheDeepLinkAndWaitsOnTheSplash() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://taxi.example/?t=r&rc=FRIEND7&vk=tm2"));
        InitialActivity activity = Robolectric.buildActivity(InitialActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("FRIEND7", ReferralStorage.getLinkCodeFromIntent());
        assertEquals("tm2", ReferralStorage.getLinkVtmFromIntent());
        assertTrue(ReferralStorage.wasOpenedFromLink());
        // No location permission: the locating text is hidden and the splash waits for the group info.
        assertEquals(View.GONE, activity.findViewById(R.id.msg).getVisibility());
        assertFalse(activity.isFinishing());

        // A launcher start without a link stores nothing and clears the "opened from link" mark.
        Robolectric.buildActivity(InitialActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertFalse(ReferralStorage.wasOpenedFromLink());
    }

    /** Shows the update offer as DialogActivity.showDeprecatedVersionDialog does and taps "Update". */
    private static void tapUpdate(InitialActivity activity) {
        DeprecatedVersionDialog dialog = new DeprecatedVersionDialog();
        dialog.setListener(activity);
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), "DEPRECATED_VERSION_DIALOG_TAG");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the network error dialog as the splash does on a failed load, and returns its view. */
    private static View showNetworkError(InitialActivity activity) {
        activity.showNetworkErrorDialog(activity);
        shadowOf(Looper.getMainLooper()).idle();
        NetworkErrorDialog dialog = (NetworkErrorDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("NETWORK_ERROR_DIALOG_TAG");
        assertNotNull(dialog);
        return dialog.getView();
    }

    @Test
    public void updateOfferOpensTheStoreThenTheExitScreen() {
        InitialActivity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities();

        // No store app on the phone: a toast, and the splash stays.
        tapUpdate(activity);
        assertEquals(activity.getString(R.string.play_market_not_exists_error_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, market);
        tapUpdate(activity);

        // The shadow hands back the most recent start first: the exit screen after the store.
        Intent exit = shadowOf(activity).getNextStartedActivity();
        Intent toStore = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=ru.zenrenix.taxophone", String.valueOf(toStore.getData()));
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());

        // ExitActivity closes the whole task, itself included.
        ExitActivity exitActivity = Robolectric.buildActivity(ExitActivity.class, exit).setup().get();
        assertTrue(exitActivity.isFinishing());
    }

    @Test
    public void networkErrorDialogOffersRetryCallAndExit() {
        InitialActivity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();
        View view = showNetworkError(activity);
        shadowOf(activity).clearNextStartedActivities();

        // No group is known, so choosing another one is not offered; the office phone is.
        assertEquals(View.GONE, view.findViewById(R.id.dialog_network_error_choose_another_vtm).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.dialog_network_error_call).getVisibility());

        view.findViewById(R.id.dialog_network_error_call).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + activity.getString(R.string.taxi_office_phone), String.valueOf(dial.getData()));
        assertTrue(activity.isFinishing());

        // Try again reloads and closes the dialog, the splash stays; exit closes the splash.
        InitialActivity second = Robolectric.buildActivity(InitialActivity.class).setup().get();
        showNetworkError(second).findViewById(R.id.dialog_network_error_try_again).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("NETWORK_ERROR_DIALOG_TAG"));
        assertFalse(second.isFinishing());
        showNetworkError(second).findViewById(R.id.dialog_network_error_exit).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void aSyncAfterAFailedOneReportsItsOwnResult() {
        // The steps' loads stay pending; the merged result stands in for the servers' answers: a login error, then success.
        Queue<Completable> results = new ArrayDeque<>(Arrays.asList(Completable.error(new IOException("login")), Completable.complete()));
        RxJavaPlugins.setOnCompletableAssembly(c -> c instanceof CompletableMergeArray ? results.remove() : c);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> new TestScheduler());
        try {
            VtmCompany company = new Gson().fromJson("{\"title\":\"Taxi\",\"tm_key\":\"spr\"}", VtmCompany.class);
            AppDataSynchronizer.getInstance().synchronize(company);
            AppDataSynchronizer.getInstance().getInitialSyncResult().test().assertError(IOException.class);

            // Try again, as the splash's retry does.
            AppDataSynchronizer.getInstance().synchronize(company);
            AppDataSynchronizer.getInstance().getInitialSyncResult().test().assertValue(true);
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void favouriteShortcutBecomesThePickupOfTheNextOrder() {
        HistoryAddress work = new HistoryAddress();
        work.setTitle("Shortcut street 3");
        work.setStreet("ShortcutWork");
        work.setHash("shortcut-h1");
        work.setLatitude(59.93);
        work.setLongitude(30.31);
        AddressManager.addFavorite(work).blockingAwait();
        HistoryAddress saved = null;
        for (HistoryAddress favorite : AddressManager.getFavorites()) {
            if ("ShortcutWork".equals(favorite.getStreet())) saved = favorite;
        }
        try {
            // A fresh start: no order draft is held yet.
            OrderManager.getInstance().release();
            // The intent FavoriteAddressActivity puts on the launcher shortcut.
            Intent shortcut = new Intent(Intent.ACTION_VIEW).putExtra("FAVORITE_ID", (long) saved.getId());
            Robolectric.buildActivity(InitialActivity.class, shortcut).setup();

            AddressBeforeCreating pickup = OrderManager.getInstance().getDepartureAddress();
            assertEquals("Shortcut street 3", pickup.getTitle());
            assertEquals(59.93, pickup.getLatitude(), 1e-9);

            // An id that is no longer stored leaves the next order's pickup as it is.
            OrderManager.getInstance().release();
            Intent stale = new Intent(Intent.ACTION_VIEW).putExtra("FAVORITE_ID", saved.getId() + 1000L);
            Robolectric.buildActivity(InitialActivity.class, stale).setup();
            AddressBeforeCreating untouched = OrderManager.getInstance().getDepartureAddress();
            assertFalse(untouched != null && "Shortcut street 3".equals(untouched.getTitle()));
        } finally {
            DatabaseProvider.getInstance().getDatabase().getAddressDao().delete(saved);
        }
    }
}
