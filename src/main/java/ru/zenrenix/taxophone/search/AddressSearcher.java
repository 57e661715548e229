/*
 * Runs address searches against several back ends and merges their lists of SuggestedAddress. Each
 * basic search takes the structured AddressParts when they are not null, and otherwise parses the
 * free-text query with AddressSearchHelper.parseAddress against the checked group's city. The
 * basic searches call AddressSearch, ZenreNixAddressSearch, TmGeoAddressSearch,
 * DoubleGisTextSearch and GeoSearchClient. The combination methods pair two of them: some always
 * append the second list to the first, and the fallback variants append it only when the first
 * list is empty. Free-text searches that parse no house number keep only POINT and STREET results.
 */
package ru.zenrenix.taxophone.search;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.zenrenix.taxophone.api.tmgeoservice.TmGeoserviceClient;
import ru.zenrenix.taxophone.crew.map.CrewMapState;
import ru.zenrenix.taxophone.address.AddressParts;
import ru.zenrenix.taxophone.address.HeuristicAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.address.db.AddressSearch;
import ru.zenrenix.taxophone.c.m.d.doublegis.DoubleGisTextSearch;
import ru.zenrenix.taxophone.geo.yandex.GeoSearchClient;
import ru.zenrenix.taxophone.search.zenrenix.ZenreNixAddressSearch;
import ru.zenrenix.taxophone.search.tmgeo.TmGeoAddressSearch;

class AddressSearcher
{
	/**
	 * Result limit for DoubleGisTextSearch, capped at 100: a setting of 30 gives "30" and a
	 * setting of 250 gives "100". Both strings are fixed when the class loads.
	 */
	private final static String maxResultsString = String.valueOf(Math.min(SearchSettings.maxSearchedItemsCount(), 100));
	/**
	 * Ten times the setting, e.g. 30 gives "300"; it is used as the limit for
	 * ZenreNixAddressSearch.
	 */
	private final static String doubledLimitString = String.valueOf(SearchSettings.maxSearchedItemsCount() * 10);

	/**
	 * Returns the comma-joined search city names when city filtering is on, otherwise null.
	 */
	private String getJoinedCityNames() {
		if(SearchSettings.isFilterByCity()) {
			ArrayList<String> allowedGroups = SearchHelper.getSearchCityNames();
			return TextUtils.join(",", allowedGroups);
		}
		return null;
	}

	/**
	 * Free-text geocoder search. The city is sent as singleCity only when the parsed city
	 * literally appears in the query; otherwise the allowed cities go as multipleCities, which is
	 * null when filtering is off, so at most one of the two is set. E.g. "ЛЕНИНА 5" gets
	 * currentCity as its parsed city, which is not in the query, so the joined list is used. A
	 * parsed house turns on both house search and geocoderOnly.
	 */
	private ArrayList<SuggestedAddress> searchByAddress(String upperCaseQuery) {
		SearchHelper.getSearchCityNames();
		String currentCity = AddressSearchHelper.getCurrentCity();
		AddressSearchHelper.Patterns patterns = AddressSearchHelper.getPatterns();
		HeuristicAddress heuristicAddress = AddressSearchHelper.parseAddress(upperCaseQuery, patterns, currentCity);
		Location location = SearchHelper.getLocationOrDefault(heuristicAddress);
		String extractedCity = SearchHelper.getMatchedCity(heuristicAddress, upperCaseQuery);
		String splittedAddress = SearchHelper.formatAddress(heuristicAddress);
		String singleCity = !TextUtils.isEmpty(extractedCity) ? extractedCity : null;
		String multipleCities = TextUtils.isEmpty(extractedCity) ? getJoinedCityNames() : null;
		boolean shouldSearchStreet = false;
		boolean shouldSearchPoints = true;
		boolean shouldSearchStreets = true;
		boolean shouldSearchHouses = !TextUtils.isEmpty(heuristicAddress.getHouse());
		// 1.5 times the setting, truncated: 30 gives 45 and 25 gives 37.
		int limit = (int) (SearchSettings.maxSearchedItemsCount() * 1.5);
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		double radius = SearchHelper.getSearchRadius(SearchSourceProvider.SourceType.TM_GEO_SERVICE);
		boolean geocoderOnly = !TextUtils.isEmpty(heuristicAddress.getHouse());
		String method = TmGeoserviceClient.geocoderSearchMethod;
		return TmGeoAddressSearch.searchAddresses(splittedAddress, singleCity, multipleCities, shouldSearchPoints, shouldSearchHouses, shouldSearchStreets, shouldSearchStreet, limit, latitude, longitude, radius, geocoderOnly, method);
	}

