/*
 * Hosts a web fragment for payment authorization under a top bar with a progress view that is
 * hidden on page load or error. Leaving by back, the top bar or the footer button all go through
 * onBackPressed, which always returns RESULT_OK to the caller.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.WebFragment;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class PaymentAuthActivity extends RestartActivity implements WebFragment.WebPageListener {


	/**
	 * Callers match the result in onActivityResult using request code 525.
	 */
	public static void launchForResult(Activity activity) {
		Intent intent = new Intent(activity, PaymentAuthActivity.class);
		activity.startActivityForResult(intent, 525);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_auth);
		setupTopBar();
		setupFooterButton();
		showPaymentAuthFragment();
	}

	private void setupTopBar() {
		TopBarView topBar = findViewById(R.id.top_bar_view);
		topBar.setClickListener(this::onTopBarClicked);
		topBar.setBackButtonState(true, false);
		topBar.setShouldShowTitle(false);
		topBar.setBackgroundType(ThemeColor.SECONDARY_ACCENT);

	}

	private void setupFooterButton() {
		FooterButtonView button = new FooterButtonView(this);
		button.setText(R.string.app_ok);
		button.setClickListener(this::onFooterClicked);
	}

	private void showPaymentAuthFragment() {
		WebFragment paymentAuth = new WebFragment();
		// The fragment gets this activity as its WebPageListener, so page load and error callbacks
		// arrive here.
		paymentAuth.attachTo(this);
		replaceFragment(R.id.payment_auth_container, paymentAuth, false);
	}

	@Override
	public void onPageLoaded() {
		hideProgress();
	}

	@Override
	public void onLoadError() {
		showError();
	}

	private void hideProgress() {
		findViewById(R.id.payment_auth_progress).setVisibility(View.GONE);
	}

	/**
	 * Hides the progress view before the long error toast; the screen stays open.
	 */
	private void showError() {
		hideProgress();
		Toast.makeText(this, R.string.activity_payment_auth_error, Toast.LENGTH_LONG).show();
	}

	private void onFooterClicked(View v) {
		onBackPressed();
	}

	private void onTopBarClicked(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// The result is RESULT_OK with an empty intent however the screen is left, including after
		// a load error.
		Intent data = new Intent();
		setResult(RESULT_OK, data);
		finish();
	}
}
