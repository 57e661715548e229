/*
 * Loads crew lists from the server API and keeps them refreshed. Each loader reads the auth token,
 * calls the API client and checks both HTTP success and the JSON "code" field, then deserializes
 * the crew array with Gson; every other outcome ends in an IOException. The public Flowables run a
 * loader on a timer and pass each result through filterAvailableCrews, while fetchAvailableCrews
 * loads once. CrewCache is the shared state: loadCrewTracks reads its session key, radius and
 * retry delay, and saveLastTrackTime writes the next session key, so each track poll depends on
 * the one before it. The photo methods store their result in the Crew they are given.
 */
package ru.zenrenix.taxophone.crews;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.auth2.ResendTimer;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.AvailableCrewInfoRequest;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewStatus;
import ru.zenrenix.taxophone.provider.crews_provider.models.TrackPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.GeoUtils;

@SuppressWarnings("CheckReturnValue"/*RxJava*/)
public class CrewRepository {

	/**
	 * Загружает доступные экипажи для исполнения заказа
	 */
	private static List<Crew> loadOrderCrews() throws IOException {
		// A null token leaves response null further down, which ends in the IOException at the
		// bottom.
		final String token = AuthRepository.getInstance().getToken();

		final Order order = OrderManager.getInstance().getOrder();
		// With no current order the id is 0, so the request is never built or sent.
		final long orderId = order != null ? order.getOrderId() : 0;

		JsonObject orderIdJson = null;

		if (orderId > 0) {
			orderIdJson = CrewRepository.buildOrderIdJson(orderId);
		}

		Response<JsonObject> response = null;

		// The request is sent only when there is both a token and an order id; otherwise the
		// method skips straight to throwing IOException.
		if (token != null && orderIdJson != null) {
			response = TaxophoneApiClient.getInstance()
					.fetchOptimalCrews(token, orderIdJson);
		}

		// An IOException thrown inside this try is not caught by the catch below, so it reaches
		// the caller directly.
		if (response != null && response.isSuccessful()) {
			try {
				final JsonObject jsonObject = response.body();

				if (jsonObject == null) {
					throw new IOException();
				}

				// Missing "code", "data" or "crews_info" entries, or entries of the wrong type,
				// show up as IllegalStateException or another runtime exception rather than a
				// parse error.
				final int code = jsonObject.get("code").getAsInt();

				if (code == 0) {
					final JsonArray crewsArray = jsonObject.get("data").getAsJsonObject().get("crews_info")
							.getAsJsonArray();

					// Gson skips final, transient and static fields of Crew, so only the other
					// fields are filled from the JSON.
					final Gson gson = new GsonBuilder()
							.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
							.create();
					final Type type = new TypeToken<ArrayList<Crew>>() {
					}.getType();

					return gson.fromJson(
							crewsArray, type);
				}
			} catch (JsonParseException | IllegalStateException e) {
				Logger.getInstance().logException(e);
			}
		}

		// Reached on a null response, an HTTP error, any non-zero code, or a logged parse failure,
		// so callers see all of these as the same IOException.
		throw new IOException();
	}

	/**
	 * Загружает доступные экипажи для создания заказа.
	 */
	private static List<Crew> loadAvailableCrews() throws IOException {
		final String token = AuthRepository.getInstance().getToken();
		final JsonObject jsonObject = CrewRepository.buildAvailableCrewRequest();

		// The request body comes from buildAvailableCrewRequest, which reads the current client,
		// the order or draft addresses, the draft time and comment, and the selected crew type.
		final Response<JsonObject> response = TaxophoneApiClient.getInstance()
				.fetchOptimalCrews(token, CrewRepository.buildAvailableCrewRequest());

		if (response != null && response.isSuccessful()) {
			try {
				final JsonObject jsonResponse = response.body();

				if (jsonResponse == null) {
					throw new IOException();
				}

				final int code = jsonResponse.get("code").getAsInt();

				if (code == 0) {
					final JsonArray crewsArray = jsonResponse.get("data").getAsJsonObject().get("crews_info")
							.getAsJsonArray();

					final Gson gson = new GsonBuilder()
							.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
							.create();
					final Type type = new TypeToken<ArrayList<Crew>>() {
					}.getType();

					return gson.fromJson(
							crewsArray, type);
				} else if (code == 109) {
					throw new ResendTimer.BlockedAccountException();
				}
			} catch (JsonParseException | IllegalStateException e) {
				Logger.getInstance().logException(e);
			}
		}

		throw new IOException();
	}

