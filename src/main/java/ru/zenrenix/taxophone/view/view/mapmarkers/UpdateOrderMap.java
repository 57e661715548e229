/*
 * Configures the shared map view for an order that already exists. The order's state from
 * OrderManager picks the marker mode. getInitialPosition picks where the map opens, working down a
 * fixed order of fallbacks. configure wires the listener, turns on coordinate correction and
 * geocoding, and disables selecting an address by moving the map. mapView comes from
 * BaseMapScreen. getInitialPosition is package-visible because CreateOrderMap2 reuses it as its
 * fallback position.
 */
package ru.zenrenix.taxophone.view.view.mapmarkers;

import java.util.List;

import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.order.model.MarkersDisplayType;

public class UpdateOrderMap extends BaseMapScreen {

    @Override
    protected void configure(MapViewBase.MapListener listener) {
        // The whole setup is skipped when no map view is attached.
        if (mapView != null) {
            mapView.setListener(listener);
            mapView.setDisplayType(MapViewBase.DisplayType.UPDATE_ORDER);
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.setAddressTypeToSelectByMoving(AddressSelectionType.NONE);
            mapView.setMarkersDisplayingType(getMarkersDisplayingType());
            mapView.setMapInitialPosition(getInitialPosition());

            mapView.setShouldUseGeocoding(true);
        }
    }

    /**
     * The marker mode follows the current order's state. "waiting_confirm" shows the departure
     * address with available crews, and "new" shows the ripple animation. Any other state, a null
     * or empty state, or no order at all also yields DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS. For
     * example, an order in state "new" returns RIPPLE_ANIMATION.
     */
    protected MarkersDisplayType getMarkersDisplayingType(){
        Order order = OrderManager.getInstance().getOrder();
        if (order != null)
            if (order.getState() != null && !order.getState().isEmpty()) {
                if ("waiting_confirm".equals(order.getState())) {
                    return MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
                } else if ("new".equals(order.getState())) {
                    return MarkersDisplayType.RIPPLE_ANIMATION;
                }
            }

        return MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
    }

    /**
     * Tries sources in a fixed priority order. First the departure address with a location, then
     * the order's crew with a location, then the order's first option with a location, and last
     * the default coordinates from MapConfig. Every branch assigns a position, so the result is
     * never null.
     */
    MapGeoPosition getInitialPosition() {
        AddressBeforeCreating departureAddress = OrderManager.getInstance().getDepartureAddress();
        Order order = OrderManager.getInstance().getOrder();

        MapGeoPosition position = null;
        // The departure address wins even when the order already has a located crew.
        if (departureAddress != null && departureAddress.hasLocation()) {
            position = new MapGeoPosition(departureAddress);
        } else if (order != null && order.getCrew() != null && order.getCrew().hasLocation()) {
            Crew crew = order.getCrew();

            if (crew == null) {
                List<Crew> crewList = CrewCache.getInstance().getCrewsFiltered();
                if (crewList != null && crewList.size() > 0 && crewList.get(0).hasLocation()) {
                    position = new MapGeoPosition(crewList.get(0));
                } else if (departureAddress != null && departureAddress.hasLocation()) {
                    position = new MapGeoPosition(departureAddress);
                }
            } else {
                // MapGeoPosition(Crew) prefers the newest point of the crew's track over the
                // crew's own coordinates.
                position = new MapGeoPosition(crew);
            }
        } else if (order != null && order.getFirstOption() != null && order.getFirstOption().hasLocation()) {
            position = new MapGeoPosition(order.getFirstOption());
        } else {
            // Last resort: the configured default map coordinates, used when neither the address,
            // the crew nor the first option has a location.
            MapConfig mapConfig = MapConfig.getInstance();
            double latitude = mapConfig.getLatitude();
            double longitude = mapConfig.getLongitude();
            position = new MapGeoPosition(latitude, longitude);
        }
        return position;
    }
}
