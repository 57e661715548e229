/*
 * Takes the confirmation code typed during sign-in, reports every edit to the Listener and submits
 * either on its own at three characters or on the keyboard's done action, each time calling
 * onCodeSubmitted before onCodeCheckRequested. Auto-submission also disables the field, hides the
 * keyboard and shows progress; onPause and onResume undo that, so the field is editable whenever
 * the fragment returns. The message text depends on whether AuthRepository reports auth as
 * disabled.
 */
package ru.zenrenix.taxophone.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.web.base.BaseInputFragment;

public class AuthEndFragment extends BaseInputFragment {

    private Listener listener;

    private EditText codeEdit;
    private TextView messageText;
    private ProgressBar progressBar;

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Without a listener the action is not consumed and the keyboard handles it as usual;
            // this path leaves the field enabled and shows no progress.
            if (listener != null) {
                listener.onCodeSubmitted();
                listener.onCodeCheckRequested();

                return true;
            }
        }

        return false;
    }

    private void setupCodeWatcher() {
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    // Trimmed, so " 12 " reaches the listener as "12"; onTextChanged runs before
                    // afterTextChanged, so the third character is reported here before submission.
                    listener.onCodeTyped(s.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // the code is submitted automatically once it is complete
                if (s.toString().length() == 3) {
                    codeEdit.setEnabled(false);
                    hideKeyboard(codeEdit);

                    progressBar.setVisibility(View.VISIBLE);

                    if (listener != null) {
                        listener.onCodeSubmitted();
                        listener.onCodeCheckRequested();
                    }
                }
            }
        });
    }

    private void setupListeners() {
        setupCodeWatcher();
        updateCodeHint();

        codeEdit.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            return onEditorAction(textView, actionId, keyEvent);
        });
    }

    private void setupViews() {
        updateMessageText();
        setupListeners();
    }

    private void updateMessageText() {
        boolean isDebugMode = AuthRepository.getInstance().isAuthDisabled();

        if (messageText != null) {
            // When isAuthDisabled is true, the call-based code message replaces the default text.
            messageText.setText(isDebugMode ? R.string.fragment_auth_end_use_call_for_auth_code : R.string.fragment_auth_end_text);
        }
    }

    private void updateCodeHint() {
        if (codeEdit != null) {
            codeEdit.setHint(R.string.fragment_auth_end_code_hint);
        }
    }

    public void setCodeEnabled(boolean value) {
        codeEdit.setEnabled(value);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auth_end, container, false);
    }

    @Override
    public void onPause() {
        hideKeyboard(codeEdit);

        // Hiding progress and enabling the field here keeps an interrupted check from leaving the
        // field locked on return.
        progressBar.setVisibility(View.GONE);
        codeEdit.setEnabled(true);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus comes first so the keyboard that is then shown targets the code field.
        codeEdit.requestFocus();
        showKeyboard(codeEdit);

        progressBar.setVisibility(View.GONE);
        codeEdit.setEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        codeEdit = view.findViewById(R.id.auth_end_edit_code);
        messageText = view.findViewById(R.id.auth_end_text);
        progressBar = view.findViewById(R.id.auth_progress);

        setupViews();
    }

    public interface Listener {

        void onCodeTyped(String code);

        void onCodeSubmitted();

        void onCodeCheckRequested();

    }

}
