/*
 * Shows order history entries. Each row is an OrdersHistoryAddressView built in code, full width
 * with wrapped height, rather than inflated from a layout. The list starts as the history items
 * OrdersHistoryManager holds when the adapter is constructed. Each bind hands the item to the view
 * in LIST display mode, refreshes its content and registers the row for click handling.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.orderhistory.OrdersHistoryManager;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;

public class OrdersHistoryAdapter extends ClickableAdapter<OrdersHistoryAdapter.OrdersHistoryViewHolder> {

    private List<OrdersHistoryItem> orders;

    /**
     * Takes the manager's list at construction; it must not be null, since getItemCount reads its
     * size without a check.
     */
    public OrdersHistoryAdapter() {
        this.orders = OrdersHistoryManager.getInstance().getHistoryItems();
    }

    @Override
    public OrdersHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        OrdersHistoryAddressView ordersHistoryAddressView = new OrdersHistoryAddressView(parent.getContext());

        ordersHistoryAddressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return new OrdersHistoryViewHolder(ordersHistoryAddressView);
    }

    @Override
    public void onBindViewHolder(OrdersHistoryViewHolder holder, int position) {
        holder.bind(orders.get(position), position);
    }

    /**
     * Only swaps the reference and makes no notify call, so the caller has to trigger a refresh
     * for the rows to change.
     */
    public void setOrders(List<OrdersHistoryItem> orders) {
        this.orders = orders;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    class OrdersHistoryViewHolder extends RecyclerView.ViewHolder {

        private OrdersHistoryAddressView addressView;

        OrdersHistoryViewHolder(View itemView) {
            super(itemView);

            // The cast holds because onCreateViewHolder always passes an OrdersHistoryAddressView
            // as the item view.
            this.addressView = (OrdersHistoryAddressView) itemView;
        }

        /**
         * A null entry leaves the view showing what it held before and registers no click for that
         * position.
         */
        void bind(OrdersHistoryItem order, int position) {
            if (order != null) {
                addressView.setOrdersHistoryItem(order);
                addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.LIST);
                addressView.updateContent();
                bindClickListener(addressView, position);
            }
        }
    }
}
