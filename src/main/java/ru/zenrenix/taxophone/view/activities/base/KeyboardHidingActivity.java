/*
 * Provides subclasses with a helper that closes the on-screen keyboard for the window that holds a
 * given view, doing nothing when the input method service is unavailable.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

@SuppressLint("Registered")
public class KeyboardHidingActivity extends ResumedStateActivity {
    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
