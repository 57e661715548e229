package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import io.reactivex.Single;
import io.reactivex.internal.operators.single.SingleFromCallable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.client.LoadedClients;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.view.view.main_menu.MainActivityMenuView;

/**
 * Ordering special transport from the main screen: the form's "Order" hand-on creates the bundle and
 * opens its status. createOrderBundle stops at the hidden names, so its answer
 * stands in at createBundle's Single.fromCallable.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBundleOrderTest {

    /**
     * Besides static and transient fields, final fields are skipped as well, so they keep their
     * constructed values rather than values from the JSON.
     */
    private static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void serverAnswers(Single<?> answer) {
        // While set, every SingleFromCallable assembled anywhere is replaced by the answer, not
        // only createBundle's; other Singles pass through.
        RxJavaPlugins.setOnSingleAssembly(s -> s instanceof SingleFromCallable ? (Single) answer : s);
    }

    /** A client allowed special transport, in the mode, with a search result as observeCurrentOrder stores it. */
    private static void enterSpecialTransportMode() throws Exception {
        // Client 21 is an entity allowed special transport, which the mode requires.
        List<ClientInfo> clients = LoadedClients.set(
                "[{\"id\":21,\"client_type\":\"entity\",\"can_use_special_transport\":true}]");
        AuthPrefs.setAuthToken("token");
        ClientManager.getInstance().selectClient(clients.get(0));

        SpecialTransportManager manager = SpecialTransportManager.getInstance();
        manager.setActive(true);
        // currentOrder is private and set by name; renaming it breaks this test.
        Field order = SpecialTransportManager.class.getDeclaredField("currentOrder");
        order.setAccessible(true);
        // A successful search with duration 60 and a fixed start time, wrapped as
        // observeCurrentOrder stores it.
        order.set(manager, new CarsForOrderBundleResult(GSON.fromJson(new JsonParser().parse(
                "{\"success\":true,\"duration\":60,\"start_time_iso8601\":\"2024-01-31T08:00:00+03:00\"}"),
                CarsForOrderBundleResponse.class)));
    }

    /**
     * The footer's "Order" (MenuTabsAndButtonView, steps SELECTING_SPECIAL_TRANSPORT_REQUEST and
     * SELECTING_AVAILABLE_SPECIAL_TRANSPORT) gives the draft a new request id and calls the form's
     * notifySpecialTransportSearch, which tells the screen onStateRefreshed; this does the same.
     */
    private static void pressOrder(MainActivity activity) {
        // The footer gives the draft a new request id before each search, so this does the same.
        OrderManager.getInstance().regenerateOrderId();
        ((MainActivityMenuView) ((ViewGroup) activity.findViewById(R.id.main_menu_container)).getChildAt(0))
                .notifySpecialTransportSearch();
        // Lets the answer's handling on the main thread finish before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void orderHandOnCreatesTheBundleAndOpensItsStatus() throws Exception {
        enterSpecialTransportMode();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set only after the screen is up, so start-up runs as usual and only the order's io work
        // runs on the calling thread.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());

        // A refusal (code 124) is shown as it came and the screen stays.
        serverAnswers(Single.error(new IOException("special transport unavailable")));
        pressOrder(activity);
        // The error's message is shown word for word in a toast.
        assertEquals("special transport unavailable", ShadowToast.getTextOfLatestToast());
        // After a refusal, no screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A created bundle: its id is kept (the status screen follows it) and the status screen opens.
        serverAnswers(Single.just(GSON.fromJson("{\"code\":0,\"data\":{\"order_bundle_id\":77}}", CreateOrderBundleResponse.class)));
        pressOrder(activity);
        assertEquals(77, SpecialTransportManager.getInstance().getBundleId());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpecialTransportBundleStatusActivity.class.getName(), next.getComponent().getClassName());
    }
}
