/*
 * Tells the user that the special transport parameters have changed. It keeps the inherited active
 * flag true only while it is shown. The confirm button notifies an optional listener and then
 * closes the dialog.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class SpecialTransportChangedDialog extends CancelableDialog {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_alert_title);
        builder.setMessage(R.string.special_transport_params_changed_msg);
        builder.setPositiveButton(R.string.app_ok, (dialog, which) -> onConfirmClick(dialog, which));

        Dialog dialog = builder.create();
        // Listeners are installed on the built dialog so that showing, dismissing and cancelling
        // all update the flag; the overrides call super first.
        dialog.setOnShowListener(dialogInterface -> onShow(dialogInterface));
        dialog.setOnDismissListener(dialogInterface -> onDismiss(dialogInterface));
        dialog.setOnCancelListener(dialogInterface -> onCancel(dialogInterface));

        return dialog;
    }

    private void onConfirmClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
        }

        // Cleared before the explicit dismiss, so the flag is already false while the listener
        // runs; onDismiss clears it again.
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
