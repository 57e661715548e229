/*
 * Compares a map point with the target address of the current order draft, after rounding both to
 * seven decimal places. A null point returns false, and a missing draft or target address returns
 * true. State code -1 picks the draft's first option; any other code picks getNextAddress for that
 * code.
 */
package ru.zenrenix.taxophone.search;

import com.google.android.gms.maps.model.LatLng;

import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.utils.NumericUtils;

public class OrderDistanceChecker {
    public static boolean isFarFromOrder(LatLng point) {
        if (point == null)
            return false;

        final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        // With no draft there is nothing to compare against, so any non-null point is reported as
        // far.
        if (orderDraft == null)
            return true;
        // The state code is read from OrderManager separately from the draft and decides which
        // address is the target.
        int stateCode = OrderManager.getInstance().getStateCode();

        double latitude = NumericUtils.roundTo(point.latitude, 7);
        double longitude = NumericUtils.roundTo(point.longitude, 7);
        // При коде -1 сравниваем с первым адресом, иначе с адресом по коду
        if (stateCode == -1) {
            AddressBeforeCreating address = orderDraft.getFirstOption();
            if (address == null)
                return true;
            double orderLatitude = NumericUtils.roundTo(address.getLatitude(), 7);
            double orderLongitude = NumericUtils.roundTo(address.getLongitude(), 7);
            return latitude != orderLatitude && longitude != orderLongitude;
        }
        else {
            AddressBeforeCreating address = orderDraft.getNextAddress(stateCode);
            if (address == null)
                return true;
            double orderLatitude = NumericUtils.roundTo(address.getLatitude(), 7);
            double orderLongitude = NumericUtils.roundTo(address.getLongitude(), 7);
            return latitude != orderLatitude && longitude != orderLongitude;
        }
    }
}
