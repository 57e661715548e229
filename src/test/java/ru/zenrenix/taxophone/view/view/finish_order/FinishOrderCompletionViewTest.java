/*
 * Stores a finished order 101 with a crew, selects it in OrderStore, and shows
 * FinishOrderCompletionView in a host activity with both driver-list settings on. It then drives
 * the buttons. Submitting with nothing changed closes the screen and keeps the crew type "usual".
 * Tapping favourites and then blacklist before submitting makes the crew "black". Finally it calls
 * RatingSender's private static buildRatingBody by reflection, to check that the rating JSON takes
 * the order id and list kind from the selected order.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order2.RatingSender;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;

/** Rate the driver and the trip, add the driver to favourites or the blacklist (sendFeedback stops at the hidden names). */
@RunWith(RobolectricTestRunner.class)
public class FinishOrderCompletionViewTest {

    @Test
    public void blacklistChoiceIsWrittenToTheCrewAndTheFeedbackBody() throws Exception {
        JsonObject settings = new JsonObject();
        // Both flags are set so that both list buttons are visible, as asserted below.
        settings.addProperty("allow_add_drivers_to_blacklist", true);
        settings.addProperty("allow_add_drivers_to_favorites", true);
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, settings));
        // Gson skips fields that are final, transient or static, so parsing fills only the plain
        // fields and leaves the others as the constructor set them.
        OrderState state = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create().fromJson(new JsonParser().parse("{\"order_id\":101,\"state\":\"finished\",\"bill\":{\"sum\":350.5},\"crew_info\":"
                        + "{\"crew_id\":7,\"driver_id\":3,\"car_number\":\"A123BC\"}}"), OrderState.class);
        Order order = new Order(state);
        OrderStore.getInstance().putOrder(order);
        // The order is stored and selected by id 101 before the view is built. The same id comes
        // back later as order_id in the rating body.
        OrderStore.getInstance().selectOrder(101);

        // SelectLangActivity serves only as a host that gives the view a context.
        SelectLangActivity host = Robolectric.buildActivity(SelectLangActivity.class).setup().get();
        FinishOrderCompletionView view = new FinishOrderCompletionView(host);
        host.setContentView(view);
        // Running the main looper lets work posted by setContentView finish before setupView reads
        // the order and settings.
        shadowOf(Looper.getMainLooper()).idle();
        view.setupView();
        // A one-element array lets the lambda count how many times the close listener fires.
        int[] closed = {0};
        view.setListener(() -> closed[0]++);
        View favorites = view.findViewById(R.id.finish_order_btn_add_to_favorites);
        View blacklist = view.findViewById(R.id.finish_order_btn_add_to_blacklist);
        // The clickable submit control is the first child of the finish_order_button container.
        View submit = ((ViewGroup) view.findViewById(R.id.finish_order_button)).getChildAt(0);
        assertEquals(View.VISIBLE, favorites.getVisibility());
        assertEquals(View.VISIBLE, blacklist.getVisibility());

        // No stars, no comment, no list change: the screen just closes.
        submit.performClick();
        assertEquals(1, closed[0]);
        // When no list was chosen, the crew keeps the type "usual".
        assertEquals("usual", order.getCrew().getCrewType());

        favorites.performClick();
        blacklist.performClick();
        submit.performClick();
        // With favourites and then blacklist tapped, the crew ends up "black" after submit.
        assertEquals("black", order.getCrew().getCrewType());

        Method build = RatingSender.class.getDeclaredMethod("buildRatingBody", int.class, String.class);
        build.setAccessible(true);
        // The receiver is null because the method is static. The arguments give only the rating 4
        // and the text. order_id 101 and favourite_kind "black" come from the selected order and
        // its crew.
        JsonObject body = (JsonObject) build.invoke(null, 4, "Clean car");
        assertEquals(4, body.get("rating").getAsInt());
        assertEquals(101, body.get("order_id").getAsLong());
        assertEquals("Clean car", body.get("text").getAsString());
        assertEquals("black", body.get("favourite_kind").getAsString());
    }
}
