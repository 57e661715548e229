package ru.zenrenix.taxophone.view.view.map.maps;

import ru.zenrenix.taxophone.view.view.base.ListenerHolder;

/**
 * Holds the map view for the listener-holder callback.
 */
public final class GoogleMapViewCallback implements ListenerHolder.Callback {
    public final GoogleMapView mapView;

    public GoogleMapViewCallback(GoogleMapView googleMapView) {
        this.mapView = googleMapView;
    }
}
