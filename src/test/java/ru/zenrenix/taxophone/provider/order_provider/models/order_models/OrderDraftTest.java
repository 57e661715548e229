package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.PlainAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress.AddressType;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.search.SearchSourceProvider;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.view.adapters.TrackListAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView.TrackListDisplayType;

/** Adding, reordering and removing stops of the order draft, as the main screen does. */
@RunWith(RobolectricTestRunner.class)
public class OrderDraftTest {

    private static AddressBeforeCreating address(String street, String house, double lat) {
        return new AddressBeforeCreating(new PlainAddress(street, house, "Springfield", "",
            new GeoPoint(lat, 37.61), AddressType.HOUSE, SearchSourceProvider.SourceType.LOCAL), "local");
    }

    private static List<String> titles(OrderDraft draft) {
        List<String> result = new ArrayList<>();
        for (AddressBeforeCreating address : draft.getAddresses())
            result.add(address == null ? null : address.getTitle());
        return result;
    }

    // Singletons outlive the test in this JVM: leave them as a fresh start would.
    @After
    public void tearDown() {
        SettingsManager.getInstance().clear();
        OrderManager.getInstance().setOrderDraft(new OrderDraft());
    }

    @Test
    public void stopsAreAddedReorderedAndRemoved() {
        // A setting that the server sends as JSON null reads as off.
        JsonObject unset = new JsonObject();
        unset.add("use_stops", JsonNull.INSTANCE);
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, unset));
        assertFalse(OrderManager.getInstance().isStopsAllowed());

        JsonObject data = new JsonObject();
        data.addProperty("use_stops", true);
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));

        OrderManager.getInstance().setOrderDraft(new OrderDraft());
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        draft.updateFirstAddress(address("Main Street", "5", 55.75));
        draft.setDestinationAddress(address("Park Avenue", "3", 55.76));
        assertFalse(draft.hasStops());

        // "Add address" appends an empty slot and the chosen address fills it.
        draft.addAddress(null);
        int arrivalIndex = draft.getIntermediateCount() - 1;
        draft.setAddressAtIndex(address("River Road", "7", 55.77), arrivalIndex);
        assertTrue(draft.hasStops());
        assertEquals("[Main Street, 5, Park Avenue, 3, River Road, 7]", titles(draft).toString());

        // Dragging the last address above the stop in the track list reorders the draft itself.
        TrackListAdapter adapter = new TrackListAdapter();
        adapter.setMode(TrackListDisplayType.UNCREATED_ORDER);
        adapter.setTracks(draft.getAddresses());
        adapter.onItemMove(2, 1);
        assertEquals("[Main Street, 5, River Road, 7, Park Avenue, 3]", titles(draft).toString());

        // Deleting the first stop (index counted after the pickup) leaves pickup and destination.
        draft.removeAddressAt(0);
        assertEquals("[Main Street, 5, Park Avenue, 3]", titles(draft).toString());
        assertFalse(draft.hasStops());

        // An index past the end removes nothing.
        draft.removeAddressAt(5);
        assertEquals(2, draft.getAddresses().size());
    }
}
