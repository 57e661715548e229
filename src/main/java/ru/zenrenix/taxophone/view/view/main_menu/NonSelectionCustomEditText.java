package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text without text selection: no long-press selection and no selection action mode. It
 * reports the back key that closes the keyboard, with the current text, to its ImeBack listener.
 */
public class NonSelectionCustomEditText extends AppCompatEditText {

    public interface OnEditTextImeBackListener {
        void onImeBack(String text);
    }

    private OnEditTextImeBackListener imeBackListener;

    public NonSelectionCustomEditText(Context context) {
        super(context);
        init();
    }

    public NonSelectionCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NonSelectionCustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Turning off long click removes the long-press route into selection and its menu.
        setLongClickable(false);
        // This callback backs up the long-click setting: selection started any other way still
        // gets no action mode.
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false stops the selection action mode from starting at all.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener) {
        imeBackListener = listener;
    }

    /**
     * A touch caught by the parent is passed on to the field only once it has focus and is
     * enabled, so that it places the cursor.
     */
    public boolean shouldDispatchTouch() {
        return hasFocus() && isEnabled();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener fires only on ACTION_UP, so one press of back reports once and not twice.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
            // getText() can be null, and then the listener gets an empty string.
            imeBackListener.onImeBack(getText() != null ? getText().toString() : "");
        }
        // The event still goes to the superclass, so reporting it does not stop the keyboard from
        // closing.
        return super.onKeyPreIme(keyCode, event);
    }
}