	/**
	 * Structured counterpart of searchByAddress that searches houses only, with geocoderOnly on
	 * whenever a street is given. singleCity is never null here: it is the given city or an empty
	 * string. multipleCities carries the allowed groups only when no city is given.
	 */
	private ArrayList<SuggestedAddress> searchByStructuredAddress(AddressParts addressParts, Location location) {
		ArrayList<String> allowedGroups = SearchHelper.getSearchCityNames();


		String fullAddress = SearchHelper.buildFullAddress(addressParts);
		boolean geocoderOnly = ! TextUtils.isEmpty(addressParts.getStreet());
		String singleCity = SearchHelper.nullToEmpty(addressParts.getCity());
		String multipleCities = TextUtils.isEmpty(addressParts.getCity()) ? TextUtils.join(",", allowedGroups) : null;
		boolean shouldSearchStreet = false;
		boolean shouldSearchPoints = false;
		boolean shouldSearchStreets = false;
		boolean shouldSearchHouses = true;
		int limit = (int) (SearchSettings.maxSearchedItemsCount() * 1.5);
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		double radius = SearchHelper.getSearchRadius(SearchSourceProvider.SourceType.TM_GEO_SERVICE);
		String method = TmGeoserviceClient.geocoderSearchMethod;
		return TmGeoAddressSearch.searchAddresses(fullAddress, singleCity, multipleCities, shouldSearchPoints, shouldSearchHouses, shouldSearchStreets, shouldSearchStreet, limit, latitude, longitude, radius, geocoderOnly, method);
	}

	/**
	 * Local matches followed by every GeoSearchClient result, with no deduplication.
	 */
	ArrayList<SuggestedAddress> searchAllResults(String upperCaseQuery, AddressParts addressParts) {
		ArrayList<SuggestedAddress> resultAddresses = searchStreetMatches(upperCaseQuery, addressParts);
		ArrayList<SuggestedAddress> searchPois = searchStreets(upperCaseQuery, addressParts);
		resultAddresses.addAll(searchPois);
		return  resultAddresses;
	}

	/**
	 * Falls back to searchPoints only when the local matches come back empty; a null local result
	 * is returned as null.
	 */
	ArrayList<SuggestedAddress> searchWithFallback(String upperCaseQuery, AddressParts addressParts) {
		ArrayList<SuggestedAddress> resultAddresses = searchStreetMatches(upperCaseQuery, addressParts);
		if(resultAddresses != null && resultAddresses.isEmpty()) {
			ArrayList<SuggestedAddress> searchPois = searchPoints(upperCaseQuery);
			if(searchPois != null && !searchPois.isEmpty()) resultAddresses.addAll(searchPois);
		}

		return  resultAddresses;
	}

	/**
	 * Works like searchWithFallback, but the fallback is searchStreets.
	 */
	ArrayList<SuggestedAddress> searchFallbackStreets(String upperCaseQuery, AddressParts addressParts) {
		ArrayList<SuggestedAddress> resultAddresses = searchStreetMatches(upperCaseQuery, addressParts);
		if(resultAddresses.isEmpty()) {
			ArrayList<SuggestedAddress> streetsSearchResult = searchStreets(upperCaseQuery, addressParts);
			resultAddresses.addAll(streetsSearchResult);
		}
		return  resultAddresses;
	}

