/*
 * Singleton that runs sign-in, registration and SMS code confirmation through AuthRequester, and
 * answers state and configuration checks from AuthConfig and AuthPrefs. Each network step is a
 * Single whose callable reduces the phone to digits with encode before it calls api, so the
 * request runs on whatever scheduler the caller subscribes on. Requests return integer codes where
 * 0 means success. Other codes become errors through api.throwOnErrorCode or getErrorMessage. The
 * isLoggedIn, isConfirmed and initialized flags exist only in memory, while the token, phone and
 * user name are read from AuthPrefs on every call.
 */
package ru.zenrenix.taxophone.auth;

import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.auth2.AuthRequester;
import ru.zenrenix.taxophone.auth2.PhoneFormatter;
import ru.zenrenix.taxophone.auth2.ResendTimer;
import ru.zenrenix.taxophone.auth.storage.AuthConfig;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.news.NewsManager;
import ru.zenrenix.taxophone.core.push.PushMessageHandler;

public class AuthRepository {

    private static AuthRepository instance;

    private boolean initialized;
    /**
     * Set to true by onLoggedIn and checkRegisterResponse, and otherwise only changed through
     * setLoggedIn.
     */
    private boolean isLoggedIn;
    private boolean isConfirmed;
    private CompositeDisposable disposables = new CompositeDisposable();
    // Сабжект, который бродкастит успешное завершение процесса авторизации
    private io.reactivex.subjects.BehaviorSubject completionSubject = io.reactivex.subjects.BehaviorSubject.create();
    private AuthRequester api = new AuthRequester();
    /**
     * confirmCode refuses to send while this timer reports waiting, handleCodeResponse records
     * each accepted SMS in it, and getCachedCode formats its remaining time.
     */
    private ResendTimer cache = new ResendTimer();
    private PhoneFormatter encoder = new PhoneFormatter();

    public static AuthRepository getInstance() {
        // The second null check inside the lock stops a thread that was waiting for the lock from
        // creating another instance after the first thread has set one.
        if (instance == null) {
            synchronized (AuthRepository.class) {
                if (instance == null) {
                    instance = new AuthRepository();
                }
            }
        }
        return instance;
    }

    private AuthRepository() {

    }


    public boolean isLoggedIn() { return isLoggedIn; }

    public boolean isConfirmed() { return isConfirmed; }

    /**
     * True when the privacy policy version stored in AuthPrefs differs from AuthConfig's current
     * one. saveMode writes the current value into the prefs.
     */
    public boolean isModeChanged() {
        return AuthPrefs.getPrivacyPolicyVersion() != AuthRepository.this.getSavedMode();
    }

    public boolean isAuthRequired() {
        return !hasToken() && AuthConfig.isMandatoryRegistration();
    }

    public boolean isAuthDisabled() {
        return AuthConfig.isCallForAuthCode();
    }

    public boolean isSessionExpired() {
        return hasToken() && AuthConfig.isEmailRequiredAndMissing();
    }

    public boolean isPhoneAllowed(String phone) { return AuthConfig.isEmailAcceptable(phone); }

    public boolean isPinRequired() { return hasToken() && AuthConfig.isPhoneRequiredAndMissing(); }

    public boolean isUnlocked() {
        return !AuthConfig.isFastAuthDisabled();
    }

    /**
     * Called inside login's callable. It reduces the number to digits and asks api.verifyCode, and
     * the Boolean it returns picks onAuthChecked's branch.
     */
    private Boolean authenticate(String cardNumber) throws Exception {
        String encoded = AuthRepository.this.encode(cardNumber);
        return api.verifyCode(encoded);
    }

    public Single<Boolean> login() {
        Logger.getInstance().debugWithTag(AuthRepository.class, "LOADING", "I started");
        // This is read when login() is called, not when the Single is subscribed, so a phone saved
        // in between is not used.
        String version = AuthPrefs.getPhoneNumber();
        return Single.fromCallable(() -> authenticate(version))
            .flatMap(AuthRepository.this::onAuthChecked);
    }

    /**
     * False hands the flow to loginWithStoredCredentials, whose result becomes login's result.
     * True completes completionSubject and emits true without a second request.
     */
    private SingleSource onAuthChecked(Boolean success) throws Exception {
            if (!success) {
                return loginWithStoredCredentials();
            } else {
                completionSubject.onComplete();
                return Single.just(true);
            }
        }

        /**
         * clear disposes the tracked subscriptions but keeps the container usable, unlike dispose.
         */
        public void disposeAll() {
            disposables.clear();
        }

