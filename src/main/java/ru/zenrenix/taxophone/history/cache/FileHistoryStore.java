package ru.zenrenix.taxophone.history.cache;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderBill;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.HistoryItemDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.RideSummary;

/**
 * Файловый кэш заказов и экипажей
 */

class FileHistoryStore {
	// Название директории для кэша на диске
	private static final File cacheDir = new File(TaxophoneApplication.instance().getCacheDir(), "orders_history");

	/**
	 * The directory is checked first, so a failed mkdir rejects every key and skips all file work.
	 */
	private boolean isValidKey(String key) {
		return ensureCacheDir() && !TextUtils.isEmpty(key);
	}

	private boolean ensureCacheDir() {
		if (!cacheDir.exists()) {
			try {
				// Only one level is created; the parent cache directory must already exist.
				return cacheDir.mkdir();
			} catch (SecurityException e) {
				Logger.getInstance().logException(e);
				return false;
			}
		}

		return true;
	}

	/**
	 * Восстанавливает состояние заказа из кэшированного элемента истории
	 *
	 * @param orderItem - кэшированный элемент истории
	 * @return состояние заказа
	 */

	private OrderState buildDetails(OrdersHistoryItem orderItem) {
		// Always returns an object, possibly empty, so readers of the cache never get null from
		// here.
		OrderState orderDetails = new OrderState();

		if (orderItem == null)
			return orderDetails;

		HistoryItemDetails details = orderItem.getHistoryItemDetails();
		if (details == null)
			return orderDetails;

		orderDetails.setOrderId(orderItem.getOrderId());
		if(orderItem.getAddresses() != null && !orderItem.getAddresses().isEmpty())
			orderDetails.setAddresses(orderItem.getAddresses());

		orderDetails.setCrewGroup(details.getCrewGroupId());

		CrewInfo crewInfo = new CrewInfo();
		crewInfo.setCrewId(details.getCrewId());
		crewInfo.setDriverId(details.getDriverId());

		orderDetails.setCrewInfo(crewInfo);

		if (details.getFeedback() != null)
			orderDetails.setFeedback(new Feedback(details.getFeedback().getRating(), details.getFeedback().getText()));

		if (details.getRequirements() != null && !details.getRequirements().isEmpty())
			orderDetails.setAttributeValues(details.getRequirements());

		OrderBill orderBill = new OrderBill();

		RideSummary options = details.getPaymentOptions();

		// With no payment summary the state keeps a null bill, which applyOrderDetails skips.
		if (options != null) {
			orderBill.setSum(options.getTotalCost());
			orderBill.setCashSum(options.getCashAmount());
			orderBill.setCashlessSum(options.getCashlessAmount());
			orderBill.setBonusSum(options.getBonusAmount());
			orderBill.setBankCardSum(options.getCardAmount());
			orderBill.setTripTime(options.getDurationSeconds());
			orderBill.setTripDistance(options.getDistance());
			orderDetails.setBill(orderBill);
		}

		if (!TextUtils.isEmpty(details.getClientName()))
			orderDetails.setClientName(details.getClientName());

		if (!TextUtils.isEmpty(details.getComment()))
			orderDetails.setComment(details.getComment());

		orderDetails.setClientId(details.getRating());

		return orderDetails;
	}

	/**
	 * Проверяет, прошёл ли час с момента изменения файла
	 *
	 * @param fileTime
	 * 		- время изменения файла
	 * @return - устарел ли файл
	 */

	private boolean isExpired(long fileTime) {
		// One hour in milliseconds is 3 600 000; a file changed at 10:00 is expired after 11:00.
		return (fileTime + 1000 * 60 * 60) < System.currentTimeMillis();
	}

	/**
	 * Удаляет файлы кэша старше одного часа
	 */
	void deleteExpiredFiles() {
		if (!ensureCacheDir())
			return;

		File[] files = cacheDir.listFiles();
		if (files == null || files.length == 0)
			return;

		for (File file : files) {
			if (isExpired(file.lastModified()))
				file.delete();
		}
	}

