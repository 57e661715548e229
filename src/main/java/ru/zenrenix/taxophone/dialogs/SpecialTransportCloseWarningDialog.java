/*
 * Warns that the special transport bundle cannot be cancelled and asks the user to confirm
 * closing. Yes calls the Listener's onConfirmed; No and back close the dialog without any
 * callback.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class SpecialTransportCloseWarningDialog extends BaseDialogFragment {

    public interface Listener {

        void onConfirmed();
    }

    private SpecialTransportCloseWarningDialog.Listener listener;

    /**
     * With no listener set, Yes only closes the dialog.
     */
    private void onYesClick(DialogInterface dialog, int which) {

        if (listener != null) {

            listener.onConfirmed();
        }
    }

    public void setListener(SpecialTransportCloseWarningDialog.Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(R.string.special_transport_close_unable_to_cancel_bundle_warning_title);
        dialogBuilder.setMessage(R.string.special_transport_close_unable_to_cancel_bundle_warning_msg);

        dialogBuilder.setPositiveButton(R.string.app_yes, this::onYesClick);
        // The null handler makes No simply close the dialog.
        dialogBuilder.setNegativeButton(R.string.app_no, null);

        return dialogBuilder.create();
    }
}
