/*
 * Warns that the tariff has gone up. The message is the tariff comment of the current preliminary
 * cost held by OrderManager. Accepting and cancelling the order both call onConfirm on the
 * optional listener first, followed by onAccept or onCancelOrder. The inherited active flag is
 * true only while the dialog is shown.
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
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

public class TariffIncreasedDialog extends CancelableDialog {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        OrderManager orderManagerInstance = OrderManager.getInstance();
        OrderPreliminaryInfo orderPreliminaryInfo = orderManagerInstance.getPreliminaryInfo();
        // When there is no preliminary info, the message is empty and the dialog shows only its
        // title and buttons.
        String message = orderPreliminaryInfo != null
                ? orderPreliminaryInfo.getCurrentCost().getTariffComment() : "";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tariff_increased_dialog_title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.activity_taxi_company_select_button, (dialog, which) -> onAcceptClick(dialog, which));
        // Both buttons go to the listener; neither one only closes the dialog.
        builder.setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, (dialog, which) -> onCancelOrderClick(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> onShow(dialogInterface));
        dialog.setOnDismissListener(dialogInterface -> onDismiss(dialogInterface));
        dialog.setOnCancelListener(dialogInterface -> onCancel(dialogInterface));

        return dialog;
    }

    private void onAcceptClick(DialogInterface dialog, int which) {
        if (listener != null) {
            // onConfirm runs before the specific callback on either button, so a listener can use
            // it for handling shared by both choices.
            listener.onConfirm();
            listener.onAccept();
        }

        // The AlertDialog closes itself after the button click, so no dismiss call is made here;
        // onDismiss clears the flag too.
        active = false;
    }

    private void onCancelOrderClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
            listener.onCancelOrder();
        }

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
        void onAccept();

        void onConfirm();

        void onCancelOrder();
    }
}
