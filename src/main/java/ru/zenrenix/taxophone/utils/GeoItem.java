package ru.zenrenix.taxophone.utils;

/**
 * Something that may stand at a place on the map.
 */
public interface GeoItem {

    /**
     * Whether it has a usable position.
     */
    boolean isValid();
}
