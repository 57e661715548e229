/*
 * Alert telling the user that no crews were found. The inherited active flag is kept in step with
 * what is on screen: it is set true when the dialog shows and false on confirm, dismiss or cancel.
 * Confirming notifies the optional listener before the dialog closes.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class CrewsNotFoundDialog extends CancelableDialog {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_alert_title);
        builder.setMessage(R.string.crews_not_found_warning_text);
        builder.setPositiveButton(R.string.app_ok, (dialog, which) -> onConfirmClick(dialog, which));

        Dialog dialog = builder.create();
        // These listeners are set on the built dialog rather than on the builder, so they replace
        // any the fragment itself installed; the overrides below call super to keep the fragment's
        // own handling.
        dialog.setOnShowListener(dialogInterface -> onShow(dialogInterface));
        dialog.setOnDismissListener(dialogInterface -> onDismiss(dialogInterface));
        dialog.setOnCancelListener(dialogInterface -> onCancel(dialogInterface));

        return dialog;
    }

    private void onConfirmClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
        }

        // Cleared here as well as in onDismiss, so the flag is already false while the listener's
        // callback is still running.
        active = false;
        dialog.dismiss();
    }

    private void onShow(DialogInterface dialogInterface) {
        active = true;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        active = false;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        active = false;
    }


    public interface Listener {
        void onConfirm();
    }
}
