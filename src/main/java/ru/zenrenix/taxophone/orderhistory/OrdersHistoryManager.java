package ru.zenrenix.taxophone.orderhistory;

import android.location.Location;
import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.history.logic.HistoryTitleFormatter;
import ru.zenrenix.taxophone.history.logic.OrderHistoryRestorer;
import ru.zenrenix.taxophone.history.logic.OrdersCountProvider;
import ru.zenrenix.taxophone.history.logic.OrdersHistoryApi;
import ru.zenrenix.taxophone.orderhistory.store.HistoryStore;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderBill;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.HistoryItemDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.RideSummary;
import ru.zenrenix.taxophone.utils.DateUtils;

/**
 * Предоставляет интерфейс для доступа к истории заказов
 */

public class OrdersHistoryManager {
	private static OrdersHistoryManager instance;
	private final OrdersCountProvider orderStateCache = new OrdersCountProvider();
	private final HistoryTitleFormatter orderSorter = new HistoryTitleFormatter();
	private final HistoryStore historyStore = new HistoryStore();
	private final OrderHistoryRestorer remoteHistory = new OrderHistoryRestorer();

	//Текущий элемент
	private OrdersHistoryItem currentItem;
	private Location location;

	private OrdersHistoryManager() {
	}

	private void clearExpiredFiles() throws Exception {
		historyStore.clearExpiredAsync();
	}

	private List<OrdersHistoryItem> sortAndSaveList(List<OrdersHistoryItem> list) throws Exception {
		sortItems(list);
		historyStore.saveItems(list);
		return list;
	}


	public void addCrew(Crew crew) {
		historyStore.addCrew(crew);
	}

	public void saveObject(Object object) {
		historyStore.removeObject(object);
	}

	public Single<Boolean> isObjectStored(Object object) {
		return historyStore.hasObject(object);
	}

	public void setItemStatus(OrdersHistoryItem item, boolean set) {
		remoteHistory.restoreAddresses(item, set);
	}

	public void cancelItem(OrdersHistoryItem item) {
		remoteHistory.restorePaymentOptions(item);
	}

	public void archiveItem(OrdersHistoryItem item) {
		remoteHistory.restoreCrewGroup(item);
	}

	public void restoreItem(OrdersHistoryItem item) {
		remoteHistory.restoreCrewType(item);
	}

	public void setCurrentItem(OrdersHistoryItem currentItem) {
		this.currentItem = currentItem;
	}

	/**
	 * @param orders
	 * 		- список заказов
	 */
	public void saveItems(List<OrdersHistoryItem> orders) {
		historyStore.saveItems(orders);
	}

	public void deleteItem(OrdersHistoryItem orderForDelete) {
		remoteHistory.restorePaymentMethod(orderForDelete);
	}

