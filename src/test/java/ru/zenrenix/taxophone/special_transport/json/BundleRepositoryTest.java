/*
 * Checks that the two custom Gson deserializers turn special-transport bundle answers into model
 * objects. Each test builds a Gson that registers one deserializer and skips final, transient and
 * static fields, parses the raw text with JsonParser, and then maps the tree. The first test reads
 * a getOrderBundles answer wrapped in OrderBundlesResponse, and the second reads a bare history
 * array into a list of OrderDetails. A rejected entry stays in the list as null, so the list sizes
 * count rejected entries too.
 */
package ru.zenrenix.taxophone.special_transport.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundlesResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderDetails;

/** Special-transport bundles: the getOrderBundles answer read as BundleRepository.getOrderBundles reads it. */
@RunWith(RobolectricTestRunner.class)
public class BundleRepositoryTest {

    @Test
    public void bundlesAreReadAndIncompleteOnesDropped() {
        // Three bundles: a complete one with two addresses, one with an unrecognised state and no
        // "addresses" key, and one with no "comment" key.
        String answer = "{\"code\":0,\"data\":{\"order_bundles\":["
                + "{\"id\":41,\"order_bundle_type_id\":2,\"state\":\"confirmed\",\"start_time_iso8601\":\"2024-01-31T08:00:00+03:00\","
                + "\"duration\":120,\"comment\":\"\",\"addresses\":[{\"address\":\"Lenina 1\",\"lat\":56.1,\"lon\":40.4},"
                + "{\"address\":\"Mira 2\",\"lat\":56.2,\"lon\":40.5}]},"
                + "{\"id\":42,\"order_bundle_type_id\":3,\"state\":\"unknown\",\"duration\":60,\"comment\":\"x\"},"
                + "{\"id\":43,\"order_bundle_type_id\":3,\"state\":\"new\",\"duration\":60}]}}";
        // Excluding FINAL, TRANSIENT and STATIC means Gson's reflective adapters neither read nor
        // write fields with those modifiers.
        OrderBundlesResponse response = new GsonBuilder()
                .registerTypeAdapter(OrderBundle.class, new OrderBundleDeserializer())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
                .fromJson(new JsonParser().parse(answer), OrderBundlesResponse.class);
        List<OrderBundle> bundles = response.getOrderBundles();

        // Three, not two: the bundle missing its comment is kept as a null entry.
        assertEquals(3, bundles.size());
        OrderBundle first = bundles.get(0);
        assertEquals(41, first.getBundleId());
        assertEquals(OrderBundle.State.CONFIRMED, first.getState());
        assertEquals(120, first.getDuration());
        // Only the first address of the bundle is kept.
        assertEquals(1, first.getAddresses().size());
        // Compared with a tolerance of 0.0001 because doubles parsed from text need not match
        // exactly.
        assertEquals(56.1, first.getAddresses().get(0).getLatitude(), 0.0001);
        // An unknown state reads as none; the bundle without the required "comment" is dropped.
        assertNull(bundles.get(1).getState());
        // A missing "addresses" key yields an empty list rather than null.
        assertTrue(bundles.get(1).getAddresses().isEmpty());
        assertNull(bundles.get(2));
    }

    /**
     * The first route has "finish_time_iso8601" set to JSON null; the second is complete.
     */
    @Test
    public void keptBundleWithANullFieldIsDroppedAndTheRestRead() {
        // A getOrderBundlesHistory answer, read as BundleRepository.getOrderBundleList reads it.
        List<OrderDetails> routes = new GsonBuilder()
                .registerTypeAdapter(OrderDetails.class, new OrderBundleDetailsDeserializer())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
                .fromJson(new JsonParser().parse("[{\"id\":501,\"order_bundle_type_id\":2,"
                        + "\"start_time_iso8601\":\"2024-01-30T08:00:00+03:00\",\"finish_time_iso8601\":null,"
                        + "\"duration\":2,\"comment\":\"\",\"addresses\":[]},"
                        + "{\"id\":502,\"order_bundle_type_id\":2,\"start_time_iso8601\":\"2024-01-31T08:00:00+03:00\","
                        + "\"finish_time_iso8601\":\"2024-01-31T09:00:00+03:00\",\"duration\":1,\"comment\":\"\",\"addresses\":[]}]"),
                        new TypeToken<ArrayList<OrderDetails>>() { }.getType());

        // The rejected route stays as a null entry, so the size is still 2.
        assertEquals(2, routes.size());
        assertNull(routes.get(0));
        // The rejected first route does not stop the second from being read.
        assertEquals(502, routes.get(1).getId());
    }
}
