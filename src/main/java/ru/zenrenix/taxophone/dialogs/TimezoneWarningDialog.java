/*
 * Asks the user to confirm a pre-order time when the time zones differ. The message is built when
 * the dialog is created, from OrderManager's order draft: its formatted time and the time zone
 * info from its tariff. Both buttons call onConfirm on the optional listener, and only Yes also
 * calls onYes. The inherited active flag is true only while the dialog is shown.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;

public class TimezoneWarningDialog extends CancelableDialog {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns an empty message when there is no draft or the draft's tariff yields no time zone
     * info. Otherwise the resource format gets the formatted order time first and the formatted
     * client time zone second.
     */
    private String buildWarningMessage() {
        OrderDraft order = OrderManager.getInstance().getOrderDraft();
        if (order == null) {
            return "";
        }

        TimeZoneInfo clientTimeZoneInfo = order.getTariff();
        if (clientTimeZoneInfo == null) {
            return "";
        }

        PreOrderTime preOrderTime = PreOrderTime.getInstance();
        // PreOrderTime turns the raw order time and the zone info into display text, so both
        // values are shown in its format.
        String orderTime = preOrderTime.formatDateTime(order.getTime());
        String clientTimeZone = preOrderTime.formatTimeZone(clientTimeZoneInfo);

        return String.format(getString(R.string.timezone_dialog_warning_mgs), orderTime, clientTimeZone);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_confirmation_title);
        builder.setMessage(buildWarningMessage());

        builder.setPositiveButton(R.string.app_yes, (dialog, which) -> onConfirmClick(dialog, which));
        // No still reports through the listener, so the host learns that the dialog was answered
        // even when the user declines.
        builder.setNegativeButton(R.string.app_no, (dialog, which) -> onNoClick(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> onShow(dialogInterface));
        dialog.setOnDismissListener(dialogInterface -> onDismiss(dialogInterface));
        dialog.setOnCancelListener(dialogInterface -> onCancel(dialogInterface));

        return dialog;
    }

    private void onConfirmClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
            // onConfirm comes first, matching the No path, so code shared by both answers runs
            // before the Yes-only action.
            listener.onYes();
        }

        active = false;
    }

    private void onNoClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
        }

        // Cleared right away, although the AlertDialog's own dismissal after the click clears the
        // flag again in onDismiss.
        active = false;
    }

    private void onShow(DialogInterface dialogInterface) {
        active = true;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        active = false;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        active = false;
    }

    public interface Listener {
        void onConfirm();

        void onYes();
    }
}
