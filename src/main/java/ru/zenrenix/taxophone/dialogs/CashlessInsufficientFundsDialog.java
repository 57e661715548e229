/*
 * Tells the user that cashless funds are insufficient, putting the current client's name from
 * ClientManager into the message. The OK tap is reported to a Listener as onAcknowledged.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class CashlessInsufficientFundsDialog extends BaseDialogFragment {

    public interface Listener {

        void onAcknowledged();
    }

    private Listener listener;

    /**
     * Formats the client's name into the resource template. When ClientManager has no current
     * client, the method returns an empty string, so the dialog shows only the title and button.
     */
    private String buildMessage() {

        String s = "";
        ClientInfo mCurrentClient = ClientManager.getInstance().getCurrentClient();

        if (mCurrentClient != null) {

            s = String.format(getResources().getString(R.string.cashless_insufficient_funds_msg), mCurrentClient.getName());
        }

        return s;
    }

    private void onOkClick(DialogInterface dialog, int which) {

        if (listener != null) {
            listener.onAcknowledged();
        }
    }

    public void setListener(Listener listener) {

        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // This title resource is the same one UnableToCancelBundleDialog uses.
        dialogBuilder.setTitle(R.string.dialog_about_unable_to_cancel_order_title);
        dialogBuilder.setMessage(buildMessage());

        dialogBuilder.setPositiveButton(R.string.app_error_dialog_btn, this::onOkClick);

        return dialogBuilder.create();
    }
}
