/*
 * Shows a one-button alert that reports an authorization failure; it keeps no state and tells no
 * caller about the click.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class AuthErrorDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.dialog_alert_title);
        b.setMessage(R.string.activity_start_auth_error);
        // A null click listener means the button only closes the dialog.
        b.setPositiveButton(R.string.app_error_dialog_btn, null);
        return b.create();
    }

}
