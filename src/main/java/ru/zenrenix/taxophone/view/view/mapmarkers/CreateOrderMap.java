/*
 * Sets up the order-creation map: the departure address is picked by moving the map, and
 * coordinate correction and geocoding are turned on.
 */
package ru.zenrenix.taxophone.view.view.mapmarkers;

import android.location.Location;

import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.location.LocationState;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

public class CreateOrderMap extends BaseMapScreen {
    @Override
    protected void configure(MapViewBase.MapListener listener) {
        if (mapView != null) {
            mapView.setListener(listener);
            mapView.setDisplayType(MapViewBase.DisplayType.CREATE_ORDER);
            mapView.setAddressTypeToSelectByMoving(AddressSelectionType.DEPARTURE);
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.setShouldUseGeocoding(true);
            mapView.markInitiated();
            // A starting position is set only when the integration reports it is offline; when
            // online, none is set here.
            if (!IntegrationManager.getInstance().isOnline()) {
                mapView.setMapInitialPosition(getDefaultLocation());
            }
        }
    }

    /**
     * Uses the device's known fix when there is one, so latitude 55.75 and longitude 37.62 become
     * a MapGeoPosition with those values; with no fix it falls back to the active zone from
     * LocationState.
     */
    private MapGeoPosition getDefaultLocation() {
        Location location = LocationState.getInstance().getLocation();
        return location != null ? new MapGeoPosition(location.getLatitude(), location.getLongitude()) : LocationState.getInstance().getActiveZone();
    }

}
