/*
 * Records whether the activity is between onResume and onPause, so isInForeground reports true
 * only while the activity is resumed.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

@SuppressLint("Registered")
public class ResumedStateActivity extends LocationActivity {
    private boolean resumed;

    public boolean isInForeground() {
        return resumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }
}
