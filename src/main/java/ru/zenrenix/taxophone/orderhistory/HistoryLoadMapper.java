/*
 * Adapts OrdersHistoryManager.sortAndStore to an RxJava Function, so that loadHistory can sort a
 * fetched order list and keep it in memory in one map step.
 */
package ru.zenrenix.taxophone.orderhistory;

import io.reactivex.functions.Function;

import java.util.List;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * Сортирует и сохраняет загруженную историю заказов
 */
public final class HistoryLoadMapper implements Function {
	public final OrdersHistoryManager history;

	public HistoryLoadMapper(OrdersHistoryManager history) {
		this.history = history;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final Object apply(Object ordersHistoryItems) {
		// The erased cast accepts any List, and a non-list input throws ClassCastException.
		return history.sortAndStore((List<OrdersHistoryItem>) ordersHistoryItems);
	}
}
