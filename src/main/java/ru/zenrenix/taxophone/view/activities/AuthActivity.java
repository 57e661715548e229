/*
 * Runs sign-in and registration in two steps on one screen. AuthStartFragment reports name, phone,
 * invite code and privacy acceptance into fields. The footer then either calls submitLogin
 * directly or requests an SMS; if the SMS is sent, the screen swaps to AuthEndFragment and the
 * footer sends register with the typed code. A true result from login or register resets order and
 * crew state and restarts from InitialActivity. Back walks from the code step to the phone step,
 * guards changed input with a DataLossDialog, and in auth-required mode shows an unauthorized
 * dialog. Subscriptions sit in one CompositeDisposable cleared in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.auth2.ResendTimer.BlockedAccountException;
import ru.zenrenix.taxophone.auth2.ResendTimer.ServerMaintenanceException;
import ru.zenrenix.taxophone.auth2.ResendTimer.SessionExpiredException;
import ru.zenrenix.taxophone.auth2.ResendTimer.TooManyAttemptsException;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.dialogs.AuthErrorDialog;
import ru.zenrenix.taxophone.dialogs.DataLossDialog;
import ru.zenrenix.taxophone.dialogs.DataLossDialog2;
import ru.zenrenix.taxophone.dialogs.FrequentRequestDialog;
import ru.zenrenix.taxophone.dialogs.UnauthorizedAccessDialog;
import ru.zenrenix.taxophone.fragments.AuthEndFragment;
import ru.zenrenix.taxophone.fragments.AuthStartFragment;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class AuthActivity extends RestartActivity implements
        AuthStartFragment.AuthStartListener,
        AuthEndFragment.Listener,
        DataLossDialog2.DataLossListener {

    private AuthStartFragment phoneFragment;
    private AuthEndFragment codeFragment;
    private String userName = "";
    private String phoneNumber = "";
    private String smsCode = "";
    private String inviteCode = "";
    /**
     * Mirrors whether an invite code was entered, as set in onEmailChanged. It is sent with both
     * register and loginWithCredentials.
     */
    private boolean subscribeFlag = false;
    /**
     * Starts true when a token already exists, as set in onCreate. Otherwise it stays false until
     * onPrivacyChanged reports acceptance.
     */
    private boolean termsAccepted;
    private FooterButtonView footerButton;
    /**
     * Set once the user confirms data loss, so that the repeated onBackPressed passes the
     * unsaved-data check.
     */
    private boolean skipDataLossCheck;
    private TopBarView topBarView;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Set by onCodeSubmitted. In auth-required mode the next back press skips the unauthorized
     * dialog once, and the flag then returns to false.
     */
    private boolean unauthorizedHandled;

    /**
     * Clears the confirmed flag before launching. onAuthResult reads that flag to decide whether
     * AppDataSynchronizer.onLogout runs.
     */
    public static void start(Context context) {
        AuthRepository.getInstance().setConfirmed(false);
        Intent intent = new Intent(context, AuthActivity.class);
        context.startActivity(intent);
    }

    /**
     * Same launch as start, but sets the confirmed flag, so a successful auth skips onLogout.
     */
    public static void startConfirmed(Context context) {
        AuthRepository.getInstance().setConfirmed(true);
        Intent intent = new Intent(context, AuthActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        // footerButton must be found first, because updateFooterEnabled, showPhoneFragment and
        // updateFooterVisibility all use it.
        footerButton = findViewById(R.id.auth_button);
        updateFooterEnabled();
        setupTopBar();
        AuthRepository authRepository = AuthRepository.getInstance();
        // Loaded before showPhoneFragment because updateFooterText compares it with the stored
        // phone.
        phoneNumber = authRepository.getPhone();
        showPhoneFragment();
        if (authRepository.hasToken()) {
            termsAccepted = true;
        }
        updateFooterVisibility();
    }

    /**
     * In debug builds the footer also needs a non-empty name and phone; otherwise only terms
     * acceptance counts. For example, in a debug build with terms accepted and an empty name, the
     * button stays disabled.
     */
    private void updateFooterState() {
        if (AuthRepository.getInstance().isDebugBuild()) {
            boolean isNameEmpty = TextUtils.isEmpty(userName);
            boolean isPhoneEmpty = TextUtils.isEmpty(phoneNumber);
            footerButton.setEnabled(termsAccepted && !isNameEmpty && !isPhoneEmpty);
        } else {
            footerButton.setEnabled(termsAccepted);
        }
    }

    /**
     * This only disables the button when there is no token. With a token the button keeps its
     * layout state until updateFooterState runs.
     */
    private void updateFooterEnabled() {
        if (!AuthRepository.getInstance().hasToken()) {
            footerButton.setEnabled(false);
        }
    }

    /**
     * Hidden only when all three hold: no token, a production repository and an empty invite code.
     * Entering any invite code shows the button.
     */
    private void updateFooterVisibility() {
        AuthRepository authRepository = AuthRepository.getInstance();
        if (!authRepository.hasToken() && authRepository.isProduction() && TextUtils.isEmpty(inviteCode)) {
            footerButton.setVisibility(View.GONE);
        } else {
            footerButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateTopBarTitle() {
        if (topBarView != null) {
            topBarView.setTitle(getString(AuthRepository.getInstance().hasToken() ? R.string.activity_auth_title_after : R.string.activity_auth_title_before));
            topBarView.refreshView();
        }
    }

    /**
     * Both the phone-step input and a non-empty SMS code must pass before register is called. The
     * outcome goes to onAuthResult or onAuthFailed.
     */
    private void submitRegistration() {
        if (!validateInput() || !validateCode()) {
            return;
        }
        setProgress(false);
        io.reactivex.disposables.Disposable disposable = AuthRepository.getInstance()
                .register(phoneNumber, userName, smsCode, inviteCode, subscribeFlag)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onAuthResult, this::onAuthFailed);
        disposables.add(disposable);
    }

    /**
     * Shared by register and login results. A false result shows an error toast and keeps the
     * screen as it is.
     */
    private void onAuthResult(Boolean isSuccess) {
        setProgress(true);
        int messageRes;
        if (isSuccess) {
            messageRes = R.string.activity_auth_success;
            IntegrationManager.getInstance().clearPendingLink();
            AuthRepository authRepository = AuthRepository.getInstance();
            // The current departure address is saved as the pending selection before the app
            // restarts through InitialActivity.
            OrderManager.setPendingSelection(OrderManager.getInstance().getDepartureAddress());
            if (!authRepository.isConfirmed()) {
                AppDataSynchronizer.getInstance().onLogout();
            }
            authRepository.saveMode();
            CrewTypeManager.getInstance().clearSorted();
            InitialActivity.startInitialActivity(this);
            finish();
            // Runs after finish(), and only when no invite code was entered and the repository
            // reports it is locked.
            if (TextUtils.isEmpty(inviteCode) && authRepository.isLocked()) {
                authRepository.resetStorage();
            }
        } else {
            messageRes = R.string.activity_end_auth_error;
        }
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the server message as a toast. When the message equals the 102 error string, back is
     * triggered, which from the code step returns to the phone step. The throwable is logged even
     * when it is null.
     */
    private void onAuthFailed(Throwable throwable) {
        setProgress(true);
        if (throwable != null && throwable.getMessage() != null) {
            String m = throwable.getMessage();
            Toast.makeText(this, m, Toast.LENGTH_LONG).show();
            if (m.equals(getString(R.string.activity_end_auth_error_102))) {
                onBackPressed();
            }
        }
        Logger.getInstance().logException(throwable);
    }

    /**
     * The argument means input enabled. The isAdded checks make sure only the fragment currently
     * attached is touched.
     */
    private void setProgress(boolean enable) {
        if (phoneFragment != null && phoneFragment.isAdded()) {
            phoneFragment.setInputsEnabled(enable);
        }
        if (codeFragment != null && codeFragment.isAdded()) {
            codeFragment.setCodeEnabled(enable);
        }
        footerButton.setInProgress(!enable);
    }

    private boolean validateCode() {
        if (TextUtils.isEmpty(smsCode)) {
            showEmptyCodeError();
            return false;
        }
        return true;
    }

    /**
     * Checks run in order and the first failure wins. An unaccepted privacy box returns false
     * without a toast, and debug builds skip the isPhoneAllowed check. For example, with a
     * non-empty name, a valid phone, privacy accepted, a release build and
     * isPhoneAllowed(inviteCode) false, the invalid-name toast is shown.
     */
    private boolean validateInput() {
        int error;
        if (TextUtils.isEmpty(userName)) {
            error = R.string.activity_auth_empty_name_error;
        } else if (TextUtils.isEmpty(phoneNumber) || !AuthRepository.getInstance().isCodeValid(phoneNumber)) {
            error = R.string.activity_auth_invalid_phone_error;
        } else if (!phoneFragment.isPrivacyAccepted()) {
            return false;
        } else if (AuthRepository.getInstance().isDebugBuild() || AuthRepository.getInstance().isPhoneAllowed(inviteCode)) {
            return true;
        } else {
            error = R.string.activity_auth_invalid_name_error;
        }
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        return false;
    }

    private void showPhoneFragment() {
        AuthRepository authRepository = AuthRepository.getInstance();
        updateFooterText();
        // The listener is set again here because showEndButtonAndCodeFragment replaces it with
        // onFooterClick.
        footerButton.setClickListener((v) -> onFooterClickAuth(authRepository, v));
        if (phoneFragment == null) {
            phoneFragment = new AuthStartFragment();
            phoneFragment.setListener(this);
        }
        replaceFragment(R.id.auth_fragment_container, phoneFragment, false);
    }

    private void updateFooterText() {
        if (footerButton == null) {
            return;
        }
        // Shows the change-profile text only when a token exists and the entered phone equals the
        // stored phone; otherwise it shows the no-SMS text.
        int textResource = AuthRepository.getInstance().hasToken() && phoneNumber.equals(AuthRepository.getInstance().getPhone())
                ? R.string.activity_auth_change_profile_button_text : R.string.activity_auth_title_no_sms;
        footerButton.setText(textResource);
    }

    private void onFooterClick(View view) {
        submitRegistration();
    }

    private void showEndButtonAndCodeFragment() {
        footerButton.setClickListener(this::onFooterClick);
        footerButton.setText(R.string.activity_auth_end_button_text);
        // A new code fragment is built each time, while smsCode keeps its last value until
        // onCodeTyped reports again.
        codeFragment = new AuthEndFragment();
        codeFragment.setListener(this);
        replaceFragment(R.id.auth_fragment_container, codeFragment, false);
    }

    /**
     * Only the phone-step input is validated before confirmCode. A true reply opens the code step,
     * and false shows the SMS error dialog.
     */
    private void requestSms() {
        if (!validateInput()) {
            return;
        }
        setProgress(false);
        io.reactivex.disposables.Disposable disposable = AuthRepository.getInstance()
                .confirmCode(userName, phoneNumber)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onSmsSent, this::onAuthError);
        disposables.add(disposable);
    }

    private void onSmsSent(Boolean isSuccess) throws Exception {
        setProgress(true);
        if (isSuccess) {
            showEndButtonAndCodeFragment();
        } else {
            showSmsErrorDialog();
        }
    }

    /**
     * Maps each typed failure to its dialog or handler; any other error gets the generic SMS error
     * dialog.
     */
    private void onAuthError(Throwable throwable) throws Exception {
        setProgress(true);
        Logger.getInstance().logException(throwable);
        if (throwable instanceof ServerMaintenanceException) {
            showTooFrequentDialog();
        } else if (throwable instanceof TooManyAttemptsException) {
            onTooManyAttempts();
        } else if (throwable instanceof SessionExpiredException) {
            onSessionExpired();
        } else if (throwable instanceof BlockedAccountException) {
            showBlackListDialog();
        } else {
            showSmsErrorDialog();
        }
    }

    protected void showBlackListDialog() {
        DataLossDialog2 dialog = new DataLossDialog2();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "BLACK_LIST_DIALOG_TAG");
    }

    private void showTooFrequentDialog() {
        new FrequentRequestDialog().show(getSupportFragmentManager(), "TOO_FREQUENT_ERROR_DIALOG_TAG");
    }

    private void showUnauthorizedDialog() {
        new UnauthorizedAccessDialog().showSafely(getSupportFragmentManager(), "UNAUTHORIZED_ACCESS_DIALOG_TAG", this);
    }

    private void showSmsErrorDialog() {
        new AuthErrorDialog().show(getSupportFragmentManager(), "SMS_SEND_ERROR_DIALOG_DIALOG_TAG");
    }

    private void onFooterClickAuth(AuthRepository authRepository, View view) {
        // Evaluates as !isUnlocked() || (hasToken() && phone unchanged), so a locked repository
        // always goes through direct login.
        if (!authRepository.isUnlocked() || authRepository.hasToken() && phoneNumber.equals(authRepository.getPhone())) {
            submitLogin();
        } else {
            requestSms();
        }
    }

    private void setupTopBar() {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(view -> onTopBarBackClick(view));
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(true);
        updateTopBarTitle();
        topBarView.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
    }

    private void onTopBarBackClick(View view) {
        onBackPressed();
    }

    private void submitLogin() {
        if (!validateInput()) {
            return;
        }
        setProgress(false);
        io.reactivex.disposables.Disposable disposable = AuthRepository.getInstance()
                .loginWithCredentials(phoneNumber, userName, inviteCode, subscribeFlag)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onAuthResult, this::onLoginError);
        disposables.add(disposable);
    }

    /**
     * A failed direct login falls back to requesting an SMS, and the throwable is neither shown
     * nor logged.
     */
    private void onLoginError(Throwable throwable) throws Exception {
        requestSms();
    }

    private void showEmptyCodeError() {
        Toast.makeText(this, AuthRepository.getInstance().isAuthDisabled() ? R.string.activity_auth_empty_code_call_request_error : R.string.activity_auth_empty_code_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPhoneChanged(String phone) {
        // The value is trimmed, so the comparisons with the stored phone ignore surrounding
        // spaces.
        phoneNumber = phone.trim();
        updateFooterState();
    }

    @Override
    public void onPrivacyChanged(boolean accepted) {
        termsAccepted = accepted;
        updateFooterState();
    }

    @Override
    public void onNameChanged(String name) {
        userName = name.trim();
        updateFooterState();
    }

    @Override
    public void onCodeTyped(String code) {
        smsCode = code;
    }

    @Override
    public void onEmailChanged(String code) {
        // The footer visibility is recomputed because it depends on whether an invite code is
        // present.
        inviteCode = code.trim();
        updateFooterVisibility();
        subscribeFlag = !TextUtils.isEmpty(inviteCode);
    }

    @Override
    public void onCodeCheckRequested() {
        submitRegistration();
    }

    @Override
    public void onCallRequested() {
        // No call is placed when the office phone is null.
        String phone = OfficeInfoRepository.getInstance().getOfficePhone();
        if (phone != null) {
            PhoneUtils.callPhone(this, phone);
        }
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In auth-required mode back always returns to the phone step and keeps the screen open.
        if (AuthRepository.getInstance().isAuthRequired()) {
            showPhoneFragment();
            if (!unauthorizedHandled) {
                showUnauthorizedDialog();
            }
            unauthorizedHandled = false;
            return;
        }
        if (codeFragment != null && codeFragment.isAdded()) {
            showPhoneFragment();
            return;
        }
        // This check comes after the step checks, so it applies only on the phone step.
        if (!skipDataLossCheck && hasUnsavedData()) {
            showDataLossDialog();
            return;
        }
        // Before the screen closes without a token when registration is required, the repository
        // is marked initialized and MainActivity is started.
        if (!AuthRepository.getInstance().hasToken() && AuthRepository.getInstance().isRegistrationRequired()) {
            AuthRepository.getInstance().markInitialized();
            MainActivity.start3(this);
        }
        super.onBackPressed();
    }

    /**
     * Closes the screen directly and bypasses every onBackPressed check.
     */
    @Override
    public void onRetry2() {
        finish();
    }

    @Override
    public void onCodeSubmitted() {
        unauthorizedHandled = true;
    }

    private boolean hasUnsavedData() {
        // The && binds tighter than the ||, so the result is: changed profile and (non-empty name,
        // or a non-empty phone that differs from the formatted stored phone, or a non-empty invite
        // code). For example, with an empty name, a phone equal to the formatted stored phone and
        // no invite code, the result is false.
        return hasChangedProfile() && (!TextUtils.isEmpty(userName) || !TextUtils.isEmpty(phoneNumber)
                && !phoneNumber.trim().equals(AuthRepository.getInstance().getFormattedPhone())
                || !TextUtils.isEmpty(inviteCode));
    }

    /**
     * Compares, with nulls treated as "", the device id with userName, the stored phone with
     * phoneNumber and the current client name with inviteCode. Any mismatch counts as a change.
     */
    private boolean hasChangedProfile() {
        String id = AuthRepository.getInstance().getDeviceId();
        id = id == null ? "" : id;
        String phone = AuthRepository.getInstance().getPhone();
        phone = phone == null ? "" : phone;
        String email = ClientManager.getInstance().getCurrentClientName();
        email = email == null ? "" : email;
        return !id.equals(userName)
                || !phone.equals(phoneNumber)
                || !email.equals(inviteCode);
    }

    private void showDataLossDialog() {
        DataLossDialog dataLossDialog = new DataLossDialog();
        dataLossDialog.setListener(this::onDataLossConfirmed);
        dataLossDialog.showSafely(getSupportFragmentManager(), "DATA_LOSS_DIALOG_TAG", this);
    }

    private void onDataLossConfirmed() {
        // Set before the repeated back press so that the dialog does not open again.
        skipDataLossCheck = true;
        onBackPressed();
    }
}
