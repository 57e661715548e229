/*
 * Text size setting: normal or increased.
 */
package ru.zenrenix.taxophone.view.view.order.model;

public enum TextScale {
    NORMAL, INCREASED
}
