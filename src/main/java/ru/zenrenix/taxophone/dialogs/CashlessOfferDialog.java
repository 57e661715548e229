/*
 * Asks the user whether the order should be placed as cashless, with the wording chosen by the
 * current client's type, and reports Yes or No to a CashlessOfferListener. The inherited active
 * flag is true from the moment the dialog is shown until a button, a dismissal or a cancellation
 * clears it. Each button calls onConfirm before its own callback.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;

/**
 * Диалог, оповещающий что заказ можно оформить как безналичный
 */
public class CashlessOfferDialog extends CancelableDialog {
    private CashlessOfferListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_confirmation_title);
        builder.setMessage(buildMessage(ClientManager.getInstance().getCurrentClient()));
        builder.setPositiveButton(R.string.app_yes, this::onYesClick);
        builder.setNegativeButton(R.string.app_no, this::onNoClick);
        Dialog dialog = builder.create();
        dialog.setOnShowListener(this::onShown);
        dialog.setOnDismissListener(this::onDialogDismissed);
        dialog.setOnCancelListener(this::onCancelled);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied to the created dialog in onResume, so back presses and outside taps cannot close
        // it; the user has to pick Yes or No.
        getDialog().setCancelable(false);
    }

    public void setListener(CashlessOfferListener listener) {
        this.listener = listener;
    }

    /**
     * Entity clients get the entity message and every other client type gets the individual one,
     * with the client's name formatted in. When there is no current client the message is null and
     * the alert shows no message text.
     */
    private String buildMessage(ClientInfo currentClient) {
        String message = null;
        if (currentClient != null) {
            String clientName = currentClient.getName();
            if (currentClient.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
                message = String.format(getString(R.string.dialog_cashless_offer_entity_msg), clientName);
            } else {
                message = String.format(getString(R.string.dialog_cashless_offer_individual_msg), clientName);
            }
        }
        return message;
    }

    private void onYesClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
            listener.onYes2();
        }

        active = false;
    }

    private void onNoClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
            listener.onNo();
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

    public interface CashlessOfferListener {
        void onNo();

        void onConfirm();

        void onYes2();
    }

}
