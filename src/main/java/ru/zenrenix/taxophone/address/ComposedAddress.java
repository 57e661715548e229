/*
 * Suggested address whose title prefers the POI name over "street, house", and whose subtitle puts
 * the street before the city when a POI is shown.
 */
package ru.zenrenix.taxophone.address;

import ru.zenrenix.taxophone.search.SearchSourceProvider.SourceType;

public class ComposedAddress extends SuggestedAddress {

    public ComposedAddress(String street, String house, String city, String poi, GeoPoint location, AddressType type, SourceType source) {
        super(street, house, city, poi, location, type, source);
    }

    @Override
    public String getTitle() {
        // poi, house and street are dereferenced directly, so each must be non-null.
        if (!poi.isEmpty()) {
            return poi;
        } else {
            if (!house.isEmpty()) {
                return street + ", " + house;
            } else {
                return street;
            }
        }
    }

    @Override
    public String getSubtitle() {
        String addr = city;
        if (!poi.isEmpty() && !street.isEmpty()) {
            addr = !this.house.isEmpty() ? street + ", " + house : street;
            addr += ", " + city;
        }

        return addr;
    }
}
