/*
 * Shows an alert after a chat message fails to send and forwards the user's choice, repeat or
 * cancel, to an optional Listener. The inherited active flag is set on the window's show event and
 * cleared on each button click, dismissal or cancel, so it is true only while the dialog is on
 * screen.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class ChatMsgSendErrorDialog extends CancelableDialog  {

    private Listener listener;

    private void onRepeatClick(DialogInterface d, int b) {
        if (listener != null) {
            listener.onRepeatRequested();
        }
        // The flag is cleared after the listener call, so the listener still sees it true while it
        // runs.
        active = false;
    }

    private void onCancelClick(DialogInterface d, int b) {
        if (listener != null) {
            listener.onCancelRequested();
        }
        active = false;
    }

    private void onShowed(DialogInterface dialog) {
        active = true;
    }

    private void onDismissed(DialogInterface dialog) {
        active = false;
    }

    /**
     * A back press or outside touch ends up here without either button, so no listener method is
     * called.
     */
    private void onCancelled(DialogInterface dialog) {
        active = false;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_about_unable_to_cancel_order_title);
        builder.setMessage(R.string.chat_msg_send_error_dialog_msg);
        builder.setPositiveButton(R.string.chat_msg_send_error_repeat, (d, b) -> {
            ChatMsgSendErrorDialog.this.onRepeatClick(d, b);
        });
        builder.setNegativeButton(R.string.app_cancel, (d, b) -> {
            ChatMsgSendErrorDialog.this.onCancelClick(d, b);
        });
        Dialog dialog = builder.create();
        dialog.setOnShowListener((dlg) -> {
            this.onShowed(dlg);
        });
        dialog.setOnDismissListener((dlg) -> {
            this.onDismissed(dlg);
        });
        dialog.setOnCancelListener((dlg) -> {
            this.onCancelled(dlg);
        });
        return dialog;
    }

    public interface Listener {

        void onRepeatRequested();

        void onCancelRequested();

    }

}
