/*
 * Suggested address that shows a given label as its title and picks its subtitle from the city or
 * a given subtitle string, depending on the address type.
 */
package ru.zenrenix.taxophone.address;

import android.text.TextUtils;

import ru.zenrenix.taxophone.search.SearchSourceProvider.SourceType;

public class NamedAddress extends SuggestedAddress {

    private String placeName;
    private String detail;

    public NamedAddress(String street, String house, String city, String poi, String label, String subtitle, GeoPoint location, AddressType type, SourceType source) {
        super(street, house, city, poi, location, type, source);
        placeName = label;
        detail = subtitle;
    }

    @Override
    public String getTitle() {
        return placeName;
    }

    @Override
    public String getSubtitle() {
        String addr;
        // For HOUSE and STREET, or with no detail, the city wins and detail is the fallback,
        // giving "" when both are empty. Other types show detail as is.
        if (type == AddressType.HOUSE || type == AddressType.STREET || TextUtils.isEmpty(detail)) {
            if (!TextUtils.isEmpty(city)) {
                addr = city;
            } else if (!TextUtils.isEmpty(detail)) {
                addr = detail;
            } else {
                addr = "";
            }
        } else {
            addr = detail;
        }

        return addr;
    }
}