	/**
	 * House results from ZenreNixAddressSearch with the street results appended; returns null when
	 * the house search returns null.
	 */
	ArrayList<SuggestedAddress> searchHousesAndStreets(String upperCaseQuery, AddressParts addressParts) {
		ArrayList<SuggestedAddress> senderSearchedQualHouses = searchHouses(upperCaseQuery, addressParts, false);
		ArrayList<SuggestedAddress> senderSearchedQualStreets = searchStreets(upperCaseQuery, addressParts);
		if (senderSearchedQualHouses != null) {
			senderSearchedQualHouses.addAll(senderSearchedQualStreets);
		}
		return senderSearchedQualHouses;
	}

	/**
	 * DoubleGisTextSearch points are added only when the house search returns an empty, non-null
	 * list.
	 */
	ArrayList<SuggestedAddress> searchHousesWithFallback(String upperCaseQuery, AddressParts addressParts) {
		ArrayList<SuggestedAddress> senderSearchedQualHouses = searchHouses(upperCaseQuery, addressParts, false);
		if (senderSearchedQualHouses != null && senderSearchedQualHouses.isEmpty()) {
			ArrayList<SuggestedAddress> searchPois = searchPoints(upperCaseQuery);
			if (searchPois != null && !searchPois.isEmpty()) {
				senderSearchedQualHouses.addAll(searchPois);
			}
		}
		return senderSearchedQualHouses;
	}

	/**
	 * Streets are searched only when the house search finds nothing.
	 */
	ArrayList<SuggestedAddress> searchHousesOrStreets(String upperCaseQuery, AddressParts addressParts) {
		ArrayList<SuggestedAddress> senderSearchedQualHouses = searchHouses(upperCaseQuery, addressParts, false);
		if (senderSearchedQualHouses != null && senderSearchedQualHouses.isEmpty()) {
			ArrayList<SuggestedAddress> senderSearchedQualStreets = searchStreets(upperCaseQuery, addressParts);
			senderSearchedQualHouses.addAll(senderSearchedQualStreets);
		}
		return senderSearchedQualHouses;
	}

	/**
	 * With neither a query nor parts there is nothing to search, so an empty list is returned
	 * rather than null. searchLocalityPlaces returns null for a null query, as in a parts-only
	 * call, and then only the geocoder results are returned.
	 */
	ArrayList<SuggestedAddress> searchCombinedWithPlaces(String upperCaseQuery, AddressParts addressParts) {
		if (upperCaseQuery == null && addressParts == null) return new ArrayList<>();

		ArrayList<SuggestedAddress> senderSearchedGeoObjectList = searchPointsWithLocation(upperCaseQuery, addressParts);
		ArrayList<SuggestedAddress> senderSearchedYandexGeoObjectList = searchLocalityPlaces(upperCaseQuery);
		if (senderSearchedGeoObjectList != null && senderSearchedYandexGeoObjectList != null && !senderSearchedYandexGeoObjectList.isEmpty()) {
			senderSearchedGeoObjectList.addAll(senderSearchedYandexGeoObjectList);
		}
		return senderSearchedGeoObjectList;
	}

	/**
	 * Geocoder results followed by every house result.
	 */
	ArrayList<SuggestedAddress> searchPointsAndHouses(String upperCaseQuery, AddressParts addressParts) {
		ArrayList<SuggestedAddress> senderSearchedGeoObjectList = searchPointsWithLocation(upperCaseQuery, addressParts);
		ArrayList<SuggestedAddress> senderSearchedQualHouses = searchHouses(upperCaseQuery, addressParts, false);
		if (senderSearchedGeoObjectList != null) {
			senderSearchedGeoObjectList.addAll(senderSearchedQualHouses);
		}
		return senderSearchedGeoObjectList;
	}

