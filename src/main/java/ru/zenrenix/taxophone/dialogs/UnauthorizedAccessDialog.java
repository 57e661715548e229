/*
 * Shows a fixed alert saying that access is forbidden for an unauthorized user, with one button
 * whose null listener means pressing it only closes the dialog.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class UnauthorizedAccessDialog extends BaseDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_alert_title);
		builder.setMessage(R.string.activity_auth_unauthorized_access_forbidden_msg);
		builder.setNegativeButton(R.string.app_error_dialog_btn, null);
		return builder.create();
	}
}
