package ru.zenrenix.taxophone.search;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.PlainAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress.AddressType;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;

/** The rules that filter the found addresses before they are suggested. */
@RunWith(RobolectricTestRunner.class)
public class AddressFilterTest {

    private static List<String> titles(List<SuggestedAddress> addresses) {
        List<String> result = new ArrayList<>();
        for (SuggestedAddress address : addresses)
            result.add(address.getTitle());
        return result;
    }

    // Singletons outlive the test in this JVM: leave them as a fresh start would.
    @After
    public void tearDown() {
        // Settings are cleared so the limit and the rules set here do not reach other tests.
        SettingsManager.getInstance().clear();
    }

    @Test
    public void foundAddressesAreFilteredByTypeTitleRecognitionAndLimit() {
        // The settings are read once when AddressFilter is first used, so they go in first.
        JsonObject data = new JsonObject();
        // At most two results, and a pickup may be neither empty nor unrecognised.
        data.addProperty("max_searched_items_count", 2);
        data.addProperty("allow_empty_required_addresses", false);
        data.addProperty("allow_unrecognized_required_addresses", false);
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));

        GeoPoint point = new GeoPoint(55.75, 37.61);
        ArrayList<SuggestedAddress> found = new ArrayList<>(Arrays.asList(
            new PlainAddress("Main Street", "5", "Springfield", "", point, AddressType.HOUSE, SearchSourceProvider.SourceType.LOCAL),
            new PlainAddress("Park Avenue", "", "Springfield", "", null, AddressType.STREET, SearchSourceProvider.SourceType.LOCAL),
            // no street: an empty title
            new PlainAddress("", "7", "Springfield", "", point, AddressType.HOUSE, SearchSourceProvider.SourceType.LOCAL),
            // neither a street nor a point on the map: unrecognised
            new PlainAddress("", "", "Springfield", "Old Mill", null, AddressType.POINT, SearchSourceProvider.SourceType.LOCAL)));

        // Only the type is checked, so the house with an empty title is kept.
        assertEquals(Arrays.asList("Main Street, 5", ""), titles(AddressFilter.filterByType(found, AddressType.HOUSE)));
        // Several types match as "any of". Results keep the order of the found list, not of the
        // arguments, which is why Park Avenue comes first.
        assertEquals(Arrays.asList("Park Avenue", "Old Mill"),
            titles(AddressFilter.filterByType(found, AddressType.POINT, AddressType.STREET)));

        // The pickup point must have a title and be recognised.
        assertEquals(Arrays.asList("Main Street, 5", "Park Avenue"),
            titles(AddressFilter.filterByArrivalMode(found, AddressSelectionType.DEPARTURE)));

        // Only max_searched_items_count addresses are kept.
        assertEquals(Arrays.asList("Main Street, 5", "Park Avenue"), titles(AddressFilter.limitToMax(found)));
    }
}
