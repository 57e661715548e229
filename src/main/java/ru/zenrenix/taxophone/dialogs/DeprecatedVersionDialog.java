/*
 * Tells the user that the app version is out of date. It offers only a negative button, which
 * passes the exit request to the listener given through setListener. Because that is the only
 * button, exiting is the single action the dialog exposes.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

/**
 * Диалоговое окно с оповещением об устаревшей версии приложения
 */

public class DeprecatedVersionDialog extends BaseDialogFragment {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_confirmation_title);
        builder.setMessage(R.string.deprecated_version_dialog_message);

        builder.setNegativeButton(R.string.deprecated_version_dialog_negative_btn, (dialog, which) ->
                onNegativeClick(dialog, which));

        return builder.create();
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        // The listener is not checked for null, so setListener must be called before the dialog is
        // shown.
        listener.onExit2();
    }

    public interface Listener {
        void onExit2();
    }
}
