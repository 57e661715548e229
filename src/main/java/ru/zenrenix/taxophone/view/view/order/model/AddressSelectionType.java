/*
 * Which address moving the map selects; both map screens set NONE.
 */
package ru.zenrenix.taxophone.view.view.order.model;

public enum AddressSelectionType {
    DEPARTURE, DEPARTURE_ENTRANCE_IN_FOCUS, ARRIVAL, NONE, FAVORITE
}
