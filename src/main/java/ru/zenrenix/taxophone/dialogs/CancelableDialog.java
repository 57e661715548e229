/*
 * Base dialog that tracks an active flag; it only clears the flag on cancel, so subclasses must
 * set it to true themselves.
 */
package ru.zenrenix.taxophone.dialogs;

import android.content.DialogInterface;

import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public	class	CancelableDialog	extends BaseDialogFragment {

	protected	boolean	active;

	// region getters/setters

	public	boolean	isActive() {
		return	active;
	}

	// endregion

	@Override
	public void onCancel(DialogInterface dialog) {
		active = false;
		super.onCancel(dialog);
	}
}
