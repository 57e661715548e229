/*
 * Alert shown when an order cannot be cancelled, with a single button that reports closing through
 * an optional listener. The listener has to be set with setListener before the button is pressed,
 * or the press only closes the dialog.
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

public class CancelOrderErrorDialog extends BaseDialogFragment {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_about_unable_to_cancel_order_title);
        builder.setMessage(R.string.special_transport_not_available_dialog_msg);

        // The AlertDialog closes itself after this click, so the handler only notifies the
        // listener.
        builder.setPositiveButton(R.string.app_error_dialog_btn, (dialog, which) -> onPositiveClick(dialog, which));

        return builder.create();
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClose();
        }
    }

    public interface Listener {
        void onClose();
    }
}
