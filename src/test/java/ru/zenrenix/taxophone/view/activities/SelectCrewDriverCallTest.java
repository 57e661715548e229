/*
 * Tests the direct driver call. onDriverCallClicked does nothing while no order is selected. Once
 * order 102 with crew_info.driver_phone is stored and selected, it starts an ACTION_DIAL intent
 * with the trimmed number.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Modifier;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;

/** Call the driver: the direct call to crew_info.driver_phone (use_connect_client_and_driver off). */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewDriverCallTest {

    @Test
    public void callDialsTheDriverPhoneOfTheCurrentOrder() {
        // Built with get() only, so no lifecycle step runs, and onDriverCallClicked is called
        // directly.
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class).get();
        // No order yet: nothing to call.
        activity.onDriverCallClicked();
        assertNull(shadowOf(activity).getNextStartedActivity());

        OrderState state = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create().fromJson(new JsonParser().parse("{\"order_id\":102,\"state\":\"crew_at_place\",\"bill\":{\"sum\":350.5},\"crew_info\":"
                        + "{\"crew_id\":7,\"driver_id\":3,\"car_number\":\"A123BC\",\"driver_phone\":\" +79990001122\"}}"),
                        OrderState.class);
        OrderStore.getInstance().putOrder(new Order(state));
        OrderStore.getInstance().selectOrder(102);
        // driver_phone carries a leading space, and the tel: URI asserted below has none, so the
        // number is trimmed before dialling.
        activity.onDriverCallClicked();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79990001122", dial.getDataString());
    }
}
