/*
 * Singleton facade that gathers the package's address lookups in one place. Text searches go to an
 * AddressSearcher and coordinate searches go to a SearchSourceCombiner; both are created once with
 * the provider and kept for its lifetime. Each method forwards its arguments unchanged and returns
 * the delegate's list as is, so null handling and ordering depend on the delegate. Method names
 * here often differ from the delegate methods they call (yandexByAddressSearch calls
 * searchPointsAndStreets), so follow the call, not the name. The nested SourceType maps the stored
 * numeric setting to a strategy.
 */
package ru.zenrenix.taxophone.search;

import java.util.ArrayList;

import ru.zenrenix.taxophone.address.AddressParts;
import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.SuggestedAddress;

/**
 * Единый фасад доступа к различным источникам поиска адресов.
 * Передаёт вызовы вспомогательным классам,
 * отвечающим за конкретные алгоритмы.
 */
public class SearchSourceProvider {
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static SearchSourceProvider instance;

    /**
     * Handles every text search. It is built with the provider, so a single instance serves all
     * callers.
     */
    private final AddressSearcher searchSources = new AddressSearcher();
    /**
     * Handles every coordinate search. The combiner has no fields, so sharing it carries no state
     * from one call to the next.
     */
    private final SearchSourceCombiner combiner = new SearchSourceCombiner();

    /**
     * Private so that getInstance is the only way to get the facade.
     */
    private SearchSourceProvider() {
    }

    public static SearchSourceProvider getInstance() {
        if (instance == null)
            instance = new SearchSourceProvider();
        return instance;
    }

    ArrayList<SuggestedAddress> yandexByAddressSearch(String query, AddressParts parts) {
        return searchSources.searchPointsAndStreets(query, parts);
    }

    ArrayList<SuggestedAddress> geoServiceThenGoogleSearch(String query, AddressParts parts) {
        return searchSources.searchPointsWithCities(query, parts);
    }

    ArrayList<SuggestedAddress> geoServiceThenYandexSearch(String query, AddressParts parts) {
        return searchSources.searchPointsOrStreets(query, parts);
    }

    ArrayList<SuggestedAddress> doubleGisTextSearch(String query) {
        return searchSources.searchPoints(query);
    }

    ArrayList<SuggestedAddress> googleTextSearch(String query) {
        return searchSources.searchLocalityPlaces(query);
    }

    ArrayList<SuggestedAddress> localAndYandexTextSearch(String query, AddressParts parts) {
        return searchSources.searchStreetMatches(query, parts);
    }

    /**
     * includeGeocoding is forwarded unchanged to searchHouses. GeocodingSearchManager passes false
     * for TAXI_MASTER and true for TAXI_MASTER_AND_GOOGLE.
     */
    ArrayList<SuggestedAddress> serverTextSearch(String query, AddressParts parts, boolean includeGeocoding) {
        return searchSources.searchHouses(query, parts, includeGeocoding);
    }

    ArrayList<SuggestedAddress> geoServiceTextSearch(String query, AddressParts parts) {
        return searchSources.searchPointsWithLocation(query, parts);
    }

    ArrayList<SuggestedAddress> yandexTextSearch(String query, AddressParts parts) {
        return searchSources.searchStreets(query, parts);
    }

    /**
     * The radius depends only on the type passed in, not on the configured source. Callers pass
     * the type of each source they query, for example LOCAL and DOUBLE_GIS for localOrGisSearch.
     */
    double sourceRadius(SourceType sourceType) {
        return SearchHelper.getSearchRadius(sourceType);
    }

    ArrayList<SuggestedAddress> localOrGisSearch(GeoPoint point, double localRadius, double gisRadius) {
        return combiner.localOrGisSearch(point, localRadius, gisRadius);
    }

    ArrayList<SuggestedAddress> yandexOrGisSearch(GeoPoint point, double yandexRadius, double gisRadius) {
        return combiner.yandexOrGisSearch(point, yandexRadius, gisRadius);
    }

    ArrayList<SuggestedAddress> localAndServerSearch(GeoPoint point, double radius) {
        return combiner.localAndServerSearch(point, radius);
    }

    ArrayList<SuggestedAddress> localOrServerSearch(GeoPoint point, double radius) {
        return combiner.localOrServerSearch(point, radius);
    }

    /**
     * The combiner makes one ServerGeocoder call with both flags true rather than two separate
     * lookups. GeocodingSearchManager uses this for TAXI_MASTER_AND_GOOGLE.
     */
    ArrayList<SuggestedAddress> localAndYandexSearch(GeoPoint point, double radius) {
        return combiner.localAndYandexSearch(point, radius);
    }

    ArrayList<SuggestedAddress> yandexAndServerSearch(GeoPoint point, double radius) {
        return combiner.yandexAndServerSearch(point, radius);
    }

    ArrayList<SuggestedAddress> yandexOrServerSearch(GeoPoint point, double radius) {
        return combiner.yandexOrServerSearch(point, radius);
    }

    ArrayList<SuggestedAddress> geoServiceAndGoogleSearch(GeoPoint point, double geoRadius, double googleRadius) {
        return combiner.geoServiceAndGoogleSearch(point, geoRadius, googleRadius);
    }

