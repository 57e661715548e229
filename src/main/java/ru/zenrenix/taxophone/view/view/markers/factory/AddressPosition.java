/*
 * Pairs an address not yet created with its index; MarkerFactory passes both into the address
 * marker.
 */
package ru.zenrenix.taxophone.view.view.markers.factory;

import ru.zenrenix.taxophone.address2.AddressBeforeCreating;

public class AddressPosition {
    public AddressBeforeCreating address;
    int index;

    public AddressPosition(AddressBeforeCreating address, int index) {
        this.address = address;
        this.index = index;
    }

}
