/*
 * Shows a two-button alert telling the user that an order can only be cancelled by phone, and
 * reports the choice to a CancelOrderListener. The inherited active flag is set to true when the
 * dialog is shown. Either button, a dismissal or a cancellation clears it, so the flag tracks
 * whether this dialog is on screen. Both button handlers call onConfirm before the button-specific
 * callback, so a listener always sees onConfirm first.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Диалог, оповещающий о том что отменить заказ возможно только через телефон
 */
public class CancelOrderDialog extends CancelableDialog {
    /**
     * Optional; when it is null, the buttons only close the dialog and clear the active flag.
     */
    private CancelOrderListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_about_unable_to_cancel_order_title);
        builder.setMessage(R.string.phone_to_dial_dialog_error);
        builder.setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn, this::onPositiveClick);
        builder.setNegativeButton(R.string.app_cancel, this::onNegativeClick);
        Dialog dialog = builder.create();
        // The show, dismiss and cancel hooks are attached to the created Dialog rather than to the
        // builder, so active follows the window's own lifecycle.
        dialog.setOnShowListener(this::onShown);
        dialog.setOnDismissListener(this::onDialogDismissed);
        dialog.setOnCancelListener(this::onCancelled);
        return dialog;
    }

    public void setListener(CancelOrderListener listener) {
        this.listener = listener;
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
            listener.onPositive();
        }

        active = false;
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
            listener.onNegative();
        }

        active = false;
    }

    private void onShown(DialogInterface dialog) {
        active = true;
    }

    private void onDialogDismissed(DialogInterface dialog) {
        active = false;
    }

    private void onCancelled(DialogInterface dialog) {
        active = false;
    }

    public interface CancelOrderListener {
        void onNegative();

        void onConfirm();

        void onPositive();
    }
}
