/*
 * Keyboard helpers for fragments; each one fetches the InputMethodManager from the fragment's
 * context and does nothing while the fragment has no context or the service is missing.
 */
package ru.zenrenix.taxophone.web.base;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

public class InputMethodFragment extends Fragment {

    protected void hideKeyboard(View view) {
        if (getContext() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {
                // The window token names the window whose keyboard closes, so the view must be
                // attached for this to have an effect.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    protected void toggleKeyboard() {
        if (getContext() != null) {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                // A toggle: with SHOW_FORCED it opens the keyboard when hidden and closes it when
                // shown.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
            }
        }
    }

    protected void showKeyboard(View view) {
        if (getContext() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                inputMethodManager.showSoftInput(view, 1);
            }
        }
    }
}
