/*
 * Shows the same strict address warning as an information-only dialog. The format string is filled
 * with the generic departure address label instead of the order's departure text. There is no
 * listener, and the only button just closes the dialog.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;

public class StrictAddressesInfoDialog extends BaseDialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(android.R.string.dialog_alert_title);

        String message = buildMessage();
        builder.setMessage(message);

        builder.setNeutralButton(R.string.app_ok, (dialog, which) -> dialog.dismiss());
        builder.setCancelable(true);

        return builder.create();
    }

    private String buildMessage() {
        // Read from the application instance, so the label does not depend on the fragment's
        // context.
        String departureTitle = TaxophoneApplication.instance().getString(R.string.departure_address);
        String msgFormat = getString(R.string.dialog_strict_addresses_check_alert);
        return String.format(msgFormat, departureTitle);
    }
}
