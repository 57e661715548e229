package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/** Reusing a past order's pickup from the history (OrdersHistoryActivity.onOrderDeleted / INSERT_DEPARTURE). */
@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryActivityTest {

    private static AddressAfterCreating address(String title, double lat, double lon) {
        AddressAfterCreating address = new AddressAfterCreating();
        address.setAddress(title);
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    private static OrdersHistoryItem item(long id, AddressAfterCreating departure) {
        OrdersHistoryItem item = new OrdersHistoryItem(id,
                Arrays.asList(departure, address("Arbat 10", 55.75, 37.59)), "", "", 300);
        item.setDetailsLoaded(true);
        return item;
    }

    @Test
    public void pastPickupIsCopiedIntoTheDraftUnlessUnrecognised() {
        OrderManager manager = OrderManager.getInstance();
        manager.setAddressFor(new AddressBeforeCreating(address("Lenina 5", 55.70, 37.60)));
        OrdersHistoryActivity activity = Robolectric.buildActivity(OrdersHistoryActivity.class).setup().get();

        // A pickup without coordinates is refused and the draft keeps its address.
        activity.onOrderDeleted(item(1, address("Nowhere", 0, 0)));
        assertEquals("Lenina 5", manager.getOrderDraft().getFirstOption().getTitle());
        assertFalse(activity.isFinishing());

        activity.onOrderDeleted(item(2, address("Tverskaya 1", 55.76, 37.61)));
        AddressBeforeCreating pickup = manager.getOrderDraft().getFirstOption();
        assertEquals("Tverskaya 1", pickup.getTitle());
        assertEquals(55.76, pickup.getLatitude(), 1e-9);
        assertTrue(activity.isFinishing());
    }
}
