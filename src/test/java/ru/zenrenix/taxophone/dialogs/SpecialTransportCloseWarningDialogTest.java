/*
 * Shows the bundle-cancel warning twice and the cancel error dialog once in a host activity,
 * logging each listener call into one shared string. Negative on the warning logs nothing,
 * Positive logs one confirmation, and the error dialog's Positive logs a close after it. The
 * combined log therefore also checks the order of the calls.
 */
package ru.zenrenix.taxophone.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.view.activities.ExitConfirmActivity;

/** Cancelling a bundle: only "Yes" in the warning goes on to cancel; the error dialog's button reports back. */
@RunWith(RobolectricTestRunner.class)
public class SpecialTransportCloseWarningDialogTest {

    private static AlertDialog show(FragmentActivity activity, BaseDialogs.BaseDialogFragment dialog) {
        // Adding hashCode to the tag gives each dialog its own tag, since all three share one
        // fragment manager.
        dialog.show(activity.getSupportFragmentManager(), "tag" + dialog.hashCode());
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled so the show transaction finishes and the AlertDialog exists before
        // it is returned.
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void onlyYesConfirmsCancelling() {
        FragmentActivity activity = Robolectric.buildActivity(ExitConfirmActivity.class).setup().get();
        // One log for every dialog, so the final assert covers both the count and the order of the
        // calls.
        StringBuilder calls = new StringBuilder();

        SpecialTransportCloseWarningDialog first = new SpecialTransportCloseWarningDialog();
        first.setListener(() -> calls.append("confirmed;"));
        show(activity, first).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty log shows that Negative did not reach the listener.
        assertEquals("", calls.toString());

        SpecialTransportCloseWarningDialog second = new SpecialTransportCloseWarningDialog();
        second.setListener(() -> calls.append("confirmed;"));
        show(activity, second).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One entry means Positive called the listener exactly once.
        assertEquals("confirmed;", calls.toString());

        CancelOrderErrorDialog error = new CancelOrderErrorDialog();
        error.setListener(() -> calls.append("closed;"));
        show(activity, error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The close entry follows the earlier confirmation.
        assertEquals("confirmed;closed;", calls.toString());
    }
}
