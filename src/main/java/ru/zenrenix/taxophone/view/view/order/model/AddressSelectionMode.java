/*
 * Selection modes: choosing the arrival address or the departure address.
 */
package ru.zenrenix.taxophone.view.view.order.model;

public enum AddressSelectionMode {
    SELECTING_ARRIVAL_ADDRESS, SELECTING_DEPARTURE_ADDRESS
}
