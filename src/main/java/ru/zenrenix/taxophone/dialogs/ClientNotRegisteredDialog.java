/*
 * Alert shown when the client is not registered. Its single button asks the host to retry through
 * the Listener interface. The listener is looked up each time the dialog is created, which ties it
 * to the current parent fragment or activity rather than to a reference passed in from outside.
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

public class ClientNotRegisteredDialog extends BaseDialogFragment {
    /**
     * Taken from the parent fragment or the host activity when the dialog is created; a null value
     * skips the callback.
     */
    private Listener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A parent fragment that implements Listener takes priority over the host activity.
        if (getParentFragment() instanceof Listener) {
            listener = (Listener) getParentFragment();
        } else if (getActivity() instanceof Listener) {
            listener = (Listener) getActivity();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_alert_title);
        builder.setMessage(R.string.activity_start_client_not_registered_error);
        builder.setPositiveButton(R.string.app_error_dialog_btn, (dialog, which) -> onPositiveClick(dialog, which));

        return builder.create();
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        if (listener != null) {
            // Invoked from the only button, so retrying is the sole action the dialog offers.
            listener.onRetry2();
        }
    }

    public interface Listener {
        void onRetry2();
    }
}
