/*
 * Shows a fixed notice that the special transport bundle cannot be cancelled, with a platform OK
 * button that only closes it.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class UnableToCancelBundleDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(R.string.dialog_about_unable_to_cancel_order_title);
        dialogBuilder.setMessage(R.string.special_transport_close_unable_to_cancel_bundle_msg);

        // There is no click handler and no listener, so nothing else is told when the user closes
        // this dialog.
        dialogBuilder.setPositiveButton(android.R.string.ok, null);

        return dialogBuilder.create();
    }
}