        /**
         * If the subject is already completed, this call has no effect. Call resetSubject first to
         * get a subject that can signal again.
         */
        public void completeAuth() {
            if (completionSubject == null) {
                completionSubject = io.reactivex.subjects.BehaviorSubject.create();
            }
            completionSubject.onComplete();
        }

        private Single<Boolean> loginWithStoredCredentials() {
            return loginWithCredentials(getPhone(), getDeviceId(), null, true);
        }

        /**
         * Sends the phone digits, user name and email through api.register. checkLoginResponse
         * turns the integer code into a Boolean or an error, and onLoggedIn then records the
         * sign-in.
         */
        public Single<Boolean> loginWithCredentials(String cardNumber, String username, String email, boolean goToCompanyMenu) {
            return Single.fromCallable(() -> {
                String encoded = AuthRepository.this.encode(cardNumber);
                return api.register(encoded, username, email, goToCompanyMenu);
            })
                .map(AuthRepository.this::checkLoginResponse)
                .doOnSuccess(AuthRepository.this::onLoggedIn);
        }

        public void resetStorage() {
            AuthPrefs.clearEmailAlert();
        }

        /**
         * throwOnErrorCode runs first, so any code it rejects fails the Single. Any code it lets
         * through maps to true only when it is 0.
         */
        private Boolean checkLoginResponse(Integer response) throws Exception {
            api.throwOnErrorCode(response);
            boolean success = response == 0;
            return success;
        }

        /**
         * Runs on every successful emission, whatever the Boolean's value. It calls
         * saveCurrentVersion and clearFcmToken, then sets isLoggedIn.
         */
        private void onLoggedIn(Boolean success) throws Exception {
            NewsManager.getInstance().saveCurrentVersion();
            PushMessageHandler.getInstance().clearFcmToken();
            AuthRepository.this.setLoggedIn(true);
        }

        /**
         * Follows the same pattern as loginWithCredentials but goes through api.login with a pin.
         * The logged-in flag is set inside checkRegisterResponse, so the side effects below run
         * only after a 0 code.
         */
        public Single<Boolean> register(String cardNumber, String username, String email, String pin, boolean goToCompanyMenu) {
            return Single.fromCallable(() -> {
                String encoded = AuthRepository.this.encode(cardNumber);
                return api.login(encoded, username, email, pin, goToCompanyMenu);
            }).map(AuthRepository.this::checkRegisterResponse)
                .doOnSuccess(success -> {
                    NewsManager.getInstance().saveCurrentVersion();
                    PushMessageHandler.getInstance().clearFcmToken();
                });
        }

        /**
         * Any non-zero code fails the Single with an IOException that carries the localised text
         * from getErrorMessage. For example, 101 yields activity_end_auth_error_101, and 0 sets
         * isLoggedIn and yields true.
         */
        private Boolean checkRegisterResponse(Integer response) throws Exception {
            if (response != 0) {
                throw new IOException(getErrorMessage(response));
            } else {
                AuthRepository.this.setLoggedIn(true);
                return true;
            }
        }

        public void clearUserData() {
            AuthPrefs.saveEmailAlertVersion();
        }

        public void markInitialized() { initialized = true; }

        public String getToken() {
            return AuthPrefs.getAuthToken();
        }

        public void setLoggedIn(boolean loggedIn) { isLoggedIn = loggedIn; }

        public io.reactivex.subjects.BehaviorSubject getCompletionSubject() {
            return completionSubject;
        }

        public void setConfirmed(boolean confirmed) { isConfirmed = confirmed; }

        private Integer requestConfirmation(String code, String phone) throws Exception {
            String encoded = AuthRepository.this.encode(phone);
            return api.confirmPhone(encoded, code);
        }

        /**
         * Checks the resend timer before any request. While it reports waiting, the Single fails
         * with ServerMaintenanceException and confirmPhone is not called.
         */
        public Single<Boolean> confirmCode(String code, String phone) {
            return cache.isWaitingForResend()
                .flatMap(skip -> {
                    if (skip) throw new ResendTimer.ServerMaintenanceException();
                    return Single.fromCallable(() -> AuthRepository.this.requestConfirmation(code, phone));
                })
                .map(this::handleCodeResponse);
        }

        /**
         * Later completions go to the new subject. Anyone who kept the old one from
         * getCompletionSubject is not told about them.
         */
        public void resetSubject() {
            completionSubject = io.reactivex.subjects.BehaviorSubject.create();
        }

