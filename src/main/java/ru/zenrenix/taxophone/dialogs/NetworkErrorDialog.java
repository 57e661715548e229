/*
 * Shows a full-width, untitled custom dialog for a network failure. It always has try-again and
 * exit buttons, plus call and choose-another buttons that the caller can switch on through
 * setters. setListener and both setters must run before the view is created, because onCreateView
 * binds the views and reads the flags only once. Each tap is forwarded to the Listener; only
 * try-again closes the dialog itself, while the other buttons leave it open.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class NetworkErrorDialog extends BaseDialogFragment {

    public interface Listener {

        void onCall();
        void onExit();
        void onTryAgain();
        void onChooseAnotherVtm();
    }

    private Listener listener;

    /**
     * Buttons from the custom layout, filled in by bindViews and then wired by setupListeners.
     */
    private TextView tryAgainButton;
    private TextView callButton;
    private TextView chooseAnotherVtmButton;
    private TextView exitButton;

    /**
     * Both flags default to false. In that case the matching button keeps the visibility the
     * layout gives it and gets no click handler.
     */
    private boolean showCallButton;
    private boolean showChooseAnotherVtm;

    private void bindViews(View view) {

        tryAgainButton = view.findViewById(R.id.dialog_network_error_try_again);
        callButton = view.findViewById(R.id.dialog_network_error_call);
        chooseAnotherVtmButton = view.findViewById(R.id.dialog_network_error_choose_another_vtm);
        exitButton = view.findViewById(R.id.dialog_network_error_exit);
    }

    /**
     * Notifies the listener first, then closes the dialog.
     */
    private void onTryAgainClick(View v) {

        if (listener != null) {
            listener.onTryAgain();
        }
        dismiss();
    }

    /**
     * Unlike try-again, this handler does not dismiss, so the dialog stays up after the listener
     * returns; exit and choose-another behave the same way.
     */
    private void onCallClick(View v) {

        if (listener != null) {
            listener.onCall();
        }
    }

    private void onExitClick(View v) {

        if (listener != null) {
            listener.onExit();
        }
    }

    private void onChooseAnotherVtmClick(View v) {

        if (listener != null) {
            listener.onChooseAnotherVtm();
        }
    }

    /**
     * Requires bindViews to have run. Try-again and exit are always wired; call and choose-another
     * are made visible and wired only when their flags are true.
     */
    private void setupListeners() {

        tryAgainButton.setOnClickListener(this::onTryAgainClick);

        if (showCallButton) {
            callButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(this::onCallClick);
        }

        exitButton.setOnClickListener(this::onExitClick);

        if (showChooseAnotherVtm) {
            chooseAnotherVtmButton.setVisibility(View.VISIBLE);
            chooseAnotherVtmButton.setOnClickListener(this::onChooseAnotherVtmClick);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setShowCallButton(boolean showButton) {

        showCallButton = showButton;
    }

    public void setShowChooseAnotherVtm(boolean showChooseAnotherVtm) {

        this.showChooseAnotherVtm = showChooseAnotherVtm;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title bar is turned off on the new window before onCreateView supplies the content,
        // because window features must be requested before content is set.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();

        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // bindViews and setupListeners expect this layout to contain all four button ids; if an id
        // were missing, findViewById would return null and the listener setup would throw.
        View v = inflater.inflate(R.layout.dialog_network_error_custom, container, true);

        bindViews(v);
        setupListeners();

        return v;
    }

    @Override
    public void onStart() {
        // Sizing runs after super.onStart, once the dialog window exists. The early returns skip
        // resizing when there is no dialog or window.
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        // Width stretches across the screen, while height follows the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
