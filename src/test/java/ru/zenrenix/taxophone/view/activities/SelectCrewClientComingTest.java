/*
 * Tests the client-coming button of the order status panel. An active company with tm_key spr and
 * order 102 at crew_at_place are saved before the activity is built. The arrival panel shows the
 * button, and a tap runs through OrderManager down to OrderRequestHelper.notifyDriver, ending in a
 * caught LinkageError. After the per-order mark is written, later arrival updates keep the button
 * hidden.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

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
import ru.zenrenix.taxophone.preferences.AppPreferences;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.time.LoadedServerTime;

/** "Tell the driver I'm coming out": the button on arrival, the setClientIsComing request, the per-order mark. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewClientComingTest {

    @Test
    public void buttonShowsOnArrivalSendsAndStaysHiddenOnceMarked() throws Exception {
        LoadedServerTime.set();
        // Company spr is saved and then made active. Its tm_key becomes the suffix of the
        // per-order mark checked at the end.
        VtmGroupInfo group = new Gson().fromJson(
                "{\"title\":\"Taxi\",\"tm_keys\":[{\"title\":\"Springfield\",\"tm_key\":\"spr\"}]}", VtmGroupInfo.class);
        VtmGroupManager.getInstance().saveGroupInfo(group);
        group.getCompanies().get(0).setActive(true);
        OrderState state = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create().fromJson(new JsonParser().parse("{\"order_id\":102,\"state\":\"crew_at_place\",\"bill\":{},\"addresses\":[]}"), OrderState.class);
        OrderStore.getInstance().putOrder(new Order(state));
        OrderStore.getInstance().selectOrder(102);

        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class).setup().get();
        // The status view is the first child of the state container, and the test drives it
        // directly rather than waiting for a poll.
        OrderStatusView status = (OrderStatusView) ((ViewGroup) activity
                .findViewById(R.id.select_crew_activity_state_container)).getChildAt(0);
        View button = status.findViewById(R.id.client_coming_button);
        // With order 102 at crew_at_place and no mark saved yet, arrival shows the button.
        status.showCrewArrived(false);
        assertEquals(View.VISIBLE, button.getVisibility());

        // The tap goes through OrderManager.finishOrderRx to setClientIsComing, whose endpoint name is hidden (README).
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        AuthPrefs.setAuthToken("token");
        try {
            button.findViewById(R.id.order_button_clickable_back).performClick();
            fail("the request should stop at the hidden endpoint name");
        } catch (LinkageError stop) {
            // The trace must contain OrderRequestHelper.notifyDriver, showing the tap reached the
            // notify call.
            assertTrue(Arrays.toString(stop.getStackTrace()).contains("OrderRequestHelper.notifyDriver"));
        }

        // Once sent, the order is marked (i_am_coming_status<order id><tm_key>) and arrival hides the button.
        OrderManager.getInstance().saveCrewPhone("102");
        assertTrue(AppPreferences.getBooleanOrDefault("i_am_coming_status102spr", false));
        status.showCrewArrived(false);
        assertEquals(View.GONE, button.getVisibility());
        // A repeated arrival update still leaves the button hidden, so the mark holds across
        // updates.
        status.showCrewArrived(false);
        assertEquals(View.GONE, button.getVisibility());
    }
}
