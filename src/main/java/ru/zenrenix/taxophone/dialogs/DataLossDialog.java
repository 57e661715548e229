/*
 * Asks the user to confirm a step that loses entered data. The message joins two string resources,
 * and only the positive button notifies the optional listener.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class DataLossDialog extends BaseDialogFragment {
    private Listener listener;

    private String buildMessage() {
        String notifyMsg = getString(R.string.data_loss_dialog_msg_notify);
        String continueMsg = getString(R.string.data_loss_dialog_msg_continue);
        // Joins the notice and the prompt with one space, in that order; for example "Data will be
        // lost." and "Continue?" give "Data will be lost. Continue?".
        return String.format("%1$s %2$s", notifyMsg, continueMsg);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.data_loss_dialog_title);

        String message = buildMessage();
        builder.setMessage(message);

        builder.setPositiveButton(R.string.activity_taxi_company_select_button, (dialog, which) -> onContinueClick(dialog, which));
        // A null handler makes Cancel simply close the dialog with no callback.
        builder.setNegativeButton(R.string.app_cancel, null);

        return builder.create();
    }

    private void onContinueClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onContinue();
        }
    }

    public interface Listener {
        void onContinue();
    }
}
