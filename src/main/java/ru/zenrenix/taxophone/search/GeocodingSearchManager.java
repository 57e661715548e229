/*
 * Picks one address source from the numeric geocoding_source setting, read when the singleton is
 * first built, and sends coordinate and text lookups to the matching SearchSourceProvider method.
 * searchByLocation returns the provider's list as is and replaces null with an empty list.
 * searchByText calls the provider, then processes a non-empty result in a fixed order: optional
 * city filtering, relevance sorting, a size cap, a selection-type filter and a details reset. The
 * source type is a final field set in the constructor, so changing the setting later has no effect
 * on an existing instance.
 */
package ru.zenrenix.taxophone.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.zenrenix.taxophone.address.AddressParts;
import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.search.SearchSourceProvider.SourceType;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;

/**
 * Выбирает источник поиска адресов по настройке и выполняет
 * поиск по тексту и по координатам.
 * Результаты текстового поиска фильтрует и сортирует.
 */
public class GeocodingSearchManager {
    /**
     * Created lazily by getInstance. One manager, and so one fixed source type, is shared by all
     * callers.
     */
    private static GeocodingSearchManager instance;

    private final SearchSourceProvider sourceProvider;
    /**
     * Set once in the constructor and never reassigned. A code that matches no constant becomes
     * UNKNOWN, and both search methods send UNKNOWN to their default branch, which returns an
     * empty list.
     */
    private final SearchSourceProvider.SourceType sourceType;

    private GeocodingSearchManager() {
        sourceProvider = SearchSourceProvider.getInstance();
        // Read only here, so the value in effect at the first getInstance call is the one kept.
        // For example, code 3 maps to LOCAL_THEN_YANDEX and code 99 maps to UNKNOWN.
        int code = SearchSettings.geocodingSource();
        sourceType = SearchSourceProvider.SourceType.fromCode(code);

        String message = String.format("установлен тип геокодирования %1$s", sourceType);
        Logger.getInstance().debug(GeocodingSearchManager.class, message);
    }

    // Удаляет ссылки на дополнительные детали адресов
    private void clearItemsCache(ArrayList<SuggestedAddress> addresses) {
        // Guards against null and empty input. The only caller, searchByText, already passes a
        // non-empty list.
        if ((addresses == null) || addresses.isEmpty())
            return;
        for (SuggestedAddress item : addresses) {
            // Runs after sorting and filtering, so every item returned by searchByText has details
            // set to null.
            item.details = null;
        }
    }

    // Если запрос не задан, собирает его из частей адреса через пробел
    private String buildQueryText(String query, AddressParts parts) {
        // A non-null query, even an empty one, is returned unchanged and parts is ignored.
        if (query == null) {
            if (parts != null) {
                String street = parts.getStreet();
                // With no street nothing is built and null is returned. For example, house "12"
                // and street "Lenina" give "12 Lenina". The house value goes through
                // SearchHelper.nullToEmpty before the space is added.
                if ((street != null) && !street.isEmpty())
                    query = SearchHelper.nullToEmpty(parts.getHouse()) + " " + street;
            }
        }
        return query;
    }

    /**
     * The first call builds the instance and so fixes the source type. Later calls return that
     * same object.
     */
    public static GeocodingSearchManager getInstance() {
        if (instance == null)
            instance = new GeocodingSearchManager();
        return instance;
    }

    public SearchSourceProvider.SourceType getSourceType() {
        return sourceType;
    }

