/*
 * Fills a compound view with a ride's time, distance and cost, plus up to three label/value rows
 * that break the payment into bonuses, card, commission, cash and cashless parts. The display type
 * picks the data source: "completion" and any unmatched type read the live order and payment
 * singletons, while "history" reads the stored history item and its ride summary. refreshContent
 * writes the top line through setTopValues and, for "completion" and "history", calls
 * updateInvoiceRows, which gathers amounts into an InvoiceParams and passes them to the inner
 * presenter. Each pass hides all rows first, and only rows the presenter writes become visible.
 * setCurrentDisplayType does not redraw, so set the type before setCurrentHistoryItem if that
 * redraw should use it.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.RideSummary;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class OrderStatisticsView extends BaseView {

    /**
     * Flat snapshot of one invoice's amounts; a part is shown only when its amount is above 0.0.
     * paySystem stays null in completion mode, and the presenter then labels the card row with the
     * plain card string.
     */
    public static class InvoiceParams {
        public double bonuses;
        public double cacheValue;
        public double cashlessAmount;
        public double cardAmount;
        public double commValue;
        public String clientName;
        public OrdersHistoryItem.PaySystem paySystem;

        public InvoiceParams(
                double bonuses,
                double cashAmount,
                double cashlessAmount,
                double cardAmount,
                double cardCommission,
                String clientName,
                OrdersHistoryItem.PaySystem paySystem) {
            this.bonuses = bonuses;
            this.cacheValue = cashAmount;
            this.cashlessAmount = cashlessAmount;
            this.cardAmount = cardAmount;
            this.commValue = cardCommission;
            this.clientName = clientName;
            this.paySystem = paySystem;
        }
    }

    /**
     * Compared only with "completion" and "history"; any other string, including this "payment"
     * default, shows just the top line with every row hidden.
     */
    private String displayType = "payment";
    /**
     * Read only in "history" mode; while null, refreshContent leaves the views as they were and
     * getInvoiceParams returns null.
     */
    private OrdersHistoryItem currentHistoryItem;

    private TextView timeView;
    private TextView costView;
    private TextView distanceView;

    private TextView firstLineText;
    private TextView secondLineText;
    private TextView thirdLineText;

    private TextView firstLineValue;
    private TextView secondLineValue;
    private TextView thirdLineValue;

    public OrderStatisticsView(Context context, AttributeSet attributesSet) {
        super(context, attributesSet);
        // Both constructors inflate and bind, because every refresh path writes into the bound
        // TextViews.
        inflateLayout();
    }

    public OrderStatisticsView(Context context, AttributeSet attributesSet, int defStyle) {
        super(context, attributesSet, defStyle);
        inflateLayout();
    }

    @Override
    protected void refreshContent() {
        OrderManager orderManager = OrderManager.getInstance();

        switch (displayType) {
            // Though listed first, default runs only when the type matches neither case below.
            default:
                setTopValues(orderManager.getTripTime(), orderManager.getTripDistance(), getAmountString());
                hideValueRows();
                break;
            case "completion":
                setTopValues(orderManager.getTripTime(), orderManager.getTripDistance(), getAmountString());
                updateInvoiceRows();
                break;
            case "history":
                // Each early return leaves earlier texts and row visibility untouched, so an item
                // whose details or summary are not loaded keeps showing whatever was drawn before.
                if (currentHistoryItem == null) {
                    return;
                }

                if (!currentHistoryItem.isDetailsLoaded()) {
                    return;
                }

                RideSummary clientOptions = currentHistoryItem.getPaymentOptions();

                if (clientOptions == null) {
                    return;
                }

                PaymentManager paymentManager = PaymentManager.getInstance();
                double costAmount = clientOptions.getCost();

                // The approximate-price flag comes from the live OrderManager, not from the
                // history item.
                if (OrderManager.getInstance().isApproxPrice()) {
                    String amountStr = PaymentManager.getInstance().formatApproxAmount(costAmount);
                    setTopValues(clientOptions.getTripTime(), clientOptions.getTripDistance(), amountStr);
                } else {
                    setTopValues(clientOptions.getTripTime(), clientOptions.getTripDistance(), paymentManager.formatAmount(costAmount));
                }

                updateInvoiceRows();
                break;
        }
    }

    /**
     * A held payment returns the exact cost amount whatever displayType is. Otherwise an
     * approximate price is formatted from the cost amount, and an exact price goes through
     * getNonHoldCostAmountValue, which may use the final cost instead.
     */
    private String getAmountString() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (displayType.equals("completion")) {
            if (paymentManager.getPaymentOptions().isHoldPayment()) {
                return paymentManager.formatAmount(paymentManager.getCostAmount());
            }
        } else if (paymentManager.getPaymentOptions().isHoldPayment()) {
            return paymentManager.formatAmount(paymentManager.getCostAmount());
        }

        boolean approxPrice2 = OrderManager.getInstance().isApproxPrice();

        if (approxPrice2) {
            return paymentManager.formatApproxAmount(paymentManager.getCostAmount());
        } else {
            return getNonHoldCostAmountValue();
        }
    }

    /**
     * Every amount defaults to 0.0, so missing data shows no row. Completion reads the
     * PaymentManager options and the current order's client name, which stays null without an
     * order. History reads the ride summary and item, and card commission stays 0.0 there, so past
     * rides never get a commission row. Returns null only in history mode without an item; any
     * other type yields all zeros.
     */
    private InvoiceParams getInvoiceParams() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        double bonuses = 0.0;
        double cardAmount = 0.0;
        double cardCommission = 0.0;
        double cashAmount = 0.0;
        double cashlessAmount = 0.0;
        String clientName = null;
        OrdersHistoryItem.PaySystem paySystem = null;

        if (displayType.equals("completion")) {
            PaymentOptions clientOptions = paymentManager.getPaymentOptions();

            bonuses = clientOptions.getBonuses();
            cashAmount = clientOptions.getCashAmount();
            cashlessAmount = clientOptions.getCashlessAmount();
            cardAmount = clientOptions.getCardAmount();
            cardCommission = clientOptions.getCardCommission();

            Order order = OrderManager.getInstance().getCurrentOrder();

            if (order != null) {
                clientName = order.getClientName();
            }
        } else if (displayType.equals("history")) {
            if (currentHistoryItem == null) {
                return null;
            }

            RideSummary clientOptions = currentHistoryItem.getPaymentOptions();

            // Without a ride summary the amounts stay 0.0, so no row gets filled or shown.
            if (clientOptions != null) {
                bonuses = clientOptions.getBonuses();
                cashAmount = clientOptions.getCashAmount();
                cashlessAmount = clientOptions.getCashlessAmount();
                cardAmount = clientOptions.getCardAmount();
            }

            clientName = currentHistoryItem.getClientName();

            // Checked in this order, so an item flagged for several systems is labelled card
            // first, then Google Pay, then Apple Pay; with no flag set paySystem stays null.
            if (currentHistoryItem.isCardPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.CARD;
            } else if (currentHistoryItem.isGooglePayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
            } else if (currentHistoryItem.isApplePayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.APPLE_PAY;
            }
        }

        return new InvoiceParams(bonuses, cashAmount, cashlessAmount, cardAmount, cardCommission, clientName, paySystem);
    }

    /**
     * Only completion mode with useFinalCost takes the final cost; every other case formats the
     * plain cost amount.
     */
    private String getNonHoldCostAmountValue() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        double costAmount;

        if (displayType.equals("completion") && paymentManager.getPaymentOptions().useFinalCost()) {
            costAmount = paymentManager.getFinalCostAmount();
        } else {
            costAmount = paymentManager.getCostAmount();
        }

        return paymentManager.formatAmount(costAmount);
    }

    /**
     * A name N yields "N:"; a null or empty name falls back to the generic cashless label
     * resource.
     */
    private String buildClientLabel(String clientName) {
        if (!TextUtils.isEmpty(clientName)) {
            return clientName + ":";
        }
        return getResources().getString(R.string.order_statistics_cashless);
    }

    /**
     * GONE rather than INVISIBLE, so hidden rows take no space in the layout.
     */
    private void hideValueRows() {
        setRowVisibility(firstLineText, firstLineValue, View.GONE);
        setRowVisibility(secondLineText, secondLineValue, View.GONE);
        setRowVisibility(thirdLineText, thirdLineValue, View.GONE);
    }

    private void inflateLayout() {
        // With attachToRoot true the inflated children are added to this view and the call returns
        // this view, so the lookups in bindViews search this view's own children.
        View layoutView = LayoutInflater.from(getContext()).inflate(R.layout.layout_order_statistics, this, true);
        bindViews(layoutView);
    }

    private void bindViews(View rootView) {
        timeView = rootView.findViewById(R.id.order_statistics_time);
        costView = rootView.findViewById(R.id.order_statistics_cost);
        distanceView = rootView.findViewById(R.id.order_statistics_distance);

        firstLineText = rootView.findViewById(R.id.order_statistics_first_line_text);
        secondLineText = rootView.findViewById(R.id.order_statistics_second_line_text);
        thirdLineText = rootView.findViewById(R.id.order_statistics_third_line_text);

        firstLineValue = rootView.findViewById(R.id.order_statistics_first_line_value);
        secondLineValue = rootView.findViewById(R.id.order_statistics_second_line_value);
        thirdLineValue = rootView.findViewById(R.id.order_statistics_third_line_value);
    }

    private void setRowVisibility(TextView textView, TextView valueView, int visibility) {
        textView.setVisibility(visibility);
        valueView.setVisibility(visibility);
    }

    /**
     * Time and distance are always written; the cost is cleared when the order manager reports it
     * hidden, so no earlier amount lingers.
     */
    private void setTopValues(String timeText, String distanceText, String costText) {
        timeView.setText(timeText);

        if (OrderManager.getInstance().isCostVisible()) {
            costView.setText(costText);
        } else {
            costView.setText(null);
        }

        distanceView.setText(distanceText);
    }

    private void updateInvoiceRows() {
        InvoiceParams invoice = getInvoiceParams();

        // A hidden cost hides the breakdown too, matching setTopValues.
        if (invoice == null || !OrderManager.getInstance().isCostVisible()) {
            hideValueRows();
            return;
        }

        // All three rows are hidden before filling; the presenter shows only the rows it fills.
        hideValueRows();

        InvoiceRowsPresenter presenter = new InvoiceRowsPresenter();
        presenter.showInvoice(invoice);
    }

    /**
     * The new type takes effect on the next refreshContent call, such as the one
     * setCurrentHistoryItem makes.
     */
    public void setCurrentDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public void setCurrentHistoryItem(OrdersHistoryItem ordersHistoryItem) {
        currentHistoryItem = ordersHistoryItem;
        refreshContent();
    }

    /**
     * Holds no state and is created anew for each update; it only writes and shows rows, relying
     * on updateInvoiceRows to have hidden all three beforehand.
     */
    private class InvoiceRowsPresenter {

        void showInvoice(InvoiceParams invoice) {
            if (invoice == null) {
                return;
            }

            // With bonuses, row one holds the bonus count and payment parts move to rows two and
            // three; otherwise payment starts at row one. Example: bonuses 0, card 500, commission
            // 15 gives row one card 500, row two commission 15, row three hidden.
            if (invoice.bonuses > 0.0) {
                fillBonusRows(invoice);
            } else {
                fillCashRows(invoice);
            }
        }

        private void fillBonusRows(InvoiceParams invoice) {
            PaymentManager paymentManager = PaymentManager.getInstance();

            // Bonuses go through String.valueOf rather than the amount formatter, so 50 bonuses
            // appear as "50.0".
            setFirstLine(R.string.order_statistics_bonuses, String.valueOf(invoice.bonuses));

            // A positive card amount takes precedence: cash and cashless amounts are then not
            // shown even when positive.
            if (invoice.cardAmount > 0.0) {
                setSecondRow(getPaySystemTitle(invoice), paymentManager.formatAmount(invoice.cardAmount));

                double cardCommission = invoice.commValue;
                if (cardCommission > 0.0) {
                    setThirdLine(R.string.order_statistics_card_commission, paymentManager.formatAmount(cardCommission));
                }
            } else {
                double cashAmount = invoice.cacheValue;

                // The approximate-price flag is not consulted in the bonus layout, so both amounts
                // use exact formatting.
                if (cashAmount > 0.0 && invoice.cashlessAmount > 0.0) {
                    setSecondLine(R.string.order_statistics_cash, paymentManager.formatAmount(cashAmount));
                    setThirdRow(buildClientLabel(invoice.clientName), paymentManager.formatAmount(invoice.cashlessAmount));
                } else if (invoice.cashlessAmount > 0.0) {
                    setSecondRow(buildClientLabel(invoice.clientName), paymentManager.formatAmount(invoice.cashlessAmount));
                } else if (cashAmount > 0.0) {
                    setSecondLine(R.string.order_statistics_cash, paymentManager.formatAmount(cashAmount));
                }
            }
        }

        /**
         * Same priority as fillBonusRows, one row higher: card, then cash with cashless, then
         * cashless alone, then cash alone. If every amount is 0.0, all rows stay hidden.
         */
        private void fillCashRows(InvoiceParams invoice) {
            PaymentManager paymentManager = PaymentManager.getInstance();

            if (invoice.cardAmount > 0.0) {
                setFirstRow(getPaySystemTitle(invoice), paymentManager.formatAmount(invoice.cardAmount));

                double cardCommission = invoice.commValue;
                if (cardCommission > 0.0) {
                    setSecondLine(R.string.order_statistics_card_commission, paymentManager.formatAmount(cardCommission));
                }
                return;
            }

            double cashAmount = invoice.cacheValue;

            if (cashAmount > 0.0 && invoice.cashlessAmount > 0.0) {
                // An approximate price switches both amounts to approximate formatting;
                // setFirstRow is used because the cash title is already resolved to a string.
                if (OrderManager.getInstance().isApproxPrice()) {
                    String cashAmountStr = paymentManager.formatApproxAmount(invoice.cacheValue);
                    setFirstRow(getResources().getString(R.string.order_statistics_cash), cashAmountStr);

                    String cashlessAmountStr = paymentManager.formatApproxAmount(invoice.cashlessAmount);
                    setSecondRow(buildClientLabel(invoice.clientName), cashlessAmountStr);
                } else {
                    setFirstLine(R.string.order_statistics_cash, paymentManager.formatAmount(invoice.cacheValue));
                    setSecondRow(buildClientLabel(invoice.clientName), paymentManager.formatAmount(invoice.cashlessAmount));
                }
                return;
            }

            if (invoice.cashlessAmount > 0.0) {
                if (OrderManager.getInstance().isApproxPrice()) {
                    String cashlessAmountStr = paymentManager.formatApproxAmount(invoice.cashlessAmount);
                    setFirstRow(buildClientLabel(invoice.clientName), cashlessAmountStr);
                } else {
                    setFirstRow(buildClientLabel(invoice.clientName), paymentManager.formatAmount(invoice.cashlessAmount));
                }
                return;
            }

            // Cash alone is always formatted exactly, even when the price is approximate.
            if (cashAmount > 0.0) {
                setFirstLine(R.string.order_statistics_cash, paymentManager.formatAmount(cashAmount));
            }
        }

        /**
         * Both callers reach this only with a positive card amount; the negated comparison also
         * returns "" when the amount is NaN. A null paySystem, as in completion mode, gets the
         * card resource label.
         */
        private String getPaySystemTitle(InvoiceParams invoice) {
            if (!(invoice.cardAmount > 0.0)) {
                return "";
            }

            if (invoice.paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY) {
                return "Google Pay:";
            }

            if (invoice.paySystem == OrdersHistoryItem.PaySystem.APPLE_PAY) {
                return "Apple Pay:";
            }

            return getResources().getString(R.string.order_statistics_card);
        }

        /**
         * The Line variants take a string resource id for the label; the Row variants below take
         * ready text such as a client label or pay-system title.
         */
        private void setFirstLine(int labelResId, String value) {
            String title = getResources().getString(labelResId);
            setRowTexts(firstLineText, firstLineValue, title, value);
        }

        private void setSecondLine(int labelResId, String value) {
            String title = getResources().getString(labelResId);
            setRowTexts(secondLineText, secondLineValue, title, value);
        }

        private void setThirdLine(int labelResId, String value) {
            String title = getResources().getString(labelResId);
            setRowTexts(thirdLineText, thirdLineValue, title, value);
        }

        private void setFirstRow(String title, String value) {
            setRowTexts(firstLineText, firstLineValue, title, value);
        }

        private void setSecondRow(String title, String value) {
            setRowTexts(secondLineText, secondLineValue, title, value);
        }

        private void setThirdRow(String title, String value) {
            setRowTexts(thirdLineText, thirdLineValue, title, value);
        }

        /**
         * Texts are set before the row is made visible, and this is the only place rows become
         * visible, so a shown row always carries this pass's values.
         */
        private void setRowTexts(TextView titleView, TextView valueView, String title, String value) {
            titleView.setText(title);
            valueView.setText(value);
            setRowVisibility(titleView, valueView, View.VISIBLE);
        }
    }
}
