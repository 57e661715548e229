/*
 * Checks the call button of SpecialTransportBundleStatusActivity in each of its outcomes: dialling
 * the driver's phone, falling back to the office's first number, and sending a call-back request.
 * One test sets up a client with the special-transport right, an active company "north" whose
 * office lists two phones, and a bundle order. It then clicks the same button several times,
 * changing the crew info, the display_time_on_feed_marker setting, the login token and the API
 * client passed to ApiAnswers.standIn between clicks. A dial is read from the next started
 * ACTION_DIAL intent, and a call-back from the request body the given TaxophoneApiClient receives.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.client.LoadedClients;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;
import ru.zenrenix.taxophone.officeinfo.model.OfficeInfoDetails;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.CrewInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/** The bundle screen's call button: a call-back request to the crew, else dialling the crew, else the office. */
@RunWith(RobolectricTestRunner.class)
public class SpecialTransportCallTest {

    @After
    public void tearDown() throws Exception {
        // Removes the trampoline scheduler hook set during the test, and passes null to
        // ApiAnswers.standIn after the test has handed it a client.
        RxJavaPlugins.reset();
        ApiAnswers.standIn(null);
    }

    private static Crew crew(String fields) {
        // fields must start with a comma or be empty. crew("") gives crew 7 with no driver phone,
        // which makes the button fall back to the office.
        return new Crew(new Gson().fromJson("{\"crew_id\":7" + fields + "}", CrewInfo.class));
    }

    private static String dialled(SpecialTransportBundleStatusActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent, so each call reads only the dial from the
        // latest click. If nothing was started, dial is null and the next line throws.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        return dial.getData().toString();
    }

    @Test
    public void callBackAsksForTheDriverElseTheCrewOrTheOfficeIsDialled() throws Exception {
        // A client with the special-transport right, a company whose office lists two numbers.
        List<ClientInfo> clients = LoadedClients.set("[{\"id\":5,\"can_use_special_transport\":true}]");
        ClientManager.getInstance().selectClient(clients.get(0));
        VtmGroupInfo info = new Gson().fromJson("{\"title\":\"Taxi\",\"tm_keys\":[{\"title\":\"North\",\"tm_key\":\"north\"}]}",
                VtmGroupInfo.class);
        // The company list is saved first and then its only company, "north", is set active on the
        // same info object. That key is the one the office phones are saved under below.
        VtmGroupManager.getInstance().saveGroupInfo(info);
        info.getCompanies().get(0).setActive(true);
        // The two numbers share one string separated by "; ". Only the first, +74951000000, is
        // expected to be dialled.
        OfficeInfoRepository.getInstance().saveOfficeInfo("north", new OfficeInfo(1L,
                new Gson().fromJson("{\"phone\":\"+74951000000; +74952000000\"}", OfficeInfoDetails.class)));
        SpecialTransportOrder order = new SpecialTransportOrder();
        order.setCrewInfo(crew(",\"driver_phone\":\"+79001234567\""));
        // The bundle order is set before the screen is built, and later clicks read whatever crew
        // info is on it at that moment.
        SpecialTransportManager.getInstance().setBundleOrder(order);
        SpecialTransportBundleStatusActivity activity =
                Robolectric.buildActivity(SpecialTransportBundleStatusActivity.class).setup().get();
        View call = activity.findViewById(R.id.call_button_clickable);

        // No call-back (display_time_on_feed_marker off): the crew's phone is dialled, or without
        // one the office's first number.
        call.performClick();
        assertEquals("tel:+79001234567", dialled(activity));
        order.setCrewInfo(crew(""));
        call.performClick();
        // With no driver phone on the crew, the click dials the office's first number.
        assertEquals("tel:+74951000000", dialled(activity));

        // Call-back on: the request fails here (no login), so the crew is dialled instead and the
        // button, disabled for the request, is enabled again.
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L,
                new JsonParser().parse("{\"display_time_on_feed_marker\":true}").getAsJsonObject()));
        order.setCrewInfo(crew(",\"driver_phone\":\"+79001234567\""));
        // The call-back request now runs on the calling thread, so both its failure and the
        // fallback dial happen inside performClick.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        call.performClick();
        assertEquals("tel:+79001234567", dialled(activity));
        // The button is enabled again after the failed request, so it can be clicked again.
        assertTrue(activity.findViewById(R.id.call_button).isEnabled());

        // Logged in: the call-back sends connectClientAndDriver with the order's id (the server's
        // answer stands in at the call) and cancels nothing; "Call request sent" is shown.
        AuthPrefs.setAuthToken("token");
        // A one-element array lets the anonymous client record the request body, since a local
        // variable used inside it must be effectively final.
        JsonObject[] sent = new JsonObject[1];
        ApiAnswers.standIn(new TaxophoneApiClient() {
            @Override
            public Response<JsonObject> connectClientAndDriver(String token, JsonObject body) {
                sent[0] = body;
                return ApiAnswers.answer("{\"code\":0}");
            }

            @Override
            public Response<JsonObject> cancelOrder(String token, JsonObject body) {
                // Fails the test if the call-back path ever cancels the order.
                throw new AssertionError("the call-back cancels the order");
            }
        });
        // A new order with id 77 replaces the bundle order. The sent body must carry this id.
        SpecialTransportOrder called = new Gson().fromJson("{\"order_id\":77}", SpecialTransportOrder.class);
        called.setCrewInfo(crew(",\"driver_phone\":\"+79001234567\""));
        SpecialTransportManager.getInstance().setBundleOrder(called);
        call.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(77, sent[0].get("order_id").getAsLong());
        assertEquals(activity.getString(R.string.select_crew_activity_call_request_send), ShadowToast.getTextOfLatestToast());
        // The successful call-back shows the toast and dials nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
