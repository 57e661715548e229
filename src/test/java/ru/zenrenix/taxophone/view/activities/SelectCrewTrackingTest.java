/*
 * Drives SelectCrewActivity under Robolectric while the order-state poll is fed prepared
 * OrderState answers for order 102, then checks what each order state puts on the screen and which
 * requests the screen's buttons send. The open helper parses one answer per requested state,
 * passes them to PolledAnswers, selects order 102, sets a login token and builds the screen,
 * idling the main looper so the queued work runs. Each outgoing request ends in a LinkageError.
 * The tests catch it and check that its stack trace names the expected OrderRequestHelper method,
 * then read the order state the screen built. Settings, requirements, drafts and caches live in
 * getInstance singletons that each test fills before opening the screen.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.internal.operators.completable.CompletableFromAction;
import io.reactivex.internal.operators.single.SingleFromCallable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.PlainAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress.AddressType;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.cancelreason.model.OrderCancelReason;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.order2.OrderRequestHelper;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.search.SearchSourceProvider;
import ru.zenrenix.taxophone.services.ServicesCache;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.time.LoadedServerTime;
import ru.zenrenix.taxophone.utils.json.CrewGroupJsonParser;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;
import ru.zenrenix.taxophone.view.view.main_menu.MainActivityMenuView;
import ru.zenrenix.taxophone.view.view.order.model.MapCrewMarker;
import ru.zenrenix.taxophone.view.view.order.model.MarkersDisplayType;

/**
 * Following the placed order (SelectCrewActivity): getOrderState stops at the hidden names, so its parsed
 * answer stands in for the poll (OrderStatusClient.pollOrderStatus); the requests the screen sends stop there too.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewTrackingTest {

    /**
     * A JSON fragment that starts with a comma so it can be appended after the addresses array in
     * open. Its crew_id 7 and lat 55.75 are the values the first test looks for among the map
     * markers.
     */
    private static final String CREW = ",\"crew_info\":{\"crew_id\":7,\"lat\":55.75,\"lon\":37.6,\"car_number\":\"A123BC\"}";

    @After
    public void tearDown() {
        // Removes every RxJava hook, both the assembly hooks open sets and the scheduler and
        // Single hooks the last test sets, so none of them carries into the next test.
        RxJavaPlugins.reset();
    }

    private static void settings(String json) {
        // Saves the given JSON as the settings snapshot with id 1. The text must parse to a JSON
        // object, because getAsJsonObject throws on an array or a primitive.
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, new JsonParser().parse(json).getAsJsonObject()));
    }

    /** Opens tracking while the poll answers with order 102 (with the given fields) in the given states, one by one. */
    private static SelectCrewActivity open(String fields, String... states) throws Exception {
        LoadedServerTime.set();
        OrderState[] answers = new OrderState[states.length];
        for (int i = 0; i < states.length; i++) {
            // Every answer is the same order 102 with an empty bill and one address; only the
            // state differs. For example, open(CREW, "crew_assigned") parses
            // {"order_id":102,"state":"crew_assigned","bill":{},"addresses":[...],"crew_info":{...}}.
            answers[i] = PolledAnswers.parse("{\"order_id\":102,\"state\":\"" + states[i] + "\",\"bill\":{},"
                    + "\"addresses\":[{\"address\":\"Tverskaya 1\",\"lat\":55.76,\"lon\":37.61}]" + fields + "}", OrderState.class);
        }
        // The cast makes the OrderState array itself the varargs array, so each answer is a
        // separate argument instead of the whole array being one element.
        PolledAnswers.standIn((Object[]) answers);
        // The crew photo (getCrewPhoto, hidden too) loads nothing.
        RxJavaPlugins.setOnCompletableAssembly(c -> c instanceof CompletableFromAction ? Completable.complete() : c);
        // Selects the same order id that the prepared answers carry, so the screen follows order
        // 102.
        OrderStore.getInstance().selectOrder(102);
        AuthPrefs.setAuthToken("token");
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class).setup().get();
        // Runs the main-thread work queued while the screen was built, so the panels show the
        // polled state before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Clears any Flowable assembly hook once setup is done, so Flowables created later in the
        // test are built unchanged.
        RxJavaPlugins.setOnFlowableAssembly(null);
        // Removes the Completable hook so that later taps in the test build their Completables
        // normally.
        RxJavaPlugins.setOnCompletableAssembly(null);
        return activity;
    }

    private static AddressBeforeCreating address(String street, double lat) {
        // A stop given latitude 0 also gets longitude 0, so its point is (0,0).
        // editedCommentIsSentWithTheOrder uses this for a destination that has no place on the
        // map.
        return new AddressBeforeCreating(new PlainAddress(street, "1", "Springfield", "", new GeoPoint(lat, lat == 0 ? 0 : 37.61),
                AddressType.HOUSE, SearchSourceProvider.SourceType.LOCAL), "local");
    }

    private static View panel(SelectCrewActivity activity, int container, int id) {
        // Searches only under the given container, so an id that also appears in another container
        // resolves to the view in this one.
        return ((ViewGroup) activity.findViewById(container)).findViewById(id);
    }

    private static String status(SelectCrewActivity activity) {
        return ((TextView) panel(activity, R.id.select_crew_activity_state_container, R.id.order_status)).getText().toString();
    }

    /** Taps the button of the status panel or the buttons row, and expects the request to stop at the hidden names. */
    private static void tapUntilHiddenName(View button, String request) {
        try {
            // The click target is the order_button_clickable_back child, not the button view
            // passed in.
            button.findViewById(R.id.order_button_clickable_back).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // fail throws an AssertionError, which is not a LinkageError, so a tap that sends
            // nothing is reported as a failure instead of being caught below.
            fail("the request should stop at the hidden endpoint name");
        } catch (LinkageError stop) {
            // The stack trace text doubles as the assertion message, so a mismatch shows which
            // call actually threw.
            assertTrue(Arrays.toString(stop.getStackTrace()), Arrays.toString(stop.getStackTrace()).contains(request));
        }
    }

    /** A tap on a row's title, as the phone's tap on a text: it lands on the row around it (the adapters' click target). */
    private static void tapRow(View list, String title) {
        // Only the rows the RecyclerView has laid out are children here. A row that has not been
        // laid out cannot be found and ends in fail.
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            TextView text = ((ViewGroup) list).getChildAt(i).findViewById(R.id.item_requirements_title);
            if (title.equals(text.getText().toString())) {
                ((View) text.getParent()).performClick();
                return;
            }
        }
        fail("no row " + title);
    }

    @Test
    public void eachStateShowsItsPanelTheCrewOnTheMapAndTheChat() throws Exception {
        settings("{\"use_client_driver_chat\":true}");
        // The poll answers in_queue first and then crew_assigned, so the checks below see the
        // screen after the second answer.
        SelectCrewActivity activity = open(CREW + ",\"client_can_chat_with_driver\":true", "in_queue", "crew_assigned");
        assertTrue(status(activity), status(activity).startsWith(activity.getString(R.string.available_crews_status_elapsed_time)));
        // The server allows the chat with the driver: its button shows (the queue had hidden it).
        assertEquals(View.VISIBLE, panel(activity, R.id.select_crew_activity_state_container, R.id.chat_button).getVisibility());
        // The assigned crew is drawn with the pick-up.
        MapViewBase map = (MapViewBase) ((ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0);
        // An assigned crew switches the map to the mode that shows the crew together with the
        // pick-up address.
        assertEquals(MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS, map.getMarkersDisplayingType());
        // The placemarks are read from the map view's private placemarkItems field by reflection.
        Field placemarks = YandexMapView.class.getDeclaredField("placemarkItems");
        placemarks.setAccessible(true);
        boolean crewDrawn = false;
        for (MapCrewMarker marker : ((Map<?, MapCrewMarker>) placemarks.get(map)).values()) {
            // A marker counts only if its type equals 7, the crew_id in CREW, and its latitude is
            // CREW's 55.75.
            crewDrawn |= Integer.valueOf(7).equals(marker.getMarkerType()) && marker.getPosition().latitude == 55.75;
        }
        assertTrue(crewDrawn);

        // A fresh screen on the client_inside state: the status reads "on the way" and the map
        // switches to the arrival address.
        activity = open(CREW, "client_inside");
        assertEquals(activity.getString(R.string.available_crews_status_on_the_way), status(activity));
        map = (MapViewBase) ((ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0);
        assertEquals(MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS, map.getMarkersDisplayingType());
    }

    @Test
    public void driverCallAsksForACallBackWhileTheCrewIsOnline() throws Exception {
        // No driver phone, no office phone: nothing to dial, and nothing breaks.
        SelectCrewActivity activity = open(CREW, "crew_at_place");
        View call = panel(activity, R.id.select_crew_activity_state_container, R.id.driver_call_button);
        call.findViewById(R.id.order_button_clickable_back).performClick();
        // With neither phone number available, the tap starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The crew online: the call-back request (connectClientAndDriver) goes out.
        settings("{\"display_time_on_feed_marker\":true}");
        // The same crew_at_place screen, now with display_time_on_feed_marker on, sends
        // requestDriverConnection when the button is tapped.
        activity = open(CREW, "crew_at_place");
        tapUntilHiddenName(panel(activity, R.id.select_crew_activity_state_container, R.id.driver_call_button),
                "OrderRequestHelper.requestDriverConnection");
    }

    @Test
    public void pickedSpeedUpSendsTheChangedOrder() throws Exception {
        // A speed-up option of the order's crew type, as the getRequirements answer gives it.
        Requirement speedUp = new CrewGroupJsonParser().parseRequirement(new JsonParser().parse("{\"timestamp\":1,\"data\":{\"crew_props\":["
                + "{\"id\":4,\"name\":\"Faster\",\"can_use_in_orders\":true,\"car_search_acceleration\":true,"
                + "\"value\":{\"value_type\":\"bool\",\"default_value\":{\"bool_value\":false}}}]}}").getAsJsonObject()).getRequirements().get(0);
        // Applies requirement 4 with the value true before the screen opens, so the order carries
        // the speed-up option.
        RequirementRepository.getInstance().applyRequirement(speedUp, true);
        // No crew fields and the state "new": the order is accepted, and the acceleration button
        // is visible.
        SelectCrewActivity activity = open("", "new");
        assertEquals(activity.getString(R.string.order_accepted_mess), status(activity));
        View button = panel(activity, R.id.select_crew_activity_state_container, R.id.acceleration_button);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.findViewById(R.id.order_button_clickable_back).performClick();
        // Lets the accelerations list lay out its rows before tapRow reads them.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            tapRow(panel(activity, R.id.select_crew_activity_main_container, R.id.accelerations_recycler), "Faster");
            fail("the request should stop at the hidden endpoint name");
        } catch (LinkageError stop) {
            // Picking "Faster" sends the changed order through updateOrder.
            assertTrue(Arrays.toString(stop.getStackTrace()).contains("OrderRequestHelper.updateOrder"));
        }
        // What went out: the order with the picked speed-up.
        assertTrue(new OrderRequestHelper().getOrderStateJson(102).toString(), new OrderRequestHelper().getOrderStateJson(102)
                .toString().contains("{\"id\":4,\"bool_value\":true}"));
    }

    @Test
    public void editedCommentIsSentWithTheOrder() throws Exception {
        settings("{}");
        // The order's rows open their editors while a stop of the route is not placed (OrderDetailViewTest).
        OrderDraft draft = new OrderDraft();
        // The route is Main Street, a destination at (0,0), and River Road as an extra stop.
        draft.updateFirstAddress(address("Main Street", 55.75));
        draft.setDestinationAddress(address("Park Avenue", 0));
        draft.addAddress(address("River Road", 55.77));
        OrderManager.getInstance().setOrderDraft(draft);
        SelectCrewActivity activity = open(CREW, "crew_assigned");
        activity.findViewById(R.id.comment_clickable).performClick();
        // Advances the clock one second so the comment editor opens before its field is filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) panel(activity, R.id.select_crew_activity_main_container, R.id.comment_view).findViewById(R.id.menu_comment))
                .setText("Gate 3");
        // The editor's Done is the confirm button; the edited order goes out through updateOrder.
        tapUntilHiddenName(panel(activity, R.id.select_crew_activity_bottom_container, R.id.confirm_button),
                "OrderRequestHelper.updateOrder");
        // After the tap, the typed comment is in OrderManager's current state.
        assertEquals("Gate 3", OrderManager.getInstance().getCurrentState().getComment());
    }

    @Test
    public void tappedCancelReasonGoesWithTheCancel() throws Exception {
        // Turns the cancel-reasons flow on. The reasons come from the list saved through
        // ServicesCache just below.
        settings("{\"use_order_cancel_reasons\":true}");
        List<OrderCancelReason> reasons = PolledAnswers.parse("[{\"id\":1,\"name\":\"Too long\"},{\"id\":2,\"name\":\"Changed plans\"}]",
                new TypeToken<List<OrderCancelReason>>() { }.getType());
        ServicesCache.getInstance().saveServices(reasons);
        // in_queue with no crew: tapping the cancel button opens the reasons list.
        SelectCrewActivity activity = open("", "in_queue");
        panel(activity, R.id.select_crew_activity_state_container, R.id.order_cancel_button)
                .findViewById(R.id.order_button_clickable_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picks "Changed plans", which has id 2. Closing the list then sends cancelOrder.
        tapRow(panel(activity, R.id.select_crew_activity_main_container, R.id.cancel_reasons_recycler), "Changed plans");
        try {
            panel(activity, R.id.select_crew_activity_main_container, R.id.cancel_reasons_close_button).performClick();
            fail("the request should stop at the hidden endpoint name");
        } catch (LinkageError stop) {
            assertTrue(Arrays.toString(stop.getStackTrace()).contains("OrderRequestHelper.cancelOrder"));
        }
        // The order now holds 2, the id of the tapped reason rather than the first one, read
        // through getTariff().getId().
        assertEquals(2, OrderManager.getInstance().getOrder().getTariff().getId());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void refusedOrderShowsTheServerMessageAndStaysOnTheForm() throws Exception {
        OrderDraft draft = new OrderDraft();
        draft.updateFirstAddress(address("Main Street", 55.75));
        OrderManager.getInstance().setOrderDraft(draft);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The io and newThread schedulers run work on the calling thread, so the create-order
        // chain finishes inside the tap and the idle that follows.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setNewThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        // createOrder stops at the hidden names: the server's refusal stands in at its Single.
        OrderForCreatingResponse refusal = PolledAnswers.GSON.fromJson("{\"code\":8,\"data\":{\"message\":\"No free cars\"}}", OrderForCreatingResponse.class);
        // Every Single built from a callable returns the refusal (code 8, "No free cars"). The raw
        // cast is needed because the hook must return Single<Object>.
        RxJavaPlugins.setOnSingleAssembly(s -> s instanceof SingleFromCallable ? (Single) Single.just(refusal) : s);
        ((MainActivityMenuView) ((ViewGroup) activity.findViewById(R.id.main_menu_container)).getChildAt(0)).onTabsPrimaryAction();
        shadowOf(Looper.getMainLooper()).idle();
        // The server's message is shown as a toast, and no next screen is started.
        assertEquals("No free cars", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
