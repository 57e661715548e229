package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;

/** OrdersActivity's list: the getExistingOrders answer read as ActiveOrdersLoader reads it, in the screen's order. */
@RunWith(RobolectricTestRunner.class)
public class OrdersActivityTest {

    @Test
    public void activeOrdersAreReadAndSortedImmediateFirst() {
        JsonObject answer = new JsonParser().parse("{\"code\":0,\"data\":{\"orders\":["
                + "{\"order_id\":3,\"state\":\"new\",\"is_prior\":true,\"create_time\":\"20240131100000\",\"source_time\":\"20240131180000\",\"bill\":{}},"
                + "{\"order_id\":2,\"state\":\"crew_at_place\",\"is_prior\":false,\"create_time\":\"20240131120000\",\"bill\":{}},"
                + "{\"order_id\":1,\"state\":\"in_queue\",\"is_prior\":false,\"create_time\":\"20240131110000\",\"bill\":{}},"
                + "{\"order_id\":4,\"state\":\"new\",\"is_prior\":true,\"create_time\":\"20240131090000\",\"source_time\":\"20240131170000\",\"bill\":{}}]}}")
                .getAsJsonObject();
        List<OrderState> states = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
                .fromJson(answer.get("data").getAsJsonObject().get("orders").getAsJsonArray(),
                        new TypeToken<ArrayList<OrderState>>() { }.getType());
        List<Order> orders = new ArrayList<>();
        for (OrderState state : states) {
            orders.add(new Order(state));
        }

        // As onOrdersLoaded sorts them: immediate orders by creation time, then pre-orders by pickup time.
        Collections.sort(orders);
        assertEquals(1, orders.get(0).getId());
        assertEquals(2, orders.get(1).getId());
        assertEquals(4, orders.get(2).getId());
        assertEquals(3, orders.get(3).getId());

        assertTrue(Order.getActiveStates().contains(orders.get(1).getState()));
        assertTrue(Order.getQueueStates().contains(orders.get(0).getState()));
        assertFalse(Order.getActiveStates().contains("aborted"));
    }
}
