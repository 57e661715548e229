package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.PlainAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress.AddressType;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.search.SearchSourceProvider;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;

/** The checks run before an order is created (the main screen's "order" button), dialog by dialog. */
@RunWith(RobolectricTestRunner.class)
public class OrderValidationActivityTest {

    /**
     * Builds a pickup that differs only in its point; a null point gives an address the map could
     * not locate, which the strict check refuses.
     */
    private static AddressBeforeCreating pickup(GeoPoint point) {
        return new AddressBeforeCreating(new PlainAddress("Main Street", "5", "Springfield", "",
            point, AddressType.HOUSE, SearchSourceProvider.SourceType.LOCAL), "local");
    }

    // Singletons outlive the test in this JVM: leave them as a fresh start would.
    @After
    public void tearDown() {
        OrderManager.getInstance().setOrderDraft(new OrderDraft());
        // An empty settings object drops the service centre and radius saved by the radius test,
        // so they cannot reach the other test.
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, new JsonObject()));
    }

    @Test
    public void orderIsCheckedForPickupAndLocatedAddresses() {
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class).setup().get();
        List<Boolean> results = new ArrayList<>();
        // The draft is a singleton and may still hold a pickup, so the test starts from an empty
        // one.
        OrderManager.getInstance().setOrderDraft(new OrderDraft());

        // No pickup: refused with the "addresses" info dialog.
        activity.checkAddresses(results::add);
        // Dialogs are shown through fragment transactions posted to the main looper, so the tag
        // lookup only finds them after idling.
        shadowOf(Looper.getMainLooper()).idle();
        // Each check call appends exactly one result, so the indexes follow the call order: 0
        // here, then 1 and 2, and so on.
        assertEquals(Boolean.FALSE, results.get(0));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("EMPTY_ADDRESSES_DIALOG_TAG"));

        // A pickup the map could not locate: the addresses pass, the order is stopped by the strict dialog.
        OrderManager.getInstance().getOrderDraft().updateFirstAddress(pickup(null));
        // Both calls run before the looper idles: the address check reports at index 1, the
        // validation at index 2.
        activity.checkAddresses(results::add);
        activity.validateOrder(results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, results.get(1));
        assertEquals(Boolean.FALSE, results.get(2));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("STRICT_ADDRESSES_CHECK_DIALOG_TAG"));

        // A located pickup passes every check.
        OrderManager.getInstance().getOrderDraft().updateFirstAddress(pickup(new GeoPoint(55.7562, 37.618)));
        // The result is read without idling, so an order that passes every check must be reported
        // at once.
        activity.validateOrder(results::add);
        assertEquals(Boolean.TRUE, results.get(3));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("TIMEZONE_WARNING_DIALOG_TAG"));

        // An increased tariff for the chosen crew group is asked about; accepting it lets the order through.
        // (the default crew group, stored as "no preference", takes the first cost)
        CrewTypeManager.getInstance().selectCrewType(new DefaultCrewType());
        // One cost of 520 with an increased tariff; the first cost is the one taken for the
        // default crew type.
        OrderManager.getInstance().setPreliminary(new Gson().fromJson(
            "{\"costs\":[{\"cost\":520,\"tariff_kind\":\"increased\",\"crew_group_id\":2}]}", OrderPreliminaryInfo.class));
        // The preliminary info is a singleton that tearDown does not reset, so it is cleared here
        // in every case.
        try {
            activity.validateOrder(results::add);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Boolean.FALSE, results.get(4));
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("TARIFF_INCREASED_TAG"));
            // The activity is the dialog's listener; accepting reports true at once, with no
            // looper idle.
            activity.onAccept();
            assertEquals(Boolean.TRUE, results.get(5));
        } finally {
            OrderManager.getInstance().setPreliminary(null);
        }
    }

    @Test
    public void pickupOutsideTheServiceRadiusIsRefused() {
        JsonObject settings = new JsonObject();
        // The centre is given as strings and the radius as a number, 30 km here.
        settings.addProperty("map_latitude", "55.7558");
        settings.addProperty("map_longitude", "37.6173");
        settings.addProperty("radius_of_taxi_service", 30);
        // Saved before the activity is built and before the draft is reset.
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, settings));
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class).setup().get();
        List<Boolean> results = new ArrayList<>();
        OrderManager.getInstance().setOrderDraft(new OrderDraft());

        // About 290 km from the company's centre: "not in the service area".
        OrderManager.getInstance().getOrderDraft().updateFirstAddress(pickup(new GeoPoint(57.6261, 39.8845)));
        // 290 km is beyond the 30 km radius, so the result is false.
        activity.validateOrder(results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, results.get(0));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG"));

        // About 20 km away, inside the 30 km radius: the order goes on.
        OrderManager.getInstance().getOrderDraft().updateFirstAddress(pickup(new GeoPoint(55.9386, 37.5140)));
        // At 20 km the pickup is inside the 30 km radius, and the result is read without idling.
        activity.validateOrder(results::add);
        assertEquals(Boolean.TRUE, results.get(1));
    }
}
