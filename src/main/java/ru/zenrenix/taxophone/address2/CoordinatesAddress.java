/*
 * Builds an address from a map position alone: the title is the address_view_only_coordinates
 * placeholder, district is null and source is "map". So isAutoFilled is true, and
 * hasOnlyCoordinates holds once a coordinate is non-zero.
 */
package ru.zenrenix.taxophone.address2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

public class CoordinatesAddress extends AddressBeforeCreating {

    public CoordinatesAddress(MapGeoPosition geoPosition) {
        setAddress(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
        setDistrict(null);
        setLatitude(geoPosition.getLatitude());
        setLongitude(geoPosition.getLongitude());
        setSource("map");
    }
}
