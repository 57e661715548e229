/*
 * Shared helpers for the searchers: they choose which city or cities to send, pick a search
 * origin, and build query strings and radii. City choices rest on getSearchCityNames, which
 * returns the priority list with the checked group placed first, or all named groups when that
 * list is empty. A parsed city counts as given only when the text being checked contains it.
 */
package ru.zenrenix.taxophone.search;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.address.AddressParts;
import ru.zenrenix.taxophone.address.HeuristicAddress;
import ru.zenrenix.taxophone.location.LocationState;
import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;

class SearchHelper {

	/**
	 * Возвращает город (или список городов) для поиска адреса
	 *
	 * @param upperCassQuery
	 *            строка, которая введена пользователем в верхнем регистре
	 * @param address
	 *            образованный адрес
	 * @return результат
	 */
	static String resolveSearchText(String upperCassQuery, HeuristicAddress address) {
		// Only text inside parentheses counts as naming the city, e.g. "ЛЕНИНА 5 (МОСКВА)" gives
		// "МОСКВА". When that text holds the parsed city, the city is returned; otherwise the
		// result is the comma-joined allowed names when city filtering is on, or null when it is
		// off.
		ArrayList<String> allowedGroups = getSearchCityNames();
		String extractedCity = extractParenthesized(upperCassQuery);
		String places = getMatchedCity(address, extractedCity);
		if (!TextUtils.isEmpty(places)) {
			return places;
		}

		if (SearchSettings.isFilterByCity()) {
			return  TextUtils.join(",", allowedGroups);
		}
		return null;
	}

	/**
	 * Returns the parsed city when the given text contains it, otherwise an empty string, never
	 * null.
	 */
	static String getMatchedCity(HeuristicAddress heuristicAddress, String extractedCity) {
		if (isCityInQuery(heuristicAddress, extractedCity)) {
			return heuristicAddress.getCity();
		}
		return "";
	}

	static String extractParenthesized(String upperCassQuery) {
		if (upperCassQuery.contains("(")) {
			// Splits on both brackets, so the second piece is the text between the first pair.
			// "ЛЕНИНА (" gives a single piece and an empty result, because trailing empty strings
			// are dropped.
			String[] parenthesized = upperCassQuery.split("[()]");
			if (parenthesized.length > 1)
				return parenthesized[1];
		}
		return "";
	}

	static Location getLocationOrDefault(HeuristicAddress address)
	{
		// Если текущая координатаизвестна, то будем использовать её.
		Location location = LocationState.getInstance().getLocation();
		// A zero in either coordinate is taken to mean there is no fix.
		if ((location == null) || (location.getLongitude() == 0) || (location.getLatitude() == 0)) {
			double lat = 0, lng = 0;
			// Если есть часть адреса с названием города, то ищем указанный город в списке групп Вызова и выбираем его координаты.
			if ((address != null) && !TextUtils.isEmpty(address.getCity())) {
				List<VtmGeoObject> geoObjects = VtmGroupManager.getInstance().getAvailableItems(true);
				String city = address.getCity();
				// The first group whose name equals the city, ignoring case, and whose coordinates
				// are both non-zero is used.
				for (VtmGeoObject obj : geoObjects) {
					if ((obj != null) && obj.getName().equalsIgnoreCase(city)) {
						VtmGeoObject.Coordinates position = obj.getPosition();
						if ((position != null) && (position.getLatitude() != 0) && (position.getLongitude() != 0)) {
							lat = position.getLatitude();
							lng = position.getLongitude();
							break;
						}
					}
				}
			}
			// Если не удалось определить текущую координату или положение указанного в адресе города, то используем координаты из настроек карты.
			if ((lat == 0) && (lng == 0)) {
				MapConfig mapConfig = MapConfig.getInstance();
				lat = mapConfig.getLatitude();
				lng = mapConfig.getLongitude();
			}
			location = makeLocation(lat, lng);
		}
		
		return location;
	}

	private static Location makeLocation(double latitude, double longitude) {
		Location result = new Location("");
		result.setLatitude(latitude);
		result.setLongitude(longitude);
		return result;
	}

