/*
 * Enumerates three order modes: creating a new order, restoring an existing one, and creating a
 * new order with automatic search.
 */
package ru.zenrenix.taxophone.view.activities.order;

public enum OrderMode {
    CREATING_NEW_ORDER,
    RESTORING_EXISTING_ORDER,
    CREATING_NEW_ORDER_AUTO_SEARCH
}
