/*
 * Suggested address for a company or POI search result, adding an area, a detail string, a compact
 * flag and a place kind to the base fields. getTitle and getSubtitle build their text lazily and
 * cache it. The subtitle also reads the global region setting from SearchSettings and optional
 * extra lines, which only count if set before the first getSubtitle call.
 */
package ru.zenrenix.taxophone.address;

import android.text.TextUtils;

import java.util.List;

import ru.zenrenix.taxophone.search.SearchSettings;
import ru.zenrenix.taxophone.search.SearchSourceProvider.SourceType;

public class CompanyAddress extends SuggestedAddress {

    public enum PlaceKind {
        ORDINAL, COMPANY, STATION, UNKNOWN
    }

    private final String area;
    private final String detail;
    private final boolean compact;
    private final PlaceKind kind;
    /**
     * Fallback subtitle lines, used only when the POI differs from the city, compact is off and
     * the street is empty.
     */
    private List<String> extraLines;
    /**
     * A null or empty cached value counts as not yet computed.
     */
    private String cachedTitle;
    private String cachedSubtitle;

    public CompanyAddress(String street, String house, String city, String poi,
                          String area, String detail, boolean compact,
                          GeoPoint location, AddressType type, SourceType source, PlaceKind kind) {
        super(street, house, city, poi, location, type, source);
        this.area = area;
        this.detail = detail;
        this.compact = compact;
        this.kind = kind;
    }

    // Adds street and house to the city unless the city equals the POI name or compact mode is on
    private String formatSubtitle(String street, String house, String org, String city, String region, boolean compact) {
        String addr = city;
        // Both org and city must be non-null, e.g. city "Kazan", org "Cafe", street "Baumana",
        // house "10" gives "Kazan, Baumana, 10".
        if (org != null && addr != null && !addr.equalsIgnoreCase(org) && !compact) {
            if (!TextUtils.isEmpty(street)) {
                if (!TextUtils.isEmpty(house)) {
                    addr = String.format("%1$s, %2$s, %3$s", addr, street, house);
                } else {
                    addr = String.format("%1$s, %2$s", addr, street);
                }
            } else if (extraLines != null && !extraLines.isEmpty()) {
                // Returns early, so joined extra lines never get the region appended.
                return TextUtils.join(", ", extraLines);
            }
        }

        // With both city and region null the method returns null.
        if (region != null && addr == null) {
            addr = region;
        }

        // With the setting on, region "Tatarstan" turns "Kazan, Baumana, 10" into "Kazan, Baumana,
        // 10, Tatarstan".
        if (SearchSettings.isTwoGisShowRegion() && !TextUtils.isEmpty(region)) {
            addr = String.format("%1$s, %2$s", addr, region);
        }

        return addr;
    }

    private String formatTitle(String street, String house, String poi, String detail) {
        String addr;

        // A POI title gains " , street house" only when street, house and detail are all non-empty
        // and the kind is not COMPANY, e.g. "Cafe, Baumana 10".
        if (!TextUtils.isEmpty(poi)) {
            if (TextUtils.isEmpty(street) || TextUtils.isEmpty(house) || TextUtils.isEmpty(detail)) {
                if (!TextUtils.isEmpty(detail)) {
                    addr = poi;
                } else {
                    addr = poi;
                }
            } else {
                if (kind == PlaceKind.COMPANY) {
                    addr = poi;
                } else {
                    addr = String.format("%1$s, %2$s %3$s", poi, street, house);
                }
            }
        } else {
            // Without a POI, an empty house with empty detail still gets the comma, giving
            // "Baumana, ".
            if (TextUtils.isEmpty(detail) && house == null) {
                addr = street;
            } else if (TextUtils.isEmpty(detail)) {
                addr = String.format("%1$s, %2$s", street, house);
            } else if (TextUtils.isEmpty(house)) {
                addr = street;
            } else {
                addr = String.format("%1$s, %2$s", street, house);
            }
        }

        return addr;
    }

    @Override
    public String getTitle() {
        if (cachedTitle == null || cachedTitle.equals("")) {
            cachedTitle = formatTitle(street, house, poi, detail);
        }

        return cachedTitle;
    }

    @Override
    public String getSubtitle() {
        if (cachedSubtitle == null || cachedSubtitle.equals("")) {
            // The area is passed as the region, and poi is the name compared with the city.
            cachedSubtitle = formatSubtitle(street, house, poi, city, area, compact);
        }

        return cachedSubtitle;
    }

    public PlaceKind getKind() {
        return kind;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || CompanyAddress.class != obj.getClass()) return false;

        CompanyAddress other = (CompanyAddress) obj;
        // Two distinct objects with any null among area, city, street, house or POI are never
        // equal; detail, compact and kind are not compared.
        return type == other.type
                && area != null && other.area != null && area.equals(other.area)
                && city != null && other.city != null && city.equals(other.city)
                && street != null && other.street != null && street.equals(other.street)
                && house != null && other.house != null && house.equals(other.house)
                && poi != null && other.poi != null && poi.equals(other.poi)
                && getLatitude() == other.getLatitude()
                && getLongitude() == other.getLongitude();
    }

    /**
     * The subtitle cache is not reset here, so a non-empty cached subtitle stays as it is.
     */
    public void setExtraLines(List<String> extraLines) {
        this.extraLines = extraLines;
    }
}
