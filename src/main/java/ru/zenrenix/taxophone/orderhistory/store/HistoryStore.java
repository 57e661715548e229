/*
 * Routes order-history data to two caches. Lists of orders and crews live in memory, while single
 * objects go to a file cache under string keys built by cacheKey. getItems and getCrews return the
 * cached list itself, or a fresh empty list when none is held.
 */
package ru.zenrenix.taxophone.orderhistory.store;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.history.cache.OrdersHistoryCache;
import ru.zenrenix.taxophone.history.cache.OrdersHistoryCacheFacade;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

public class HistoryStore {
	private OrdersHistoryCacheFacade fileCache = new OrdersHistoryCacheFacade();
	private OrdersHistoryCache memoryCache = new OrdersHistoryCache();

	/**
	 * Example: order 42 gives "OrdersHistoryItem_42", and crew 7 with driver 3 gives "Crew_7_3".
	 * Any other type gets only its class name, so all objects of one such class share a key.
	 */
	private String cacheKey(Object object) {
		if (object instanceof OrdersHistoryItem) {
			OrdersHistoryItem orderState = (OrdersHistoryItem) object;
			return orderState.getClass().getSimpleName() + "_" + orderState.getOrderId();
		}

		if (object instanceof Crew) {
			Crew crew = (Crew) object;
			return crew.getClass().getSimpleName() + "_" + crew.getId() + "_" + crew.getDriverId();
		}

		return object.getClass().getSimpleName();

	}

	public void putObject(Object object) {
		fileCache.store(object, cacheKey(object));
	}

	/**
	 * Runs synchronously. OrdersHistoryManager supplies the asynchrony by wrapping this in
	 * Completable.fromAction.
	 */
	public void clearExpiredAsync() {
		fileCache.clear();
	}

	public void clearMemory() {
		memoryCache.clear();
	}

	public Crew getCrew(Crew crew) {
		return fileCache.getCrewType(cacheKey(crew));
	}

	/**
	 * Items added to the fresh empty list never reach the memory cache.
	 */
	public List<Crew> getCrews() {
		List<Crew> list = memoryCache.getCrewItems();
		if (list == null || list.isEmpty())
			return new ArrayList<>();
		return list;
	}

	/**
	 * Single.just reads the file at call time, not at subscription.
	 */
	public Single<OrderState> loadOrderDetails(OrdersHistoryItem item) {
		return Single.just(fileCache.getOrderState(cacheKey(item)));
	}

	public List<OrdersHistoryItem> getItems() {
		List<OrdersHistoryItem> list = memoryCache.getHistoryItems();
		if (list == null || list.isEmpty())
			return new ArrayList<>();
		return list;
	}

	/**
	 * Проверяет наличие экипажа в кэшированном списке.
	 */
	public boolean containsCrew(Crew crew, List<Crew> cachedCrews) {
		if (cachedCrews == null || cachedCrews.isEmpty())
			return false;

		for (Crew cachedCrew : cachedCrews) {
			if (cachedCrew == null)
				continue;
			// Crews match by the id and driver-id pair. crew must be non-null once a non-null
			// entry is reached.
			if (cachedCrew.getId() == crew.getId() && cachedCrew.getDriverId() == crew.getDriverId())
				return true;
		}

		return false;
	}

	/**
	 * Добавляет экипаж в кэшированный список, если его там нет,
	 * и сохраняет его в файловый кэш.
	 *
	 * @param crew - экипаж
	 */
	public void addCrew(Crew crew) {
		if (crew == null)
			return;

		List<Crew> cachedCrews = memoryCache.getCrewItems();
		// With no in-memory crew list, the crew is still written to the file cache.
		if (cachedCrews != null && !containsCrew(crew, cachedCrews))
			cachedCrews.add(crew);

		fileCache.store(crew, cacheKey(crew));
	}

	public void removeObject(Object object) {
		memoryCache.removeItem(object);
	}

	public Single<Boolean> hasObject(Object object) {
		return Single.just(fileCache.isCached(cacheKey(object)));
	}

	public void saveItems(List<OrdersHistoryItem> ordersHistoryItems) {
		memoryCache.setHistoryItems(ordersHistoryItems);
	}
}