	/**
	 * Находит самую раннюю из дат последних точек треков экипажей и делает ее ключом сессии.
	 *
	 * @param crews - список треков экипажей (экипажей)
	 */
	private static void saveLastTrackTime(List<Crew> crews) {
		// The loop uses getLast, so each track must be a LinkedList; a track of any other Queue
		// type throws ClassCastException and that crew is skipped.
		if (crews == null) {
			return;
		}

		// Holds the earliest last-point time found so far, not the latest.
		Date lastTrackDate = null; // последнее время трека

		for (Crew crew : crews) {
			if (crew == null) {
				break;
			}

			final Queue<TrackPoint> track = crew.getTrack();

			try {
				// мы ожидаем, что передан LinkedList
				final LinkedList<TrackPoint> orderedTrack = (LinkedList<TrackPoint>) track;

				// An empty track adds no time and the loop moves on to the next crew.
				if (orderedTrack.size() > 0) {
					final TrackPoint lastPoint = orderedTrack.getLast();

					if (lastPoint != null) {
						final Date lastPointTime = lastPoint.getTime();

						// compareTo > 0 means the stored time is later, so the smaller time wins.
						// For example, if one track ends at 10:05 and another at 10:01, the
						// session key becomes 10:01.
						if (lastTrackDate == null || lastTrackDate.compareTo(lastPointTime) > 0) {
							lastTrackDate = lastPointTime;
						}
					} else {
						// что-то пошло не так
						break;
					}
				}
			} catch (ClassCastException e) {
				// трек не является LinkedList — пропускаем экипаж
			}
		}

		// When no track yields a time, the session key from the previous poll is kept unchanged.
		if (lastTrackDate != null) {
			CrewCache.getInstance().setSessionKey(DateUtils.formatCompactDateTime(lastTrackDate));
		}
	}

	/**
	 * Удаляет недоступные экипажи из списка экипажей (например, экипажи на перерыве).
	 *
	 * @param crews - список исходных экипажей
	 * @return отфильтрованный список экипажей
	 */
	private static List<Crew> filterAvailableCrews(List<Crew> crews) {
		final List<Integer> selectedGroupIds = CrewTypeManager.getInstance().getGroupIds();

		// A new list is always returned, so a null input gives an empty list rather than null.
		final List<Crew> resultCrews = new ArrayList<>();

		if (crews != null) {
			for (final Crew crew : crews) {
				if (crew == null) {
					continue;
				}

				if (selectedGroupIds.contains(crew.getCrewGroupId())) {
					continue;
				}

				// исключаем экипажи на перерыве из списка
				if (crew.getState().equals("on_break")) {
					continue;
				}

				resultCrews.add(crew);
			}
		}
		return resultCrews;
	}

	/**
	 * Возвращает список адресов заказа (или черновика заказа) в виде AddressAfterCreating.
	 * Если адресов нет, в список добавляется пустой адрес.
	 */
	private static List<AddressAfterCreating> buildOrderAddresses() {
		// The result always holds at least one address, because an empty placeholder stands in for
		// a missing source address.
		final List<AddressAfterCreating> resultAddresses = new ArrayList<>();
		final Order order = OrderManager.getInstance().getOrder();

		if (order != null) {
			List<AddressAfterCreating> addresses = order.getOptions();
			// When the order has no options, the placeholder goes straight into the result and the
			// empty list just lets the loop below run without adding anything.
			if (addresses == null) {// source address always available
				addresses = new ArrayList<>(1);
				resultAddresses.add(new AddressAfterCreating());
			} else if (addresses.isEmpty()) {
				resultAddresses.add(new AddressAfterCreating());
			}

			for (final AddressAfterCreating address : addresses) {
				if (address == null) {
					continue;
				}
				resultAddresses.add(address);
			}
		} else {
			// Without a current order the draft's addresses are used, each converted through the
			// AddressAfterCreating constructor.
			List<AddressBeforeCreating> addresses = OrderManager.getInstance().getOrderDraft().getAddresses();
			if (addresses == null) {// source address always available
				addresses = new ArrayList<>(1);
				addresses.add(new AddressBeforeCreating());
			} else if (addresses.isEmpty()) {
				addresses = new ArrayList<>(1);
				addresses.add(new AddressBeforeCreating());
			}

			for (final AddressBeforeCreating address : addresses) {
				if (address == null) {
					continue;
				}
				resultAddresses.add(new AddressAfterCreating(address));
			}
		}
		return resultAddresses;
	}

