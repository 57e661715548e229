/*
 * Exercises the SpecialTransportManager singleton through its public calls. Private state is set
 * by reflection where the normal loader can't be reached. The first test walks the guards of
 * createBundle one at a time, each ending the Single with its own message, then lets a valid draft
 * go on to the server call. The second feeds create answers and a work-type list straight to the
 * handlers and checks what the manager keeps and serves.
 */
package ru.zenrenix.taxophone.specialtransport.bundles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewSlot;
import ru.zenrenix.taxophone.client.LoadedClients;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.special_transport.json.RequirementsParser;

/**
 * Ordering special transport: the checks createBundle makes before the createOrderBundle call, the answer it
 * stores, and the cached work types of observeBundleList (getOrderBundleTypes itself stops at the hidden names).
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialTransportManagerTest {

    // The parser set-up of OrderBundleApi and BundleRepository.
    private static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

    /**
     * test() subscribes at once; errors().get(0) throws if the Single succeeded instead of
     * failing, so a missed guard fails the test.
     */
    private static String error(Single<?> single) {
        return single.test().errors().get(0).getMessage();
    }

    /** The search result as observeCurrentOrder stores it (that call's endpoint name is hidden). */
    private static void setSearchResult(SpecialTransportManager manager, String data) throws Exception {
        // currentOrder is private, so it is written by reflection with a result built from the
        // parsed answer, as a search would leave it.
        Field field = SpecialTransportManager.class.getDeclaredField("currentOrder");
        field.setAccessible(true);
        field.set(manager, new CarsForOrderBundleResult(GSON.fromJson(new JsonParser().parse(data), CarsForOrderBundleResponse.class)));
    }

    /** Signed-in clients as ClientFetcher reads them (getClientInfo goes through the hidden names); the first is chosen. */
    private static List<ClientInfo> signIn(String clientsJson) throws Exception {
        // Returns the parsed clients so a test can later select another of them.
        List<ClientInfo> clients = LoadedClients.set(clientsJson);
        AuthPrefs.setAuthToken("token");
        // The first client is selected; a test that needs a different client selects it
        // afterwards.
        ClientManager.getInstance().selectClient(clients.get(0));
        return clients;
    }

    @Test
    public void createBundleChecksTokenClientAccessAndTheSearchResultInTurn() throws Exception {
        SpecialTransportManager manager = SpecialTransportManager.getInstance();
        // The stored result already carries an error, but with no token the token check fails
        // first.
        setSearchResult(manager, "{\"success\":true,\"incorrect_data\":true,\"incorrect_data_message\":\"Too heavy\"}");
        assertEquals("authorized users only", error(manager.createBundle()));
        // observeBundleList makes the same token check.
        assertEquals("authorized users only", error(manager.observeBundleList()));

        List<ClientInfo> clients = signIn("[{\"id\":0,\"client_type\":\"individual\"},"
                + "{\"id\":21,\"client_type\":\"entity\",\"can_use_special_transport\":true}]");
        // The first client is an individual without can_use_special_transport, so access is
        // refused.
        assertEquals("access restricted", error(manager.createBundle()));
        assertEquals("access restricted", error(manager.observeBundleList()));

        ClientManager.getInstance().selectClient(clients.get(1));
        // The entity client passes the access check; incorrect_data then fails with its message
        // wrapped in ^^^ marks.
        assertEquals("attr error ^^^Too heavy^^^", error(manager.createBundle()));
        manager.clearCurrentOrder();
        // With the search result cleared, nothing is left to order.
        assertEquals("parameter error", error(manager.createBundle()));

        // A usable search result goes on to the server call, keyed by the draft's request id.
        setSearchResult(manager, "{\"success\":true,\"duration\":60,\"start_time_iso8601\":\"2024-01-31T08:00:00+03:00\"}");
        // The request is keyed by the draft's id, so a fresh one is made before the call.
        OrderManager.getInstance().regenerateOrderId();
        // A tariff added by hand has no crew yet and still goes into the request.
        manager.getCurrentOrder().getGroups().add(new CrewSlot(GSON.fromJson("{\"id\":4}", CrewType.class)));
        try {
            // UnsatisfiedLinkError is what the JVM throws when a native method's library isn't
            // loaded; reaching it shows that every guard passed.
            manager.createBundle().test();
            fail("createOrderBundle should stop at the hidden endpoint name");
        } catch (UnsatisfiedLinkError expected) {
        }
    }

    @Test
    public void createdBundleIdIsStoredAndWorkTypesAreCached() throws Exception {
        SpecialTransportManager manager = SpecialTransportManager.getInstance();
        // A known bundle id and selection, so any change made by the answers below would show.
        manager.setBundleId(5);
        manager.setSelectedBundle(new WorkType());
        // A failed answer, or one without a bundle id, changes nothing.
        manager.onCreateResponse(GSON.fromJson("{\"code\":124,\"data\":{}}", CreateOrderBundleResponse.class));
        // Code 124 is a failed answer and an order_bundle_id of 0 counts as none; neither one
        // touches the stored id.
        manager.onCreateResponse(GSON.fromJson("{\"code\":0,\"data\":{\"order_bundle_id\":0}}", CreateOrderBundleResponse.class));
        assertEquals(5, manager.getBundleId());

        setSearchResult(manager, "{\"success\":true}");
        CreateOrderBundleResponse created = GSON.fromJson("{\"code\":0,\"data\":{\"order_bundle_id\":77,"
                + "\"nearest_available_time_iso8601\":\"2024-01-31T09:00:00+03:00\"}}", CreateOrderBundleResponse.class);
        // The handler returns its input unchanged. It stores the new id 77 and clears both the
        // selected bundle and the current order.
        assertSame(created, new CreateResponseHandler(manager).apply(created));
        assertEquals(77, manager.getBundleId());
        assertNull(manager.getSelectedBundle());
        assertNull(manager.getCurrentOrder());

        // A getOrderBundleTypes answer read as OrderBundleApi reads it is kept; observeBundleList then serves it.
        List<WorkType> types = new GsonBuilder().registerTypeAdapter(WorkType.class, new RequirementsParser())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
                .fromJson(new JsonParser().parse("[{\"id\":3,\"name\":\"Crane\",\"default_duration\":120,\"can_change_duration\":true,\"requirements\":[]}]"),
                        new TypeToken<ArrayList<WorkType>>() { }.getType());
        // Stores the list in the manager as the cached work types.
        new BundlesHandler(manager).apply(types);
        // observeBundleList checks the token and the client's access before it serves the cache,
        // so an allowed client is signed in first.
        signIn("[{\"id\":21,\"client_type\":\"entity\",\"can_use_special_transport\":true}]");
        List<WorkType> served = manager.observeBundleList().blockingGet();
        // assertSame shows the cached list itself is served.
        assertSame(types, served);
        assertEquals("Crane", served.get(0).getName());
        assertEquals(120, served.get(0).getDefaultDuration());
    }
}
