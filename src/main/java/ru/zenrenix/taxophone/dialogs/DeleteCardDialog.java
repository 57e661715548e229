/*
 * Asks the user to confirm deleting a card; Yes calls DeleteCardListener.onCardDeleteConfirmed,
 * and No only dismisses the dialog. The builder is made non-cancelable, so back presses and
 * outside taps do not close it.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class DeleteCardDialog extends BaseDialogs.BaseDialogFragment {
    private DeleteCardListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_confirmation_title);
        builder.setMessage(R.string.dialog_card_delete_msg);
        builder.setPositiveButton(R.string.app_yes, this::onConfirmClick);
        builder.setNegativeButton(R.string.app_no, (dialog, id) -> dialog.dismiss());
        builder.setCancelable(false);
        return builder.create();
    }

    public void setListener(DeleteCardListener listener) {
        this.listener = listener;
    }

    private void onConfirmClick(DialogInterface dialog, int id) {
        // The listener is called without a null check, so setListener has to be called before the
        // dialog is shown.
        listener.onCardDeleteConfirmed();
    }

    public interface DeleteCardListener {
        void onCardDeleteConfirmed();
    }
}
