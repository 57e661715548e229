package ru.zenrenix.taxophone.view.activities;

import android.annotation.SuppressLint;

import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.common.base.Callback;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;

/**
 * Base of the screens that leave a flow on back: the exit callback a subclass sets runs when the
 * user leaves the screen with back, before the screen closes.
 */
@SuppressLint("Registered")
public class ExitConfirmActivity extends RestartActivity {
    protected Callback onExitCallback;

    /**
     * A hook for subclasses; by default the activity's own fragment manager.
     */
    protected FragmentManager obtainFragmentManager() {
        return getSupportFragmentManager();
    }

    @Override
    public void onBackPressed() {
        // The callback is taken once, so a later back press does not run it again.
        Callback callback = onExitCallback;
        onExitCallback = null;
        if (callback != null) {
            callback.call();
        }
        // The callback has already run here, while the activity is still alive.
        super.onBackPressed();
    }
}
