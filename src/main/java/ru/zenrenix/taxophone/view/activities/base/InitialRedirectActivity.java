/*
 * Sends the user to InitialActivity and finishes the current activity when the VTM group manager
 * reports that its information is missing; otherwise nothing happens.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

@SuppressLint("Registered")
public class InitialRedirectActivity extends DialogActivity {
    protected void redirectToInitialIfNeeded() {
        if (VtmGroupManager.getInstance().isInfoMissing()) {
            InitialActivity.startInitialActivity(this);
            finish();
        }
    }
}
