/*
 * Shows the payment-option choice at the end of an order: a statistics header, a payment options
 * list set to the finish-order screen type, a pay button, and a client type list. Events from the
 * list and the pay button are passed on through PaymentOptionsCallbacks. A declined agreement
 * triggers onRefresh, and a skipped payment clears the selection before onOptionSelected. A pay
 * click calls onPay and is tracked. The listener must be set before any of these events arrive.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.ClientTypeHorizontalListView;
import ru.zenrenix.taxophone.view.view.order.model.ScreenType;

public class FinishOrderPaymentOptionsView extends BaseView implements PaymentOptionsListView.PaymentOptionsListener {
	private OrderStatisticsView statisticsView;
	private PaymentOptionsListView paymentOptionsList;
	private FooterButtonView payButton;
	private ClientTypeHorizontalListView clientTypeList;

	private PaymentOptionsCallbacks listener;

	public interface PaymentOptionsCallbacks {
		void onPay();
		void onRefresh();
		void onOptionSelected();
	}

	public FinishOrderPaymentOptionsView(Context context) {
		super(context);

		initViews();
	}

	public FinishOrderPaymentOptionsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}

	public FinishOrderPaymentOptionsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews();
	}

	private void initViews() {
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_payment_options_view, this, true);

		statisticsView = rootView.findViewById(R.id.finish_order_statistics);
		payButton = rootView.findViewById(R.id.pay_button);
		clientTypeList = rootView.findViewById(R.id.client_type_button);
		// Client types are only displayed here and cannot be changed.
		clientTypeList.setSelectable(false);

		paymentOptionsList = rootView.findViewById(R.id.finish_order_payment_options);
		// The list reports back to this view, which passes its events on to the callbacks.
		paymentOptionsList.setListener(this);
		paymentOptionsList.setViewState(ScreenType.FINISH_ORDER_SCREEN);
	}

	/**
	 * Changes to the options are not passed on.
	 */
	@Override
	public void onOptionsChanged() {

	}

	@Override
	public void onAgreementDeclined() {
		listener.onRefresh();
	}

	private void onPayClick(View view) {
		listener.onPay();
		TrackingFacade.getInstance().trackPayClick();
	}

	/**
	 * Sets the statistics display type but leaves the statistics content as it is;
	 * refreshStatistics updates that separately. The client type list is shown only when there are
	 * multiple clients.
	 */
	@Override
	public void refreshContent() {
		statisticsView.setCurrentDisplayType("payment");
		paymentOptionsList.refresh();

		payButton.setText(R.string.finish_order_pay_button_text);
		payButton.setClickListener(this::onPayClick);

		setClientTypeButtonVisibility(ClientManager.getInstance().hasMultipleClients());
	}

	/**
	 * Delegates to the list's startAddingCard.
	 */
	public void resetPaymentOptions() {
		paymentOptionsList.startAddingCard();
	}

	public void resetClientType() {
		if (clientTypeList != null) {
			clientTypeList.unsubscribeClients();
		}
	}

	@Override
	public void onPaymentSkipped() {
		// The selection is cleared before the callback runs, so the callback sees no option
		// selected.
		PaymentManager.getInstance().getPaymentOptions().resetSelection();
		listener.onOptionSelected();
	}

	public void refreshStatistics() {
		statisticsView.refreshContent();
	}

	public void setListener(PaymentOptionsCallbacks listener) {
		this.listener = listener;
	}

	/**
	 * Sets the enabled state of the pay button.
	 */
	public void setPayButtonState(boolean isEnabled) {
		payButton.setEnabled(isEnabled);
	}

	private void setClientTypeButtonVisibility(boolean isVisible) {
		clientTypeList.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
}