	/**
	 * Загружает геолокацию экипажей
	 */
	private static List<Crew> loadCrewTracks() throws IOException {
		final String token = AuthRepository.getInstance().getToken();
		final String group = VtmGroupManager.getInstance().getCheckedGroupName();

		final Double radius;
		// A radius of zero or less is sent as null, so the request does not limit crews by
		// distance.
		if (CrewCache.getInstance().getRadiusMeters() > 0) {
			radius = CrewCache.getInstance().getRadiusMeters();
		} else {
			radius = null;
		}

		// The key saved by saveLastTrackTime on the previous call is sent back as dateTime; on the
		// first call it holds whatever CrewCache starts with.
		final String dateTime = CrewCache.getInstance().getSessionKey();

		// If no location is known, both coordinates are sent as null.
		final Location myLocation = GeoUtils.getOrderOrSavedLocation(false);

		final long requestStart = System.currentTimeMillis();
		final Response<JsonObject> response = TaxophoneApiClient.getInstance()
				.getCrewsTracks(group, token, dateTime, radius,
						myLocation != null ? myLocation.getLongitude() : null,
						myLocation != null ? myLocation.getLatitude() : null,
						CrewListUtils.getCurrentClientId());
		final long requestEnd = System.currentTimeMillis();
		// Stores how long the request took in milliseconds; for example, a start at 1000 and an
		// end at 1850 stores 850.
		CrewCache.getInstance().setConnectionTimeout(requestEnd - requestStart);

		if (response != null && response.isSuccessful()) {
			try {
				final JsonObject jsonObject = response.body();

				if (jsonObject == null) {
					throw new IOException("response или response.body null");
				}

				final int code = jsonObject.get("code").getAsInt();
				if (code == 0) {
					final JsonArray crewsArray = jsonObject.get("data").getAsJsonObject().get("crews_tracks")
							.getAsJsonArray();

					final Gson gson = new GsonBuilder()
							.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
							.create();

					// The tracks come back as CrewStatus entries and are converted to Crew one by
					// one below.
					final List<CrewStatus> track = gson.fromJson(crewsArray,
							new TypeToken<ArrayList<CrewStatus>>() {
							}.getType());

					final List<Crew> crews = new ArrayList<>();
					for (CrewStatus crewStatus : track) {
						Crew crew = new Crew(crewStatus);
						// Duplicate removal relies on Crew.equals, and a linear contains makes
						// this quadratic in the number of crews.
						if (!crews.contains(crew)) {
							crews.add(crew);
						}
					}
					// Passing a read-only view ensures saveLastTrackTime can only read the list it
					// scans.
					CrewRepository.saveLastTrackTime(Collections.unmodifiableList(crews));

					return crews;
				}
			} catch (JsonParseException | IllegalStateException e) {
				Logger.getInstance().logException(e);
			}
		}

		throw new IOException("response или response.body null");
	}

	/**
	 * @return тело запроса доступных экипажей для текущего заказа в виде JsonObject
	 */
	private static JsonObject buildAvailableCrewRequest() {
		final AvailableCrewInfoRequest requestJson = new AvailableCrewInfoRequest();

		//client info
		final ClientInfo clientInfo = ClientManager.getInstance().getCurrentClient();
		if (clientInfo != null) {
			requestJson.clientId = clientInfo.getClientId();
		}

		// объект - список адресов в одной линии
		requestJson.addresses = CrewRepository.buildOrderAddresses();
		// The pattern yields a 14-digit string ordered from year down to seconds; the fixed
		// English locale keeps the digits ASCII on every device locale.
		requestJson.sourceTime = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.ENGLISH).format(
				OrderManager.getInstance().getOrderDraft().getSourceTime());
		requestJson.sourceTimeIsNow = OrderManager.getInstance().getOrderDraft().isSourceTimeNow();
		requestJson.comment = OrderManager.getInstance().getOrderDraft().getComment();

		final CrewType pickedGroup = CrewTypeManager.getInstance().getSelectedType();
		// Requirements and crewGroupId are set only when a crew type is selected and the order has
		// no custom requirements; otherwise they keep their defaults in the request object.
		if (pickedGroup != null && !OrderManager.getInstance().hasCustomRequirements()) {
			List<Requirement> requirements = RequirementRepository.getInstance().getSelectedRequirements(pickedGroup);
			requestJson.requirements = new ArrayList<>();
			for (Requirement requirement : requirements) {
				requestJson.requirements.add(requirement.getRequirementId());
			}

			requestJson.crewGroupId = pickedGroup.getId();
		}

