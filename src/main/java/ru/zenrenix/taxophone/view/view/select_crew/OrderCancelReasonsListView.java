/*
 * A panel for cancelling the current order, where the user either picks a reason from a list or
 * types their own. Each updateContent asks the listener to load reasons; on success the list is
 * read from ServicesCache and a new adapter and layout manager are installed. The chosen item is
 * recorded as the custom flag on the list entries themselves. The close button writes the chosen
 * or typed reason onto the current order and then asks the listener to cancel. Success closes the
 * panel with true, an error shows a dialog, and a tap outside closes it with false.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.services.ServicesCache;
import ru.zenrenix.taxophone.cancelreason.model.OrderCancelReason;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.dialogs.ConfirmMessageDialog;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter4;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.order.model.OrderState;

public class OrderCancelReasonsListView extends BaseView {

    /**
     * Receives true after a successful cancel and false when the user taps outside the panel.
     */
    public interface ViewCloseListener {
        void onViewClosed(boolean orderCanceled);
    }

    public interface OrderCancelReasonsListener {
        /**
         * @param onSuccess Срабатывает при успешном запросе причин.
         * @param onError   Срабатывает при ошибке запроса причин.
         */
        void onReasonsRequested(OrderStatusView.DialogCallback onSuccess, OrderStatusView.ErrorCallback onError);

        /**
         * @param onSuccess Cрабатывает при успешном запросе отмены.
         * @param onError   Срабатывает при ошибке запроса отмены.
         */
        void onCancelRequested(OrderStatusView.DialogCallback onSuccess, OrderStatusView.ErrorCallback onError);
    }

    private RecyclerView reasonsRecycler;
    private EditText reasonInput;
    private FooterButtonView closeButton;
    private RequirementsAdapter4 adapter;
    /**
     * The reasons from ServicesCache. After setSelectedOrderCancelReason runs, at most one entry
     * has isCustom set, and that entry is the selected reason.
     */
    private List<OrderCancelReason> reasons;
    private TabLayout tabLayout;

    private ViewCloseListener closeListener;
    private OrderCancelReasonsListener listener;

    /**
     * Stored for callers only; this class never reads it.
     */
    private OrderState cancelState;
    private OrderAccelerationListView.DisplayState displayState;

    public OrderCancelReasonsListView(Context context) {
        super(context);
        initView();
    }

    public OrderCancelReasonsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OrderCancelReasonsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    public void setListener(OrderCancelReasonsListener listener) {
        this.listener = listener;
    }

    public void setViewCloseListener(ViewCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public OrderState getCancelState() {
        return cancelState;
    }

    public void setCancelState(OrderState cancelState) {
        this.cancelState = cancelState;
    }

    public OrderAccelerationListView.DisplayState getDisplayState() {
        return displayState;
    }

    public void setDisplayState(OrderAccelerationListView.DisplayState displayState) {
        this.displayState = displayState;
    }

    @Override
    public void updateContent() {
        // Nothing loads unless a listener is set. A successful load replaces the adapter each
        // time.
        requestReasons();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Hides the keyboard for the input before the view leaves the window.
        hideKeyboard(reasonInput);
        super.onDetachedFromWindow();
    }

    private void showCancelErrorDialog() {
        final ConfirmMessageDialog confirmMessageDialog = new ConfirmMessageDialog();
        final Context ctx = getContext();

        confirmMessageDialog.setTitle(ctx.getString(R.string.dialog_about_unable_to_cancel_order_title));
        confirmMessageDialog.setMessage(ctx.getString(R.string.dialog_about_unable_to_cancel_order_msg));
        confirmMessageDialog.setPositiveText(ctx.getString(R.string.app_ok));

        // The dialog is shown only when the context is a DialogActivity; otherwise the error is
        // just logged by the caller.
        if (ctx instanceof DialogActivity) {
            DialogActivity activity = (DialogActivity) ctx;
            confirmMessageDialog.showSafely(activity.getDialogFragmentManager(), null, activity);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        View
                root =
                LayoutInflater
                        .from(getContext())
                        .inflate(R.layout.layout_order_cancel_reason_list, this, true);

        // Находим все views в текущем view.
        reasonsRecycler = root.findViewById(R.id.cancel_reasons_recycler);
        reasonInput = root.findViewById(R.id.custom_cancel_reason);
        closeButton = root.findViewById(R.id.cancel_reasons_close_button);
        tabLayout = root.findViewById(R.id.reasons_tabs);

        // Returning true swallows every touch, so the single tab is a fixed header that cannot be
        // pressed.
        tabLayout.setOnTouchListener((view, motionEvent) -> true);

        setupTabs();
        setupCustomReasonInput();
        setupCloseButton();
        setupClickableArea();

        // The panel starts out in the HIDDEN state until a caller sets another.
        displayState = OrderAccelerationListView.DisplayState.HIDDEN;
    }

    private void setupTabs() {
        TabLayout.Tab tab = tabLayout.newTab();

        tab.setText(R.string.order_cancel_reason_title);
        tabLayout.addTab(tab);
    }

    private void setupClickableArea() {
        findViewById(R.id.clickable).setOnClickListener(this::onOutsideClick);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupCustomReasonInput() {
        reasonInput.setHint(R.string.order_cancel_reasons_activity_custom_reason_hint);
        reasonInput.setOnTouchListener(this::onReasonInputTouch);
    }

    private void setupCloseButton() {
        closeButton.setText(R.string.available_crews_status_cancel_order_dialog_title);
        closeButton.setOnClickListener(this::onCloseClick);
    }

    private void setupAdapter() {
        adapter = new RequirementsAdapter4(getContext());
        // The adapter gives the tapped row's index to setSelectedOrderCancelReason.
        adapter.setOnItemClickListener(this::setSelectedOrderCancelReason);
        adapter.setRequirements(reasons);
    }

    private void setupRecycler() {
        reasonsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is null until onReasonsLoaded has built it. In that case only the layout
        // manager is set.
        if (adapter != null) {
            reasonsRecycler.setAdapter(adapter);
            adapter.refresh();
        }
    }

    /**
     * Returns the first entry flagged isCustom. Returns null if the reasons have not loaded yet or
     * if nothing is selected.
     */
    private OrderCancelReason getSelectedReason() {
        if (reasons == null) {
            return null;
        }
        for (OrderCancelReason orderCancelCause : reasons) {
            if (orderCancelCause.isCustom())
                return orderCancelCause;
        }
        return null;
    }

    private void requestReasons() {
        if (listener != null) {
            // A failed load is only logged. The list keeps its previous contents, or stays empty
            // if nothing was ever loaded.
            listener.onReasonsRequested(
                    this::onReasonsLoaded,
                    throwable -> Logger.getInstance().logException(throwable));
        }
    }

    private void requestCancel() {
        if (listener != null) {
            listener.onCancelRequested(this::onCancelSucceeded, this::onCancelError);
        }
    }

    /**
     * The success callback carries no data, so the reasons are read from the shared ServicesCache.
     */
    private void onReasonsLoaded() {
        reasons = ServicesCache.getInstance().getServices();
        setupAdapter();
        setupRecycler();
    }

    /**
     * A selected list item takes priority over typed text. For example, if item 2 is selected and
     * the input holds "late", only item 2 is stored. With no order, nothing happens.
     */
    private void sendCancelReason() {
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return;
        }

        OrderCancelReason reason = getSelectedReason();
        if (reason != null && reason.isCustom()) {
            order.setCancelReason(reason);
            return;
        }

        // The text is trimmed, so input of only spaces counts as empty. With no selection and no
        // text, the order's cancel reason is left as it was.
        String text = reasonInput.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            reason = new OrderCancelReason();
            reason.setComment(text);
            order.setCancelReason(reason);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private boolean onReasonInputTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            setSelectedOrderCancelReason(-1);
            reasonInput.setTextColor(getResources().getColor(R.color.secondary_text_color));
            view.performClick();
        }
        return false;
    }

    /**
     * Progress is shown and the reason is put on the order before the cancel request is made. The
     * keyboard is hidden while the request is in flight.
     */
    private void onCloseClick(View view) {
        closeButton.setInProgress(true);
        sendCancelReason();
        requestCancel();
        hideKeyboard(reasonInput);
    }

    private void onOutsideClick(View view) {
        if (closeListener != null) {
            closeListener.onViewClosed(false);
        }
    }

    /**
     * Stops the progress indicator and reports the close as a successful cancel.
     */
    private void onCancelSucceeded() {
        closeButton.setInProgress(false);
        if (closeListener != null) {
            closeListener.onViewClosed(true);
        }
    }

    /**
     * Stops the progress indicator, logs the error and leaves the panel open behind the error
     * dialog.
     */
    private void onCancelError(Throwable throwable) {
        closeButton.setInProgress(false);
        Logger.getInstance().logException(throwable);
        showCancelErrorDialog();
    }

    /**
     * Marks only the entry at index as selected. For example, index 1 of 3 gives the flags false,
     * true, false, and -1 clears them all. Nothing happens while reasons is null; once it is set,
     * the adapter exists too, because onReasonsLoaded builds the adapter right after assigning it.
     */
    private void setSelectedOrderCancelReason(int index) {
        if (reasons == null) {
            return;
        }
        for (int i = 0, count = reasons.size(); i < count; i++) {
            reasons.get(i).setCustom(i == index);
        }
        // A real selection removes focus from the input and greys its text, because
        // sendCancelReason ignores typed text while a list item is selected.
        if (index != -1) {
            reasonInput.clearFocus();
            reasonInput.setTextColor(getResources().getColor(R.color.footer_button_view_disabled_color));
        }
        adapter.setRequirements(reasons);
        adapter.refresh();
        hideKeyboard(reasonInput);
    }
}
