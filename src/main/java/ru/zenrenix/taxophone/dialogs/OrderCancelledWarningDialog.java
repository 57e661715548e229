/*
 * Warns that an order was cancelled, using a message supplied by the caller or a default string.
 * It reports OK through the Listener's onAcknowledged and then dismisses.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class OrderCancelledWarningDialog extends BaseDialogFragment {

    public interface Listener {

        void onAcknowledged();
    }

    private OrderCancelledWarningDialog.Listener listener;
    /**
     * Starts empty, so the default resource text is shown unless setMessage supplies a non-empty
     * value before onCreateDialog runs.
     */
    private String message = "";

    /**
     * The listener is called only when set; without one the dialog is simply dismissed.
     */
    private void onOkClick(DialogInterface dialog, int which) {

        if (listener != null) {
            listener.onAcknowledged();
        }
        dialog.dismiss();
    }

    public void setListener(Listener listener) {

        this.listener = listener;
    }

    public void setMessage(String message) {

        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(R.string.finish_order_cancelled_warning_title);
        // TextUtils.isEmpty treats both null and an empty string as empty, so setMessage(null)
        // also falls back to the default warning.
        dialogBuilder.setMessage(TextUtils.isEmpty(message)
                ? getString(R.string.finish_order_cancelled_warning_msg)
                : message);

        dialogBuilder.setPositiveButton(R.string.app_ok, this::onOkClick);

        return dialogBuilder.create();
    }
}
