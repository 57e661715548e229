/*
 * Asks the user to rate the app, with the app name inserted into the message. The three buttons
 * map to RateAppListener: positive to onRateRequested, neutral to onRemindLater and negative to
 * onRateDeclined. Without a listener each button only closes the dialog, and the dialog itself
 * keeps no state.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Диалог оценки приложения
 */
public class RateAppDialog extends BaseDialogs.BaseDialogFragment {
    /**
     * Optional; every button handler checks it for null.
     */
    private RateAppListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rate_app_dialog_title);
        // getString formats the message with the app_name string as its only argument.
        builder.setMessage(getString(R.string.rate_app_dialog_msg, getString(R.string.app_name)));
        builder.setPositiveButton(R.string.rate_app_dialog_positive_btn, this::onPositiveClick);
        builder.setNeutralButton(R.string.rate_app_dialog_neutral_btn, this::onNeutralClick);
        builder.setNegativeButton(R.string.rate_app_dialog_negative_btn, this::onNegativeClick);
        return builder.create();
    }

    public void setListener(RateAppListener listener) {
        this.listener = listener;
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRateRequested();
        }
    }

    private void onNeutralClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRemindLater();
        }
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRateDeclined();
        }
    }

    public interface RateAppListener {
        void onRateRequested();

        void onRemindLater();

        void onRateDeclined();
    }
}
