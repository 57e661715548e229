/*
 * Shows a one-button confirmation that cannot be cancelled; its title, message and button label
 * are resource ids supplied through setters before the dialog is built. Pressing the button
 * notifies the listener if one is set. The built AlertDialog is kept so callers can ask whether it
 * is showing.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public	class	ConfirmActionDialog	extends BaseDialogFragment {

	public interface ConfirmListener {

		void onConfirm();
	}

	private int messageResId;
	private int titleResId;
	private int buttonResId;
	private	ConfirmActionDialog.ConfirmListener	listener;

	private	androidx.appcompat.app.AlertDialog	dialog;

	/**
	 * A null listener is tolerated; the button still closes the dialog through AlertDialog's
	 * default behaviour.
	 */
	private void onButtonClick(DialogInterface dialogInterface, int i) {
		if (listener != null) {
			listener.onConfirm();
		}
	}

	// region getters/setters

	public	boolean	isShowing() {
		return	dialog.isShowing();
	}

	public void setMessageResId(int messageResId) {
		this.messageResId = messageResId;
	}

	public void setListener(ConfirmActionDialog.ConfirmListener listener) {
		this.listener = listener;
	}

	public void setButtonResId(int buttonResId) {
		this.buttonResId = buttonResId;
	}

	public void setTitleResId(int titleResId) {
		this.titleResId = titleResId;
	}

	// endregion

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
		builder.setTitle(titleResId);
		builder.setMessage(messageResId);
		builder.setPositiveButton(buttonResId, (dialogInterface, i) -> onButtonClick(dialogInterface, i));
		builder.setCancelable(false);
		dialog = builder.create();
		return dialog;
	}
}
