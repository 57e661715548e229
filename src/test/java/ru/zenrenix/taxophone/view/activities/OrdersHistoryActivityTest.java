/*
 * Robolectric tests drive OrdersHistoryActivity through its callbacks and views, then check what
 * each action leaves in the app's singletons (OrderManager, OrdersHistoryManager, ClientManager,
 * PaymentManager, OrderStore) and whether the activity finishes. item() builds a history order
 * with a two-point route that is already marked as loaded. detailed() instead parses a
 * getOrderState answer with the shared Gson set-up and lets OrdersHistoryManager fill the order
 * from it. The singletons carry state from one step to the next, so the order of steps inside each
 * test matters. tearDown undoes the RxJava scheduler hook that the delete test installs.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.client.LoadedClients;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.orderhistory.OrdersHistoryManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;

/** OrdersHistoryActivity: reuse a past pickup, repeat a past order, delete an order from the history. */
@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryActivityTest {

    // The parser set-up of OrdersHistoryApi and OrderStatusClient.
    private static final com.google.gson.Gson GSON = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

    @After
    public void tearDown() {
        // Without this reset, the trampoline io handler set in the delete test would keep running
        // io work synchronously in later tests.
        RxJavaPlugins.reset();
    }

    /**
     * Only the title and coordinates are set. A pickup at 0,0 is what the activity refuses in the
     * first test.
     */
    private static AddressAfterCreating address(String title, double lat, double lon) {
        AddressAfterCreating address = new AddressAfterCreating();
        address.setAddress(title);
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    /**
     * The departure becomes the first route point and a fixed second point follows it.
     * setDetailsLoaded(true) marks the details as already present.
     */
    private static OrdersHistoryItem item(long id, AddressAfterCreating departure) {
        OrdersHistoryItem item = new OrdersHistoryItem(id,
                Arrays.asList(departure, address("Arbat 10", 55.75, 37.59)), "", "", 300);
        item.setDetailsLoaded(true);
        return item;
    }

    /** A history order whose details come from a getOrderState answer, as loadDetailsThenAct fills them. */
    private static OrdersHistoryItem detailed(long id, String stateFields) {
        // The caller's fields are spliced in as raw JSON after crew_info, so stateFields must be
        // valid JSON members with no leading comma. Every detailed order therefore has a bill of
        // 450 (350 cash plus 100 bonus) and crew 7 with driver 3.
        OrderState state = GSON.fromJson(new JsonParser().parse("{\"order_id\":" + id + ",\"bill\":{\"sum\":450,\"cash_sum\":350,\"bonus_sum\":100},"
                + "\"crew_info\":{\"crew_id\":7,\"driver_id\":3}," + stateFields + "}"), OrderState.class);
        // The route starts as null and the price as 0. Only applyOrderDetails gives the order its
        // addresses from the parsed state.
        OrdersHistoryItem item = new OrdersHistoryItem(id, null, "20240130101500", "", 0);
        OrdersHistoryManager.getInstance().applyOrderDetails(state, item);
        return item;
    }

    @Test
    public void pastPickupIsCopiedIntoTheDraftUnlessUnrecognised() {
        // The activity built next reads this same singleton draft, so the Lenina 5 pickup set here
        // is what the first step checks is kept.
        OrderManager manager = OrderManager.getInstance();
        manager.setAddressFor(new AddressBeforeCreating(address("Lenina 5", 55.70, 37.60)));
        OrdersHistoryActivity activity = Robolectric.buildActivity(OrdersHistoryActivity.class).setup().get();

        // A pickup without coordinates is refused and the draft keeps its address.
        activity.onOrderDeleted(item(1, address("Nowhere", 0, 0)));
        assertEquals("Lenina 5", manager.getOrderDraft().getFirstOption().getTitle());
        assertFalse(activity.isFinishing());

        // A pickup with real coordinates replaces the draft's first option with its title and
        // latitude, and the activity finishes.
        activity.onOrderDeleted(item(2, address("Tverskaya 1", 55.76, 37.61)));
        AddressBeforeCreating pickup = manager.getOrderDraft().getFirstOption();
        assertEquals("Tverskaya 1", pickup.getTitle());
        // The 1e-9 delta compares the copied latitude as a double.
        assertEquals(55.76, pickup.getLatitude(), 1e-9);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void repeatCopiesTheRouteAndClientUnlessTheOrderLimitIsReached() throws Exception {
        // A destination is required and the current draft has none: that does not block a repeat.
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, new JsonParser()
                .parse("{\"use_destination\":true,\"use_stops\":true,\"destination_required\":true}").getAsJsonObject()));
        // Client 0, an individual, is selected first. The repeat must switch to client 21, whose
        // id comes from the past order's client_id.
        List<ClientInfo> clients = LoadedClients.set("[{\"id\":0,\"client_type\":\"individual\"},"
                + "{\"id\":21,\"client_type\":\"entity\",\"name\":\"Acme\",\"can_use_bonus\":true,\"bonus_balance\":50}]");
        AuthPrefs.setAuthToken("token");
        ClientManager.getInstance().selectClient(clients.get(0));
        // Order 42 has three addresses, which the repeat must copy in the same order.
        OrdersHistoryItem past = detailed(42, "\"crew_group\":3,\"client_id\":21,\"addresses\":["
                + "{\"address\":\"Tverskaya 1\",\"lat\":55.76,\"lon\":37.61},{\"address\":\"Arbat 10\",\"lat\":55.75,\"lon\":37.59},"
                + "{\"address\":\"Airport\",\"lat\":55.41,\"lon\":37.90}]");
        OrdersHistoryActivity activity = Robolectric.buildActivity(OrdersHistoryActivity.class).setup().get();
        // Idling the main looper lets the work posted by the click finish before the repeat is
        // tried.
        activity.onOrderClicked(past);
        shadowOf(Looper.getMainLooper()).idle();

        // One order is active and simultaneous orders are off: the limit toast, the draft is left alone.
        Order active = new Order(GSON.fromJson(new JsonParser().parse("{\"order_id\":77,\"state\":\"new\",\"bill\":{}}"), OrderState.class));
        // Putting order 77 in OrderStore and selecting it makes it the active order, which trips
        // the limit check.
        OrderStore.getInstance().putOrder(active);
        OrderStore.getInstance().selectOrder(77);
        activity.onRepeatOrder(past);
        assertEquals(activity.getString(R.string.orders_max_limit_warning), ShadowToast.getTextOfLatestToast());
        // Zero addresses in the draft shows that the refused repeat wrote nothing.
        assertEquals(0, OrderManager.getInstance().getOrderDraft().getAddresses().size());
        // Removing the active order lifts the limit for the button click that follows.
        OrderStore.getInstance().removeOrder(active);

        // Bonuses are already on: repeating an order paid partly with bonuses keeps them on.
        PaymentManager.getInstance().getPaymentOptions().setBonusApplied(true);
        // The button repeats the order clicked earlier, so no item is passed here.
        activity.findViewById(R.id.repeat_order).performClick();
        assertTrue(PaymentManager.getInstance().getPaymentOptions().isBonusUsed());
        // PaymentManager is a shared singleton, so the flag is switched off again before later
        // checks and tests.
        PaymentManager.getInstance().getPaymentOptions().setBonusApplied(false);
        List<AddressBeforeCreating> route = OrderManager.getInstance().getOrderDraft().getAddresses();
        assertEquals(3, route.size());
        assertEquals("Tverskaya 1", route.get(0).getTitle());
        assertEquals("Arbat 10", route.get(1).getTitle());
        assertEquals("Airport", route.get(2).getTitle());
        assertEquals(21, ClientManager.getInstance().getCurrentClient().getClientId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteFromTheOptionsMenuRemovesTheRowOrCallsTheServer() {
        // With trampoline, the io work runs on the calling thread, so the delete request starts
        // and fails inside performClick.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        AuthPrefs.setAuthToken("token");
        String route = "\"addresses\":[{\"address\":\"Tverskaya 1\",\"lat\":55.76,\"lon\":37.61}]";
        // Both orders share the route and differ only in id. Id 0 is what marks an order that the
        // server never had.
        OrdersHistoryItem sent = detailed(42, route);
        OrdersHistoryItem local = detailed(0, route);
        OrdersHistoryManager manager = OrdersHistoryManager.getInstance();
        manager.saveItems(new ArrayList<>(Arrays.asList(sent, local)));
        CrewInfo crew = new CrewInfo();
        crew.setCrewId(7);
        crew.setDriverId(3);
        // The crew and driver match the crew_info that detailed() writes into both orders.
        manager.addCrew(new Crew(crew));
        OrdersHistoryActivity activity = Robolectric.buildActivity(OrdersHistoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // An order the server never had (id 0) is only dropped from the list.
        tapDelete(activity, local);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(sent), manager.getHistoryItems());

        // A real order goes to deleteOrderFromHistory, whose endpoint name is hidden (README).
        try {
            tapDelete(activity, sent);
            fail("the request should stop at the hidden endpoint name");
        } catch (LinkageError stop) {
            // The stack trace check ties the error to the deleteOrder call and not to some other
            // failure on the way.
            assertTrue(Arrays.toString(stop.getStackTrace()).contains("OrdersHistoryApi.deleteOrder"));
        }
        // The failed request leaves the history list as it was, with order 42 still present.
        assertEquals(Arrays.asList(sent), manager.getHistoryItems());
    }

    /**
     * Selects the order, opens the more-options menu, finds the options dialog by its tag and
     * clicks its delete row. The looper idles let the menu and dialog exist before they are looked
     * up. Nothing idles after the final click, so callers do that themselves.
     */
    private static void tapDelete(OrdersHistoryActivity activity, OrdersHistoryItem item) {
        activity.onOrderClicked(item);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.menu_more_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment options = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG");
        options.getDialog().findViewById(R.id.order_history_delete_order).performClick();
    }
}
