/*
 * Shows a fixed alert saying the order bundle is empty, with an OK button that only closes the
 * dialog; the dialog holds no listener and no state.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class EmptyOrdersDialog extends BaseDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_alert_title);
		builder.setMessage(R.string.empty_orders_bundle_dialog_msg);
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
}
