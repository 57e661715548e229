/*
 * Reads the integer setting "orders_count" from SettingsManager.
 */
package ru.zenrenix.taxophone.history.logic;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;

public class OrdersCountProvider {
    public int getOrdersCount() {
        return SettingsManager.getInstance().getInt("orders_count");
    }
}
