/*
 * Shows a transparent, untitled sheet of actions for one order-history item, anchored to the
 * bottom of the screen, and forwards the chosen action to an OrderHistoryActions listener.
 * setOrder must be called before the view is created, because each option's setup reads the
 * order's departure and arrival addresses to decide whether to show that option. OrderManager
 * state also gates the chat and arrival options. onCreateView prepares the window and the options,
 * and onStart adds the slide-up animation. Any tap first dismisses the dialog and then dispatches
 * on the tapped view's id.
 */
package ru.zenrenix.taxophone.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;
import ru.zenrenix.taxophone.fragments.OrderHistoryDetailFragment;

public class OrdersHistoryOptionsDialog extends BaseDialogFragment {

    private OrderHistoryDetailFragment.OrderHistoryActions listener;
    private OrdersHistoryItem order;

    /**
     * An address counts as empty when it is null, or when it has neither a title nor coordinates.
     * Because && binds tighter than ||, an address with no title but with coordinates is not
     * empty.
     */
    private boolean isAddressEmpty(AddressAfterCreating address) {
        return address == null || TextUtils.isEmpty(address.getTitle()) && !address.hasCoordinates();
    }

    /**
     * Each dimension is cut to an int before adding. For example, extra_large_margin 24.5px and
     * small_margin 8.5px give 24 + 2*8 = 40, not 41.5. Returns 0 when the fragment has no context.
     */
    private int calculateTopMargin() {
        Context context = getContext();
        if(context == null) {
            return 0;
        } else {
            return (int)context.getResources().getDimension(R.dimen.extra_large_margin) + 2 * (int)context.getResources().getDimension(R.dimen.small_margin);
        }
    }

    /**
     * Chat is shown only when OrderManager reports it is fully loaded at build time; otherwise the
     * view is set to GONE so it takes no space.
     */
    private void setupChatOption(View v) {

        TextView chat = v.findViewById(R.id.order_history_view_chat);

        if (OrderManager.getInstance().isFullyLoaded()) {
            chat.setText(R.string.order_history_view_chat);
            chat.setOnClickListener(this::onOptionClicked);
        } else {
            chat.setVisibility(View.GONE);
        }
    }

    private void setupDeleteOption(View v) {

        TextView view = v.findViewById(R.id.order_history_delete_order);
        view.setText(R.string.order_history_delete_order);
        view.setOnClickListener(this::onOptionClicked);
    }

    /**
     * With bottom gravity, lp.y is an offset measured up from the bottom edge, so the computed
     * margin lifts the sheet above that edge.
     */
    private void applyWindowLayout(Window window) {
        WindowManager.LayoutParams lp = window.getAttributes();
        // Расположение в нижней части экрана
        window.setGravity(Gravity.BOTTOM);
        // Отступ от края окна
        lp.y = calculateTopMargin();
        // Закрепить внесенные изменения
        window.setAttributes(lp);
    }

    /**
     * Arrival is hidden when the arrival address is empty, and also whenever OrderManager reports
     * no active route.
     */
    private void setupArrivalOption(View v) {
        AddressAfterCreating arrivalAddress = order.getArrivalAddress();
        TextView option = v.findViewById(R.id.order_history_insert_arrival);
        if (isAddressEmpty(arrivalAddress) || !OrderManager.getInstance().isRouteActive()) {
            option.setVisibility(View.GONE);
        } else {
            option.setText(R.string.order_history_insert_arrival);
            option.setOnClickListener(this::onOptionClicked);
        }
    }

    /**
     * Visibility depends only on the departure address.
     */
    private void setupDepartureOption(View v) {
        AddressAfterCreating departureAddress = order.getDepartureAddress();
        TextView option = v.findViewById(R.id.order_history_insert_departure);
        if (isAddressEmpty(departureAddress)) {
            option.setVisibility(View.GONE);
        } else {
            option.setText(R.string.order_history_insert_departure);
            option.setOnClickListener(this::onOptionClicked);
        }
    }

    /**
     * Each setup finds and configures its own view, so the order of these calls does not change
     * the result.
     */
    private void setupOptions(View v) {
        setupRepeatReverseOption(v);
        setupDepartureOption(v);
        setupArrivalOption(v);
        setupTrackOption(v);
        setupChatOption(v);
        setupDeleteOption(v);
    }

    /**
     * Hidden only when both addresses are empty; one usable address is enough to show this option.
     */
    private void setupRepeatReverseOption(View v) {
        AddressAfterCreating arrivalAddress = order.getArrivalAddress();
        AddressAfterCreating departureAddress = order.getDepartureAddress();
        TextView option = v.findViewById(R.id.order_history_repeat_reverse);
        if (isAddressEmpty(arrivalAddress) && isAddressEmpty(departureAddress)) {
            option.setVisibility(View.GONE);
        } else {
            option.setText(R.string.order_history_repeat_reverse);
            option.setOnClickListener(this::onOptionClicked);
        }
    }

    /**
     * Track and delete have no conditions and are always shown.
     */
    private void setupTrackOption(View v) {
        TextView option = v.findViewById(R.id.order_history_view_track);
        option.setText(R.string.order_history_view_track);
        option.setOnClickListener(this::onOptionClicked);
    }

    /**
     * Switching on R.id values triggers the NonConstantResourceId lint warning, which is
     * suppressed here. The dialog is dismissed before dispatch, so a tap closes it even when no
     * listener is set. Each id leads to exactly one listener callback, which receives the current
     * order.
     */
    @SuppressLint("NonConstantResourceId")
    private void onOptionClicked(View view) {
        dismiss();
        if (listener != null) {
            switch (view.getId()) {
                case R.id.order_history_view_track:
                    listener.onOrderRated(order);
                    break;
                case R.id.order_history_view_chat:
                    // Fully loaded state is checked again at click time; if it no longer holds,
                    // the tap only closes the dialog.
                    if(OrderManager.getInstance().isFullyLoaded()) {
                        listener.onOrderCancelled(order);
                    }
                    break;
                case R.id.order_history_insert_departure:
                    listener.onOrderDeleted(order);
                    break;
                case R.id.order_history_insert_arrival:
                    listener.onOrderTrackRequested(order);
                    break;
                case R.id.order_history_repeat_reverse:
                    listener.onOrderDetailsRequested(order);
                    break;
                case R.id.order_history_delete_order:
                    listener.onOrderCallRequested(order);
                    break;
            }
        }
    }

    public void setOrder(OrdersHistoryItem item) {
        order = item;
    }

    public void setListener(OrderHistoryDetailFragment.OrderHistoryActions listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When there is no dialog or window, no view is returned and the options are never set up.
        Dialog dialog = getDialog();
        if (dialog == null) {
            return null;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }
        // Отключить заголовок (не отображать)
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Прозрачный фон
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Загрузка шаблона диалогового окна
        View v = inflater.inflate(R.layout.layout_orders_history_options_dialog, container, false);
        // The options are built on every view creation, because the order and OrderManager state
        // they read can differ between showings.
        setupOptions(v);
        applyWindowLayout(window);

        return v;

    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        // The bottom-up animation style is applied on each start, after the base class has run
        // onStart.
        window.setWindowAnimations(R.style.PopupWindowAnimationBottomUp);

    }
}
