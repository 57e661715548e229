/*
 * Drives OrdersActivity under Robolectric with the order poll answered by parsed OrderState lists,
 * and checks the tabs, which activity a tapped row starts, the new-order button, a load that keeps
 * failing, and the sort order of orders. The open helper installs the poll answer before the
 * activity is built and then drains the main looper, so the list is filled before any assertion
 * runs. Tests change RxJavaPlugins hooks, and those are reset after each test. The client, login,
 * company and crew-group singletons the tests set are left as they are.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Flowable;
import io.reactivex.internal.operators.flowable.FlowableError;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.client.LoadedClients;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.utils.json.CrewGroupJsonParser;
import ru.zenrenix.taxophone.view.adapters.OrdersAdapter;
import ru.zenrenix.taxophone.view.adapters.SpecialTransportBundlesAdapter;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;

/**
 * OrdersActivity's list: the getExistingOrders answer read as ActiveOrdersLoader reads it, in the screen's order;
 * the screen's tabs and the choice of an order. getExistingOrders stops at the hidden names, so the parsed answer
 * stands in for the poll (ActiveOrdersLoader.observeOrders).
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersActivityTest {

    /**
     * Removes scheduler handlers and assembly hooks, so later tests run with the real schedulers
     * and no wrapped Flowables.
     */
    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static List<OrderState> states(String json) {
        // Parses into ArrayList<OrderState>; the TypeToken keeps the generic type that erasure
        // would otherwise lose.
        return PolledAnswers.parse(json, new TypeToken<ArrayList<OrderState>>() { }.getType());
    }

    /** Opens the screen while the poll answers with the given orders. */
    private static OrdersActivity open(List<OrderState> answer) {
        // The answer must be in place before setup(), which takes the activity through create,
        // start and resume.
        PolledAnswers.standIn(answer);
        OrdersActivity activity = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        // Runs the tasks posted to the main looper so the polled orders reach the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The list laid out; its row at the given position. */
    private static View row(OrdersActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.orders_recycler);
        // Laying out at an exact 1080×1920 makes the RecyclerView create its rows, because an
        // unlaid list has no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // getChildAt counts laid-out children, which matches the adapter position only while the
        // list is scrolled to its top.
        return list.getChildAt(position).findViewById(R.id.item_orders_view);
    }

    @Test
    public void tabsSwitchListsAndAChosenOrderOpensItsTrackingScreen() throws Exception {
        // A logged-in client allowed special transport, with the taxi's crew groups known: both tabs are shown.
        List<ClientInfo> clients = LoadedClients.set("[{\"id\":5,\"can_use_special_transport\":true}]");
        ClientManager.getInstance().selectClient(clients.get(0));
        AuthPrefs.setAuthToken("token");
        AuthRepository.getInstance().setLoggedIn(true);
        VtmGroupInfo info = new Gson().fromJson(
                "{\"title\":\"Taxi\",\"tm_keys\":[{\"title\":\"Springfield\",\"tm_key\":\"spr\"}]}", VtmGroupInfo.class);
        VtmGroupManager.getInstance().saveGroupInfo(info);
        // The company is marked active on the object after it has been saved.
        info.getCompanies().get(0).setActive(true);
        CrewTypeManager.getInstance().saveModel(new CrewGroupJsonParser().parseCrewTypes(new JsonParser().parse(
                "{\"code\":0,\"timestamp\":1700000000,\"data\":{\"crew_groups\":[{\"id\":1,\"name\":\"Economy\"}]}}").getAsJsonObject()));

        // Order 1 has the earlier create_time, so after sorting, row 0 is the finished order 1 and
        // row 1 is order 2, which is under way.
        List<OrderState> answer = states("[{\"order_id\":2,\"state\":\"crew_at_place\",\"create_time\":\"20240131120000\",\"bill\":{}},"
                + "{\"order_id\":1,\"state\":\"finished\",\"create_time\":\"20240131110000\",\"bill\":{}}]");
        OrdersActivity activity = open(answer);
        TabLayout tabs = activity.findViewById(R.id.header_tab);
        RecyclerView list = activity.findViewById(R.id.orders_recycler);
        // Both tabs appear only because the selected client has can_use_special_transport set to
        // true.
        assertEquals(2, tabs.getTabCount());
        // No bundles: the orders tab is open, with both orders.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(2, list.getAdapter().getItemCount());

        // The bundles tab shows the bundles list (its load is left pending), and back again.
        TestScheduler pending = new TestScheduler();
        // From here on, io work is queued on a TestScheduler that the test never advances, so the
        // bundle load never runs.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> pending);
        tabs.getTabAt(0).select();
        // Switching tabs swaps the adapter on the same RecyclerView rather than showing another
        // list.
        assertTrue(list.getAdapter() instanceof SpecialTransportBundlesAdapter);
        tabs.getTabAt(1).select();
        assertTrue(list.getAdapter() instanceof OrdersAdapter);

        // A finished order opens the trip's end; an order under way opens its tracking screen.
        row(activity, 0).performClick();
        // getNextStartedActivity returns the intent of the activity started by the click.
        assertEquals(FinishOrderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The first screen has finished, so a fresh one is opened for the second tap.
        activity = open(answer);
        row(activity, 1).performClick();
        assertEquals(SelectCrewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newOrderOpensTheMainScreenWithNoOrderChosen() {
        // Two orders, none chosen, as InitialActivity opens the list for them.
        AuthPrefs.setAuthToken("token");
        AuthRepository.getInstance().setLoggedIn(true);
        // With no create_time on either order, neither row is chosen, and the test only uses the
        // new-order button.
        OrdersActivity activity = open(states("[{\"order_id\":2,\"state\":\"crew_at_place\",\"bill\":{}},"
                + "{\"order_id\":1,\"state\":\"in_queue\",\"bill\":{}}]"));
        ((ViewGroup) activity.findViewById(R.id.new_order_button)).getChildAt(0).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The list screen finishes itself once it has started the main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLoadThatKeepsFailingEndsInTheEmptyList() {
        // Signed out, the history load fails each time; a few retries end in the error state (a stand-in stops an endless retry).
        AuthRepository.getInstance().setLoggedIn(false);
        // A one-element array gives the lambda a counter it can change.
        int[] loads = {0};
        // Each error Flowable is deferred, so every retry re-subscribes and raises the count.
        // Subscriptions 1 to 49 still fail, and from the 50th on the Flowable never emits, which
        // ends the retrying.
        RxJavaPlugins.setOnFlowableAssembly(f -> f instanceof FlowableError
                ? Flowable.defer(() -> ++loads[0] < 50 ? f : Flowable.never()) : f);
        // Trampoline runs io work on the calling thread, so every retry has finished before the
        // looper is idled.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        OrdersActivity activity = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // After the retries the progress bar is hidden and the empty-list view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.orders_list_empty).getVisibility());
    }

    @Test
    public void activeOrdersAreReadAndSortedImmediateFirst() {
        // Two immediate orders and two pre-orders; only the pre-orders carry source_time.
        JsonObject answer = new JsonParser().parse("{\"code\":0,\"data\":{\"orders\":["
                + "{\"order_id\":3,\"state\":\"new\",\"is_prior\":true,\"create_time\":\"20240131100000\",\"source_time\":\"20240131180000\",\"bill\":{}},"
                + "{\"order_id\":2,\"state\":\"crew_at_place\",\"is_prior\":false,\"create_time\":\"20240131120000\",\"bill\":{}},"
                + "{\"order_id\":1,\"state\":\"in_queue\",\"is_prior\":false,\"create_time\":\"20240131110000\",\"bill\":{}},"
                + "{\"order_id\":4,\"state\":\"new\",\"is_prior\":true,\"create_time\":\"20240131090000\",\"source_time\":\"20240131170000\",\"bill\":{}}]}}")
                .getAsJsonObject();
        // Only data.orders is mapped, using the same PolledAnswers.GSON the poll uses.
        List<OrderState> states = PolledAnswers.GSON.fromJson(answer.get("data").getAsJsonObject().get("orders").getAsJsonArray(),
                        new TypeToken<ArrayList<OrderState>>() { }.getType());
        List<Order> orders = new ArrayList<>();
        for (OrderState state : states) {
            orders.add(new Order(state));
        }

        // As onOrdersLoaded sorts them: immediate orders by creation time, then pre-orders by pickup time.
        Collections.sort(orders);
        assertEquals(1, orders.get(0).getId());
        assertEquals(2, orders.get(1).getId());
        // Pre-order 4 has the earlier source_time, so it comes before 3.
        assertEquals(4, orders.get(2).getId());
        assertEquals(3, orders.get(3).getId());

        // crew_at_place counts as active, in_queue counts as queued, and aborted is not in the
        // active states.
        assertTrue(Order.getActiveStates().contains(orders.get(1).getState()));
        assertTrue(Order.getQueueStates().contains(orders.get(0).getState()));
        assertFalse(Order.getActiveStates().contains("aborted"));
    }
}