	/**
	 * Streets are appended only when some were found and the geocoder list is not null.
	 */
	ArrayList<SuggestedAddress> searchPointsAndStreets(String upperCaseQuery, AddressParts addressParts) {
		ArrayList<SuggestedAddress> senderSearchedGeoObjectList = searchPointsWithLocation(upperCaseQuery, addressParts);
		ArrayList<SuggestedAddress> senderSearchedQualStreets = searchStreets(upperCaseQuery, addressParts);
		if (senderSearchedGeoObjectList != null && senderSearchedQualStreets != null && !senderSearchedQualStreets.isEmpty()) {
			senderSearchedGeoObjectList.addAll(senderSearchedQualStreets);
		}
		return senderSearchedGeoObjectList;
	}

	/**
	 * Fallback form of searchCombinedWithPlaces: locality places are searched only when the
	 * geocoder list is empty.
	 */
	ArrayList<SuggestedAddress> searchPointsWithCities(String upperCaseQuery, AddressParts addressParts) {
		if (upperCaseQuery == null && addressParts == null) return new ArrayList<>();

		ArrayList<SuggestedAddress> senderSearchedGeoObjectList = searchPointsWithLocation(upperCaseQuery, addressParts);
		if (senderSearchedGeoObjectList != null && senderSearchedGeoObjectList.isEmpty()) {
			ArrayList<SuggestedAddress> senderSearchedYandex = searchLocalityPlaces(upperCaseQuery);
			if (senderSearchedYandex != null) {
				senderSearchedGeoObjectList.addAll(senderSearchedYandex);
			}
		}
		return senderSearchedGeoObjectList;
	}

	ArrayList<SuggestedAddress> searchPointsOrStreets(String upperCaseQuery, AddressParts addressParts) {
		ArrayList<SuggestedAddress> senderSearchedGeoObjectList = searchPointsWithLocation(upperCaseQuery, addressParts);
		if (senderSearchedGeoObjectList != null && senderSearchedGeoObjectList.isEmpty()) {
			ArrayList<SuggestedAddress> senderSearchedQualStreets = searchStreets(upperCaseQuery, addressParts);
			if (senderSearchedQualStreets != null) {
				senderSearchedGeoObjectList.addAll(senderSearchedQualStreets);
			}
		}
		return senderSearchedGeoObjectList;
	}

	/**
	 * Text search in the configured region, limited by maxResultsString. The query is parsed only
	 * to see whether it holds a house number; without one, the results are narrowed to POINT and
	 * STREET.
	 */
	ArrayList<SuggestedAddress> searchPoints(String upperCaseQuery) {
		ArrayList<SuggestedAddress> senderSearchedPois = DoubleGisTextSearch.search(upperCaseQuery, String.valueOf(SearchSettings.twoGisRegionId()), maxResultsString, SearchSettings.twoGisApiKey());
		String currentCity = AddressSearchHelper.getCurrentCity();
		AddressSearchHelper.Patterns patterns = AddressSearchHelper.getPatterns();
		HeuristicAddress heuristicAddress = AddressSearchHelper.parseAddress(upperCaseQuery, patterns, currentCity);
		return TextUtils.isEmpty(heuristicAddress.getHouse())
				? AddressFilter.filterByType(senderSearchedPois, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET)
				: senderSearchedPois;
	}

	/**
	 * Returns null for a null query. Street and house are sent joined as one search string with no
	 * separate house value, along with the city text from SearchHelper.resolveSearchText. Houses
	 * are searched only when a house was parsed. E.g. "ЛЕНИНА 5 КВ 3" sends "ЛЕНИНА 5", leaving
	 * the part out.
	 */
	ArrayList<SuggestedAddress> searchLocalityPlaces(String upperCaseQuery) {
		if (upperCaseQuery == null) return null;

		boolean limitedCityResults = true;

		String currentCity = AddressSearchHelper.getCurrentCity();
		AddressSearchHelper.Patterns patterns = AddressSearchHelper.getPatterns();
		HeuristicAddress heuristicAddress = AddressSearchHelper.parseAddress(upperCaseQuery, patterns, currentCity);
		String streetName = heuristicAddress.getStreet();
		String houseNumber = heuristicAddress.getHouse();
		boolean geocoderOnly = !TextUtils.isEmpty(houseNumber);

		streetName += (! TextUtils.isEmpty(houseNumber) ? " " + houseNumber : "");
		String extractedCity = null;
		String resolvedCity = SearchHelper.resolveSearchText(upperCaseQuery, heuristicAddress);
		boolean shouldSearchPoints = false;
		boolean shouldSearchHouses = geocoderOnly;

		return ZenreNixAddressSearch.searchAddresses(streetName, extractedCity, resolvedCity, doubledLimitString, limitedCityResults, shouldSearchPoints, shouldSearchHouses);
	}

