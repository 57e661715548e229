/*
 * Fills in the header time, departure, intermediate stops, arrival and total for an order, taken
 * either from a finished history item or from a live order. Callers set displayType and one data
 * source; setOrdersHistoryItem also gives the root a selectable background, while setUpdatedOrder
 * removes it. updateContent does nothing until isReady(), then runs the update steps in a fixed
 * order, and where a step can read both sources the history item wins. Each address shows a title
 * and subtitle when it has a group name; otherwise its formatted text goes into the placeholder.
 * DisplayType decides which blocks appear: stops only in DETAIL and STATUS, the total only in
 * LIST, and in STATUS the arrival icon may be hidden.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.orderhistory.OrdersHistoryManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * View, показывающая адреса отправления и назначения для итема в списке заказов, в деталях заказа, а также в окне статуса
 */
public class OrdersHistoryAddressView extends BaseView {
    /**
     * * LIST - для списков историй заказов
     * <p>
     * * DETAIL - для детального представления истории заказа
     * <p>
     * * STATUS - для окна статуса
     */
    public enum DisplayType {
        LIST, DETAIL, STATUS
    }

    /**
     * Null until set. A null type matches no branch, so stops and separator are hidden and
     * updateTotalAmount takes its non-LIST path.
     */
    private DisplayType displayType;
    /**
     * Source for a finished order; it takes precedence over updatedOrder.
     */
    private OrdersHistoryItem ordersHistoryItem;
    /**
     * Source for a live order; it is read only where ordersHistoryItem is null, except in
     * updateIcons.
     */
    private Order2 updatedOrder;

    private TextView headerView;
    private TextView departureTitle;
    private TextView departureSubtitle;
    private TextView departurePlaceholder;
    private TextView arrivalTitle;
    private TextView arrivalSubtitle;
    private TextView arrivalPlaceholder;
    private TextView totalAmount;
    private LinearLayout stopsBlock;

    private View addressSeparator;
    private ImageView optionsIcon;
    private ImageView departureIcon;
    private ImageView arrivalIcon;

    public OrdersHistoryAddressView(Context context) {
        super(context);
        initViews();
    }

    public OrdersHistoryAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OrdersHistoryAddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setDisplayType(DisplayType type) {
        displayType = type;
    }

    public void setOrdersHistoryItem(OrdersHistoryItem historyItem) {
        ordersHistoryItem = historyItem;
        // Only the history-item source makes the row show press feedback.
        setSelectableBackground();
    }

    public void setUpdatedOrder(Order2 updatedOrder) {
        this.updatedOrder = updatedOrder;
        clearBackground();
    }

    private void initViews() {
        // Inflated without attaching and added explicitly; the child views are looked up once and
        // reused on every update.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_order_history_address_view, this, false);
        addView(contentView);

        headerView = contentView.findViewById(R.id.order_item_header);
        departureTitle = contentView.findViewById(R.id.departure_title);
        departureSubtitle = contentView.findViewById(R.id.departure_subtitle);
        departurePlaceholder = contentView.findViewById(R.id.departure_placeholder);
        arrivalTitle = contentView.findViewById(R.id.arrival_title);
        arrivalSubtitle = contentView.findViewById(R.id.arrival_subtitle);
        arrivalPlaceholder = contentView.findViewById(R.id.arrival_placeholder);
        totalAmount = contentView.findViewById(R.id.total_amount);
        stopsBlock = contentView.findViewById(R.id.stops_block);
        addressSeparator = contentView.findViewById(R.id.address_view_separator);
        optionsIcon = contentView.findViewById(R.id.options_more_icon);
        departureIcon = contentView.findViewById(R.id.departure_icon);
        arrivalIcon = contentView.findViewById(R.id.destination_icon);
    }

    @Override
    public void updateContent() {
        // Returns early when neither source is set, leaving the previous contents.
        if (isReady()) {
            if (ordersHistoryItem == null && updatedOrder == null)
                return;
            else {
                // Order matters: updateTotalAmount runs after updateSeparatorVisibility and hides
                // the separator again outside LIST, so DETAIL ends with the separator GONE.
                updateFinishTime();
                updateDepartureAddress();
                updateStops();
                updateArrivalAddress();
                updateIcons();
                updateSeparatorVisibility();
                updateTotalAmount();
            }
        }
    }

