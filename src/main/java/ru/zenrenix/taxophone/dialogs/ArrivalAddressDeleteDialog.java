/*
 * Asks the user to confirm removal of one arrival address and, on Yes, passes that address's index
 * to the registered listener. No just closes the dialog, and because it is not cancelable, back
 * presses and outside taps do nothing.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class ArrivalAddressDeleteDialog extends BaseDialogFragment {

	public interface OnDeleteConfirmListener {

		void deleteAt(int index);
	}

	private	OnDeleteConfirmListener	listener;

	/**
	 * Requires setListener to have been called before the user confirms, because listener is used
	 * here without a null check.
	 */
	private void onDeleteConfirmed(int index, DialogInterface dialogInterface, int i) {
		listener.deleteAt(index);
	}

	public void setListener(OnDeleteConfirmListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The index comes from the fragment arguments; if the key is absent, Bundle.getInt yields
		// 0.
		final int index = getArguments().getInt("ARRIVAL_ADDRESS_DELETE_INDEX");
		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_confirmation_title); // заголовок окна
		builder.setMessage(R.string.dialog_arrival_address_delete_msg);
		builder.setPositiveButton(R.string.app_yes, (dialog, which) -> onDeleteConfirmed(index, dialog, which));
		builder.setNegativeButton(R.string.app_no, (dialog, which) -> dialog.dismiss());
		builder.setCancelable(false);
		return builder.create();
	}
}
