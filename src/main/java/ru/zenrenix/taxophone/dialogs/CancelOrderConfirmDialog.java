/*
 * Asks the user to confirm cancelling an order. Yes forwards to the Listener's onConfirmed; No has
 * no handler and only closes the dialog.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class CancelOrderConfirmDialog extends BaseDialogFragment {

    public interface Listener {

        void onConfirmed();
    }

    private CancelOrderConfirmDialog.Listener listener;

    /**
     * Only the Yes button reaches the caller; pressing No, back or outside the dialog triggers no
     * callback.
     */
    private void onYesClick(DialogInterface dialog, int which) {
        listener.onConfirmed();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(R.string.available_crews_status_cancel_order_dialog_title);
        dialogBuilder.setMessage(R.string.available_crews_status_cancel_order_dialog_message);

        dialogBuilder.setPositiveButton(R.string.app_yes, this::onYesClick);
        // A null click handler makes No simply close the dialog.
        dialogBuilder.setNegativeButton(R.string.app_no, null);

        return dialogBuilder.create();
    }
}
