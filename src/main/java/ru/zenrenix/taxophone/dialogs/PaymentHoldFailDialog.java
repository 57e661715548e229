/*
 * Shows an untitled notice that a payment hold failed, with a single OK button that only closes it
 * and notifies no listener.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class PaymentHoldFailDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(R.string.payment_hold_fail_msg);
        // OK sits in the negative slot with no handler, so tapping it just dismisses the dialog.
        dialogBuilder.setNegativeButton(R.string.app_ok, null);
        return dialogBuilder.create();
    }
}
