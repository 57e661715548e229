/*
 * Asks the user to confirm the Vtm change; the positive button calls
 * ChangeVtmListener.onConfirmed, and the negative button only dismisses the dialog.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class ChangeVtmDialog extends BaseDialogs.BaseDialogFragment {
    private ChangeVtmListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_change_vtm_title);
        builder.setMessage(R.string.dialog_change_vtm_msg);
        builder.setPositiveButton(R.string.dialog_change_vtm_btn, this::onConfirmClick);
        builder.setNegativeButton(R.string.app_cancel, (dialog, id) -> dialog.dismiss());
        return builder.create();
    }

    public void setListener(ChangeVtmListener listener) {
        this.listener = listener;
    }

    /**
     * There is no null check here, so setListener has to be called before the user can press
     * confirm.
     */
    private void onConfirmClick(DialogInterface dialog, int id) {
        listener.onConfirmed();
    }

    public interface ChangeVtmListener {
        void onConfirmed();
    }
}
