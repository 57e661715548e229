/*
 * Builds the map view for a screen in three fixed steps. It picks the implementation that matches
 * the configured map source, lets a subclass apply its screen settings, then starts the view's Rx
 * initialisation. Subclasses override only configure and read the shared mapView field. When the
 * source is NONE every step is skipped and the caller gets null.
 */
package ru.zenrenix.taxophone.view.view.mapmarkers;

import android.content.Context;

import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.view.view.map.maps.CustomTilesGoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.DoubleGisGoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.OsmGoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;

public abstract class BaseMapScreen {

    /**
     * Holds the view built by the latest createMapView call, and is null when the map source is
     * NONE.
     */
    MapViewBase mapView;

    public MapViewBase createMapView(Context context, MapViewBase.MapListener listener) {
        createMapViewOfType(context);
        configure(listener);
        // Runs after configure, so the Rx initialisation starts with the listener and flags
        // already set.
        finishMapView();
        return mapView;
    }

    protected abstract void configure(MapViewBase.MapListener listener);

    private void finishMapView(){
        if (mapView != null) {
            mapView.initMapRx();
        }
    }

    private void createMapViewOfType(Context context) {
        MapConfig.MapSource type = MapConfig.getInstance().getMapSource();
        switch (type) {
            case YANDEX:
                mapView = new YandexMapView(context);
                break;
            case NONE:
                mapView = null;
                break;
            case CUSTOM:
                mapView = new CustomTilesGoogleMapView(context);
                break;
            case GOOGLE:
            // Both Google sources share one view class and differ only in the type passed to
            // setMapType below.
            case GOOGLE_SATELLITE:
                mapView = new GoogleMapView(context);
                break;
            case OSM:
                mapView = new OsmGoogleMapView(context);
                break;
            case DOUBLE_GIS:
                mapView = new DoubleGisGoogleMapView(context);
                break;
        }
        if (mapView != null) {
            mapView.setMapType(type);
        }
    }

}
