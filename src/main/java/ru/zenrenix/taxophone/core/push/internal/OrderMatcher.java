/*
 * Decides whether a push's order is the only order still running in a special-transport bundle. It
 * looks the bundle up in SpecialTransportManager's bundle map and then checks that bundle's
 * orders. A missing, empty or non-numeric id, an absent map or an unknown bundle each yields
 * false.
 */
package ru.zenrenix.taxophone.core.push.internal;

import android.text.TextUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;

public class OrderMatcher {
    /**
     * Проверка принадлежит ли текущий заказ серверной сборке.
     */
    public static boolean isSameOrder(String orderBundleVal, String orderIdVal) {

        if (TextUtils.isEmpty(orderBundleVal)) return false;
        if (TextUtils.isEmpty(orderIdVal)) return false;

        // Both ids are parsed as longs; a non-numeric value lands in the catch, is logged and
        // gives false.
        try {
            long orderBundleId = Long.parseLong(orderBundleVal);
            long orderId = Long.parseLong(orderIdVal);

            ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> bundleMap = SpecialTransportManager.getInstance().getBundleMap();
            if (bundleMap != null) {
                Set<OrderBundle> bundles = bundleMap.keySet();
                OrderBundle findedBundle = null;

                // Bundles are the map's keys, so the one with the matching id is found by a linear
                // scan rather than a lookup.
                for (OrderBundle bundle : bundles) {
                    if (bundle != null && bundle.getBundleId() == orderBundleId) {
                        findedBundle = bundle;
                        break;
                    }
                }

                if (findedBundle != null) {
                    List<SpecialTransportOrder> orders = bundleMap.get(findedBundle);
                    if (orders != null) {
                        // True only if every non-null order other than orderId is final, and an
                        // empty list also gives true. Example: bundle 7 holds order 10 (active)
                        // and order 11 (final); ("7","10") is true, while ("7","11") is false
                        // because 10 is still running.
                        for (SpecialTransportOrder order : orders) {
                            if (order != null && order.getOrderId() != orderId && !order.isFinal()) {
                                return false;
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }

        } catch (NumberFormatException e) {
            Logger.getInstance().logException(e);
            return false;
        }

        return false;
    }
}
