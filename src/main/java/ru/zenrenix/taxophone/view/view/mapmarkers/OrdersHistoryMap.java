/*
 * Sets up a read-only map of past orders. It reuses the order-creation display type but draws
 * order-history markers, turns off every geocoding switch and starts at the configured map centre.
 */
package ru.zenrenix.taxophone.view.view.mapmarkers;

import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.order.model.MarkersDisplayType;

public class OrdersHistoryMap extends BaseMapScreen {
    @Override
    protected void configure(MapViewBase.MapListener listener) {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERS_HISTORY);
            mapView.setListener(listener);
            // Both geocoding sources are disabled here, and geocoding itself is disabled further
            // down.
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setDisplayType(MapViewBase.DisplayType.CREATE_ORDER);
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.setShouldUseGeocoding(false);
            mapView.setMapInitialPosition(MapConfig.getInstance().getMapCenter());
            mapView.markInitiated();
        }
    }
}
