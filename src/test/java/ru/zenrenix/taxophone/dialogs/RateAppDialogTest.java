/*
 * Checks the store-rating dialog shown for FinishOrderActivity. The Neutral button starts nothing
 * and keeps the offer. The Positive button opens the app's market details link and turns the offer
 * off. A store activity is registered with the package manager for that link, so the view intent
 * can resolve. The click helper shows a fresh dialog each time and idles the main looper around
 * the click.
 */
package ru.zenrenix.taxophone.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.referral.prefs.ReferralStorage;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;

/** Rate the app in the store (FinishOrderActivity's RateAppDialog). */
@RunWith(RobolectricTestRunner.class)
public class RateAppDialogTest {

    /**
     * A new dialog is made per click, since pressing a button closes the one shown. The host
     * supplies the fragment manager, while the listener receives the button's outcome.
     */
    private static void click(SelectLangActivity host, FinishOrderActivity listener, int button) {
        RateAppDialog dialog = new RateAppDialog();
        dialog.setListener(listener);
        dialog.show(host.getSupportFragmentManager(), "RATE_APP_DIALOG_TAG");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateNowOpensStoreListingAndStopsAsking() {
        // FinishOrderActivity is only built, not set up. It serves as the listener, as the source
        // of the package name and package manager, and as the place where started activities are
        // recorded.
        FinishOrderActivity finish = Robolectric.buildActivity(FinishOrderActivity.class).get();
        SelectLangActivity host = Robolectric.buildActivity(SelectLangActivity.class).setup().get();
        // The link carries this app's own package name.
        String market = "market://details?id=" + finish.getPackageName();
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.Store";
        // Without this entry no activity would resolve the market view intent in Robolectric.
        shadowOf(finish.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(market)), store);
        // A fresh start is expected to want the rating dialog.
        assertTrue(ReferralStorage.needToShowRateDialog());

        // "Later" opens nothing and keeps the offer for the next trip.
        click(host, finish, DialogInterface.BUTTON_NEUTRAL);
        // After Neutral, no activity may have been started.
        assertNull(shadowOf(finish).getNextStartedActivity());
        assertTrue(ReferralStorage.needToShowRateDialog());

        click(host, finish, DialogInterface.BUTTON_POSITIVE);
        // The intent is read from FinishOrderActivity because the listener, not the host, starts
        // it.
        Intent started = shadowOf(finish).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(market, started.getDataString());
        // After Positive, the rating dialog should not be offered again.
        assertFalse(ReferralStorage.needToShowRateDialog());
    }
}
