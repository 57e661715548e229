/*
 * Sets up the favourite-address map: departure is selected by moving the map, correction and
 * geocoding are on, and the map is visible from the start at the configured map centre.
 */
package ru.zenrenix.taxophone.view.view.mapmarkers;

import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;

public class FavoriteAddressMap extends BaseMapScreen {
    @Override
    protected void configure(MapViewBase.MapListener listener) {
        if (mapView == null) {
            return;
        }
        mapView.setListener(listener);
        mapView.setDisplayType(MapViewBase.DisplayType.FAVORITE_ADDRESS);
        mapView.setAddressTypeToSelectByMoving(AddressSelectionType.DEPARTURE);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(true);
        mapView.setMapVisible(true);
        mapView.setMapInitialPosition(MapConfig.getInstance().getMapCenter());
        // The view is marked initiated only after visibility and the starting position are set.
        mapView.markInitiated();
    }
}
