/*
 * Tells the user that email informing is available. The positive button passes acceptance to an
 * optional listener, and the negative button only closes the dialog.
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

public class EmailInformingDialog extends BaseDialogFragment {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.email_informing_available_dialog_msg);
        builder.setPositiveButton(R.string.email_informing_available_dialog_positive, (dialog, which) -> onPositiveClick(dialog, which));
        // With no handler, the negative button just closes the dialog without telling the
        // listener.
        builder.setNegativeButton(R.string.email_informing_available_dialog_negative, null);

        return builder.create();
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onPositive2();
        }
    }

    public interface Listener {
        void onPositive2();
    }
}
