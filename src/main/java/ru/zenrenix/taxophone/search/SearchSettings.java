/*
 * Gives the search code typed access to stored settings. Each method reads one named key from the
 * SettingsManager singleton on every call and keeps no copy, so a changed value is seen on the
 * next call. Package-private methods can be called only from this package; for example,
 * GeocodingSearchManager reads geocodingSource once, when it is built.
 */
package ru.zenrenix.taxophone.search;

import java.util.ArrayList;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;

public class SearchSettings {

    public static double yandexLatOffset() {
        return SettingsManager.getInstance().getDouble("yandex_search_lat_offset");
    }

    public static double yandexLonOffset() {
        return SettingsManager.getInstance().getDouble("yandex_search_lon_offset");
    }

    /**
     * SearchSourceCombiner.doubleGisSearch passes this value as the last argument to
     * DoubleGisNearbySearch.search.
     */
    static String twoGisApiKey() {
        return SettingsManager.getInstance().getString("twogis_search_api_key");
    }

    static int twoGisRegionId() {
        return SettingsManager.getInstance().getInt("twogis_region_id");
    }

    public static String getTwoGisRegionName() {
        return SettingsManager.getInstance().getString("twogis_region_name");
    }

    public static boolean isTwoGisShowRegion() {
        return SettingsManager.getInstance().getBoolean("twogis_show_region");
    }

    public static String getServerAddress() {
        return SettingsManager.getInstance().getString("tm_address");
    }

    /**
     * SourceType.fromCode turns this number into a SourceType, and a value that matches no
     * constant becomes UNKNOWN.
     */
    static int geocodingSource() {
        return SettingsManager.getInstance().getInt("geocoding_source");
    }

    static double geoserviceGeocodingRadius() {
        return SettingsManager.getInstance().getDouble("geoservice_geocoding_radius");
    }

    static int maxSearchedItemsCount() {
        return SettingsManager.getInstance().getInt("max_searched_items_count");
    }

    public static double minSearchingMeters() {
        return SettingsManager.getInstance().getDouble("min_searching_meters");
    }

    public static int minCharsForSearch() {
        return SettingsManager.getInstance().getInt("min_chars_for_search");
    }

    static ArrayList<String> priorityCityList() {
        return SettingsManager.getInstance().getStringList("priority_city_list");
    }

    public static String yandexSearchApiKey() {
        return SettingsManager.getInstance().getString("yandex_search_api_key");
    }

    public static String mapLatitude() {
        return SettingsManager.getInstance().getString("map_latitude");
    }

    public static String mapLongitude() {
        return SettingsManager.getInstance().getString("map_longitude");
    }

    public static boolean isGeocodingDirectToServer() {
        return SettingsManager.getInstance().getBoolean("geocoding_direct_to_tm");
    }

    /**
     * Either this flag or isStrictSearchInGoogle turns on city filtering of text results in
     * GeocodingSearchManager.searchByText.
     */
    public static boolean isFilterByCity() {
        return SettingsManager.getInstance().getBoolean("filter_addresses_by_selected_city");
    }

    public static boolean isSendPreferredLanguage() {
        return SettingsManager.getInstance().getBoolean("send_geocoding_preferred_language");
    }

    /**
     * Checked together with isFilterByCity in searchByText, so it turns on city filtering for
     * every source type, not only GOOGLE.
     */
    public static boolean isStrictSearchInGoogle() {
        return SettingsManager.getInstance().getBoolean("strict_search_in_google");
    }
}
