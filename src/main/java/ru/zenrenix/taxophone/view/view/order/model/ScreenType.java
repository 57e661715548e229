/*
 * Screen types: the main screen and the finished-order screen.
 */
package ru.zenrenix.taxophone.view.view.order.model;

public enum ScreenType {
    MAIN_SCREEN, FINISH_ORDER_SCREEN
}
