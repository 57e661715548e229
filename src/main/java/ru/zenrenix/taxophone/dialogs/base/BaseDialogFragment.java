package ru.zenrenix.taxophone.dialogs.base;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.view.activities.base.DialogActivity;

public class BaseDialogFragment extends DialogFragment {

    /**
     * When the activity is not in the foreground or the fragment manager reports a blocking state,
     * the dialog is queued on the activity instead of shown. With a null activity nothing happens.
     */
    public void showSafely(FragmentManager fm, String tag, DialogActivity dialogActivity) {
        if (dialogActivity != null) {
            if (dialogActivity.isInForeground() && !fm.h() && !fm.i()) {
                super.show(fm, tag);
            } else {
                dialogActivity.addPendingFragment(this);
            }
        }
    }

}
