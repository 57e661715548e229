package ru.zenrenix.taxophone.core.geocoding.geo;

import ru.zenrenix.taxophone.search.SearchSettings;

/**
 * Settings of geocoding the map position.
 */
public class GeocodingSettings {

    /**
     * How far in metres a found address may lie from the geocoded point: the search radius
     * (setting min_searching_meters).
     */
    public static double getMaxDistance() {
        // One setting serves as both search radius and accepted distance, so changing it moves
        // both.
        return SearchSettings.minSearchingMeters();
    }
}
