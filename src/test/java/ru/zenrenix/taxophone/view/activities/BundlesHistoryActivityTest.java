/*
 * Checks BundlesHistoryActivity's list of past special-transport bundles and the route the map
 * shows for a tapped bundle. A client is selected through ClientManager, and bundles are either
 * put into SpecialTransportManager as if already loaded or cleared so that a request has to be
 * made. All io work waits on one TestScheduler until list() lays out the RecyclerView, releases
 * that work, idles the main looper and lays out again. The map test gives ApiAnswers a client
 * whose two calls record the ids they receive and answer with fixed JSON.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.mapview.MapView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.client.LoadedClients;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderDetails;
import ru.zenrenix.taxophone.special_transport.json.OrderBundleDetailsDeserializer;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;

/** BundlesHistoryActivity: past special-transport bundles, for clients with the special-transport right. */
@RunWith(RobolectricTestRunner.class)
public class BundlesHistoryActivityTest {

    // Background work runs only when the test lets it, after the screen is laid out.
    private static final TestScheduler BACKGROUND = new TestScheduler();

    @Before
    public void setUp() {
        // Every io scheduler request gets BACKGROUND, so no background work runs until
        // triggerActions is called.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> BACKGROUND);
    }

    @After
    public void tearDown() throws Exception {
        // reset drops the io handler; standIn(null) removes the client given by the map test.
        RxJavaPlugins.reset();
        ApiAnswers.standIn(null);
    }

    private static void client(boolean specialTransport) throws Exception {
        // One client with id 5 and the right as a flag; it is then made the selected client.
        List<ClientInfo> clients = LoadedClients.set("[{\"id\":5,\"can_use_special_transport\":" + specialTransport + "}]");
        ClientManager.getInstance().selectClient(clients.get(0));
    }

    /** The list as the screen shows it: laid out once before the bundles arrive, and again after. */
    private static RecyclerView list() {
        BundlesHistoryActivity activity = Robolectric.buildActivity(BundlesHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.bundles_history_list);
        // First layout with no data; then the queued work runs, its main-thread results are
        // delivered, and a second layout makes the RecyclerView bind rows for whatever bundles
        // arrived.
        layout(list);
        BACKGROUND.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
        layout(list);
        return list;
    }

    private static void layout(View view) {
        // An exact 1080 by 1920 measure and layout give the RecyclerView a fixed size, so it
        // creates child views for its rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** A getOrderBundlesHistory answer, read as BundleRepository.getOrderBundleList reads it, kept as observeRoutes keeps it. */
    private static void keptRoutes() {
        // Fields with final, transient or static modifiers are skipped, and each OrderDetails goes
        // through OrderBundleDetailsDeserializer.
        List<OrderDetails> routes = new GsonBuilder()
                .registerTypeAdapter(OrderDetails.class, new OrderBundleDetailsDeserializer())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
                .fromJson(new JsonParser().parse("[{\"id\":501,\"order_bundle_type_id\":2,"
                        + "\"start_time_iso8601\":\"2024-01-30T08:00:00+03:00\",\"finish_time_iso8601\":\"2024-01-30T10:00:00+03:00\","
                        + "\"duration\":2,\"comment\":\"\",\"addresses\":[{\"address\":\"Lenina 1\",\"lat\":56.1,\"lon\":40.4}]},"
                        + "{\"id\":502,\"order_bundle_type_id\":2,\"start_time_iso8601\":\"2024-01-31T08:00:00+03:00\","
                        + "\"finish_time_iso8601\":\"2024-01-31T09:00:00+03:00\",\"duration\":1,\"comment\":\"\",\"addresses\":[]}]"),
                        new TypeToken<ArrayList<OrderDetails>>() { }.getType());
        // Two bundles become the kept list: 501 with one address and 502 with none.
        SpecialTransportManager.getInstance().onRoutesLoaded(routes);
    }

    @Test
    public void keptBundlesAreListedOnlyForALoggedInClientWithTheRight() throws Exception {
        keptRoutes();

        // Kept bundles are not shown without a login, nor to a client without the right.
        client(true);
        // No token yet, so even a client with the right sees no rows.
        assertEquals(0, list().getChildCount());
        AuthPrefs.setAuthToken("token");
        client(false);
        // A token is set, but the selected client lacks the right: still no rows.
        assertEquals(0, list().getChildCount());

        client(true);
        RecyclerView list = list();
        // Both kept bundles are shown in order, and the first row's work address includes its only
        // address.
        assertEquals(2, list.getChildCount());
        assertEquals("Bundle 501", ((TextView) list.getChildAt(0).findViewById(R.id.id_header)).getText().toString());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.work_address_title)).getText().toString().contains("Lenina 1"));
        assertEquals("Bundle 502", ((TextView) list.getChildAt(1).findViewById(R.id.id_header)).getText().toString());
    }

    @Test
    public void withNothingKeptTheHistoryIsRequested() throws Exception {
        AuthPrefs.setAuthToken("token");
        client(true);
        // With the kept bundles cleared, list() has to request the history.
        SpecialTransportManager.getInstance().clearLists();
        try {
            // RxJava treats LinkageError as fatal and rethrows it, so it leaves triggerActions
            // inside list(); its stack shows it came from BundleRepository.getOrderBundleList.
            list();
            fail("the request should stop at the hidden endpoint name");
        } catch (LinkageError stop) {
            assertTrue(Arrays.toString(stop.getStackTrace()).contains("BundleRepository.getOrderBundleList"));
        }
    }

    @Test
    public void aTappedBundleIsTheRouteTheMapShows() throws Exception {
        AuthPrefs.setAuthToken("token");
        client(true);
        keptRoutes();
        // The server's answers stand in at the calls: the tapped bundle's orders
        // (getOrdersByBundle) and the first order's fact route (getFactOrderRoute).
        long[] asked = new long[2];
        ApiAnswers.standIn(new TaxophoneApiClient() {
            @Override
            public Response<JsonObject> getBundleOrders(long bundleGuid, String complexId, String requestId) {
                asked[0] = bundleGuid;
                return ApiAnswers.answer("{\"code\":0,\"data\":{\"orders\":[{\"order_id\":901,\"state\":\"finished\"}]}}");
            }

            @Override
            public Response<JsonObject> getFactOrderRoute(long orderGuid, String complexId, String requestId) {
                asked[1] = orderGuid;
                return ApiAnswers.answer("{\"code\":0,\"data\":{\"route\":[{\"lat\":56.1,\"lon\":40.4},{\"lat\":56.5,\"lon\":41.0}]}}");
            }
        });
        RecyclerView list = list();
        ViewGroup map = list.getRootView().findViewById(R.id.map_view_container);

        // The map centres on the drawn route's middle (the latitude is shifted for the map's
        // bottom padding).
        list.getChildAt(0).performClick();
        // The click queues requests on BACKGROUND; triggerActions runs them and the idle delivers
        // the route to the map.
        BACKGROUND.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(501, asked[0]);
        assertEquals(901, asked[1]);
        Point target = ((MapView) map.findViewById(R.id.yandex_map_view)).getMap().getCameraPosition().getTarget();
        // Latitude: the middle of 56.1 and 56.5 is 56.3, checked to within 0.05 because of the
        // padding shift; longitude: the middle of 40.4 and 41.0 is 40.7, checked to within 1e-3.
        assertEquals(56.3, target.getLatitude(), 0.05);
        assertEquals(40.7, target.getLongitude(), 1e-3);
    }
}
