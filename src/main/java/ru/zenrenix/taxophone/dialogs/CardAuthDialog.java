/*
 * Asks the user for a confirmation code in a custom title-less layout and passes the result to a
 * CardAuthListener. OK sends the input text through onCodeSubmitted exactly as entered, even when
 * empty, and Cancel calls onCancelled. Both buttons then dismiss the dialog. setListener has to be
 * called before either button is pressed, because both handlers call the listener without checking
 * it.
 */
package ru.zenrenix.taxophone.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;

/**
 * Диалог, оповещающий что нужно ввести код подтверждения
 */
public class CardAuthDialog extends BaseDialogs.BaseDialogFragment {
    private CardAuthListener listener;

    private EditText codeInput;
    private TextView okButton;
    private TextView cancelButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_auth, container, true);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        codeInput = dialogView.findViewById(R.id.card_auth_code);
        okButton = dialogView.findViewById(R.id.card_auth_ok);
        cancelButton = dialogView.findViewById(R.id.card_auth_cancel);

        setupListeners();

        return dialogView;
    }

    public void setListener(CardAuthListener listener) {
        this.listener = listener;
    }

    private void setupListeners() {
        okButton.setOnClickListener(this::onOkClick);
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    private void onCancelClick(View view) {
        listener.onCancelled();
        getDialog().dismiss();
    }

    private void onOkClick(View view) {
        // The code is neither trimmed nor validated; an empty field is passed on as an empty
        // string.
        listener.onCodeSubmitted(codeInput.getText().toString());
        getDialog().dismiss();
    }

    public interface CardAuthListener {
        void onCancelled();

        void onCodeSubmitted(String code);
    }
}
