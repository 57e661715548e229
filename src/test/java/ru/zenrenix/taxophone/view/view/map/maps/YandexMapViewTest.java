package ru.zenrenix.taxophone.view.view.map.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.mapmarkers.FavoriteAddressMap;
import ru.zenrenix.taxophone.view.view.order.model.MapCrewMarker;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

/** The Yandex map view (issue 10) on the MapKit stand-in: a camera move reaches the app's camera listener. */
@RunWith(RobolectricTestRunner.class)
public class YandexMapViewTest {

    @Test
    public void cameraMoveReachesTheCameraListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The favourite-address screen's map, built from the map_type setting (unset means Yandex).
        MapViewBase view = new FavoriteAddressMap().createMapView(activity, new NoMapListener());
        // The message is the built view, so a failure names the map type that was actually
        // created.
        assertTrue(String.valueOf(view), view instanceof YandexMapView);
        activity.setContentView(view);
        // Idling lets the attach and layout work posted to the main looper run before the camera
        // is moved.
        shadowOf(Looper.getMainLooper()).idle();

        // As FavoriteAddressActivity does once the user touches the map.
        view.setCanGeocodeFromMapPosition(true);
        // Subscribed before the move, so the emission the move causes is caught.
        TestObserver<MapGeoPosition> emitted = view.positionSubject.test();
        view.moveCameraToPoint(new MapGeoPosition(55.7558, 37.6173), false);
        shadowOf(Looper.getMainLooper()).idle();

        CameraPosition camera = ((MapView) view.findViewById(R.id.yandex_map_view)).getMap().getCameraPosition();
        assertEquals(37.6173, camera.getTarget().getLongitude(), 1e-9);
        emitted.assertValueCount(1);
        MapGeoPosition position = emitted.values().get(0);
        // The pin tip over the camera target is emitted, stamped with the emit time.
        assertEquals(view.getCurrentPosition().getLatitude(), position.getLatitude(), 1e-9);
        // Latitude has a loose 0.01 tolerance because the emitted point is the pin tip, not the
        // exact camera target. Longitude is still checked to 1e-9.
        assertEquals(55.7558, position.getLatitude(), 0.01);
        assertEquals(37.6173, position.getLongitude(), 1e-9);
        // The emitted id is the emit time that the view stored.
        assertEquals(view.lastPositionTime, position.getId());
        assertFalse(view.autoUpdateEnabled);
    }

    /**
     * Ignores every callback; the test reads positionSubject instead.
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
