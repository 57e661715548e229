/*
 * Shows an untitled message from the not-in-radius string, with one OK button that calls the
 * Listener's onConfirm. The inherited active flag follows whether the dialog is on screen.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class NotInRadiusDialog extends CancelableDialog {

    public interface Listener {

        void onConfirm();
    }

    private Listener listener;

    /**
     * Notifies, clears active, then dismisses explicitly. The dismiss listener clears active
     * again, which leaves it false.
     */
    private void onOkClick(DialogInterface dialog, int which) {

        if (listener != null) {
            listener.onConfirm();
        }
        active = false;
        dialog.dismiss();
    }

    private void onShow(DialogInterface dialog) {

        active = true;
    }

    private void onDialogDismiss(DialogInterface dialog) {

        active = false;
    }

    private void onDialogCancel(DialogInterface dialog) {

        // A back press cancels and then dismisses, so both reset the flag; only the OK button ever
        // calls onConfirm.
        active = false;
    }

    public void setListener(Listener listener) {

        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // No title is set, so only the message and the button appear.
        dialogBuilder.setMessage(R.string.not_in_radius_of_taxi);
        dialogBuilder.setPositiveButton(R.string.app_ok, this::onOkClick);

        AlertDialog dialog = dialogBuilder.create();

        dialog.setOnShowListener(this::onShow);
        dialog.setOnDismissListener(this::onDialogDismiss);
        dialog.setOnCancelListener(this::onDialogCancel);

        return dialog;
    }
}
