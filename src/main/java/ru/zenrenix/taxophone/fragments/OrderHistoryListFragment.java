/*
 * Shows the order history as a vertical list and reports taps on items to a listener. The adapter
 * is created lazily by either setListener or onViewCreated, so once a listener is set, a caller
 * can obtain it through getAdapter before the view exists. A tap resets the order service in
 * OrderManager, then looks the item up by position in OrdersHistoryManager's history, so the
 * adapter's positions need to match that list.
 */
package ru.zenrenix.taxophone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.orderhistory.OrdersHistoryManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.web.base.BaseInputFragment;
import ru.zenrenix.taxophone.view.adapters.OrdersHistoryAdapter;

public class OrderHistoryListFragment extends BaseInputFragment {

  private RecyclerView historyRecycler;
  private OrderHistoryListListener listener;
  /**
   * Created on demand by ensureAdapter and kept when the view is recreated; only the RecyclerView
   * is released in onDestroyView.
   */
  private OrdersHistoryAdapter adapter;

  private void ensureAdapter() {
    if (adapter == null) {
      adapter = new OrdersHistoryAdapter();
    }
  }

  private void onItemClicked(int position) {
    // The order service is reset before the lookup, even when the list turns out to be empty.
    OrderManager.getInstance().resetOrderService();

    List<OrdersHistoryItem> items = OrdersHistoryManager.getInstance().getHistoryItems();
    if (items == null || items.isEmpty()) {
      return;
    }

    // The position indexes the manager's current list directly, so it must follow the same order
    // as the adapter's rows.
    OrdersHistoryItem item = items.get(position);
    if (item != null && listener != null) {
      listener.onOrderClicked(item);
    }
  }

  private void setupRecycler() {
    ensureAdapter();

    adapter.setOnItemClickListener(position -> onItemClicked(position));
    historyRecycler.setAdapter(adapter);

    // A default LinearLayoutManager lays the items out vertically.
    historyRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
  }

  public OrdersHistoryAdapter getAdapter() {
    return adapter;
  }

  public void setListener(OrderHistoryListListener listener) {
    this.listener = listener;
    // Creating the adapter here lets the caller use getAdapter before onViewCreated.
    ensureAdapter();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_order_history_list, container, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The RecyclerView is dropped after the view is destroyed, while the adapter is kept for the
    // next onViewCreated.
    historyRecycler = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (listener != null) {
      listener.onListResumed();
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    historyRecycler = view.findViewById(R.id.history_recycler);
    setupRecycler();
  }

  public interface OrderHistoryListListener extends
      ru.zenrenix.taxophone.fragments.OrderHistoryDetailFragment.OrderHistoryActions {

    void onListResumed();
  }
}
