package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.internal.operators.flowable.FlowableDefer;
import io.reactivex.internal.operators.observable.ObservableFromCallable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.order2.OrderRequestHelper;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.utils.json.CrewGroupJsonParser;
import ru.zenrenix.taxophone.view.view.main_menu.EditAddressView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;
import ru.zenrenix.taxophone.view.view.order.model.AddressCategory;
import ru.zenrenix.taxophone.view.view.order.model.MapCrewMarker;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/**
 * The main screen's order form (MainActivityMenuView) as MainActivity joins it. Start-up's answers (settings,
 * tariffs, requirements, the company, the sync's flags) stand in where start-up keeps them; the cards and the
 * cars around stand in at their calls; the price and the order go on to the hidden names. Text is measured as the
 * phone stand-in measures it (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityOrderFormTest {

    private final TestScheduler clock = new TestScheduler();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, new JsonParser().parse("{\"app_mode\":1,"
                + "\"collapse_vehicle_list\":true,\"use_stops\":true,\"use_order_comment\":true,\"geocoding_source\":1,"
                + "\"min_chars_for_search\":3,\"max_searched_items_count\":10}").getAsJsonObject()));
        VtmGroupInfo group = new Gson().fromJson("{\"tm_keys\":[{\"tm_key\":\"spr\",\"geo_objects\":[{\"id\":1,"
                + "\"name\":\"Springfield\",\"visible\":true,\"latitude\":55.75,\"longitude\":37.61,\"radius\":30000}]}]}",
                VtmGroupInfo.class);
        VtmGroupManager.getInstance().saveGroupInfo(group);
        group.getCompanies().get(0).setActive(true);
        CrewTypeManager.getInstance().saveModel(new CrewGroupJsonParser().parseCrewTypes(new JsonParser().parse(
                "{\"code\":0,\"timestamp\":1,\"data\":{\"crew_groups\":[{\"id\":1,\"name\":\"Economy\",\"super_group_name\":"
                        + "\"Economy\"},{\"id\":2,\"name\":\"Comfort\",\"super_group_name\":\"Comfort\"}]}}").getAsJsonObject()));
        RequirementRepository.getInstance().persistRequirements(new CrewGroupJsonParser().parseRequirement(
                new JsonParser().parse("{\"code\":0,\"timestamp\":1,\"data\":{\"crew_props\":[{\"id\":5,\"name\":\"Pets\","
                        + "\"index\":1,\"can_use_in_orders\":true,\"crew_groups\":[1,2],\"value\":{\"value_type\":\"bool\","
                        + "\"default_value\":{\"bool_value\":false}}}]}}").getAsJsonObject()));
        for (String flag : new String[] {"setReady", "setWaiting"}) {
            Method set = AppDataSynchronizer.class.getDeclaredMethod(flag, boolean.class);
            set.setAccessible(true);
            set.invoke(AppDataSynchronizer.getInstance(), true);
        }
        AuthPrefs.setAuthToken("token");
        AuthPrefs.setPhoneNumber("79990001122");

        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setErrorHandler(errors::add);
        // No saved cards (PaymentManager.startCardsLoading); one free car around (CrewCache.loadCrews).
        RxJavaPlugins.setOnObservableAssembly(o -> o instanceof ObservableFromCallable
                ? (Observable) Observable.just(Pair.create(new ArrayList<>(), false)) : o);
        List<Crew> cars = new Gson().fromJson("[{\"crew_id\":7,\"lat\":55.7562,\"lon\":37.618,\"state\":\"free\"}]",
                new TypeToken<ArrayList<Crew>>() { }.getType());
        RxJavaPlugins.setOnFlowableAssembly(f -> f instanceof FlowableDefer ? (Flowable) Flowable.just(cars) : f);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        AuthPrefs.setAuthToken(null);
    }

    /** Lets debounces and polls (the computation clock), background loads and the main looper run. */
    private void settle() throws Exception {
        for (int i = 0; i < 8; i++) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static View view(View root, String idName) {
        return root.findViewById(root.getResources().getIdentifier(idName, "id", "ru.zenrenix.taxophone"));
    }

    private void tap(View view) throws Exception {
        view.performClick();
        settle();
    }

    /** Draws the window frame by frame for a second, as the screen does, so that scrolls driven by drawing end. */
    private static void frames(View window) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            window.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The row at that position of a list, laid out as the screen would show it. */
    private static View row(RecyclerView list, int position) {
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    /** Types into the open address search and taps the first answer of the bundled address database. */
    private void pick(View root, String query, String title) throws Exception {
        ((EditText) view(root, "address_title_edit_text")).setText(query);
        settle();
        View first = row((RecyclerView) view(root, "suggested_addresses_recycler_view"), 0);
        assertEquals(title, ((TextView) view(first, "title_holder")).getText().toString());
        tap(first);
    }

    private List<String> hiddenCalls() {
        List<String> calls = new ArrayList<>();
        for (Throwable error : errors) {
            // The app's call that went through TaxophoneApiClient.
            StackTraceElement[] frames = error.getCause().getStackTrace();
            for (int i = 1; i < frames.length; i++) {
                if (frames[i - 1].getClassName().endsWith("TaxophoneApiClient") && !frames[i].getClassName().endsWith("TaxophoneApiClient"))
                    calls.add(frames[i].getClassName().replaceAll(".*\\.", "") + "." + frames[i].getMethodName());
            }
        }
        return calls;
    }

    @Test
    public void pickupDestinationTariffAndCommentGoIntoTheOrderRequest() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        View form = activity.findViewById(R.id.main_menu_container);

        // The form starts at the pickup row, which has room, and the shadow above the rows has a fixed height (a
        // plain View given wrap_content takes all the room offered); the pickup search uses the address database.
        View from = view(view(form, "departure_address_view"), "address_clickable_area");
        assertTrue(from.getHeight() > 0);
        assertTrue(view(form, "address_block_top_shadow").getLayoutParams().height > 0);
        // With a destination required, the footer asks for the addresses still missing.
        JsonObject settings = SettingsManager.getInstance().getSettings().getData();
        settings.addProperty("use_destination", true);
        settings.addProperty("destination_required", true);
        tap(from);
        // The search's address field, laid out again in the same place, asks for no further layout pass.
        EditAddressView field = (EditAddressView) view(form, "edit_address_view");
        field.forceLayout();
        field.measure(View.MeasureSpec.makeMeasureSpec(field.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(field.getHeight(), View.MeasureSpec.EXACTLY));
        field.layout(field.getLeft(), field.getTop(), field.getRight(), field.getBottom());
        assertFalse(((View) field.getParent()).isLayoutRequested());
        // Typing over a 2GIS address whose description holds a bracket cuts its "(description" part out of the query.
        List<String> queries = new ArrayList<>();
        field.getAddressTitleObservable().subscribe(queries::add);
        field.setAddress(new Gson().fromJson("{\"title\":\"Main St\",\"description\":\"Centre (old\",\"source\":\"DOUBLE_GIS\"}",
                SuggestedAddress.class), AddressCategory.DEPARTURE);
        ((EditText) view(form, "address_title_edit_text")).setText("Main St (Centre (old)");
        assertEquals("Main St  )", queries.get(0));
        pick(form, "main 5", "Main Street, 5");
        assertEquals("For the price enter the destination", ((TextView) view(form, "footer_button_text_1")).getText().toString());
        ((EditText) view(form, "menu_comment")).setText("Gate 3");

        // "To" opens the destination search, and shows the address picked there.
        tap(view(((ViewGroup) view(form, "arrival_addresses_layout")).getChildAt(0), "address_clickable_area"));
        pick(form, "central park", "Central Park");
        assertEquals("Central Park", ((TextView) view(((ViewGroup) view(form, "arrival_addresses_layout")).getChildAt(0),
                "title_holder")).getText().toString());

        // Both tariff cards show side by side inside the strip, each with its name; tapping Comfort selects it,
        // and the selected tariff's card is the one drawn at full opacity.
        RecyclerView strip = (RecyclerView) view(view(form, "crew_types_view_container"), "recycler");
        Rect inStrip = new Rect();
        strip.getGlobalVisibleRect(inStrip);
        View comfort = null;
        assertEquals(2, strip.getChildCount());
        for (int i = 0; i < strip.getChildCount(); i++) {
            View card = strip.getChildAt(i);
            Rect at = new Rect();
            assertTrue(card.getGlobalVisibleRect(at) && inStrip.contains(at) && at.width() == card.getWidth());
            TextView name = (TextView) view(card, "type_name");
            assertTrue(name.getWidth() > 0);
            assertEquals("Economy".equals(name.getText().toString()) ? 1.0f : 0.5f, name.getAlpha(), 0);
            if ("Comfort".equals(name.getText().toString())) comfort = card;
        }
        tap(comfort);
        assertEquals("Comfort", CrewTypeManager.getInstance().getSelectedType().getName());
        assertEquals(2, strip.getChildCount());
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView name = (TextView) view(strip.getChildAt(i), "type_name");
            assertEquals("Comfort".equals(name.getText().toString()) ? 1.0f : 0.5f, name.getAlpha(), 0);
        }
        tap(view(form, "select_payment_options_tab_view"));

        // The payment tab opens the payment options under the tabs, with room on the phone's screen: tapping the
        // cash row keeps cash. The options tab opens the tariff's options: tapping a row's check box ticks it.
        View cash = null;
        ViewGroup payments = (ViewGroup) view(form, "payment_options_list_layout");
        for (int i = 0; i < payments.getChildCount(); i++) {
            if ("Cash".equals(((TextView) view(payments.getChildAt(i), "item_payment_options_title")).getText().toString())) {
                cash = payments.getChildAt(i);
            }
        }
        Rect shown = new Rect();
        assertTrue(cash.getGlobalVisibleRect(shown) && shown.height() > 0);
        tap(view(cash, "item_payment_options_view"));
        assertEquals("cash", PaymentManager.getInstance().getPaymentOptions().getPaymentType());
        tap(view(form, "select_requirements_tab_view"));
        frames(activity.getWindow().getDecorView());
        RecyclerView options = null;
        ViewGroup pages = (ViewGroup) view(form, "menu_pager");
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i) instanceof MenuSelectRequirementsListView) options = (RecyclerView) ((ViewGroup) pages.getChildAt(i)).getChildAt(0);
        }
        // The tariff's option comes after the comment and other-phone links.
        ((LinearLayoutManager) options.getLayoutManager()).scrollToPositionWithOffset(options.getAdapter().getItemCount() - 1, 0);
        settle();
        View check = view(options, "image_view");
        assertTrue(check.getGlobalVisibleRect(shown) && shown.height() > 0);
        tap(check);
        assertEquals("Order", ((TextView) view(form, "footer_button_text_1")).getText().toString());
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        Method build = OrderRequestHelper.class.getDeclaredMethod("buildCreateOrderJson", OrderDraft.class);
        build.setAccessible(true);
        Field repo = OrderManager.class.getDeclaredField("orderRepo");
        repo.setAccessible(true);
        JsonObject request = (JsonObject) build.invoke(repo.get(OrderManager.getInstance()), draft);
        tap(((ViewGroup) view(form, "footer_button")).getChildAt(0));

        // The order's request carries both addresses, the tariff, the ticked option and the comment; it and the price
        // request (for the checked company) reach the hidden names.
        assertEquals(2, request.getAsJsonArray("addresses").size());
        assertTrue(request.toString(), request.toString().contains("Central Park"));
        assertEquals(2, request.get("crew_group").getAsInt());
        assertEquals("Gate 3", request.get("comment").getAsString());
        assertEquals("[{\"id\":5,\"bool_value\":true}]", request.get("attribute_values").toString());
        assertTrue(hiddenCalls().toString(), hiddenCalls().containsAll(Arrays.asList("OrderRequestHelper.fetchPreliminaryInfo", "OrderRequestHelper.createOrder")));

        // The car around is drawn on the map.
        YandexMapView map = (YandexMapView) ((ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0);
        Field placemarks = YandexMapView.class.getDeclaredField("placemarkItems");
        placemarks.setAccessible(true);
        List<Integer> drawn = new ArrayList<>();
        for (MapCrewMarker marker : ((Map<?, MapCrewMarker>) placemarks.get(map)).values()) drawn.add(marker.getMarkerType());
        assertTrue(drawn.toString(), drawn.contains(7));
    }

    @Test
    public void orderWithoutPickupAsksToChooseFromTheListARouteLinkFillsItAndBackClosesTheSearch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        View form = controller.get().findViewById(R.id.main_menu_container);
        tap(((ViewGroup) view(form, "footer_button")).getChildAt(0));
        assertEquals("Please choose from the list:\npickup address", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());

        // A route link opened the app (InitialActivity hands it on); back on the main screen it fills "From".
        IntegrationManager.getInstance().handleIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("taxophone://order?t=route&from_str=Main%20Street%2C%205&from_coord=55.7562,37.618")));
        controller.pause().resume();
        settle();
        assertEquals("Main Street, 5", ((TextView) view(view(form, "departure_address_view"), "title_holder")).getText());

        // Back while the address search is open returns to the form.
        View from = view(form, "departure_address_view");
        tap(view(from, "address_clickable_area"));
        controller.get().onBackPressed();
        settle();
        assertTrue(from.isShown());
        assertFalse(controller.get().isFinishing());
    }
}
