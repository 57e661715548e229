/*
 * Sheet positions: fully expanded, single item shown, or fully collapsed.
 */
package ru.zenrenix.taxophone.view.view.order.model;

public enum SheetState {
    FULLY_EXPANDED, SINGLE_ITEM, FULLY_COLLAPSED
}
