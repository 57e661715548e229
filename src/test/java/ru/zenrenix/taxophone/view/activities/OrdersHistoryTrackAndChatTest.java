/*
 * Tests OrdersHistoryActivity under Robolectric by driving it through the shared
 * OrdersHistoryManager singleton and the stored login token. Each test saves its history items
 * before building the activity, then opens an order's options dialog and taps an entry. It then
 * checks which fragment fills fragments_container, the latest toast and whether download_progress
 * is hidden. The login token is set and cleared between steps, so the order of steps within a test
 * matters. The IO scheduler is swapped for a trampoline before each test, and every RxJava hook is
 * reset after it.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.fragments.OrderChatFragment;
import ru.zenrenix.taxophone.fragments.OrderHistoryMapFragment;
import ru.zenrenix.taxophone.orderhistory.OrdersHistoryManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.CrewInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.HistoryItemDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

/** OrdersHistoryActivity: an order's actual route on the map, its chat, and refreshing it. */
@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryTrackAndChatTest {

    /**
     * Singleton shared by every test here, so items and crews saved by one test stay visible
     * through the same instance.
     */
    private final OrdersHistoryManager manager = OrdersHistoryManager.getInstance();
    private OrdersHistoryActivity activity;

    @Before
    public void setUp() {
        // Work subscribed on the IO scheduler then runs at once on the calling thread, so its
        // result or error exists before the looper is idled and checked.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // Removes every RxJava plugin hook, so the trampoline does not leak into other test
        // classes.
        RxJavaPlugins.reset();
    }

    private static OrdersHistoryItem item(long id) {
        AddressAfterCreating pickup = new AddressAfterCreating();
        pickup.setAddress("Tverskaya 1");
        pickup.setLatitude(55.70);
        pickup.setLongitude(37.60);
        OrdersHistoryItem item = new OrdersHistoryItem(id, new ArrayList<>(Arrays.asList(pickup)), "", "", 300);
        // An empty details object flagged as loaded; the chat test later writes crew and driver
        // ids through it.
        item.setHistoryItemDetails(new HistoryItemDetails());
        item.setDetailsLoaded(true);
        return item;
    }

    /** Opens the order's details and taps one entry of its options menu. */
    private void tapOption(OrdersHistoryItem item, int option) {
        activity.onOrderClicked(item);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.menu_more_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment options = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG");
        View entry = options.getDialog().findViewById(option);
        // A hidden entry means the option is not offered, so the dialog is closed instead, and the
        // caller can assert that no new fragment appeared.
        if (entry.getVisibility() == View.VISIBLE) entry.performClick();
        else options.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        // Whatever fragment currently occupies the container, or null if none was added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
    }

    @Test
    public void aCachedTrackIsDrawnOtherwiseItIsRequested() {
        OrdersHistoryItem cached = item(42);
        // A two-point track kept on the item itself, so "View track" can draw it without a
        // request.
        cached.setOrderTrack(new ArrayList<>(Arrays.asList(new MapGeoPosition(55.80, 37.62), new MapGeoPosition(55.90, 37.64))));
        OrdersHistoryItem untracked = item(43);
        manager.saveItems(new ArrayList<>(Arrays.asList(cached, untracked)));
        activity = Robolectric.buildActivity(OrdersHistoryActivity.class).setup().get();

        // "View track" of an order whose track is kept: the map shows it at once, no request.
        tapOption(cached, R.id.order_history_view_track);
        assertTrue(shown() instanceof OrderHistoryMapFragment);
        assertSame(cached, manager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.download_progress).getVisibility());

        // No track yet: getFactOrderRoute is asked, but not for an order the server never had,
        // nor without a login; those end in the error toast.
        AuthPrefs.setAuthToken("token");
        // Id 0 stands for an order the server never had; even with a token it ends in the error
        // toast, with no progress left visible.
        activity.onOrderRated(item(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.dialog_about_unable_to_cancel_order_title), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.download_progress).getVisibility());
        // Clears the toast record so the count below covers only the no-login attempt, expecting
        // exactly 1.
        ShadowToast.reset();
        AuthPrefs.setAuthToken(null);
        activity.onOrderRated(untracked);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());

        AuthPrefs.setAuthToken("token");
        // With a token and a real id, the route request is actually made; the LinkageError it
        // throws reaches the test synchronously because of the trampoline.
        try {
            activity.onOrderRated(untracked);
            fail("the request should stop at the hidden endpoint name");
        } catch (LinkageError stop) {
            // The stack trace shows the request went through OrderRequestHelper.fetchRoute.
            assertTrue(Arrays.toString(stop.getStackTrace()).contains("OrderRequestHelper.fetchRoute"));
        }
    }

    @Test
    public void chatOpensWhenAllowedAndRefreshAsksTheServerAgain() {
        OrdersHistoryItem order = item(42);
        manager.saveItems(new ArrayList<>(Arrays.asList(order)));
        activity = Robolectric.buildActivity(OrdersHistoryActivity.class).setup().get();

        // The chat entry is offered only with use_client_driver_chat.
        tapOption(order, R.id.order_history_view_chat);
        // Without use_client_driver_chat the chat entry is hidden, so tapOption dismisses the
        // dialog and no chat fragment appears.
        assertFalse(shown() instanceof OrderChatFragment);

        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L,
                new JsonParser().parse("{\"use_client_driver_chat\":true}").getAsJsonObject()));
        tapOption(order, R.id.order_history_view_chat);
        assertTrue(shown() instanceof OrderChatFragment);
        // A finished order's chat is read only; with no stored phone (the chat's key) getChatMessages
        // is not asked and the progress goes away.
        assertEquals(View.GONE, shown().getView().findViewById(R.id.chat_input_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.download_progress).getVisibility());

        // Refresh drops the order's cached copy and asks getOrderState again (hidden endpoint name).
        CrewInfo crew = new CrewInfo();
        crew.setCrewId(7);
        crew.setDriverId(3);
        // Registers crew 7 with driver 3 and points the order's details at them before caching, so
        // loadOrderState can return the cached copy.
        manager.addCrew(new Crew(crew));
        order.getHistoryItemDetails().setCrewId(7);
        order.getHistoryItemDetails().setDriverId(3);
        manager.cacheObject(order);
        // The cached copy answers with order id 42.
        assertEquals(42, manager.loadOrderState(order).blockingGet().getOrderId());
        AuthPrefs.setAuthToken("token");
        try {
            activity.onRefreshOrder(order);
            fail("the request should stop at the hidden endpoint name");
        } catch (LinkageError stop) {
            assertTrue(Arrays.toString(stop.getStackTrace()).contains("OrderStatusClient.requestOrderStatus"));
        }
        // Refresh dropped the cached copy before its request threw, so the state now loaded
        // carries id 0 instead of 42.
        assertEquals(0, manager.loadOrderState(order).blockingGet().getOrderId());
    }
}