	public void completeItem(OrdersHistoryItem item) {
		remoteHistory.restoreRequirements(item);
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * Double-checked lazy init; the field is not volatile, so the first read outside the lock is
	 * unsynchronized.
	 */
	public static OrdersHistoryManager getInstance() {
		if (instance == null) {
			synchronized (OrdersHistoryManager.class) {
				if (instance == null)
					instance = new OrdersHistoryManager();
			}
		}
		return instance;
	}

	private String formatTimestamp(String timestamp) {
		// A new formatter per call, since SimpleDateFormat is not thread-safe; the pattern gives
		// fourteen digits, e.g. 20240131235900.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		// An empty or null timestamp falls back to the current time rather than leaving the finish
		// time blank.
		if (TextUtils.isEmpty(timestamp))
			return dateFormat.format(new Date());
		Calendar apiTimestamp = DateUtils.parseIsoCalendar(timestamp);

		Date finishTimestamp = apiTimestamp.getTime();

		if (finishTimestamp == null) { //Если дата в заказе отсутсвует
			finishTimestamp = new Date();
		}

		return dateFormat.format(finishTimestamp);
	}

	/**
	 * Получает ответ на запрос о деталях заказа, заполняет историю заказа необходимыми данными
	 *
	 * @param orderState
	 * 		- ответ на запрос
	 * @param historyItem
	 * 		- заказ истории, который нужно дополнить
	 *
	 * @return observable объект с ответом на запрос
	 */
	public Single<OrderState> applyOrderDetails(OrderState orderState, OrdersHistoryItem historyItem) {
		// A null response yields an empty OrderState and leaves the history item untouched, not
		// even marked as loaded.
		if (orderState == null)
			return Single.just(new OrderState());

		historyItem.setDetailsLoaded(true);

		//Заполнение заказа истории полями с данными ордера
		HistoryItemDetails details = new HistoryItemDetails();

		List<AddressAfterCreating> addresses = orderState.getAddresses();
		// Addresses are replaced only by a non-empty list, so a response without addresses keeps
		// the ones already on the item.
		if(addresses != null && !addresses.isEmpty())
			historyItem.setAddresses(addresses);

		//Информация об экипаже
		Crew crewType = new Crew(orderState.getCrewInfo());
		details.setCrewId(crewType.getId());
		details.setDriverId(crewType.getDriverId());
		details.setCrewInfo(orderState.getCrewInfo());

		if (orderState.getFeedback() != null)
			details.setFeedback(orderState.getFeedback());

		if (orderState.getAttributeValues() != null && !orderState.getAttributeValues().isEmpty())
			details.setRequirements(orderState.getAttributeValues());

		details.setCrewGroupId(orderState.getCrewGroup());
		details.setRating(orderState.getClientId());

		// A response with no bill (a cancelled order) gives no payment summary and keeps the
		// item's total.
		OrderBill bill = orderState.getBill();
		if (bill != null)
			details.setPaymentOptions(new RideSummary(
				bill.getSum(),
				bill.getCashSum(),
				bill.getCashlessSum(),
				bill.getBonusSum(),
				bill.getBankCardSum(),
				bill.getTripTime(),
				bill.getTripDistance()));

		if (!TextUtils.isEmpty(orderState.getClientName()))
			details.setClientName(orderState.getClientName());

		if (!TextUtils.isEmpty(orderState.getComment()))
			details.setComment(orderState.getComment());

		historyItem.setHistoryItemDetails(details);

		// The total is overwritten with the bill sum, so after this call the item total always
		// matches the bill when there is one.
		if (bill != null && historyItem.getTotalSum() != bill.getSum())
			historyItem.setTotalSum(bill.getSum());

		// Finish time is reformatted from ISO 8601 to the compact form that the store sorts and
		// groups by.
		if (!TextUtils.isEmpty(orderState.getFinishTimeIso8601()))
			historyItem.setFinishTime(formatTimestamp(orderState.getFinishTimeIso8601()));

		return Single.just(orderState);
	}

	public void cacheObject(Object object) {
		historyStore.putObject(object);
	}

	private int getPendingCount() {
		return orderStateCache.getOrdersCount();
	}


	public boolean hasPendingRemote() {
		return remoteHistory.isRouteReversed();
	}

	public boolean hasPendingUpload() {
		return remoteHistory.isRouteAllowed();
	}

	/**
	 * Очищает устаревший кэш истории
	 */
	public Completable clearExpiredAsync() {
		// The cleanup runs only when the returned Completable is subscribed, not when this method
		// is called.
		return Completable.fromAction(this::clearExpiredFiles);
	}

	/**
	 * Удаляет заказ из истории, если у него есть ID
	 *
	 * @param item
	 * 		заказ для удаления из истории заказов
	 */
	public Completable deleteFromHistory(OrdersHistoryItem item) {
		// Ids of zero or below mean the order was never sent to the server, so there is nothing to
		// delete remotely.
		if (item == null || item.getOrderId() <= 0) {
			Logger.getInstance().debug(OrdersHistoryManager.class,
					"Не удалось удалить заказ из истории, так как его нет");
			// Returns a Completable that completes at once, so callers can chain it the same way
			// as a real deletion.
			return Observable.empty().ignoreElements();
		}

		// The token is read when the Completable is built, not when it runs; a later login change
		// is not picked up.
		final String token = AuthRepository.getInstance().getToken();
		return Completable.fromAction(() -> OrdersHistoryApi.deleteOrder(token, item));
	}

	/**
	 * Сбрасывает экземпляр менеджера
	 */
	public void reset() {
		// Only the static reference is dropped; anyone still holding the old instance keeps using
		// its caches.
		instance = null;
	}


	/**
	 * Ищет описание для статуса заказа
	 * @param status - статус заказа
	 * @return - описание для статуса заказа
	 */

	public String getStatusText(int status) {
		return remoteHistory.getDictionaryValue(status);
	}

	/**
	 * @return - состояние заказа из кэша
	 */
	public Single<OrderState> loadOrderState(OrdersHistoryItem ordersHistoryItem) {
		return historyStore.loadOrderDetails(ordersHistoryItem);
	}

	/**
	 * @return - текущий заказ
	 */
	public OrdersHistoryItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Форматирует строку заголовка группы
	 *
	 * @param date - дата
	 * @return - отформатированная строка
	 */
	public String formatKey(String date) {
		return orderSorter.formatTitle(date);
	}

	/**
	 * @return - список заказов
	 */
	public List<OrdersHistoryItem> getHistoryItems() {
		return historyStore.getItems();
	}

	public Location getLocation() {
		return location;
	}

	public Crew getCachedCrew(Crew crew) {
		return historyStore.getCrew(crew);
	}

	public Crew findCrew(int crewId, int driverId) {
		List<Crew> crews = historyStore.getCrews();
		// Ids of zero or below never match, even if such a crew is stored.
		if (crews == null || crews.isEmpty() || crewId <= 0 || driverId <= 0)
			return null;
		for (Crew search : crews) {
			if (search == null)
				continue;
			if (search.getId() == crewId && search.getDriverId() == driverId)
				return search;
		}
		return null;
	}

	/**
	 * @return - Наличие данного экипажа в списке
	 */
	public boolean containsCrew(Crew crew) {
		return historyStore.containsCrew(crew, historyStore.getCrews());
	}

	/**
	 * Сортирует и сохраняет список заказов, возвращает тот же список
	 */
	public List<OrdersHistoryItem> sortAndStore(List<OrdersHistoryItem> list) {
		// Wraps checked exceptions so the method fits a mapping function with no throws clause.
		try {
			sortAndSaveList(list);
			return list;
		} catch (Exception e) {
			// sneakyThrow rethrows the original exception unchanged; the throw keyword only
			// satisfies the compiler.
			throw sneakyThrow(e);
		}
	}


	public void sortItems(List<OrdersHistoryItem> items) {
		// Null or empty input is a no-op, so callers need no guard of their own.
		if (items == null || items.isEmpty())
			return;
		Collections.sort(items, orderSorter.finishTimeComparator());
	}

	/**
	 * Сброс всех параметров и очистка кэша
	 */
	public void clear() {
		// Only the memory cache is cleared; cached files stay until they expire.
		historyStore.clearMemory();
		currentItem = null;
		location = null;
	}

	/**
	 * Возвращает историю заказов.
	 * Если история есть в кэше, то возвращает обсервабл с ней, иначе загружает её.
	 */
	public Single<List<OrdersHistoryItem>> loadHistory() {
		// Any non-empty memory cache is returned as is, with no network request and no re-sort.
		final List<OrdersHistoryItem> historyList = historyStore.getItems();

		if (historyList != null && !historyList.isEmpty())
			return Single.just(historyList);

		final String token = AuthRepository.getInstance().getToken();
		final String group = VtmGroupManager.getInstance().getCheckedGroupName();
		final int pendingCount = getPendingCount();
		// VIP orders are requested only while the order manager has not yet loaded them.
		final boolean withVip = !OrderManager.getInstance().isVipLoaded();
		// The request is deferred to subscription; the mapper sorts the result and stores it in
		// memory before it is emitted.
		return Single.fromCallable(() -> OrdersHistoryApi.fetchOrders(token, withVip, group, pendingCount))
				.map(new HistoryLoadMapper(this));
	}

	// Пробрасывает исключение без объявления в сигнатуре
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	public OrdersHistoryItem getSelectedItem() {
		return getCurrentItem();
	}

	public Location getCrewLocation() {
		return getLocation();
	}

	public Completable removeFromHistory(OrdersHistoryItem item) {
		return deleteFromHistory(item);
	}
}
