/*
 * Tells the user that the crew's payment type has changed and offers a continue button. When the
 * order manager allows order status actions, it also offers a second button that cancels the
 * order. Both callbacks are optional and null-checked. The built AlertDialog is kept so the cancel
 * button can be hidden later and its state queried. The dialog is not cancelable, so it closes
 * only through its buttons.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class CrewPaymentChangedDialog extends BaseDialogFragment {

	public interface ContinueListener {

		void onClick();
	}

	public interface CancelListener {

		void onClick();
	}

	private CrewPaymentChangedDialog.ContinueListener	continueListener;
	private CrewPaymentChangedDialog.CancelListener	cancelListener;

	private	androidx.appcompat.app.AlertDialog	dialog;

	private void onContinueClick(DialogInterface dialogInterface, int i) {
		if (continueListener != null) {
			continueListener.onClick();
		}
	}

	private void onCancelClick(DialogInterface dialogInterface, int i) {
		if (cancelListener != null) {
			cancelListener.onClick();
		}
	}

	// region getters/setters

	public void hideCancelButton() {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
	}

	public	boolean	isShowing() {
		return	dialog != null && dialog.isShowing();
	}

	public void setContinueListener(CrewPaymentChangedDialog.ContinueListener continueListener) {
		this.continueListener = continueListener;
	}

	public void setCancelListener(CrewPaymentChangedDialog.CancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	// endregion

	// region lifecycle methods

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
		builder.setTitle(R.string.select_crew_status_view_payment_type_changed_title);
		builder.setMessage(R.string.select_crew_status_view_payment_type_changed_msg);
		builder.setNegativeButton(R.string.select_crew_status_view_payment_cache_continue, (dialogInterface, i) -> onContinueClick(dialogInterface, i));
		builder.setCancelable(false);
		dialog = builder.create();
		// The cancel button is added to the created dialog rather than the builder, and only when
		// OrderManager reports at creation time that order status actions are allowed.
		if (OrderManager.getInstance().isOrderStatusAllowed()) {
			final String btnText = getContext().getString(R.string.available_crews_status_cancel_order_dialog_positive_button);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, btnText, (dialogInterface, i) -> onCancelClick(dialogInterface, i));
		}
		return dialog;
	}

	// endregion
}