    private void updateFinishTime() {
        OrdersHistoryManager historyProvider = OrdersHistoryManager.getInstance();

        if (ordersHistoryItem != null) {
            // The header appears only for history items; live orders get an empty, GONE header.
            headerView.setText(historyProvider.formatKey(ordersHistoryItem.getFinishTime()));
            headerView.setVisibility(VISIBLE);
        } else {
            headerView.setText(null);
            headerView.setVisibility(GONE);

        }
    }

    private void updateDepartureAddress() {
        AddressAfterCreating departureAddress = null;

        if (ordersHistoryItem != null) {
            departureAddress = ordersHistoryItem.getDepartureAddress();
        } else if (updatedOrder != null) {
            AddressBeforeCreating firstAddressBeforeCreating = updatedOrder.getFirstAddressPoint();
            // A live order with no first point gets an empty address, so the departure fields are
            // still rewritten instead of keeping an earlier order's text.
            departureAddress = firstAddressBeforeCreating != null ? new AddressAfterCreating(firstAddressBeforeCreating) : null;

            if (departureAddress == null) departureAddress = new AddressAfterCreating();
        }

        if (departureAddress != null) {
            // The departure is formatted with ", " as the separator, while the arrival and stops
            // use " ". Visibility is not changed here, only text.
            if (!TextUtils.isEmpty(departureAddress.findGroupName())) {
                departurePlaceholder.setText(null);
                departureTitle.setText(departureAddress.formatForDirection(AddressAfterCreating.Direction.DEPARTURE, ", "));
                departureSubtitle.setText(departureAddress.findGroupName());
            } else {
                departureTitle.setText(null);
                departureSubtitle.setText(null);
                departurePlaceholder.setText(departureAddress.formatForDirection(AddressAfterCreating.Direction.DEPARTURE, ", "));
            }
        }
    }

    private void updateArrivalAddress() {
        if (ordersHistoryItem != null) {
            AddressAfterCreating arrivalAddress = ordersHistoryItem.getArrivalAddress();

            // If the item has no arrival address, the arrival views keep whatever they showed
            // before.
            if (arrivalAddress != null) {
                if (!TextUtils.isEmpty(arrivalAddress.findGroupName())) {
                    arrivalPlaceholder.setText(null);
                    arrivalTitle.setText(arrivalAddress.formatForDirection(AddressAfterCreating.Direction.ARRIVAL, " "));
                    arrivalSubtitle.setText(arrivalAddress.findGroupName());
                } else {
                    arrivalTitle.setText(null);
                    arrivalSubtitle.setText(null);
                    arrivalPlaceholder.setText(arrivalAddress.formatForDirection(AddressAfterCreating.Direction.ARRIVAL, " "));
                }
            }

        } else if (updatedOrder != null) {
            AddressBeforeCreating arrivalA = updatedOrder.getDestination();
            AddressAfterCreating destinationAddress = arrivalA != null ? new AddressAfterCreating(arrivalA) : null;

            // For a live order the arrival counts only when its title is non-empty; unlike the
            // history branch, this branch also sets visibility.
            if (destinationAddress != null && destinationAddress.getTitle() != null && !destinationAddress.getTitle().isEmpty()) {
                if (!TextUtils.isEmpty(destinationAddress.findGroupName())) {
                    arrivalPlaceholder.setText(null);
                    arrivalPlaceholder.setVisibility(GONE);
                    arrivalTitle.setText(destinationAddress.formatForDirection(AddressAfterCreating.Direction.ARRIVAL, " "));
                    arrivalSubtitle.setText(destinationAddress.findGroupName());

                    arrivalTitle.setVisibility(VISIBLE);
                    arrivalSubtitle.setVisibility(VISIBLE);
                } else {
                    arrivalTitle.setText(null);
                    arrivalSubtitle.setText(null);
                    arrivalPlaceholder.setText(destinationAddress.formatForDirection(AddressAfterCreating.Direction.ARRIVAL, " "));
                    arrivalPlaceholder.setVisibility(VISIBLE);

                    // INVISIBLE keeps the title rows' space while only the placeholder is shown.
                    arrivalTitle.setVisibility(INVISIBLE);
                    arrivalSubtitle.setVisibility(INVISIBLE);
                }
            } else {
                // With no usable destination, all arrival views are GONE.
                arrivalPlaceholder.setText(null);
                arrivalTitle.setText(null);
                arrivalSubtitle.setText(null);
                arrivalPlaceholder.setVisibility(GONE);

                arrivalTitle.setVisibility(GONE);
                arrivalSubtitle.setVisibility(GONE);
            }
        }
    }

