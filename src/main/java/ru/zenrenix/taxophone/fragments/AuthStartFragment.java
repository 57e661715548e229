/*
 * Shows the first sign-in step: name, phone and email fields plus a privacy-consent checkbox, and
 * passes every edit to an AuthStartListener. onViewCreated binds the views, prefills name and
 * phone from AuthRepository, wires the consent box and then calls loadStartState. The email field
 * and its hints are filled by refreshFields. With a token, refreshFields runs only after the
 * server client list has loaded or failed; without one, it runs at once. onStop cancels a load
 * still in flight and onStart repeats it. onResume embeds the privacy policy page whenever consent
 * is required. setListener must be called before the view is created, or the initial name report
 * and the checkbox listener are skipped.
 */
package ru.zenrenix.taxophone.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.transition.TransitionManager;

import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.auth2.PhoneFormatter;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.web.base.BaseInputFragment;

/**
 * Acts as the WebPageListener of the embedded policy page, so the consent checkbox can react when
 * that page loads.
 */
public class AuthStartFragment extends BaseInputFragment implements WebFragment.WebPageListener {

    private AuthStartListener listener;

    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText emailEdit;
    private CheckBox privacyCheckBox;
    private TextView emailHintText;
    private TextView emptyEmailHintText;

    /**
     * Subscription of the client list load started in loadStartState; onStop disposes it if it is
     * still running.
     */
    private Disposable ordersDisposable;

    /** Set when onStop cancels an unfinished client list load, so onStart starts it again. */
    private boolean ordersLoadStopped;

    /**
     * In debug builds the email field is hidden and nothing else is done. Otherwise the watcher is
     * attached before the prefill, so a non-empty current client name set here is reported through
     * onEmailChanged and hides the empty-email hint like a typed value.
     */
    private void updateEmailField() {
        if (AuthRepository.getInstance().isDebugBuild()) {
            emailEdit.setVisibility(View.GONE);
            return;
        }

        emailEdit.addTextChangedListener(createEmailWatcher());
        String email = ClientManager.getInstance().getCurrentClientName();
        if (!TextUtils.isEmpty(email)) {
            emailEdit.setText(email);
        }
        emailEdit.setVisibility(View.VISIBLE);
        setEmailHint();
    }

    /**
     * The device id is set before the watcher is attached, so setText does not reach the listener;
     * it is therefore reported by hand once. After that, every edit is reported trimmed.
     */
    private void initNameField() {
        setNameHint();

        String deviceId = AuthRepository.getInstance().getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            nameEdit.setText(deviceId);

            if (listener != null) {
                listener.onNameChanged(deviceId);
            }
        }

