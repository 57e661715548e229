/*
 * Shows an alert built from the non-strict addresses message, with the arrival text from
 * OrderManager inserted, and calls the Listener's onConfirm and then onDone when OK is tapped. The
 * inherited active flag is set when the window shows and cleared on OK, dismiss and cancel.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order.OrderManager;

public class NonStrictAddressesDialog extends CancelableDialog {

    public interface Listener {

        void onDone();
        void onConfirm();
    }

    private Listener listener;

    /**
     * onConfirm always comes before onDone; with no listener set, only the flag is cleared.
     */
    private void onOkClick(DialogInterface dialog, int which) {

        if (listener != null) {

            listener.onConfirm();
            listener.onDone();
        }

        active = false;
    }

    private void onShow(DialogInterface dialog) {

        active = true;
    }

    private void onDialogDismiss(DialogInterface dialog) {

        active = false;
    }

    private void onDialogCancel(DialogInterface dialog) {

        active = false;
    }

    public void setListener(Listener listener) {

        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // Uses the platform android.R title, and places the single OK button in the neutral slot
        // rather than the positive one.
        dialogBuilder.setTitle(android.R.string.dialog_alert_title);
        // The arrival text is read once, when the dialog is built, so a later change does not
        // update an open dialog.
        dialogBuilder.setMessage(getString(R.string.dialog_non_strict_addresses_check_alert, OrderManager.getInstance().getArrivalText()));

        dialogBuilder.setNeutralButton(R.string.app_ok, this::onOkClick);

        AlertDialog dialog = dialogBuilder.create();

        dialog.setOnShowListener(this::onShow);
        dialog.setOnDismissListener(this::onDialogDismiss);
        dialog.setOnCancelListener(this::onDialogCancel);

        return dialog;
    }
}