	static ArrayList<String> getSearchCityNames()
	{
		ArrayList<String> cityList = SearchSettings.priorityCityList();
		// Without priority cities, every named group is returned and the checked group gets no
		// special place.
		if(cityList == null || cityList.isEmpty()) {
			ArrayList<String> result = new ArrayList<>();
			boolean isSearchByTMGeoService = true;
			List<VtmGeoObject> availableItems = VtmGroupManager.getInstance().getAvailableItems(isSearchByTMGeoService);
			if(availableItems != null && !availableItems.isEmpty()) {
				for (VtmGeoObject vtmGeoObject : availableItems) {
					if (vtmGeoObject.getName() != null)
						result.add(vtmGeoObject.getName());
				}
			}
			return result;
		}

		VtmGeoObject checkedItem = VtmGroupManager.getInstance().findCheckedItem();
		String checkedCityName = checkedItem != null ? checkedItem.getName() : null;
		if (checkedCityName != null && ! AddressFilter.containsIgnoreCase(cityList, checkedCityName)) {
			// Reverse, append, reverse puts the checked city first: [A, B] becomes [B, A], then
			// [B, A, C], then [C, A, B]. The list object returned by
			// SearchSettings.priorityCityList is modified in place.
			Collections.reverse(cityList);
			cityList.add(checkedCityName);
			Collections.reverse(cityList);
		}
		return cityList;
	}

	static double getSearchRadius(SearchSourceProvider.SourceType source) {
		double minSearchingMeters = SearchSettings.minSearchingMeters();
		// The geocoding setting is in kilometers, e.g. 5 gives 5000.0 meters; every other source
		// gets minSearchingMeters.
		double geoserviceRadius = SearchSettings.geoserviceGeocodingRadius() * 1000.0;
		switch (source) {
			case TM_GEO_SERVICE:
				return geoserviceRadius;
			default:
				return minSearchingMeters;
		}
	}

	static String buildFullAddress(AddressParts addressParts) {
		String result = "";
		if (addressParts == null) return result;

		String street = addressParts.getStreet();
		String house = addressParts.getHouse();
		if (! TextUtils.isEmpty(street)) {
			// Ignored words are removed from the house only, and only when a street is present.
			// Without a street the house is returned as it is, possibly null.
			result = AddressSearchHelper.removeIgnoredWords(house) + " " + street;
		} else {
			result = house;
		}
		return result;
	}

	static String formatAddress(HeuristicAddress heuristicAddress) {
		String result = "";
		if (heuristicAddress == null) return result;

		if (! TextUtils.isEmpty(heuristicAddress.getHouse())) {
			result = heuristicAddress.getStreet() + " " + heuristicAddress.getHouse();
		} else {
			result = heuristicAddress.getStreet();
		}
		// The part is always appended after a space, e.g. ЛЕНИНА, 5 and "КВ 3" give "ЛЕНИНА 5 КВ
		// 3"; with an empty part a trailing space remains.
		result += " " + heuristicAddress.getPart();
		return result;
	}

	/**
	 * Возвращает исходную строку или пустую строку, если исходная пуста или null
	 * @param address исходная строка
	 * @return исходная строка или пустая строка
	 */
	static String nullToEmpty(String address) {
		return TextUtils.isEmpty(address) ? "" : address;
	}

	/**
	 * Проверяет, есть ли в запросе её название города
	 * @param heuristicAddress адрес
	 * @param upperCassQuery строка
	 * @return результат
	 */
	static boolean isCityInQuery(HeuristicAddress heuristicAddress, String upperCassQuery) {
		ArrayList<String> cities = getSearchCityNames();
		// True only when the query and the parsed city are both non-empty, the city-name list is
		// non-empty, and the query contains the city, ignoring case.
		boolean isSinglePlace = !TextUtils.isEmpty(upperCassQuery)
				&& heuristicAddress != null && !TextUtils.isEmpty(heuristicAddress.getCity())
				&& cities != null && upperCassQuery.toUpperCase().contains(heuristicAddress.getCity().toUpperCase())
				&& !cities.isEmpty();
		return isSinglePlace;
	}
}
