/*
 * Fetches a token through PaymentManager.getGpayStatusMessage, stores it with setToken, and only
 * then shows a WebFragment in the agreement container. The progress bar stays until the page
 * reports it has loaded or until either step fails. Both failure paths hide the bar and show a
 * toast but keep the screen open, so the user leaves through back.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.fragments.WebFragment;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class AgreementActivity extends RestartActivity implements WebFragment.WebPageListener {

    /**
     * Assigned in onCreate through loadAgreement before onDestroy can run, which lets onDestroy
     * dispose it without a null check.
     */
    private io.reactivex.disposables.Disposable agreementDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        setupTopBar();
        loadAgreement();
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onTopBarBackClick);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(false);
        topBarView.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
    }

    private void hideProgressBar() {
        findViewById(R.id.agreement_progress).setVisibility(View.GONE);
    }

    private void loadAgreement() {
        agreementDisposable = PaymentManager.getInstance()
                .getGpayStatusMessage()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onAgreementLoaded, this::onLoadError);
    }

    private void onTopBarBackClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a late reply from reaching this activity after it is destroyed.
        agreementDisposable.dispose();
        super.onDestroy();
    }

    /**
     * The token is stored before the fragment is created and attached.
     */
    private void onAgreementLoaded(String token) throws Exception {
        PaymentManager.getInstance().setToken(token);
        showWebFragment();
    }

    /**
     * Unlike AddCardActivity, a failure here does not finish the screen.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
        showErrorToast();
    }

    private void showWebFragment() {
        // A new fragment is created on each successful load rather than reused.
        WebFragment fragment = new WebFragment();
        fragment.attachTo(this);
        replaceFragment(R.id.agreement_container, fragment, false);
    }

    private void showErrorToast() {
        hideProgressBar();
        Toast.makeText(this, R.string.activity_agreement_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPageLoaded() {
        hideProgressBar();
    }

    @Override
    public void onLoadError() {
       showErrorToast();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, AgreementActivity.class);
        context.startActivity(intent);
    }
}
