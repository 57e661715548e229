/*
 * Categories of address: departure, arrival, suggested, stop, favorite.
 */
package ru.zenrenix.taxophone.view.view.order.model;

public enum AddressCategory {
    DEPARTURE, ARRIVAL, SUGGESTED, STOP, FAVORITE
}
