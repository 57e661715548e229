/*
 * Parses an orders-history answer with the history fetch's Gson set-up, stores one order with
 * hand-built details in OrdersHistoryCacheFacade and reads it back as an OrderState. It also
 * passes server answers through OrdersHistoryManager.applyOrderDetails to update that item before
 * it is stored again. It then checks that a second store under an existing key within the hour
 * keeps the first entry. Every step reuses one item, so each sees the details the steps before it
 * left.
 */
package ru.zenrenix.taxophone.history.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.orderhistory.OrdersHistoryManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.HistoryItemDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.RideSummary;

/** OrdersHistoryActivity's data: the getOrdersHistory answer and the one-hour file cache of its orders. */
@RunWith(RobolectricTestRunner.class)
public class FileHistoryStoreTest {

    /**
     * Builds details for crew 77 and driver 8 with feedback of the given rating; the second
     * ride-summary argument is total minus 50, so a total of 450 gives the 400 that the cash-sum
     * check below expects.
     */
    private static HistoryItemDetails details(double total, int rating) {
        HistoryItemDetails details = new HistoryItemDetails();
        details.setCrewId(77);
        details.setDriverId(8);
        details.setFeedback(new Feedback(rating, "Fine"));
        details.setPaymentOptions(new RideSummary(total, total - 50, 0, 50, 0, 1200, 8.5));
        return details;
    }

    @Test
    public void historyIsReadAndCachedForAnHour() {
        // Order 5001 has one address and a whole sum; order 5002 has a fractional sum and no
        // addresses.
        JsonObject answer = new JsonParser().parse("{\"code\":0,\"data\":{\"orders\":["
                + "{\"order_id\":5001,\"sum\":450,\"source_time\":\"20240130101500\","
                + "\"addresses\":[{\"address\":\"Tverskaya 1\",\"lat\":55.76,\"lon\":37.61}]},"
                + "{\"order_id\":5002,\"sum\":300.5,\"source_time\":\"20240129081000\"}]}}").getAsJsonObject();
        // The parser set-up of OrdersHistoryApi.fetchOrders.
        List<OrdersHistoryItem> orders = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
                .fromJson(answer.get("data").getAsJsonObject().get("orders").getAsJsonArray(),
                        new TypeToken<ArrayList<OrdersHistoryItem>>() { }.getType());
        assertEquals(2, orders.size());
        assertEquals(5001, orders.get(0).getOrderId());
        assertEquals(300.5, orders.get(1).getTotalSum(), 0.001);
        // The address's lat value is read back through getLatitude.
        assertEquals(55.76, orders.get(0).getAddresses().get(0).getLatitude(), 0.0001);

        OrdersHistoryCacheFacade cache = new OrdersHistoryCacheFacade();
        OrdersHistoryItem item = orders.get(0);
        item.setHistoryItemDetails(details(450, 5));
        // The item is stored under the string key 5001 and read back by that same key.
        cache.store(item, "5001");

        // The read-back OrderState takes its crew, bill and feedback from the details and its id
        // and addresses from the parsed order.
        OrderState state = cache.getOrderState("5001");
        assertEquals(5001, state.getOrderId());
        assertEquals(77, state.getCrewInfo().getCrewId());
        assertEquals(450, state.getBill().getSum(), 0.001);
        assertEquals(400, state.getBill().getCashSum(), 0.001);
        assertEquals(5, state.getFeedback().getRating());
        assertEquals(1, state.getAddresses().size());

        // The order's comment from the server goes into the item's details and comes back from the cache.
        OrderState answered = new GsonBuilder().create().fromJson(
                "{\"order_id\":5003,\"comment\":\"Gate 3\",\"bill\":{\"sum\":450}}", OrderState.class);
        // blockingGet waits for the returned result, so the item's details are updated before the
        // next assertion reads them.
        OrdersHistoryManager.getInstance().applyOrderDetails(answered, item).blockingGet();
        assertEquals("Gate 3", item.getHistoryItemDetails().getComment());
        // Storing the same item under the new key 5003 makes a new entry, so it holds the comment
        // just applied.
        cache.store(item, "5003");
        assertEquals("Gate 3", cache.getOrderState("5003").getComment());

        // A cancelled order's answer has no bill: its details are still stored, and the total stays.
        OrderState cancelled = new GsonBuilder().create().fromJson(
                "{\"order_id\":5004,\"comment\":\"Called off\"}", OrderState.class);
        // Applying an answer with no bill is expected to null the details' payment options while
        // the item's own total sum stays 450.
        OrdersHistoryManager.getInstance().applyOrderDetails(cancelled, item).blockingGet();
        assertEquals("Called off", item.getHistoryItemDetails().getComment());
        assertNull(item.getHistoryItemDetails().getPaymentOptions());
        assertEquals(450, item.getTotalSum(), 0.001);

        // Within the hour a fresh entry is only touched, not rewritten.
        item.setHistoryItemDetails(details(999, 1));
        // The details are replaced with total 999 and rating 1 before storing again under 5001, so
        // a bill sum of 450 shows that the earlier entry was kept.
        cache.store(item, "5001");
        assertEquals(450, cache.getOrderState("5001").getBill().getSum(), 0.001);

        // An empty key is refused; other objects are not stored.
        assertNull(cache.getOrderState(""));
        // A plain string stored under 5002 is not kept; reading that key still returns an
        // OrderState, but with order id 0.
        cache.store("not an order", "5002");
        assertEquals(0, cache.getOrderState("5002").getOrderId());
    }
}
