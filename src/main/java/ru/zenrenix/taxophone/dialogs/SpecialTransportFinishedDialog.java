/*
 * Tells the user that a special transport bundle has finished, and calls onAcknowledged on its
 * Listener when OK is tapped.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class SpecialTransportFinishedDialog extends BaseDialogFragment {

    /**
     * SpecialTransportCanceledDialog also uses this interface as its listener type, so changing it
     * changes the contract of both dialogs.
     */
    public interface Listener {

        void onAcknowledged();
    }

    private SpecialTransportFinishedDialog.Listener listener;

    /**
     * Only the OK button notifies the listener; closing the dialog with back reaches no callback.
     */
    private void onOkClick(DialogInterface dialog, int which) {

        if (listener != null) {
            listener.onAcknowledged();

        }
    }

    public void setListener(SpecialTransportFinishedDialog.Listener listener) {

        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.dialog_alert_title);
        dialogBuilder.setMessage(R.string.special_transport_bundle_finished);
        dialogBuilder.setPositiveButton(android.R.string.ok, this::onOkClick);
        return dialogBuilder.create();
    }
}
