/*
 * Tests SelectCrewActivity's auto-search button against OrderManager and OrderStore. Without an
 * order, a tap drops the chosen crew and checkStatusRx reports false. With a selected order and an
 * auth token, a tap goes down to CrewChangeSender.sendRequest. That call ends in a LinkageError,
 * which the test catches and inspects. Io work runs on the calling thread so the whole path runs
 * inside performClick.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Modifier;
import java.util.Arrays;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.time.LoadedServerTime;

/** Choose or replace the car: auto search hands the order to any crew through CrewChangeSender (setCrew). */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewAutoSearchTest {

    @Test
    public void autoSearchClearsTheCrewAndSendsSetCrewForTheOrder() throws Exception {
        LoadedServerTime.set();
        // Trampoline io makes the send run synchronously, so its LinkageError is thrown out of
        // performClick where the catch below sees it.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        OrderManager manager = OrderManager.getInstance();
        CrewInfo info = new CrewInfo();
        info.setCrewId(7);
        // Crew 7 is chosen first so the first tap can be seen to clear it.
        manager.setCrew(new Crew(info));
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class).setup().get();
        // The tap target is the clickable back view of the auto-search button inside the bottom
        // container.
        View autoSearch = ((ViewGroup) activity.findViewById(R.id.select_crew_activity_bottom_container))
                .findViewById(R.id.auto_search_button).findViewById(R.id.order_button_clickable_back);

        // No order yet: the chosen crew is dropped, nothing is sent.
        autoSearch.performClick();
        assertNull(manager.getCrew());
        assertFalse(manager.checkStatusRx().blockingGet());
        // Order 102 in state new is stored and then selected, giving the next tap an order to send
        // setCrew for.
        OrderStore.getInstance().putOrder(new Order(new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create().fromJson(
                "{\"order_id\":102,\"state\":\"new\",\"bill\":{},\"addresses\":[]}", OrderState.class)));
        OrderStore.getInstance().selectOrder(102);

        // Order, token and "any crew": setCrew goes out (crew_id 0); its endpoint name is hidden (README).
        AuthPrefs.setAuthToken("token");
        try {
            autoSearch.performClick();
            fail("the request should stop at the hidden endpoint name");
        } catch (LinkageError stop) {
            // The trace must pass through CrewChangeSender.sendRequest, which shows the tap
            // reached the send step.
            assertTrue(Arrays.toString(stop.getStackTrace()).contains("CrewChangeSender.sendRequest"));
        }
        // Without a draft no crew can be named: nothing is sent.
        manager.setOrderDraft(null);
        assertFalse(manager.checkStatusRx().blockingGet());
    }
}
