/*
 * Sets up a special-transport history map. The setup matches OrdersHistoryMap except for the
 * marker set: order-creation display type, geocoding disabled and the configured map centre as the
 * start.
 */
package ru.zenrenix.taxophone.view.view.mapmarkers;

import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.order.model.MarkersDisplayType;

public class TransportHistoryMap extends BaseMapScreen {
    @Override
    protected void configure(MapViewBase.MapListener listener) {
        if (mapView != null) {
            // This marker type is the one difference from the OrdersHistoryMap setup.
            mapView.setMarkersDisplayingType(MarkersDisplayType.SPECIAL_TRANSPORT_HISTORY);
            mapView.setListener(listener);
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
