package ru.zenrenix.taxophone.dialogs;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.view.activities.base.DialogActivity;

/**
 * Holder of the base class the app's dialogs extend (they name it BaseDialogs.BaseDialogFragment).
 */
public class BaseDialogs {

public static class BaseDialogFragment extends DialogFragment {

    /** Set while the dialog waits in its activity's pending queue instead of being shown. */
    private boolean suppressed;

    /**
     * When the activity is not in the foreground or the fragment manager reports a blocking state,
     * the dialog is queued on the activity instead of shown. With a null activity nothing happens.
     */
    public void showSafely(FragmentManager fm, String tag, DialogActivity dialogActivity) {
        // With a null activity the dialog is neither shown nor queued, and suppressed stays false.
        if (dialogActivity != null) {
            // show() commits a fragment transaction, which throws IllegalStateException once the
            // state is saved. That is why the dialog is queued in that case.
            if (dialogActivity.isInForeground() && !fm.isDestroyed() && !fm.isStateSaved()) {
                super.show(fm, tag);
            } else {
                // The flag is set before queuing, so isSuppressed is already true when the
                // activity holds the dialog.
                suppressed = true;
                dialogActivity.addPendingFragment(this);
            }
        }
    }

    /**
     * True while the dialog is queued by showSafely and not yet shown, so callers don't show it
     * a second time.
     */
    public boolean isSuppressed() {
        return suppressed;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared once the dialog actually starts, whether it was shown directly or later from the
        // pending queue.
        suppressed = false;
    }

}
}
