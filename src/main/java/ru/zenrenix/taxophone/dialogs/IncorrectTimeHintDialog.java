/*
 * Shows a one-button hint about an incorrect time, with no listener: the button only closes the
 * dialog. The inherited active flag is kept in step with whether the dialog is visible.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class IncorrectTimeHintDialog extends CancelableDialog {

    /**
     * Dismisses first and then clears active; the dismiss listener clears it as well, so the flag
     * ends false whatever the order.
     */
    private void onOkClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        active = false;
    }

    /**
     * active turns true only once the window is actually shown, not when the dialog is created.
     */
    private void onShow(DialogInterface dialog) {

        active = true;
    }

    private void onDialogDismiss(DialogInterface dialog) {

        active = false;
    }

    private void onDialogCancel(DialogInterface dialog) {

        active = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.dialog_confirmation_title);
        dialogBuilder.setMessage(R.string.sp_trans_incorrect_time_hint);

        dialogBuilder.setPositiveButton(R.string.sp_trans_incorrect_time_hint_btn_msg, this::onOkClick);

        AlertDialog dialog = dialogBuilder.create();

        dialog.setOnShowListener(this::onShow);
        dialog.setOnDismissListener(this::onDialogDismiss);
        dialog.setOnCancelListener(this::onDialogCancel);

        return dialog;
    }
}
