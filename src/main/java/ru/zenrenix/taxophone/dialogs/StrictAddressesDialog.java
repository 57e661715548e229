/*
 * Warns that the addresses fail a strict check. The message names the order's departure text, read
 * from OrderManager when the dialog is created. A single neutral button notifies an optional
 * listener and closes the dialog, and the inherited active flag follows showing, dismissing and
 * cancelling.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order.OrderManager;

public class StrictAddressesDialog extends CancelableDialog {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(android.R.string.dialog_alert_title);

        // Read only when the dialog is built, so a later change to the departure does not update
        // an open dialog.
        String departureText = OrderManager.getInstance().getDepartureText();
        // The string resource is a format string that takes the departure text as its single
        // argument.
        String message = getString(R.string.dialog_strict_addresses_check_alert, departureText);
        builder.setMessage(message);

        builder.setNeutralButton(R.string.app_ok, (dialog, which) -> onConfirmClick(dialog, which));

        Dialog dialog = builder.create();
        // These replace the fragment's own dialog listeners, so each override below calls super
        // before clearing the flag.
        dialog.setOnShowListener(dialogInterface -> onShow(dialogInterface));
        dialog.setOnDismissListener(dialogInterface -> onDismiss(dialogInterface));
        dialog.setOnCancelListener(dialogInterface -> onCancel(dialogInterface));

        return dialog;
    }

    private void onConfirmClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
        }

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
