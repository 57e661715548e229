/*
 * Collects a card number, holder name, expiry and CVV, pushing each field's new value to the
 * Listener as the user types and reporting a submit on the CVV keyboard's done action. The number
 * and expiry use decoro digit masks that insert the separators, while owner and CVV pass their raw
 * text. Views are found and configured once in onViewCreated, so setFieldsEnabled depends on that
 * having run, and setListener must come before any input because the callbacks call the listener
 * without null checks.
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
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.web.base.BaseInputFragment;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class AddCardFragment extends BaseInputFragment {

    private Listener listener;

    private EditText numberEdit;
    private EditText ownerEdit;
    private EditText expirationEdit;
    private EditText cvvEdit;

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Only the done action submits and returns true to consume it; other actions return false
        // so default handling goes on.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            listener.onSubmit();

            return true;
        }

        return false;
    }

    private void setupNumberField() {
        numberEdit.setHint("____-____-____-____");

        // Each underscore becomes a digit slot and the hyphens stay fixed, so typing
        // 1234567812345678 shows as 1234-5678-1234-5678; the terminated mask takes nothing past
        // the sixteenth digit.
        Slot[] primarySlots = new ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser().parseSlots("____-____-____-____");
        ru.tinkoff.decoro.watchers.FormatWatcher primaryFormatWatcher = new MaskFormatWatcher(MaskImpl.createTerminated(primarySlots));
        primaryFormatWatcher.installOn(numberEdit);

        primaryFormatWatcher.setCallback(new ru.tinkoff.decoro.FormattedTextChangeListener() {

            @Override
            public boolean beforeFormatting(String oldValue, String newValue) {
                return false;
            }

            @Override
            public void onTextFormatted(ru.tinkoff.decoro.watchers.FormatWatcher maskFormatWatcher, String extractedValue) {
                listener.onNumberChanged(extractedValue);
            }

        });
    }

    private void setupCvvField() {
        cvvEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole current text is sent on every change, not just the edited part.
                listener.onCvvChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Only the CVV field, the last of the four, gets the done handler.
        cvvEdit.setOnEditorActionListener((v, actionId, event) -> {
            return onEditorAction(v, actionId, event);
        });
    }

    private void setupExpirationField() {
        expirationEdit.setHint("__/__");

        // The same scheme with two two-digit groups, so typing 1225 shows as 12/25.
        Slot[] primarySlots = new ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser().parseSlots("__/__");
        ru.tinkoff.decoro.watchers.FormatWatcher primaryFormatWatcher = new MaskFormatWatcher(MaskImpl.createTerminated(primarySlots));
        primaryFormatWatcher.installOn(expirationEdit);

        primaryFormatWatcher.setCallback(new ru.tinkoff.decoro.FormattedTextChangeListener() {

            @Override
            public boolean beforeFormatting(String oldValue, String newValue) {
                return false;
            }

            @Override
            public void onTextFormatted(ru.tinkoff.decoro.watchers.FormatWatcher maskFormatWatcher, String extractedValue) {
                listener.onExpirationChanged(extractedValue);
            }

        });
    }

    private void setupOwnerField() {
        // setOwnerHint is public and null-guarded, so a call before the view exists does nothing
        // instead of failing.
        setOwnerHint();

        ownerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listener.onOwnerChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void setupFields() {
        setupNumberField();
        setupOwnerField();
        setupExpirationField();
        setupCvvField();
    }

    public void setFieldsEnabled(boolean value) {
        // Assumes onViewCreated has run; before that the fields are null.
        numberEdit.setEnabled(value);
        ownerEdit.setEnabled(value);
        expirationEdit.setEnabled(value);
        cvvEdit.setEnabled(value);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOwnerHint() {
        if (ownerEdit != null) {
            ownerEdit.setHint(R.string.fragment_add_card_owner_hint);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates here; the fields are bound in onViewCreated.
        return inflater.inflate(R.layout.fragment_add_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        numberEdit = view.findViewById(R.id.add_card_number_edit);
        ownerEdit = view.findViewById(R.id.add_card_owner_edit);
        expirationEdit = view.findViewById(R.id.add_card_expiration_edit);
        cvvEdit = view.findViewById(R.id.add_card_cvv_edit);

        setupFields();
    }

    public interface Listener {

        void onNumberChanged(String number);

        void onOwnerChanged(String owner);

        void onExpirationChanged(String expiration);

        void onCvvChanged(String cvv);

        void onSubmit();

    }

}
