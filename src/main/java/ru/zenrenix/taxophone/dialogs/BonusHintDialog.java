/*
 * Asks a yes, no or cancel question whose message includes the payment gateway name from
 * PaymentManager, and reports the choice through a Listener. Every button calls onConfirm first;
 * Yes and No then add a second, different callback. The inherited active flag tracks whether the
 * dialog is on screen: it is set when the window shows and cleared on every button, dismiss and
 * cancel path.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.payment.PaymentManager;

public class BonusHintDialog extends CancelableDialog {

    public interface Listener {

        void onOrderCancelled();
        void onYes3();
        void onConfirm();
    }

    private Listener listener;

    /**
     * Yes calls onConfirm and then onYes3, in that order.
     */
    private void onYesClick(DialogInterface dialog, int which) {

        if (listener != null) {
            listener.onConfirm();
            listener.onYes3();
        }
        active = false;
    }

    /**
     * No calls onConfirm and then onOrderCancelled.
     */
    private void onNoClick(DialogInterface dialog, int which) {

        if (listener != null) {
            listener.onConfirm();
            listener.onOrderCancelled();
        }
        active = false;
    }

    /**
     * The neutral Cancel button reports only onConfirm, then dismisses the dialog explicitly.
     */
    private void onCancelClick(DialogInterface dialog, int which) {

        if (listener != null) {
            listener.onConfirm();
        }
        active = false;
        dialog.dismiss();
    }

    private void onShow(DialogInterface dialog) {

        active = true;
    }

    private void onDialogDismiss(DialogInterface dialog) {

        active = false;
    }

    /**
     * A back press or outside tap cancels and then dismisses, so both handlers run and the flag
     * ends false without any listener call.
     */
    private void onDialogCancel(DialogInterface dialog) {

        active = false;
    }

    public void setListener(Listener listener) {

        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The name is read once, when the dialog is built, and formatted into the message; a later
        // change shows only after the dialog is recreated.
        String gatewayName = PaymentManager.getInstance().getGatewayName();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.dialog_confirmation_title);
        dialogBuilder.setMessage(getString(R.string.dialog_bonus_hint_msg, gatewayName));

        dialogBuilder.setPositiveButton(R.string.app_yes, this::onYesClick);
        dialogBuilder.setNegativeButton(R.string.app_no, this::onNoClick);
        dialogBuilder.setNeutralButton(R.string.app_cancel, this::onCancelClick);

        AlertDialog dialog = dialogBuilder.create();

        dialog.setOnShowListener(this::onShow);
        dialog.setOnDismissListener(this::onDialogDismiss);
        dialog.setOnCancelListener(this::onDialogCancel);

        return dialog;
    }
}
