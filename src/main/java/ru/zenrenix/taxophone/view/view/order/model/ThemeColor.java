/*
 * Theme colours: accent, dark transparent, secondary accent, white.
 */
package ru.zenrenix.taxophone.view.view.order.model;

public enum ThemeColor {
    ACCENT, DARK_TRANSPARENT, SECONDARY_ACCENT, WHITE
}
