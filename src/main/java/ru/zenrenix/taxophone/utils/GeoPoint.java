package ru.zenrenix.taxophone.utils;

/**
 * A model placed at a point (addresses, crews, road events); it has coordinates once it is valid.
 */
public interface GeoPoint extends Locatable {

    default boolean hasCoordinates() {
        return isValid();
    }

    default boolean hasLocation() {
        return isValid();
    }
}