        nameEdit.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (listener != null) {
                            listener.onNameChanged(s.toString().trim());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                });
    }

    /**
     * The mask is installed before any text is set, so the prefilled value is formatted by it. A
     * phone from AuthRepository.getPhone wins over the saved phone, which only supplies the mask
     * template and a prefix through setPhoneValue.
     */
    private void initPhoneField() {
        String authPhone = AuthRepository.getInstance().getPhone();
        String phone = AuthRepository.getInstance().getSavedPhone();
        setupPhoneMask(phone);

        if (!TextUtils.isEmpty(authPhone)) {
            phoneEdit.setText(authPhone);
            // Puts the cursor after the prefilled number so typing continues at its end.
            phoneEdit.setSelection(phoneEdit.getText().toString().length());

            if (listener != null) {
                listener.onPhoneChanged(authPhone);
            }
        } else {
            setPhoneValue(phone);
        }

        // Debug builds hide the email field, so the keyboard action on the phone field finishes
        // input (DONE) instead of moving on (NEXT).
        updatePhoneImeOptions();
    }

    private void initInputs() {
        initNameField();
        initPhoneField();
    }

    private void updateEmailHintVisibility() {
        if (AuthRepository.getInstance().isDebugBuild()) {
            emailHintText.setVisibility(View.GONE);
            return;
        }

        emailHintText.setVisibility(View.VISIBLE);
        setEmailDescription();
    }

    /**
     * Debug builds and the test server never show the required-email hint. Elsewhere it is visible
     * while the trimmed email is empty.
     */
    private void updateEmptyEmailHint() {
        AuthRepository authRepository = AuthRepository.getInstance();
        if (authRepository.isDebugBuild() || authRepository.isTestServer()) {
            emptyEmailHintText.setVisibility(View.GONE);
            return;
        }

        setEmptyEmailRequiredHint();
        setEmptyEmailHintVisible(TextUtils.isEmpty(emailEdit.getText().toString().trim()));
    }

    /**
     * Clearing the flag first means only a later onStop that cancels this load can request a
     * restart. The work runs on the IO scheduler and results arrive on the main thread, because
     * both callbacks touch views. Success and error both end in refreshFields, so the email block
     * appears either way.
     */
    private void loadStartState() {
        ordersLoadStopped = false;
        if (AuthRepository.getInstance().isDebugBuild()) {
            refreshFields();
            return;
        }

        if (AuthRepository.getInstance().hasToken()) {
            ordersDisposable =
                    ClientManager.getInstance()
                            .loadClientsFromServer()
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(AuthStartFragment.this::onOrdersLoaded, AuthStartFragment.this::onOrdersLoadError);
        } else {
            refreshFields();
        }
    }

    private void updatePhoneImeOptions() {
        phoneEdit.setImeOptions(
                AuthRepository.getInstance().isDebugBuild() ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
    }

    private void setEmailHint() {
        if (emailEdit != null) {
            emailEdit.setHint(R.string.fragment_auth_start_edit_email_hint);
        }
    }

    private void setEmailDescription() {
        if (emailHintText != null) {
            emailHintText.setText(R.string.fragment_auth_start_edit_email_desc);
        }
    }

    private void setEmptyEmailHintVisible(boolean visible) {
        // Animates the hint appearing or disappearing inside its parent layout.
        TransitionManager.beginDelayedTransition((ViewGroup) emptyEmailHintText.getParent());
        emptyEmailHintText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setEmptyEmailRequiredHint() {
        if (emptyEmailHintText != null) {
            emptyEmailHintText.setText(R.string.fragment_auth_start_edit_email_required_hint);
        }
    }

    private void setNameHint() {
        if (nameEdit != null) {
            nameEdit.setHint(R.string.fragment_auth_start_edit_how_to_contacte_hint);
        }
    }

    private void refreshFields() {
        updateEmailField();
        updateEmailHintVisibility();
        updateEmptyEmailHint();
    }

    /**
     * The listener gets the raw text, but the hint uses the trimmed text. For example, "  " is
     * reported as typed while the empty-email hint stays visible.
     */
    private TextWatcher createEmailWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onEmailChanged(s.toString());
                }

                setEmptyEmailHintVisible(TextUtils.isEmpty(s.toString().trim()));
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
    }

    private void updatePrivacyCheckVisibility() {
        privacyCheckBox.setVisibility(isPrivacyRequired() ? View.VISIBLE : View.GONE);
    }

    private void showPrivacyFragment(WebFragment webFragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.privacy_policy_message, webFragment);
        // commitNow replaces the policy page synchronously instead of queuing the transaction.
        transaction.commitNow();
    }

    private void onPrivacyCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        listener.onPrivacyChanged(isChecked);
    }

    /**
     * The loaded list is not used; its arrival only signals that the email block can be built.
     */
    private void onOrdersLoaded(List<?> clients) throws Exception {
        refreshFields();
    }

    private void onOrdersLoadError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
        refreshFields();
    }

    /**
     * Runs on every resume while consent is required; each call builds a new WebFragment and
     * replaces the previous one in the policy container.
     */
    private void showPrivacyPolicy() {
        WebFragment webFragment = new WebFragment();
        webFragment.attachTo(this);
        showPrivacyFragment(webFragment);
    }

    /**
     * Consent is required when there is no token or AuthRepository reports a changed mode. For
     * example, with a token and an unchanged mode the checkbox is hidden.
     */
    private boolean isPrivacyRequired() {
        AuthRepository authRepository = AuthRepository.getInstance();
        return !authRepository.hasToken() || authRepository.isModeChanged();
    }

    /**
     * The checkbox listener is installed only if a listener already exists when the view is
     * created.
     */
    private void setPrivacyCheckListener() {
        if (listener != null) {
            privacyCheckBox.setOnCheckedChangeListener(
                    (buttonView, isChecked) -> {
                        AuthStartFragment.this.onPrivacyCheckedChanged(buttonView, isChecked);
                    });
        }
    }

    /**
     * Keeps the text up to and including the first "(" and drops the rest. For example, "+7 (###)
     * ###-##-##" becomes "+7 (". A null value leaves the field untouched.
     */
    private void setPhoneValue(String value) {
        if (value != null) {
            String str = value.replaceAll("\\(.*", "\\(");
            phoneEdit.setText(str);
            phoneEdit.setSelection(phoneEdit.getText().toString().length());
            phoneEdit.setHintTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.black));
        }
    }

    /**
     * Without a saved template the predefined Russian phone slots are used. Otherwise the
     * PhoneFormatter hashSign characters are replaced by its underscore before the template is
     * parsed into slots. createTerminated makes the mask stop accepting input once every slot is
     * filled.
     */
    private void setupPhoneMask(final String phone) {
        ru.tinkoff.decoro.slots.Slot[] slots;
        if (phone == null) {
            slots = ru.tinkoff.decoro.slots.PredefinedSlots.RUS_PHONE_NUMBER;
        } else {
            ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser slotsParser = new ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser();
            slots =
                    slotsParser.parseSlots(
                            phone.replace(
                                    PhoneFormatter.hashSign, PhoneFormatter.underscore));
        }
        ru.tinkoff.decoro.watchers.FormatWatcher mask = new ru.tinkoff.decoro.watchers.MaskFormatWatcher(ru.tinkoff.decoro.MaskImpl.createTerminated(slots));
        mask.installOn(phoneEdit);

        mask.setCallback(
                new ru.tinkoff.decoro.FormattedTextChangeListener() {
                    @Override
                    public boolean beforeFormatting(String text, String event) {
                        return false;
                    }

                    @Override
                    public void onTextFormatted(ru.tinkoff.decoro.watchers.FormatWatcher maskImpl, String extractedValue) {
                        // When the user clears the number, the template's prefix is written back,
                        // so the field never stays fully empty while a saved template exists.
                        if (TextUtils.isEmpty(extractedValue)) {
                            setPhoneValue(phone);
                        }

                        if (listener != null) {
                            // Reports the value extracted by the mask, not the formatted text
                            // shown in the field.
                            listener.onPhoneChanged(extractedValue);
                        }
                    }
                });
    }

    /**
     * Needs the views bound in onViewCreated; calling it earlier hits null fields.
     */
    public void setInputsEnabled(boolean enabled) {
        nameEdit.setEnabled(enabled);
        phoneEdit.setEnabled(enabled);
        emailEdit.setEnabled(enabled);
        privacyCheckBox.setEnabled(enabled);
    }

    public boolean isPrivacyAccepted() {
        // Consent is taken as given only where it isn't required (a token and an unchanged policy
        // version); otherwise the checkbox must be ticked.
        return !isPrivacyRequired() || privacyCheckBox.isChecked();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_auth_start, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameEdit = view.findViewById(R.id.auth_start_edit_name);
        phoneEdit = view.findViewById(R.id.auth_start_edit_phone);
        emailEdit = view.findViewById(R.id.auth_start_edit_email);
        emailHintText = view.findViewById(R.id.auth_start_edit_email_hint);
        emptyEmailHintText = view.findViewById(R.id.auth_start_empty_email_hint);
        // The text inputs are initialised before the checkbox is looked up; none of their setup
        // touches privacyCheckBox.
        initInputs();

        privacyCheckBox = view.findViewById(R.id.privacy_message_accept);
        privacyCheckBox.setText(R.string.privacy_policy_title);
        setPrivacyCheckListener();
        updatePrivacyCheckVisibility();

        // Runs last, because refreshFields, which it may call at once, needs every view already
        // bound.
        loadStartState();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isPrivacyRequired()) {
            showPrivacyPolicy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restarts only a load that onStop cut off; a load that finished is not repeated.
        if (ordersLoadStopped) {
            loadStartState();
        }
    }

    @Override
    public void onStop() {
        // The restart flag is set only when a load was actually running at stop time.
        if (ordersDisposable != null && !ordersDisposable.isDisposed()) {
            ordersDisposable.dispose();
            ordersLoadStopped = true;
        }

        super.onStop();
    }

    /**
     * Shows the checkbox once the policy text is on screen.
     */
    @Override
    public void onPageLoaded() {
        privacyCheckBox.setVisibility(View.VISIBLE);
    }

    /**
     * On a failed page load the checkbox keeps whatever visibility updatePrivacyCheckVisibility
     * gave it.
     */
    @Override
    public void onLoadError() {}

    public void setListener(AuthStartListener listener) {
        this.listener = listener;
    }

    /**
     * Name values arrive trimmed, email values untrimmed, and phone values as extracted by the
     * mask or as stored by AuthRepository.
     */
    public interface AuthStartListener {
        void onNameChanged(String value);

        void onEmailChanged(String value);

        void onPrivacyChanged(boolean isChecked);

        void onPhoneChanged(String value);
    }
}