	/**
	 * Local lookup: parts go straight to AddressSearch.searchHouses, while a free-text query is
	 * parsed first.
	 */
	ArrayList<SuggestedAddress> searchStreetMatches(String upperCaseQuery, AddressParts addressParts) {
		ArrayList<SuggestedAddress> senderSearchedQualStreets;
		if (addressParts != null) {
			String city = addressParts.getCity();
			String house = addressParts.getHouse();
			String street = addressParts.getStreet();
			senderSearchedQualStreets = AddressSearch.searchHouses(city, house, street);
		} else {
			String currentCity = AddressSearchHelper.getCurrentCity();
			AddressSearchHelper.Patterns patterns = AddressSearchHelper.getPatterns();
			HeuristicAddress heuristicAddress = AddressSearchHelper.parseAddress(upperCaseQuery, patterns, currentCity);
			// Removes the city text from the street, so a street that parseAddress filled with the
			// city becomes empty instead of being looked up as a street name.
			heuristicAddress.setStreet(AddressSearchHelper.stripFragment(heuristicAddress.getStreet(), heuristicAddress.getCity()));

			senderSearchedQualStreets = AddressSearch.searchAll(heuristicAddress);
			if (TextUtils.isEmpty(heuristicAddress.getHouse()))
				senderSearchedQualStreets = AddressFilter.filterByType(senderSearchedQualStreets, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
		}
		return senderSearchedQualStreets;
	}

	/**
	 * startWithString is passed through unchanged, and every call in this class passes false. For
	 * parts, a missing street or city is sent as an empty string, limitedSearchRequests is on, and
	 * only HOUSE entries are kept.
	 */
	ArrayList<SuggestedAddress> searchHouses(String upperCaseQuery, AddressParts addressParts, boolean startWithString) {
		ArrayList<SuggestedAddress> senderSearchedQualHouses;
		if (addressParts != null) {
			boolean limitedCityResults = true;
			boolean limitedSearchRequests = true;

			String houseNumber = addressParts.getHouse();
			String streetName = addressParts.getStreet() != null ? addressParts.getStreet() : "";
			String resolvedCity = addressParts.getCity() != null ? addressParts.getCity() : "";
			senderSearchedQualHouses = ZenreNixAddressSearch.searchAddresses(streetName, houseNumber, resolvedCity, doubledLimitString, startWithString, limitedCityResults, limitedSearchRequests);
			senderSearchedQualHouses = AddressFilter.filterByType(senderSearchedQualHouses, SuggestedAddress.AddressType.HOUSE);
		} else {
			boolean limitedCityResults = true;
			boolean limitedSearchRequests = false;

			String currentCity = AddressSearchHelper.getCurrentCity();
			AddressSearchHelper.Patterns patterns = AddressSearchHelper.getPatterns();
			HeuristicAddress heuristicAddress = AddressSearchHelper.parseAddress(upperCaseQuery, patterns, currentCity);
			// The parsed street goes in the first argument and the house plus the part in the
			// second, e.g. "ЛЕНИНА 5 КВ 3" sends "ЛЕНИНА" and "5 КВ 3".
			String extractedCity = heuristicAddress.getStreet().trim();
			String houseNumber = heuristicAddress.getHouse().trim() + " " + heuristicAddress.getPart().trim();
			String streetName = TextUtils.isEmpty(houseNumber) ? null : houseNumber;
			String resolvedCity = SearchHelper.resolveSearchText(upperCaseQuery, heuristicAddress);
			senderSearchedQualHouses = ZenreNixAddressSearch.searchAddresses(extractedCity, streetName, resolvedCity, doubledLimitString, startWithString, limitedCityResults, limitedSearchRequests);

			if (TextUtils.isEmpty(heuristicAddress.getHouse()))
				senderSearchedQualHouses = AddressFilter.filterByType(senderSearchedQualHouses, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
		}
		return senderSearchedQualHouses;
	}

	/**
	 * Geocoder search whose origin comes from SearchHelper.getLocationOrDefault, which can use the
	 * parsed city's coordinates when the device location is unknown. Parts results are narrowed to
	 * the parts' location and to HOUSE entries. Free-text results are narrowed to the allowed
	 * groups when city filtering is on or the query names a city, then to POINT and STREET when no
	 * house was parsed.
	 */
	ArrayList<SuggestedAddress> searchPointsWithLocation(String upperCaseQuery, AddressParts addressParts) {
		if (upperCaseQuery == null && addressParts == null) return new ArrayList<>();

		String currentCity = AddressSearchHelper.getCurrentCity();
		AddressSearchHelper.Patterns patterns = AddressSearchHelper.getPatterns();
		HeuristicAddress heuristicAddress = AddressSearchHelper.parseAddress(upperCaseQuery, patterns, currentCity);
		Location location = SearchHelper.getLocationOrDefault(heuristicAddress);
		ArrayList<SuggestedAddress> senderSearchedQualHouses;
		if (addressParts != null) {
			ArrayList<SuggestedAddress> qualHouses = searchByStructuredAddress(addressParts, location);
			qualHouses = AddressFilter.filterByLocation(qualHouses, addressParts);
			senderSearchedQualHouses = AddressFilter.filterByType(qualHouses, SuggestedAddress.AddressType.HOUSE);
		} else {
			ArrayList<SuggestedAddress> addressesList = searchByAddress(upperCaseQuery);
			if (SearchSettings.isFilterByCity() || SearchHelper.isCityInQuery(heuristicAddress, upperCaseQuery)) {
				addressesList = AddressFilter.filterByAllowedGroups(addressesList, heuristicAddress, upperCaseQuery);
			}
			senderSearchedQualHouses = TextUtils.isEmpty(AddressSearchHelper.parseAddress(upperCaseQuery, patterns, currentCity).getHouse())
					? AddressFilter.filterByType(addressesList, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET)
					: addressesList;
		}

		return senderSearchedQualHouses;
	}

	/**
	 * GeoSearchClient search centered on the crew map coordinates. Parts are sent as house then
	 * street, e.g. "5" and "ЛЕНИНА" give "5 ЛЕНИНА", and a missing street adds nothing. Results
	 * are kept to the parts' city when one is given. A free-text query is sent as it is, with no
	 * city filter.
	 */
	ArrayList<SuggestedAddress> searchStreets(String upperCaseQuery, AddressParts addressParts) {
		ArrayList<SuggestedAddress> senderSearchedQualStreets;
		if (addressParts != null) {
			String houseNumber = addressParts.getHouse();
			String streetName = addressParts.getStreet() != null ? " " + addressParts.getStreet() : "";
			// A null house is treated as empty.
			String fromSearch = SearchHelper.nullToEmpty(houseNumber) + streetName;
			senderSearchedQualStreets = GeoSearchClient.search(fromSearch, CrewMapState.getInstance().getCoordinates(), CrewMapState.getInstance().getLngLatString());
			String resolvedCity = addressParts.getCity();
			if (resolvedCity != null) {
				senderSearchedQualStreets = AddressFilter.filterByCityName(senderSearchedQualStreets, resolvedCity);
			}
		} else {
			senderSearchedQualStreets = GeoSearchClient.search(upperCaseQuery, CrewMapState.getInstance().getCoordinates(), CrewMapState.getInstance().getLngLatString());
		}
		return senderSearchedQualStreets;
	}
}
