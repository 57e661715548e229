/*
 * Frame layout base that lets subclasses show or hide the soft keyboard through the system
 * InputMethodManager.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class KeyboardControlView extends FrameLayout {

    public KeyboardControlView(Context context) {
        super(context);
    }

    public KeyboardControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void showKeyboard() {
        if (getContext() == null) return;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard's state rather than only showing it, so this can
        // hide a keyboard that is already showing.
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void hideKeyboard(View currentFocus) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // currentFocus must be a non-null view attached to the window whose keyboard should close;
        // its window token identifies that window.
        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }
}
