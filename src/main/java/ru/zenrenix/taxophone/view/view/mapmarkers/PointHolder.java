package ru.zenrenix.taxophone.view.view.mapmarkers;

import ru.zenrenix.taxophone.address2.AddressBeforeCreating;

/**
 * Pairs an address with its index; the index is handed unchanged to MapCrewMarker when a point
 * marker is built.
 */
public class PointHolder {
    public AddressBeforeCreating point;
    int index;

    public PointHolder(AddressBeforeCreating point, int index) {
        this.point = point;
        this.index = index;
    }

}
