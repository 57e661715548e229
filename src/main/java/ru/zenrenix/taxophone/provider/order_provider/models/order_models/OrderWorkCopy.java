package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address2.AddressBeforeCreating;

/**
 * Working copy of the route of an order being changed on the map: the departure, the addresses
 * after it and the index of the address picked by moving the map (-1 when the departure is
 * picked).
 */
public class OrderWorkCopy {
    private AddressBeforeCreating departureAddress;
    private final List<AddressBeforeCreating> addresses = new ArrayList<>();
    /**
     * -1 picks the departure; 0 and up index into addresses.
     */
    private int selectedAddressIndex = -1;

    public int getSelectedAddressIndex() {
        return selectedAddressIndex;
    }

    public AddressBeforeCreating getDepartureAddress() {
        return departureAddress;
    }

    public void setDepartureAddress(AddressBeforeCreating departureAddress) {
        this.departureAddress = departureAddress;
    }

    /**
     * Index 0 is the first address after the departure; an index past the end gives null.
     */
    public AddressBeforeCreating getAddress(int index) {
        // A slot padded by setAddress also gives null, the same as an index out of range.
        return index >= 0 && index < addresses.size() ? addresses.get(index) : null;
    }

    /**
     * A gap before the index is padded with empty slots.
     */
    public void setAddress(AddressBeforeCreating address, int index) {
        // Pads with nulls so set never runs past the end: setting index 3 on an empty list leaves
        // slots 0..2 null. A negative index makes set throw.
        while (addresses.size() <= index) {
            addresses.add(null);
        }
        addresses.set(index, address);
    }
}
