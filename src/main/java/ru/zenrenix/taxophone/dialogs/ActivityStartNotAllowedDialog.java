/*
 * Shows a titled alert saying the mobile app is not allowed to start the activity, with one button
 * whose press asks a Listener to retry.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class ActivityStartNotAllowedDialog extends BaseDialogFragment {

    public interface Listener {

        void onRetry();
    }

    private ActivityStartNotAllowedDialog.Listener listener;

    /**
     * Handles the single button and calls onRetry only when a listener is present; the AlertDialog
     * closes itself after a button handler returns, so no dismiss is needed here.
     */
    private void onOkClick(DialogInterface dialog, int which) {

        if (listener != null) {

            listener.onRetry();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.dialog_alert_title);
        dialogBuilder.setMessage(R.string.activity_start_mobile_app_not_allowed);
        dialogBuilder.setPositiveButton(R.string.app_error_dialog_btn, this::onOkClick);
        return dialogBuilder.create();
    }
}
