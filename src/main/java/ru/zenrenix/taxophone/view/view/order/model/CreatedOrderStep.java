/*
 * Steps after order creation: crew selection, state updates, automatic search.
 */
package ru.zenrenix.taxophone.view.view.order.model;

public enum CreatedOrderStep {
    SELECTING_AVAILABLE_CREW,
    UPDATING_CREATED_ORDER_STATE,
    ORDER_AUTO_SEARCH
}
