/*
 * Builds an error dialog with a fixed title and message whose buttons depend on whether an office
 * phone number is known. With a phone, a neutral button retries and a positive button asks the
 * listener to place a call. Without a phone, a single negative button retries. During
 * onCreateDialog the private setters store the labels in fields, which are then read back when the
 * buttons are added.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class DataLossDialog2 extends BaseDialogFragment {

	public interface DataLossListener {

		void onRetry2();

		void onCallRequested();
	}

	private	String	callButtonText;
	private	String	thirdButtonText;
	private	String	message;
	private	String	title;
	private DataLossListener    listener;

	// region listeners

	private void onFirstButtonClick(DialogInterface dialog, int which) {
		if (listener != null) {
			listener.onRetry2();
		}
	}

	private void onSecondButtonClick(DialogInterface dialog, int which) {
		if (listener != null) {
			listener.onRetry2();
		}
	}

	/**
	 * hasPhones is captured when the dialog is built, so a phone number that appears later does
	 * not enable the call.
	 */
	private void onThirdButtonClick(boolean hasPhones, DialogInterface dialog, int which) {
		if (listener != null && hasPhones) {
			listener.onCallRequested();
		}
	}

	// endregion

	// region getters

	private boolean hasPhoneNumbers() {
		return OfficeInfoRepository.getInstance().getOfficePhone() != null
				&& !OfficeInfoRepository.getInstance().getOfficePhone().isEmpty();
	}

	// endregion

	// region getters/setters

	private void setThirdButtonText(String thirdButtonText) {
		this.thirdButtonText = thirdButtonText;
	}

	private void setCallButtonText(String callButtonText) {
		this.callButtonText = callButtonText;
	}

	private void setMessage(String message) {
		this.message = message;
	}

	private void setTitle(String title) {
		this.title = title;
	}

	public void setListener(DataLossListener listener) {
		this.listener = listener;
	}

	// endregion

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

		setTitle(getString(R.string.data_loss_dialog_title));
		setMessage(getString(R.string.blacklist_msg));

		builder.setTitle(title);
		builder.setMessage(message);

		final boolean hasPhones = hasPhoneNumbers();
		setCallButtonText(getString(R.string.app_error_dialog_btn));
		if (hasPhones) {
			setThirdButtonText(getString(R.string.call_and_exit_dialog_call_btn));
		}
		// callButtonText was just set from a resource, so this branch runs unless that string is
		// empty; hasPhones decides which slot the retry button takes.
		if (!TextUtils.isEmpty(callButtonText)) {
			final String text = callButtonText;
			if (hasPhones) {
				builder.setNeutralButton(text, (dialog, which) -> onFirstButtonClick(dialog, which));
			} else {
				builder.setNegativeButton(text, (dialog, which) -> onSecondButtonClick(dialog, which));
			}
		}
		// Without phones, thirdButtonText is still null here, because only the hasPhones branch
		// assigns it.
		builder.setPositiveButton(thirdButtonText, (dialog, which) -> onThirdButtonClick(hasPhones, dialog, which));
		return builder.create();
	}
}
