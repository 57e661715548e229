/*
 * Builds a message dialog from a string title, message and button labels, and reports every
 * dismissal to an optional listener. Each button is added only when its label is non-empty and its
 * listener is set. Each button callback simply forwards to its listener, and the checks made at
 * build time keep those calls from reaching a null listener.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class ConfirmMessageDialog extends BaseDialogFragment {

	public interface PositiveClickListener {

		void onClick();
	}

	public interface NegativeClickListener {

		void onClick();
	}
	public interface NeutralClickListener {

		void onClick();
	}

	public interface DismissListener {

		void onClick();
	}

	/**
	 * Texts are plain strings rather than resource ids, so callers resolve them before showing the
	 * dialog.
	 */
	private	String	title;
	private	String	message;
	private	String	positiveText;
	private	String	negativeText;
	private	String	neutralText;

	private	ConfirmMessageDialog.PositiveClickListener	positiveListener;
	private	ConfirmMessageDialog.NegativeClickListener	negativeListener;
	private	ConfirmMessageDialog.NeutralClickListener	neutralListener;
	private	ConfirmMessageDialog.DismissListener	dismissListener;

	/**
	 * Reached only through a button that was added while positiveListener was non-null.
	 */
	private void onPositiveClick(DialogInterface dialog, int which) {
		positiveListener.onClick();
	}

	private void onNegativeClick(DialogInterface dialog, int which) {
		negativeListener.onClick();
	}

	private void onNeutralClick(DialogInterface dialog, int which) {
		neutralListener.onClick();
	}

	public void setDismissListener(ConfirmMessageDialog.DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPositiveText(String positiveText) {
		this.positiveText = positiveText;
	}

	public void setNeutralListener(ConfirmMessageDialog.NeutralClickListener neutralListener) {
		this.neutralListener = neutralListener;
	}

	public void setNeutralText(String neutralText) {
		this.neutralText = neutralText;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		// Both the label and the listener must be present; a null or empty label skips the button
		// even when a listener exists.
		if (!TextUtils.isEmpty(positiveText) && positiveListener != null) {
			builder.setNeutralButton(positiveText, (dialog, which) -> onPositiveClick(dialog, which));
		}
		if (!TextUtils.isEmpty(negativeText) && negativeListener != null) {
			builder.setNegativeButton(negativeText, (dialog, which) -> onNegativeClick(dialog, which));
		}
		if (!TextUtils.isEmpty(neutralText) && neutralListener != null) {
			builder.setPositiveButton(neutralText, (dialog, which) -> onNeutralClick(dialog, which));
		}
		return builder.create();
	}

	/**
	 * Runs after the base handling for each dismissal, so the listener fires whether the dialog
	 * closed by a button, by cancel or programmatically.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onClick();
		}
	}
}
