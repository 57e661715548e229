package ru.zenrenix.taxophone.utils;

/**
 * An item with coordinates in degrees.
 */
public interface Locatable extends GeoItem {

    /**
     * Coordinates are usable only when isValid from GeoItem returns true.
     */
    double getLatitude();

    double getLongitude();
}
