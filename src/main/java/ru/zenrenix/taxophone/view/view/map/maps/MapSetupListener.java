/*
 * Keeps the GoogleMapView that this map setup callback acts on, fixed at construction.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import ru.zenrenix.taxophone.view.view.base.ListenerHolder;

public final class MapSetupListener implements ListenerHolder.Callback {
    public final GoogleMapView mapView;

    public MapSetupListener(GoogleMapView googleMapView) {
        this.mapView = googleMapView;
    }
}
