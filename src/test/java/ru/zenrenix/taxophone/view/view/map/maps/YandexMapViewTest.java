/*
 * Tests the Yandex map view and the ordered-crew marker. The first test builds the
 * favourite-address map and attaches it to a plain Activity. It then subscribes to positionSubject
 * and moves the camera, checking both the MapKit camera and the single position emitted. The
 * second test loads group info, crew types and the selected client from JSON into their managers'
 * getInstance() state. It then checks which icon bitmap MarkerFactory draws for a crew of that
 * group.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.LoadedClients;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.utils.json.CrewGroupJsonParser;
import ru.zenrenix.taxophone.view.view.markers.factory.MarkerFactory;
import ru.zenrenix.taxophone.view.view.mapmarkers.FavoriteAddressMap;
import ru.zenrenix.taxophone.view.view.order.model.MapCrewMarker;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/** The Yandex map view (issue 10) on the MapKit stand-in: a camera move reaches the app's camera listener; the crew icons it draws. */
@RunWith(RobolectricTestRunner.class)
public class YandexMapViewTest {

    @Test
    public void cameraMoveReachesTheCameraListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The favourite-address screen's map, built from the map_type setting (unset means Yandex).
        MapViewBase view = new FavoriteAddressMap().createMapView(activity, new NoMapListener());
        // The failure message is the view's string, so a wrong map type shows which class was
        // built.
        assertTrue(String.valueOf(view), view instanceof YandexMapView);
        activity.setContentView(view);
        // Attaching the view and idling the looper lets layout and any posted setup finish before
        // the camera is moved.
        shadowOf(Looper.getMainLooper()).idle();

        // As FavoriteAddressActivity does once the user touches the map.
        view.setCanGeocodeFromMapPosition(true);
        // test() subscribes here, so the recorded values come from the camera move below;
        // assertValueCount(1) requires exactly one.
        TestObserver<MapGeoPosition> emitted = view.positionSubject.test();
        view.moveCameraToPoint(new MapGeoPosition(55.7558, 37.6173), false);
        shadowOf(Looper.getMainLooper()).idle();

        // Reads the camera from the MapKit MapView found under R.id.yandex_map_view inside the
        // app's view.
        CameraPosition camera = ((MapView) view.findViewById(R.id.yandex_map_view)).getMap().getCameraPosition();
        assertEquals(37.6173, camera.getTarget().getLongitude(), 1e-9);
        emitted.assertValueCount(1);
        MapGeoPosition position = emitted.values().get(0);
        // The pin tip over the camera target is emitted, stamped with the emit time.
        assertEquals(view.getCurrentPosition().getLatitude(), position.getLatitude(), 1e-9);
        // Latitude is compared loosely: the emitted point is the pin tip, not the camera target,
        // so any value from 55.7458 to 55.7658 passes. Longitude is compared to within 1e-9.
        assertEquals(55.7558, position.getLatitude(), 0.01);
        assertEquals(37.6173, position.getLongitude(), 1e-9);
        // The emitted position's id must equal the view's lastPositionTime.
        assertEquals(view.lastPositionTime, position.getId());
        assertFalse(view.autoUpdateEnabled);
    }

    @Test
    public void orderedCrewIsDrawnWithItsGroupsIconUnderTheClientsGroupFilter() throws Exception {
        // The company's crew groups: group 5's map icon is 3. The client may order group 5 only.
        VtmGroupInfo group = new Gson().fromJson("{\"tm_keys\":[{\"tm_key\":\"spr\"}]}", VtmGroupInfo.class);
        // Saved into VtmGroupManager's instance before the crew types and client are set up.
        VtmGroupManager.getInstance().saveGroupInfo(group);
        group.getCompanies().get(0).setActive(true);
        // Parses one crew group, id 5 with crew_map_icon 3, and saves it in CrewTypeManager's
        // instance.
        CrewTypeManager.getInstance().saveModel(new CrewGroupJsonParser().parseCrewTypes(new JsonParser().parse(
                "{\"code\":0,\"timestamp\":1,\"data\":{\"crew_groups\":[{\"id\":5,\"name\":\"Business\",\"crew_map_icon\":3}]}}")
                .getAsJsonObject()));
        // LoadedClients.set parses the list and the first client is selected; its filter allows
        // group 5 only.
        ClientManager.getInstance().selectClient(LoadedClients.set(
                "[{\"id\":5,\"use_crew_groups_filter\":true,\"crew_groups_filter\":[5]}]").get(0));
        // The ordered crew, heading east, as the tracking screen draws it.
        Crew crew = new Gson().fromJson("{\"crew_id\":7,\"crew_group_id\":5,\"direction\":90,\"lat\":55.75,\"lon\":37.6}", Crew.class);

        // The marker's first ImageView carries the crew icon.
        ImageView icon = MarkerFactory.createOrderCrewMarker(crew).getImageViews().get(0);
        // assertSame checks identity: Robolectric's shadow reports the bitmap this drawable's
        // bitmap was created from, which must be the exact object CrewType.getIcon(3) returns.
        assertSame(CrewType.getIcon(3), shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromBitmap());
    }

    /**
     * Every callback is a no-op, because the test reads positions from positionSubject instead.
     */
    private static class NoMapListener implements MapViewBase.MapListener {
        @Override public void onMarkerClicked(MapCrewMarker uiMarker) {}
        @Override public void onGeocodingFinished() {}
        @Override public void onGeocodingStarted() {}
        @Override public void onPreScreenCrewsShown() {}
        @Override public void onAddressUpdated() {}
        @Override public void onMapMoved(MapGeoPosition position) {}
    }
}
