/*
 * Tells the user the service cannot be used right now and offers one button that asks the Listener
 * to retry.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class ServiceUnavailableDialog extends BaseDialogFragment {

    private Listener listener;

    private void onConfirmClick(DialogInterface d, int b) {
        if (listener != null) {
            // With no listener set the button just closes the dialog; a back press or outside
            // touch cancels without any retry call.
            listener.onServiceRetry();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_about_unable_to_cancel_order_title);
        builder.setMessage(R.string.select_crew_activity_launch_type_error_dialog_msg);
        builder.setPositiveButton(R.string.error_dialog_service_temporarily_unavailable_msg, (d, b) -> {
            ServiceUnavailableDialog.this.onConfirmClick(d, b);
        });
        return builder.create();
    }

    public interface Listener {

        void onServiceRetry();

    }

}
