/*
 * RxJava mapping function bound to one map view and one point. For each AddressBeforeCreating
 * emitted, it calls the map view's geocodeUnchecked with the stored point and that address, then
 * emits the same address unchanged.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;

public final class MapViewDataConsumer implements Function {
    public final MapViewBase mapView;
    public final GeoPoint point;

    public MapViewDataConsumer(MapViewBase mapViewBase, GeoPoint geoPoint) {
        this.mapView = mapViewBase;
        this.point = geoPoint;
    }

    @Override
    public final Object apply(Object obj) {
        MapViewBase mapViewBase = this.mapView;
        GeoPoint geoPoint = this.point;
        // The cast throws ClassCastException if the stream emits any other type.
        AddressBeforeCreating addressBeforeCreating = (AddressBeforeCreating) obj;
        mapViewBase.geocodeUnchecked(geoPoint, addressBeforeCreating);
        return addressBeforeCreating;
    }
}
