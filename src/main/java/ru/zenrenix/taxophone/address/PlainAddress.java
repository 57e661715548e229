/*
 * Suggested address whose title is picked by address type from the street, house and POI fields,
 * and whose subtitle is the city.
 */
package ru.zenrenix.taxophone.address;

import android.text.TextUtils;

import ru.zenrenix.taxophone.search.SearchSourceProvider.SourceType;

public class PlainAddress extends SuggestedAddress {

    public PlainAddress(String street, String house, String city, String poi, GeoPoint location, AddressType type, SourceType source) {
        super(street, house, city, poi, location, type, source);
    }

    @Override
    public String getTitle() {
        // HOUSE gives "street, house", or the street alone when the house is empty. UNKNOWN, and a
        // HOUSE with no street, give "".
        switch (type) {
            case STREET:
                return street;
            case POINT:
                return poi;
            case HOUSE:
                if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(house)) {
                    return street + ", " + house;
                }

                if (!TextUtils.isEmpty(street) && TextUtils.isEmpty(house)) {
                    return street;
                }

                return "";
            default:
                return "";
        }
    }

    @Override
    public String getSubtitle() {
        return city;
    }
}
