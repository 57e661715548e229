/*
 * Tells the user that a special transport bundle was cancelled and, on OK, calls onAcknowledged.
 * The listener is typed as SpecialTransportFinishedDialog.Listener, so one implementation can
 * receive both the finished and the cancelled notices.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class SpecialTransportCanceledDialog extends BaseDialogFragment {

    private SpecialTransportFinishedDialog.Listener listener;

    /**
     * The listener is optional; the AlertDialog closes after the click either way.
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
        dialogBuilder.setMessage(R.string.special_transport_bundle_canceled);
        dialogBuilder.setPositiveButton(android.R.string.ok, this::onOkClick);
        return dialogBuilder.create();
    }
}
