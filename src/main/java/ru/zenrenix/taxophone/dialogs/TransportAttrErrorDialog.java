/*
 * Shows an error dialog for a transport attribute problem, with a retry button and a close button,
 * using the caller's message or a default error text. The inherited active flag is true only while
 * the dialog is shown: the show listener sets it, and retry, close, dismiss and cancel clear it.
 * Retry calls the optional callback before clearing the flag.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;

public	class	TransportAttrErrorDialog	extends CancelableDialog {

	public interface RetryListener {

		void onRetry();
	}

	private	TransportAttrErrorDialog.RetryListener	callback;
	private	String	message;

	// region getters

	private	String	getMessageText() {
		// Null and empty messages both fall back to the default resource text.
		if (message == null || message.isEmpty()) {
			return getString(R.string.sp_transport_attr_default_error_msg);
		}
		return message;
	}

	// endregion

	// region listeners

	private void onPositiveClick(DialogInterface dialogInterface, int i) {
		if (callback != null) {
			callback.onRetry();
		}
		active = false;
	}

	private void onNegativeClick(DialogInterface dialogInterface, int i) {
		// The flag is cleared before dismissing, so it is already false when the dismiss listener
		// runs.
		active = false;
		dialogInterface.dismiss();
	}

	private void onShow(DialogInterface dialogInterface) {
		active = true;
	}

	private void onDialogDismiss(DialogInterface dialogInterface) {
		active = false;
	}

	private void onCancel3(DialogInterface dialogInterface) {
		active = false;
	}

	// endregion

	// region getters/setters

	public void setMessage(String message) {
		this.message = message;
	}

	public void setCallback(TransportAttrErrorDialog.RetryListener callback) {
		this.callback = callback;
	}

	// endregion

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_about_unable_to_cancel_order_title);
		builder.setMessage(getMessageText());
		builder.setPositiveButton(R.string.sp_transport_attr_error_pos_btn, (dialogInterface, i) -> onPositiveClick(dialogInterface, i));
		builder.setNegativeButton(R.string.app_error_dialog_btn, (dialogInterface, i) -> onNegativeClick(dialogInterface, i));
		final Dialog dialog = builder.create();
		// Attaching these to the built dialog makes each way it closes reset active.
		dialog.setOnShowListener((dialogInterface) -> onShow(dialogInterface));
		dialog.setOnDismissListener((dialogInterface) -> onDialogDismiss(dialogInterface));
		dialog.setOnCancelListener((dialogInterface) -> onCancel3(dialogInterface));
		return dialog;
	}
}
