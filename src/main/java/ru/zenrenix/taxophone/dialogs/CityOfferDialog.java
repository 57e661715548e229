/*
 * Asks the user to confirm a city by name, with yes, no and a third offer button; yes and the
 * offer button report to the Listener, while no only closes the dialog. The name is formatted into
 * the message when the dialog is built, so setCityName has to come before creation.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class CityOfferDialog extends BaseDialogFragment {

    private String cityName;

    private Listener listener;

    private void onYesClick(DialogInterface dialog, int whichButton) {
        // The listener is called without a null check, so setListener must run before the user can
        // press yes or the offer button.
        listener.onYesConfirmed();
    }

    private void onOfferClick(DialogInterface dialog, int whichButton) {
        listener.onOfferAccepted();
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_city_offer_title);
        // A null cityName is formatted as the text null rather than rejected.
        builder.setMessage(getString(R.string.dialog_city_offer_msg, cityName));
        builder.setPositiveButton(R.string.app_yes, (d, b) -> {
            CityOfferDialog.this.onYesClick(d, b);
        });
        builder.setNeutralButton(R.string.dialog_city_offer_btn, (d, b) -> {
            CityOfferDialog.this.onOfferClick(d, b);
        });
        builder.setNegativeButton(R.string.app_no, (d, b) -> d.dismiss());
        return builder.create();
    }

    public interface Listener {

        void onOfferAccepted();

        void onYesConfirmed();

    }

}