        /**
         * A 0 code is recorded in the resend timer before the error check. Other codes go through
         * throwOnErrorCode, and the result is true only for 0.
         */
        private Boolean handleCodeResponse(Integer response) throws Exception {
            if (response.equals(0)) {
                cache.markSmsRequested();
            }
            api.throwOnErrorCode(response);
            boolean success = response.equals(0);
            return success;
        }

        /**
         * Counts how many more digits the input needs to fill the saved mask: the digits and
         * hashSign characters in the mask, minus the digits in the input. For example, a mask with
         * 11 such characters and the input "7912345" (7 digits) gives 4. An input at least as long
         * as the mask gives 0.
         */
        public int getDigitsDifference(String cardNumber) {
            String savedNumber = getSavedPhone();
            String hash = PhoneFormatter.hashSign.toString();
            if (TextUtils.isEmpty(savedNumber) || TextUtils.isEmpty(hash)) {
                return 0;
            }
            // hashSign's text is placed inside a regex character class, so each of its characters
            // counts as a slot.
            int maskSize = savedNumber.replaceAll("[^0-9" + hash + "]", "").length();
            int inputSize = cardNumber.replaceAll("[^0-9]", "").length();
            if (maskSize > inputSize) {
                return maskSize - inputSize;
            }
            return 0;
        }

        public boolean isCodeValid(String code) {
            return AuthConfig.matchesPhone(code);
        }

        public String encode(String cardNumber) {
            return this.encoder.keepDigits(cardNumber);
        }

        private int getSavedMode() {
            return AuthConfig.getPrivacyPolicyVersion();
        }

        /**
         * Starts from the generic auth error text and overrides it for codes 100 to 103. Code 100
         * maps to the network error dialog text, and any other code, such as 104, keeps the
         * generic text.
         */
        private String getErrorMessage(int errorCode) {
            String message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error);
            switch (errorCode) {
                case 101: {
                    message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_101);
                    break;
                }
                case 100: {
                    message = TaxophoneApplication.instance().getString(R.string.dialog_network_error_msg);
                    break;
                }
                case 102: {
                    message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_102);
                    break;
                }
                case 103: {
                    message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_103);
                    break;
                }
            }
            return message;
        }

        public void saveMode() {
            AuthPrefs.setPrivacyPolicyVersion(getSavedMode());
        }

        public String getSavedPhone() {
            return AuthConfig.getPhoneMask();
        }

        public String getPhone() {
            return AuthPrefs.getPhoneNumber();
        }

        public String getFormattedPhone() {
            return this.encoder.trimAfterParen(getSavedPhone());
        }

        public String buildAuthHeader(String cardNumber) {
            return this.encoder.lastDigits(AuthRepository.this.encode(cardNumber));
        }

        public String getDeviceId() {
            return AuthPrefs.getUserName();
        }

        public String getCachedCode() {
            return cache.formatRemainingTime();
        }

        /**
         * TextUtils.isEmpty treats a null token the same as an empty one.
         */
        public boolean hasToken() {
            return !TextUtils.isEmpty(getToken());
        }

        public boolean isDebugBuild() { return AuthConfig.isEmailCheckOff(); }

        public boolean isTestServer() { return AuthConfig.isEmailCheckStrict(); }

        public boolean isProduction() { return AuthConfig.isEmailCheckOptional(); }

        public boolean isInitialized() { return initialized; }

        public boolean isRegistrationRequired() {
            return !hasToken() && AuthConfig.isForcedRegistration();
        }

        public boolean isLocked() {
            return AuthPrefs.isAppVersionNewer();
        }
    
    // Set when the user picked another client type, so the next sign-in sends it.
    private boolean clientTypeChanged;

    public void setClientTypeChanged(boolean clientTypeChanged) {
        this.clientTypeChanged = clientTypeChanged;
    }

    /**
     * From here down, methods only delegate to the members above under other names.
     */
    public boolean isAuthorized() {
        return isLoggedIn();
    }

    public String getPhoneNumber() {
        return getPhone();
    }

    public boolean isPhoneValid(String phone) {
        return isCodeValid(phone);
    }

    public boolean isValidPhoneNumber(String phone) {
        return isCodeValid(phone);
    }

    /**
     * The fixed start of the phone mask, before its first digit slot.
     */
    public String getPhonePrefix() {
        return getFormattedPhone();
    }

    public String cleanPhone(String phone) {
        return encode(phone);
    }

    public String formatPhone(String phone) {
        return buildAuthHeader(phone);
    }
}
