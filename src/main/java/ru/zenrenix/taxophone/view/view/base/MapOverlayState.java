package ru.zenrenix.taxophone.view.view.base;

/**
 * The state of what a map view draws over the map; MapViewBase makes a fresh one each time its
 * streams are set up and reads nothing from it yet.
 */
public class MapOverlayState {
}