    private void updateStops() {
        if (displayType == DisplayType.DETAIL || displayType == DisplayType.STATUS) {
            List<AddressAfterCreating> stops = null;
            if (ordersHistoryItem != null) {
                // History stops are used as returned, wrapped read-only.
                stops = Collections.unmodifiableList(ordersHistoryItem.getStopsAddress());
            } else if (updatedOrder != null) {
                List<AddressAfterCreating> stopsForView = new ArrayList<>();
                List<AddressBeforeCreating> addressPoints = updatedOrder.getIntermediateStops();

                // Null intermediate points are skipped when the stop list is built.
                if (!addressPoints.isEmpty())
                {
                    for (AddressBeforeCreating address : addressPoints) {
                        if (address != null)
                            stopsForView.add(new AddressAfterCreating(address));
                    }
                }
                stops = Collections.unmodifiableList(stopsForView);
            }

            if (stops != null && !stops.isEmpty()) {
                stopsBlock.setVisibility(VISIBLE);
                // Old rows are cleared first, so repeated updateContent calls do not duplicate
                // stops.
                if (stopsBlock.getChildCount() > 0) {
                    stopsBlock.removeAllViews();
                }

                int stopsSize = stops.size();
                for (int i = 0; i < stopsSize; i++) {
                    AddressAfterCreating stop = stops.get(i);
                    if (stop != null) {
                        // Each stop gets a freshly inflated row; a null result from
                        // getSingleAddressView skips that stop.
                        View singleStopView = getSingleAddressView();
                        if (singleStopView != null) {
                            TextView stopPlaceholder = singleStopView.findViewById(R.id.address_placeholder);
                            TextView stopTitle = singleStopView.findViewById(R.id.address_title);
                            TextView stopSubtitle = singleStopView.findViewById(R.id.address_subtitle);

                            if (!TextUtils.isEmpty(stop.findGroupName())) {
                                stopPlaceholder.setText(null);
                                stopTitle.setText(stop.formatForDirection(AddressAfterCreating.Direction.ARRIVAL, " "));
                                stopSubtitle.setText(stop.findGroupName());
                            } else {
                                stopTitle.setText(null);
                                stopSubtitle.setText(null);
                                stopPlaceholder.setText(stop.formatForDirection(AddressAfterCreating.Direction.ARRIVAL, " "));
                            }
                            stopsBlock.addView(singleStopView);

                            if (i < stopsSize - 1) {
                                // Read after addView: the row was inflated without a parent, so
                                // addView gave it LinearLayout default params. Every row except
                                // the last gets a bottom margin; for example, 3 stops give margins
                                // under rows 0 and 1.
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) singleStopView.getLayoutParams();
                                params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.smallest_margin));
                                singleStopView.setLayoutParams(params);
                            }
                        }
                    }

                }
            } else
                stopsBlock.setVisibility(GONE);
        } else
            stopsBlock.setVisibility(GONE);
    }

    private View getSingleAddressView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the row has no layout params until it is added to
        // stopsBlock.
        return inflater != null ? inflater.inflate(R.layout.layout_order_history_detail_single_address, null) : null;
    }

    private void updateIcons() {
        // The guideline in the root layout sets the offset used for the icon column.
        ConstraintLayout constraintLayout = findViewById(R.id.root);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);

        // LIST and DETAIL always show both icons, with the guideline at small_margin.
        if (displayType == DisplayType.LIST || displayType == DisplayType.DETAIL) {
            departureIcon.setImageResource(R.drawable.ic_departure);
            arrivalIcon.setImageResource(R.drawable.ic_arrival);

            constraintSet.setGuidelineBegin(R.id.guideline, (int) getResources().getDimension(R.dimen.small_margin));
            constraintSet.applyTo(constraintLayout);
        } else if (displayType == DisplayType.STATUS) {
            // In STATUS the arrival icon depends on the live order's destination. The visibility
            // change is posted, so it runs after the current update.
            departureIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_departure));

            if (updatedOrder != null) {
                AddressBeforeCreating destinationAddress = updatedOrder.getDestination();

                if (destinationAddress == null || destinationAddress.isEmpty()) {
                    arrivalIcon.setImageDrawable(null);
                    arrivalIcon.post(this::hideArrivalIcon);
                } else {
                    arrivalIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_arrival));
                    arrivalIcon.post(this::showArrivalIcon);
                    constraintSet.setGuidelineBegin(R.id.guideline, (int) getResources().getDimension(R.dimen.smallest_margin));
                    constraintSet.applyTo(constraintLayout);
                }
            }
        }

        // Applies the cloned set in every case; in branches that already applied it, this repeats
        // the same constraints.
        constraintSet.applyTo(constraintLayout);
    }

    private void hideArrivalIcon() {
        // Only a change of visibility triggers a relayout.
        if (arrivalIcon.getVisibility() != GONE)
            arrivalIcon.setVisibility(GONE);
    }

    private void showArrivalIcon() {
        if (arrivalIcon.getVisibility() == GONE)
            arrivalIcon.setVisibility(VISIBLE);
    }

    private void updateTotalAmount() {
        if (displayType == DisplayType.LIST) {
            setRightMargin(departureTitle, 0);

            // With booking disabled the total is INVISIBLE and keeps its space. With no history
            // item the method returns early and leaves the total unchanged.
            if (OrderManager.getInstance().isBookingEnabled()) {
                if (ordersHistoryItem == null) return;

                // Safe rides use PaymentManager's amount formatting; other rides go through
                // formatTotal.
                if (OrderManager.getInstance().isSafeRide()) {
                    String formattedAmount = PaymentManager.getInstance().formatAmountText(ordersHistoryItem.getTotalSum());
                    totalAmount.setText(formattedAmount);
                } else {
                    totalAmount.setText(formatTotal(ordersHistoryItem.getTotalSum()));
                }
                totalAmount.setVisibility(VISIBLE);
            } else {
                totalAmount.setText(null);
                totalAmount.setVisibility(INVISIBLE);
            }
        } else {
            // Every non-LIST type, including a null type, adds a right margin to the departure
            // title and hides the total, the separator and the options icon.
            int marginInPx = (int) getContext().getResources().getDimension(R.dimen.medium_margin);
            setRightMargin(departureTitle, marginInPx);

            totalAmount.setText(null);
            totalAmount.setVisibility(GONE);
            adjustSeparatorMargin();
            addressSeparator.setVisibility(GONE);
            optionsIcon.setVisibility(GONE);
        }
    }

    private String formatTotal(double total) {
        // getDefaultCurrency() is used as the format pattern, with the LocaleManager locale and
        // total as its single argument.
        return String.format(LocaleManager.getInstance().getCurrentLocale(), PaymentManager.getInstance().getDefaultCurrency(), total);
    }

    private void updateSeparatorVisibility() {
        if (displayType == DisplayType.LIST || displayType == DisplayType.DETAIL)
            addressSeparator.setVisibility(VISIBLE);
        else
            addressSeparator.setVisibility(GONE);
    }

    private void adjustSeparatorMargin() {
        View container = (View) addressSeparator.getParent();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        if (params != null) {
            // Sets a bottom margin of 25 in raw pixels, since setMargins takes pixel values, on
            // the separator's parent.
            params.setMargins(0, 0, 0, 25);
            container.setLayoutParams(params);
        }
    }

    private void setSelectableBackground() {
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectableItemBackground attribute to a resource id, giving the row
        // the theme's standard pressed-state background.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        findViewById(R.id.root).setBackgroundResource(outValue.resourceId);
    }

    private void clearBackground() {
        findViewById(R.id.root).setBackground(null);
    }

    private void setRightMargin(View targetView, int margin) {
        if (targetView != null) {
            // Assumes the view's params are MarginLayoutParams; requestLayout makes the new margin
            // take effect.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
            params.rightMargin = margin;
            targetView.setLayoutParams(params);
            targetView.requestLayout();
        }
    }
}