	/**
	 * Читает экипаж из файла кэша
	 *
	 * @param cacheKey
	 * 		- ключ к файлу кэша
	 */

	Crew readCrew(String cacheKey) {
		if (!isValidKey(cacheKey))
			return null;

		Crew result = null;
		File cachedCrew = new File(cacheDir, cacheKey);
		FileInputStream inputStream = null;
		ObjectInputStream objectInputStream = null;
		try {
			if (cachedCrew.exists()) {
				inputStream = new FileInputStream(cachedCrew);
				objectInputStream = new ObjectInputStream(inputStream);
				result = (Crew) objectInputStream.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			Logger.getInstance().logException(e);
		} finally {
			// The file stream closes before the object stream that wraps it; closing the wrapper
			// then has little left to do.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Logger.getInstance().logException(e);
				}
			}

			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (IOException e) {
					Logger.getInstance().logException(e);
				}
			}
		}

		return result;
	}

	/**
	 * Читает заказ из файла кэша
	 *
	 * @param cacheKey
	 * 		- ключ к файлу кэша
	 */

	OrderState readItem(String cacheKey) {
		if (!isValidKey(cacheKey))
			return null;

		OrdersHistoryItem ordersHistoryItem = null;
		File cacheItem = new File(cacheDir, cacheKey);
		FileInputStream inputStream = null;
		ObjectInputStream objectInputStream = null;
		try {
			if (cacheItem.exists()) {
				inputStream = new FileInputStream(cacheItem);
				objectInputStream = new ObjectInputStream(inputStream);
				ordersHistoryItem = (OrdersHistoryItem) objectInputStream.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			Logger.getInstance().logException(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Logger.getInstance().logException(e);
				}
			}

			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (IOException e) {
					Logger.getInstance().logException(e);
				}
			}
		}

		return buildDetails(ordersHistoryItem);
	}

	/**
	 * Удаляет файл кэша по ключу
	 *
	 * @param cacheKey - ключ к файлу кэша
	 * @return - удалён ли файл (или его не было)
	 */

	boolean deleteFile(String cacheKey) {
		if (!isValidKey(cacheKey))
			return false;

		File cachedFile = new File(cacheDir, cacheKey);
		// A missing file counts as deleted, so repeated deletes report success.
		if (!cachedFile.exists())
			return true;
		boolean result = false;
		try {
			result = cachedFile.delete();
		} catch (SecurityException ignored) {
		}
		return result;
	}

	/**
	 * Записывает в файлы ОИ или экипажи.
	 * Принимает ключ и данные для записи (Заказ или экипаж). Если файла нет или он устарел,
	 * то запишет данные, иначе только обновит время изменения файла.
	 */

	void writeFile(Object object, String cacheKey) {
		if (!isValidKey(cacheKey))
			return;

		FileOutputStream outputStream = null;
		ObjectOutputStream objectOutputStream = null;

		try {
			File cachedOrder = new File(cacheDir, cacheKey);

			// A fresh file is not rewritten, only touched, so newer data for the same key is
			// dropped within the hour.
			if (cachedOrder.exists()) {
				if (isExpired(cachedOrder.lastModified()))
					cachedOrder.delete(); // уже недостаточно свежий, перезапишем
				else {
					// Touching restarts the one-hour lifetime, so a key written at least once an
					// hour never expires.
					cachedOrder.setLastModified(System.currentTimeMillis());
					return; // уже есть и достаточно свежий, обновляем время изменения, чтобы не старел
				}
			}

			outputStream = new FileOutputStream(cachedOrder);
			objectOutputStream = new ObjectOutputStream(outputStream);
			objectOutputStream.writeObject(object);

		} catch (IOException e) {
			Logger.getInstance().logException(e);
		} finally {
			// The wrapper closes first so its buffered bytes are flushed into the file stream.
			if (objectOutputStream != null) {
				try {
					objectOutputStream.close();
				} catch (IOException e) {
					Logger.getInstance().logException(e);
				}
			}

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					Logger.getInstance().logException(e);
				}
			}
		}
	}
}