    ArrayList<SuggestedAddress> geoServiceAndServerSearch(GeoPoint point, double geoRadius, double serverRadius) {
        return combiner.geoServiceAndServerSearch(point, geoRadius, serverRadius);
    }

    ArrayList<SuggestedAddress> geoServiceAndYandexSearch(GeoPoint point, double radius) {
        return combiner.geoServiceAndYandexSearch(point, radius);
    }

    ArrayList<SuggestedAddress> geoServiceOrGoogleSearch(GeoPoint point, double geoRadius, double googleRadius) {
        return combiner.geoServiceOrGoogleSearch(point, geoRadius, googleRadius);
    }

    ArrayList<SuggestedAddress> geoServiceOrYandexSearch(GeoPoint point, double radius) {
        return combiner.geoServiceOrYandexSearch(point, radius);
    }

    /**
     * The combiner builds a single-point bbox string in longitude,latitude order and searches
     * within the given radius.
     */
    ArrayList<SuggestedAddress> doubleGisSearch(GeoPoint point, double radius) {
        return combiner.doubleGisSearch(point, radius);
    }

    ArrayList<SuggestedAddress> googleSearch(GeoPoint point, double radius) {
        return combiner.googleSearch(point, radius);
    }

    ArrayList<SuggestedAddress> localSearch(GeoPoint point, double radius) {
        return combiner.localSearch(point, radius);
    }

    ArrayList<SuggestedAddress> yandexSearch(GeoPoint point, double radius) {
        return combiner.yandexSearch(point, radius);
    }

    /**
     * Returns at most one address. The radius is cast to int before the reverse-geocode call, so
     * 150.9 becomes 150.
     */
    ArrayList<SuggestedAddress> geoServiceSearch(GeoPoint point, double radius) {
        return combiner.geoServiceSearch(point, radius);
    }

    /**
     * Takes no radius. When YandexReverseGeocoder.isInsideMapView is false, the combiner sleeps
     * for one second and returns an empty list, blocking the calling thread for that time.
     */
    ArrayList<SuggestedAddress> serverSearch(GeoPoint point) {
        return combiner.serverSearch(point);
    }

    ArrayList<SuggestedAddress> searchAllResults(String query, AddressParts parts) {
        return searchSources.searchAllResults(query, parts);
    }

    ArrayList<SuggestedAddress> searchWithFallback(String query, AddressParts parts) {
        return searchSources.searchWithFallback(query, parts);
    }

    ArrayList<SuggestedAddress> searchFallbackStreets(String query, AddressParts parts) {
        return searchSources.searchFallbackStreets(query, parts);
    }

    ArrayList<SuggestedAddress> searchHousesAndStreets(String query, AddressParts parts) {
        return searchSources.searchHousesAndStreets(query, parts);
    }

    ArrayList<SuggestedAddress> searchHousesWithFallback(String query, AddressParts parts) {
        return searchSources.searchHousesWithFallback(query, parts);
    }

    ArrayList<SuggestedAddress> searchHousesOrStreets(String query, AddressParts parts) {
        return searchSources.searchHousesOrStreets(query, parts);
    }

    ArrayList<SuggestedAddress> searchCombinedWithPlaces(String query, AddressParts parts) {
        return searchSources.searchCombinedWithPlaces(query, parts);
    }

    ArrayList<SuggestedAddress> searchPointsAndHouses(String query, AddressParts parts) {
        return searchSources.searchPointsAndHouses(query, parts);
    }

    // Типы источников, определяющие способ поиска адресов
    public enum SourceType {
        /**
         * Codes are the stored geocoding_source values and must stay unique, because fromCode
         * returns the first match. -1 is also what any unmatched code resolves to.
         */
        UNKNOWN(-1),
        YANDEX(0),
        LOCAL(1),
        TAXI_MASTER(2),
        LOCAL_THEN_YANDEX(3),
        TAXI_MASTER_THEN_YANDEX(4),
        LOCAL_AND_YANDEX(5),
        TAXI_MASTER_AND_YANDEX(6),
        DOUBLE_GIS(7),
        GOOGLE(8),
        TM_GEO_SERVICE(9),
        TM_GEO_SERVICE_AND_TAXI_MASTER(10),
        TM_GEO_SERVICE_THEN_YANDEX(11),
        TM_GEO_SERVICE_AND_YANDEX(12),
        TM_GEO_SERVICE_AND_GOOGLE(13),
        TAXI_MASTER_AND_GOOGLE(14),
        TM_GEO_SERVICE_THEN_GOOGLE(15),
        LOCAL_THEN_DOUBLE_GIS(16),
        /**
         * A new type needs a new unique code here and a case in both switches of
         * GeocodingSearchManager; otherwise it falls to their default branch and gets an empty
         * result.
         */
        TAXI_MASTER_THEN_DOUBLE_GIS(17);

        private final int code;

        SourceType(int code) {
            this.code = code;
        }

        /**
         * Package-private, so only code in this package reads the raw number.
         */
        int getCode() {
            return code;
        }

        /**
         * Scans values() in order. An unmatched code such as 42 returns UNKNOWN, never null.
         */
        public static SourceType fromCode(int code) {
            for (SourceType item : values())
                if (item.getCode() == code)
                    return item;
            return UNKNOWN;
        }
    }
}
