/*
 * Shows a too-frequent-request message that contains a cached countdown code, and rewrites it once
 * a second while the fragment is resumed. The timer is started in onResume and disposed in
 * onPause, so no ticks reach the view while it is paused. Each tick rebuilds the text from
 * AuthRepository, choosing the call-request or SMS wording by whether auth is disabled, and closes
 * the dialog once the code reads "00:00".
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;
import ru.zenrenix.taxophone.utils.ScreenUtils;

public class FrequentRequestDialog extends BaseDialogFragment {

	private Disposable	timer;

	private TextView	messageView;

	/**
	 * On "00:00" the dialog is dismissed, but a message is still built and returned to the caller.
	 */
	private String buildErrorMessage() {
		String code = AuthRepository.getInstance().getCachedCode();
		if (code.equals("00:00")) {
			getDialog().dismiss();
		}
		if (AuthRepository.getInstance().isAuthDisabled()) {
			return getString(R.string.activity_auth_too_frequent_call_request_error, code);
		} else {
			return getString(R.string.activity_auth_too_frequent_sms_error, code);
		}
	}

	private void setupViews(View rootView) {
		messageView = rootView.findViewById(R.id.message);
		messageView.setText(buildErrorMessage());

		final TextView title = rootView.findViewById(R.id.title);
		title.setText(R.string.dialog_alert_title);

		final Button closeButton = rootView.findViewById(R.id.button1);
		closeButton.setText(R.string.app_error_dialog_btn);
		closeButton.setOnClickListener(this::onCloseClick);
	}

	private void onCloseClick(View view) {
		getDialog().dismiss();
	}

	/**
	 * Skips the update when the view has not been set up yet; the Timed value from the interval is
	 * ignored.
	 */
	private void updateMessage(io.reactivex.schedulers.Timed disposable) throws Exception {
		if (messageView != null) {
			messageView.setText(buildErrorMessage());
		}
	}

	/**
	 * Ticks are moved to the main thread because they touch a TextView; errors go to the logger
	 * instead of reaching the UI.
	 */
	private void startTimer() {
		timer = Flowable
				.interval(1000L, TimeUnit.MILLISECONDS)
				.timeInterval()
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(this::updateMessage, Logger.getInstance()::logException);
	}

	private void stopTimer() {
		if (timer != null && !timer.isDisposed()) {
			timer.dispose();
		}
	}

	/**
	 * For example, on a screen 1080 px wide the dialog becomes 1026 px wide, and its height wraps
	 * the content.
	 */
	private void resizeDialog() {
		final Dialog dialog = getDialog();
		final WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		p.width = (int) (ScreenUtils.getScreenWidth() * 0.95d);
		p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(p);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final LayoutInflater localInflater = LayoutInflater.from(getContext());
		final View rootView = localInflater.inflate(R.layout.dialog_frequent_layout, container, true);
		setupViews(rootView);
		return rootView;
	}

	@Override
	public void onPause() {
		stopTimer();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resizing happens here, once the dialog and its window exist.
		resizeDialog();
		startTimer();
	}
}
