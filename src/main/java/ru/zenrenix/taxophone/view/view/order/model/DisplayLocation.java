/*
 * Where an element is shown: in the menu or on screen.
 */
package ru.zenrenix.taxophone.view.view.order.model;

public enum DisplayLocation {
    IN_MENU, ON_SCREEN
}
