/*
 * Shows a notice with a fixed title and a message taken from a resource id the caller sets, with
 * one OK button whose null listener means it only closes the dialog.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class CannotCancelOrderDialog extends BaseDialogFragment {

	private	int	messageResId;

	/**
	 * Must be called before the dialog is created; the field defaults to 0 and is read only in
	 * onCreateDialog.
	 */
	public void setMessageResId(int messageResId) {
		this.messageResId = messageResId;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_about_unable_to_cancel_order_title);
		builder.setMessage(messageResId);
		builder.setNegativeButton(android.R.string.ok, null);
		return builder.create();
	}
}
