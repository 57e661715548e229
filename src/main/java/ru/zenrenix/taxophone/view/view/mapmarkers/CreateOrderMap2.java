/*
 * Sets up the shared map view for creating a special-transport order and centres it on the first
 * address of the current bundle. getBundlePosition reads the bundle from SpecialTransportManager
 * when configure runs. It falls back to the inherited getInitialPosition from UpdateOrderMap
 * whenever no usable first address exists. Unlike the parent, configure sets a fixed marker mode
 * and the CREATE_ORDER display type, and it finishes by marking the view initiated.
 */
package ru.zenrenix.taxophone.view.view.mapmarkers;

import java.util.List;

import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.order.model.MarkersDisplayType;

public class CreateOrderMap2 extends UpdateOrderMap {

    /**
     * Returns the first bundle address's coordinates. A null bundle, a null or empty address list,
     * or a null first entry each fall back to getInitialPosition.
     */
    private MapGeoPosition getBundlePosition() {
        OrderBundle orderBundle = SpecialTransportManager.getInstance().getCurrentBundle();

        if (orderBundle == null) {
            return getInitialPosition();
        } else {
            List<AddressAfterCreating> addresses = orderBundle.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                AddressAfterCreating address = addresses.get(0);
                if (address == null) {
                    return getInitialPosition();
                } else {
                    // Only the first address is used, even when the bundle holds several.
                    MapGeoPosition position = new MapGeoPosition();
                    position.setLatitude(address.getLatitude());
                    position.setLongitude(address.getLongitude());

                    return position;
                }
            }
        }
        return getInitialPosition();
    }

    @Override
    protected void configure(MapViewBase.MapListener listener) {
        // With no map view nothing is configured, so markInitiated is never reached.
        if (mapView == null) return;
        mapView.setListener(listener);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setAddressTypeToSelectByMoving(AddressSelectionType.NONE);
        mapView.setMarkersDisplayingType(MarkersDisplayType.WORK_ADDRESS_WITH_ASSIGNED_TECH);
        // The position is computed now, so it reflects the bundle that is current at configure
        // time.
        mapView.setMapInitialPosition(getBundlePosition());
        mapView.setDisplayType(MapViewBase.DisplayType.CREATE_ORDER);

        // Runs after every setting above, so the view counts as initiated only once it is fully
        // configured. Unlike UpdateOrderMap.configure, this override does not enable geocoding.
        mapView.markInitiated();
    }
}
