/*
 * Builds a non-cancellable alert with two buttons and forwards each press to a listener the host
 * may set, so the host decides what calling or closing does.
 */
package ru.zenrenix.taxophone.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

/**
 * Tells the user that the account is blocked by the service. The user can call the office or
 * close the app; the dialog can't be cancelled otherwise.
 */
public class BlackListDialog extends BaseDialogFragment {

    /**
     * Each button press fires one of these two callbacks.
     */
    public interface Listener {
        void onCallRequested();

        void onClose();
    }

    private Listener listener;

    /**
     * A press made while no listener is set only dismisses the dialog, as AlertDialog buttons do
     * by default.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Set on the fragment so its dialog ignores the back button and outside touches, leaving
        // the two buttons as the only way out.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.black_list_dialog_title);
        builder.setMessage(R.string.black_list_dialog_message);
        builder.setPositiveButton(R.string.black_list_dialog_call_btn, (dialog, which) -> {
            if (listener != null) {
                listener.onCallRequested();
            }
        });
        builder.setNegativeButton(R.string.black_list_dialog_close_btn, (dialog, which) -> {
            if (listener != null) {
                listener.onClose();
            }
        });
        return builder.create();
    }
}