    /**
     * Reverse-geocodes a point with the configured source type. All branches except YANDEX pass
     * one or two radii from sourceProvider.sourceRadius; YANDEX passes only the point. Never
     * returns null: a null provider result or an unlisted type gives a new empty list.
     */
    public ArrayList<SuggestedAddress> searchByLocation(GeoPoint location) {
        ArrayList<SuggestedAddress> addresses;

        SourceType sourceType = getSourceType();
        switch (sourceType) {
            case LOCAL:
                addresses = sourceProvider.localSearch(location, sourceProvider.sourceRadius(SourceType.LOCAL));
                break;
            case TAXI_MASTER:
                addresses = sourceProvider.yandexSearch(location, sourceProvider.sourceRadius(SourceType.TAXI_MASTER));
                break;
            case YANDEX:
                addresses = sourceProvider.serverSearch(location);
                break;
            case LOCAL_THEN_YANDEX:
                // Searches the local source first and calls serverSearch only when that list is
                // empty. The result is then sorted by distance inside SearchSourceCombiner.
                addresses = sourceProvider.localOrServerSearch(location, sourceProvider.sourceRadius(SourceType.LOCAL));
                break;
            case TAXI_MASTER_THEN_YANDEX:
                addresses = sourceProvider.yandexOrServerSearch(location, sourceProvider.sourceRadius(SourceType.TAXI_MASTER));
                break;
            case LOCAL_AND_YANDEX:
                // Calls both lookups and appends the serverSearch list to the local one before
                // sorting by distance, so the result can hold entries from both.
                addresses = sourceProvider.localAndServerSearch(location, sourceProvider.sourceRadius(SourceType.LOCAL));
                break;
            case TAXI_MASTER_AND_YANDEX:
                addresses = sourceProvider.yandexAndServerSearch(location, sourceProvider.sourceRadius(SourceType.TAXI_MASTER));
                break;
            case LOCAL_THEN_DOUBLE_GIS:
                // Takes one radius per source: the LOCAL radius for the first lookup and the
                // DOUBLE_GIS radius for the fallback.
                addresses = sourceProvider.localOrGisSearch(location,
                        sourceProvider.sourceRadius(SourceType.LOCAL),
                        sourceProvider.sourceRadius(SourceType.DOUBLE_GIS));
                break;
            case TAXI_MASTER_THEN_DOUBLE_GIS:
                addresses = sourceProvider.yandexOrGisSearch(location,
                        sourceProvider.sourceRadius(SourceType.TAXI_MASTER),
                        sourceProvider.sourceRadius(SourceType.DOUBLE_GIS));
                break;
            case TM_GEO_SERVICE:
                // geoServiceSearch returns at most one address, wrapped in a list so the combined
                // cases below can test it for emptiness.
                addresses = sourceProvider.geoServiceSearch(location, sourceProvider.sourceRadius(SourceType.TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_THEN_YANDEX:
                addresses = sourceProvider.geoServiceOrYandexSearch(location, sourceProvider.sourceRadius(SourceType.TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                addresses = sourceProvider.geoServiceAndServerSearch(location,
                        sourceProvider.sourceRadius(SourceType.TM_GEO_SERVICE),
                        sourceProvider.sourceRadius(SourceType.TAXI_MASTER));
                break;
            case TM_GEO_SERVICE_AND_YANDEX:
                addresses = sourceProvider.geoServiceAndYandexSearch(location, sourceProvider.sourceRadius(SourceType.TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_AND_GOOGLE:
                addresses = sourceProvider.geoServiceAndGoogleSearch(location,
                        sourceProvider.sourceRadius(SourceType.TM_GEO_SERVICE),
                        sourceProvider.sourceRadius(SourceType.GOOGLE));
                break;
            case DOUBLE_GIS:
                addresses = sourceProvider.doubleGisSearch(location, sourceProvider.sourceRadius(SourceType.DOUBLE_GIS));
                break;
            case GOOGLE:
                addresses = sourceProvider.googleSearch(location, sourceProvider.sourceRadius(SourceType.GOOGLE));
                break;
            case TAXI_MASTER_AND_GOOGLE:
                // Passes the GOOGLE radius to localAndYandexSearch, which makes a single
                // ServerGeocoder call with both of its flags set.
                addresses = sourceProvider.localAndYandexSearch(location, sourceProvider.sourceRadius(SourceType.GOOGLE));
                break;
            case TM_GEO_SERVICE_THEN_GOOGLE:
                addresses = sourceProvider.geoServiceOrGoogleSearch(location,
                        sourceProvider.sourceRadius(SourceType.TM_GEO_SERVICE),
                        sourceProvider.sourceRadius(SourceType.GOOGLE));
                break;
            default:
                // UNKNOWN and any other unlisted type end up here.
                addresses = new ArrayList<>();
        }

        return addresses != null ? addresses : new ArrayList<>();
    }

    // Выполняет поиск адреса через выбранный источник
    public ArrayList<SuggestedAddress> searchByText(String address, AddressParts parts, AddressSelectionType selectionType) {
        ArrayList<SuggestedAddress> addresses;

        SourceType sourceType = getSourceType();
        // Most cases pass the text and parts unchanged. DOUBLE_GIS passes only the raw text, and
        // GOOGLE is the only case that builds a query from parts.
        switch (sourceType) {
            case LOCAL:
                addresses = sourceProvider.localAndYandexTextSearch(address, parts);
                break;
            case TAXI_MASTER:
                // TAXI_MASTER and TAXI_MASTER_AND_GOOGLE both call serverTextSearch and differ
                // only in the includeGeocoding flag: false here and true below.
                addresses = sourceProvider.serverTextSearch(address, parts, false);
                break;
            case YANDEX:
                addresses = sourceProvider.yandexTextSearch(address, parts);
                break;
            case LOCAL_THEN_YANDEX:
                addresses = sourceProvider.searchFallbackStreets(address, parts);
                break;
            case TAXI_MASTER_THEN_YANDEX:
                addresses = sourceProvider.searchHousesOrStreets(address, parts);
                break;
            case LOCAL_AND_YANDEX:
                addresses = sourceProvider.searchAllResults(address, parts);
                break;
            case TAXI_MASTER_AND_YANDEX:
                addresses = sourceProvider.searchHousesAndStreets(address, parts);
                break;
            case LOCAL_THEN_DOUBLE_GIS:
                addresses = sourceProvider.searchWithFallback(address, parts);
                break;
            case TAXI_MASTER_THEN_DOUBLE_GIS:
                addresses = sourceProvider.searchHousesWithFallback(address, parts);
                break;
            case TM_GEO_SERVICE:
                addresses = sourceProvider.geoServiceTextSearch(address, parts);
                break;
            case TM_GEO_SERVICE_THEN_YANDEX:
                addresses = sourceProvider.geoServiceThenYandexSearch(address, parts);
                break;
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                addresses = sourceProvider.searchPointsAndHouses(address, parts);
                break;
            case TM_GEO_SERVICE_AND_YANDEX:
                addresses = sourceProvider.yandexByAddressSearch(address, parts);
                break;
            case TM_GEO_SERVICE_AND_GOOGLE:
                addresses = sourceProvider.searchCombinedWithPlaces(address, parts);
                break;
            case TM_GEO_SERVICE_THEN_GOOGLE:
                addresses = sourceProvider.geoServiceThenGoogleSearch(address, parts);
                break;
            case DOUBLE_GIS:
                addresses = sourceProvider.doubleGisTextSearch(address);
                break;
            case GOOGLE:
                // A null text is replaced by a house-and-street query built from parts. If there
                // is no street, the query stays null.
                addresses = sourceProvider.googleTextSearch(buildQueryText(address, parts));
                break;
            case TAXI_MASTER_AND_GOOGLE:
                addresses = sourceProvider.serverTextSearch(address, parts, true);
                break;
            default:
                addresses = new ArrayList<>();
        }

        // Post-processing runs only on a non-empty list. A null or empty provider result skips it
        // and is returned as an empty list.
        if ((addresses != null) && !addresses.isEmpty()) {
            // City filtering runs when either setting is on. The city is taken from the
            // upper-cased text; a null text gives an empty city string, which is still passed to
            // filterByCity.
            if (SearchSettings.isFilterByCity() || SearchSettings.isStrictSearchInGoogle()) {
                String city = address != null ? AddressFilter.extractCityName(address.toUpperCase()) : "";
                addresses = AddressFilter.filterByCity(addresses, city);
            }

            String query = address != null ? address : "";
            // The comparator is built from the already filtered list and the text, with a null
            // text treated as empty.
            Comparator<SuggestedAddress> comparator = AddressFilter.createAddressComparator(addresses, query);
            try {
                // If sorting throws SearchCanceledException, the error is logged and an empty list
                // is returned, and the cap, the selection filter and the details reset are all
                // skipped.
                Collections.sort(addresses, comparator);
            } catch (SearchCanceledException ex) {
                Logger.getInstance().logException(ex);
                return new ArrayList<>();
            }

            // Order matters: the cap is applied to the sorted list, and the selection-type filter
            // then runs on the capped list, so the result can be shorter than the cap.
            addresses = AddressFilter.limitToMax(addresses);
            addresses = AddressFilter.filterByArrivalMode(addresses, selectionType);
            clearItemsCache(addresses);
        }

        return addresses != null ? addresses : new ArrayList<>();
    }
}