		// Serializing to a string and parsing it back turns the request object into the JsonObject
		// the API client expects, with final, transient and static fields left out.
		final Gson gson = new GsonBuilder()
				.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
				.create();

		final String strJson = gson.toJson(requestJson);

		return new JsonParser().parse(strJson).getAsJsonObject();
	}

	private static JsonObject buildOrderIdJson(long orderId) {
		try {
			final JsonObject jsonObject = new JsonObject();
			// Produces a body of the form {"order_id": 42} for an order id of 42.
			jsonObject.addProperty("order_id", orderId);
			return jsonObject;
		} catch (JsonSyntaxException e) {
			Logger.getInstance().logException(e);
			return null;
		}
	}

	/**
	 * Создает наблюдалку, возвращающую список постоянно обновляемых экипажей
	 */
	public static Flowable<List<Crew>> observeCrewsInfo() {
		// defer builds a new interval for each subscriber, so every subscription starts with an
		// immediate load and then repeats every 30 seconds. An IOException thrown by a load
		// terminates the stream with an error.
		return Flowable.defer(
				() -> Flowable.interval(0, 30000, TimeUnit.MILLISECONDS)
						.map(tick -> CrewRepository.loadCrewsInfo()))
				.map(CrewRepository::filterAvailableCrews);
	}

	/**
	 * Загружает список доступных экипажей и координаты
	 */
	private static List<Crew> loadCrewsInfo() throws IOException {
		final String token = AuthRepository.getInstance().getToken();

		// Only the token is sent; no location, radius or session key is involved here.
		final Response<JsonObject> response = TaxophoneApiClient.getInstance().getCrewsCoords(token);

		if (response != null && response.isSuccessful()) {
			try {
				final JsonObject jsonObject = response.body();

				if (jsonObject == null) {
					throw new IOException();
				}

				final int code = jsonObject.get("code").getAsInt();
				// A code of 0 yields the parsed list, 109 throws BlockedAccountException, and any
				// other code falls through to the IOException at the end.
				if (code == 0) {
					final JsonArray crewsArray = jsonObject.get("data").getAsJsonObject().get("crews_info")
							.getAsJsonArray();

					final Gson gson = new GsonBuilder()
							.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
							.create();
					return gson.fromJson(
							crewsArray, new TypeToken<ArrayList<Crew>>() {
							}.getType());
				} else if (code == 109) {
					throw new ResendTimer.BlockedAccountException();
				}
			} catch (JsonParseException | IllegalStateException e) {
				Logger.getInstance().logException(e);
			}
		}

		throw new IOException();
	}

	/**
	 * Загружает фото водителя и записывает его в crew
	 *
	 * @return тот же самый экипаж, с фото
	 */
	public static Crew loadDriverPhoto(Crew crew, int maxSize) {
		final String token = AuthRepository.getInstance().getToken();
		// The driver id is turned into text with String.valueOf before it is sent.
		final String driverId = String.valueOf(crew.getDriverId());

		final Response<JsonObject> response = TaxophoneApiClient.getInstance()
				.getDriverPhoto(token, driverId, maxSize);

		if (response != null && response.isSuccessful()) {
			try {
				final JsonObject jsonObject = response.body();

				if (jsonObject == null) {
					crew.setSessionKey(null);
					return crew;
				}

				// The photo string is stored through setSessionKey: the server value for code 0
				// with a non-empty result, "No photo" for code 119, and null in every other case.
				final int code = jsonObject.get("code").getAsInt();
				if (code == 0) {
					final String result = jsonObject.get("data").getAsJsonObject().get("driver_photo")
							.getAsString();

					if (!TextUtils.isEmpty(result)) {
						crew.setSessionKey(result);
						return crew;
					}
				} else if (code == 119) { // Фото не прикреплено
					crew.setSessionKey("No photo");
					return crew;
				}
			} catch (JsonParseException | IllegalStateException e) {
				Logger.getInstance().logException(e);
			}
		}

		// Covers HTTP failure, other codes, an empty photo string and logged parse errors, so the
		// caller always gets the same crew back with null stored.
		crew.setSessionKey(null);
		return crew;
	}

	/**
	 * Same polling as observeCrewsInfo, but each tick requests crews for the order being created.
	 */
	public static Flowable<List<Crew>> observeAvailableCrews() {
		return Flowable.defer(
				() -> Flowable.interval(0, 30000, TimeUnit.MILLISECONDS)
						.map(tick -> CrewRepository.loadAvailableCrews()))
				.map(CrewRepository::filterAvailableCrews);
	}

	/**
	 * Polls crews for the current order every 30 seconds; with no order or no token, the first
	 * tick ends the stream with an IOException.
	 */
	public static Flowable<List<Crew>> observeOrderCrews() {
		return Flowable.defer(
				() -> Flowable.interval(0, 30000, TimeUnit.MILLISECONDS)
						.map(tick -> CrewRepository.loadOrderCrews()))
				.map(CrewRepository::filterAvailableCrews);
	}

	/**
	 * Same request as observeAvailableCrews, polled every 60 seconds instead of 30.
	 */
	public static Flowable<List<Crew>> observeCrewsEveryMinute() {
		return Flowable.defer(
				() -> Flowable.interval(0, 60000, TimeUnit.MILLISECONDS)
						.map(tick -> CrewRepository.loadAvailableCrews()))
				.map(CrewRepository::filterAvailableCrews);
	}

	public static Flowable<List<Crew>> observeCrewTracks() {
		// There is no defer here, so the retry delay is read once when this method is called and
		// later changes in CrewCache do not affect an existing stream.
		return Flowable.interval(0, CrewCache.getInstance().getRetryDelay(), TimeUnit.MILLISECONDS)
				.map(tick -> CrewRepository.loadCrewTracks())
				.map(CrewRepository::filterAvailableCrews);
	}

	/**
	 * Runs a single load when subscribed and filters the result once.
	 */
	public static Single<List<Crew>> fetchAvailableCrews() {
		return Single.fromCallable(CrewRepository::loadAvailableCrews)
				.map(CrewRepository::filterAvailableCrews);
	}

	public static Crew loadCarPhoto(Crew crew, int maxSize, int scale) {
		final String token = AuthRepository.getInstance().getToken();
		// Asks for the photo by car id; the result is stored through setAddress.
		final String carId = String.valueOf(crew.getCarId());

		final Response<JsonObject> response = TaxophoneApiClient.getInstance()
				.getCarPhoto(token, carId, maxSize, scale);

		if (response != null && response.isSuccessful()) {
			try {
				final JsonObject jsonObject = response.body();

				if (jsonObject == null) {
					crew.setAddress(null);
					return crew;
				}

				final int code = jsonObject.get("code").getAsInt();
				if (code == 0) {
					final String result = jsonObject.get("data").getAsJsonObject().get("car_photo")
							.getAsString();

					if (!TextUtils.isEmpty(result)) {
						crew.setAddress(result);
						return crew;
					}
				} else if (code == 107) { // Фото не прикреплено
					crew.setAddress("No photo");
					return crew;
				}
			} catch (JsonParseException | IllegalStateException e) {
				Logger.getInstance().logException(e);
			}
		}

		crew.setAddress(null);
		return crew;
	}

	/**
	 * Works like loadCarPhoto but looks the photo up by crew id through getCrewPhoto and returns
	 * nothing, leaving the result only in the crew's address field.
	 */
	public static void loadCarPhotoInto(Crew crew, int maxSize, int scale) {
		final String token = AuthRepository.getInstance().getToken();
		final String crewUid = String.valueOf(crew.getId());

		final Response<JsonObject> response = TaxophoneApiClient.getInstance()
				.getCrewPhoto(token, crewUid, maxSize, scale);

		if (response != null && response.isSuccessful()) {
			try {
				final JsonObject jsonObject = response.body();

				if (jsonObject == null) {
					crew.setAddress(null);
					return;
				}

				final int code = jsonObject.get("code").getAsInt();
				if (code == 0) {
					final String result = jsonObject.get("data").getAsJsonObject().get("car_photo")
							.getAsString();

					if (!TextUtils.isEmpty(result)) {
						crew.setAddress(result);
						return;
					}
				} else if (code == 107) { // Фото не прикреплено
					crew.setAddress("No photo");
					return;
				}
			} catch (JsonParseException | IllegalStateException e) {
				Logger.getInstance().logException(e);
			}
		}

		// Any outcome other than a stored photo or "No photo" leaves the address null.
		crew.setAddress(null);
	}
}
