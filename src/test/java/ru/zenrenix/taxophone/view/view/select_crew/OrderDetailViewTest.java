/*
 * Drives the order tracking screen under Robolectric and checks that the order detail's comment
 * row is disabled and opens nothing while the order cannot be edited, then is enabled and opens
 * the comment editor once it can. Settings, the order draft and the selected order are singletons
 * the activity reads when it is set up, so they are filled before buildActivity. The same detail
 * view and editor instances are then checked against two settings snapshots, with refresh called
 * after each change.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Modifier;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.PlainAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress.AddressType;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.search.SearchSourceProvider;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.time.LoadedServerTime;

/** Edit the placed order on the tracking screen: OrderDetailView's rows follow OrderManager.isOrderEditable and open their editor. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailViewTest {

    /**
     * Only the street and coordinates vary; house, city, address type and search source are fixed
     * for every address the test makes.
     */
    private static AddressBeforeCreating address(String street, double lat, double lon) {
        return new AddressBeforeCreating(new PlainAddress(street, "1", "Springfield", "",
            new GeoPoint(lat, lon), AddressType.HOUSE, SearchSourceProvider.SourceType.LOCAL), "local");
    }

    @Test
    public void editRowsFollowEditabilityAndOpenTheirEditor() throws Exception {
        // Nothing editable: no payment choice, no cash/card, no comment, no prior orders, no tariff requirements.
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, new JsonParser()
                .parse("{\"hide_payment_method\":true,\"hide_cash_and_card\":true}").getAsJsonObject()));
        OrderDraft draft = new OrderDraft();
        draft.updateFirstAddress(address("Main Street", 55.75, 37.61));
        draft.setDestinationAddress(address("Park Avenue", 0, 0));
        draft.addAddress(address("River Road", 55.77, 37.63));
        OrderManager.getInstance().setOrderDraft(draft);
        // Gson skips final, transient and static fields, so only OrderState's plain instance
        // fields are filled from this JSON; the bill and address list are present but empty.
        OrderState state = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create().fromJson(new JsonParser().parse("{\"order_id\":102,\"state\":\"crew_assigned\",\"bill\":{},\"addresses\":[]}"), OrderState.class);
        OrderStore.getInstance().putOrder(new Order(state));
        // The id passed here must match the order_id in the JSON above, or no order would be
        // selected for the screen to show.
        OrderStore.getInstance().selectOrder(102);

        LoadedServerTime.set();
        // The tracking screen hosts the crew list with the order's details in its main container.
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class).setup().get();
        ViewGroup main = activity.findViewById(R.id.select_crew_activity_main_container);
        // Confirms the crew list sits first in the container, so the detail view is looked up by
        // id rather than by position.
        assertTrue(main.getChildAt(0) instanceof SelectCrewListView);
        OrderDetailView detail = main.findViewById(R.id.order_detail_view);
        View comment = detail.findViewById(R.id.comment_clickable);
        View commentEditor = main.findViewById(R.id.comment_view);
        commentEditor.setVisibility(View.GONE); // closed, as after hideAllDetailViews (the layout leaves it shown)
        // Re-reads editability from the settings saved above; the views already fetched stay valid
        // because the same instances are reused.
        detail.refresh();
        assertFalse(comment.isEnabled());
        comment.performClick();
        // The check is against VISIBLE, so either GONE or INVISIBLE passes.
        assertTrue(commentEditor.getVisibility() != View.VISIBLE);

        // Cash and card offered: the order is editable; the comment row opens the comment editor.
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(2L, new JsonObject()));
        // The new snapshot has neither hide flag set.
        detail.refresh();
        assertTrue(comment.isEnabled());
        assertTrue(detail.findViewById(R.id.tariff_clickable).isEnabled());
        // (The swap's fade runs on the looper, which is not idled.)
        comment.performClick();
        // Checked right away, without idling the looper, so the editor must become visible within
        // the click itself.
        assertEquals(View.VISIBLE, commentEditor.getVisibility());
    }
}
