/*
 * Shows a one-button alert with a message from the caller, or a default create-order error text
 * when none is given. It keeps the inherited active flag true while the alert is on screen. The
 * show listener sets the flag, and OK, dismiss and cancel clear it; OK first calls the optional
 * confirm callback.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;

public	class	SingleMessageDialog	extends CancelableDialog {

	public interface ConfirmListener {

		void onConfirm();
	}

	private SingleMessageDialog.ConfirmListener	callback;
	private	String	message;

	// region getters

	private	String	getMessageText() {
		// Null and empty messages both fall back to the default resource string.
		if (message == null || message.isEmpty()) {
			return getString(R.string.available_crews_status_create_order_error_message);
		}
		return message;
	}

	// endregion

	// region listeners

	private void onOkClick(DialogInterface dialogInterface, int i) {
		// The callback runs before active is cleared, so at that point it still sees the dialog as
		// active.
		if (callback != null) {
			callback.onConfirm();
		}
		active = false;
	}

	private void onShow(DialogInterface dialogInterface) {
		active = true;
	}

	private void onDialogDismiss(DialogInterface dialogInterface) {
		active = false;
	}

	private void onCancel2(DialogInterface dialogInterface) {
		active = false;
	}

	// endregion

	// region getters/setters

	public void setCallback(SingleMessageDialog.ConfirmListener callback) {
		this.callback = callback;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	// endregion

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_alert_title);
		builder.setMessage(getMessageText());
		builder.setPositiveButton(R.string.app_error_dialog_btn, (dialogInterface, i) -> onOkClick(dialogInterface, i));
		final Dialog dialog = builder.create();
		// These listeners on the created dialog are what keep active in step with whether the
		// dialog is shown.
		dialog.setOnShowListener((dialogInterface) -> onShow(dialogInterface));
		dialog.setOnDismissListener((dialogInterface) -> onDialogDismiss(dialogInterface));
		dialog.setOnCancelListener((dialogInterface) -> onCancel2(dialogInterface));
		return dialog;
	}
}
