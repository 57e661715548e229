/*
 * Alert reporting that special transport is unavailable, with a try-again button. Like the other
 * cancelable dialogs, it keeps the inherited active flag true only while it is on screen. It
 * relies on AlertDialog closing itself after the button press.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class NotAvailableDialog extends CancelableDialog {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_alert_title);
        builder.setMessage(R.string.sp_trans_unavailable_msg);
        builder.setPositiveButton(R.string.sp_trans_unavailable_try_again_msg, (dialog, which) -> onTryAgainClick(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> onShow(dialogInterface));
        dialog.setOnDismissListener(dialogInterface -> onDismiss(dialogInterface));
        dialog.setOnCancelListener(dialogInterface -> onCancel(dialogInterface));

        return dialog;
    }

    private void onTryAgainClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onTryAgain();
        }

        // There is no explicit dismiss here; the AlertDialog closes after the click, and onDismiss
        // clears the flag again.
        active = false;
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
        void onTryAgain();
    }
}
