/*
 * Base suggestion entry holding street, house, city, POI, coordinates, type and source. It is
 * built from parsed fields, a bare title, a pre-order address or a history record, and each
 * constructor fills a different subset, leaving the rest null, zero or UNKNOWN. Subclasses
 * override getTitle and getSubtitle, which getFullAddress joins.
 */
package ru.zenrenix.taxophone.address;

import android.text.TextUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.search.SearchSourceProvider.SourceType;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.utils.Locatable;
import ru.zenrenix.taxophone.utils.TitledItem;

public class SuggestedAddress implements TitledItem, Locatable {
    public enum AddressType {
        UNKNOWN, HOUSE, STREET, POINT
    }

    protected String street = null;
    protected String house = null;
    protected String city = null;
    protected String poi = null;
    protected AddressType type = AddressType.UNKNOWN;
    /**
     * Read only by the base getTitle, getSubtitle and toString; subclasses build their own text.
     */
    private String title = "";
    private SourceType source = SourceType.UNKNOWN;
    private String addressText;
    private String description;
    private boolean fullAddress;
    /**
     * Filled only from a history record's remote id, null otherwise.
     */
    private Integer rank;
    private double longitude = 0;
    private double latitude = 0;
    private boolean pinned;
    private String subtitle;
    private String entrance;
    private boolean fromRecent;
    /**
     * Separate from the protected street, house and city fields; no method here reads or fills it.
     */
    public AddressFields details = new AddressFields();

    public SuggestedAddress(String street, String house, String city, String poi, GeoPoint location, AddressType type, SourceType source) {
        this.street = street;
        this.house = house;
        this.city = city;
        this.poi = poi;
        // A null location leaves both coordinates at 0, so isValid returns false.
        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }
        this.type = type;
        this.source = source;
    }

    public SuggestedAddress(String title) {
        this.title = title;
        this.type = AddressType.UNKNOWN;
        this.source = SourceType.UNKNOWN;
    }

    public SuggestedAddress(AddressBeforeCreating address) {
        // A null address keeps every default: empty title, UNKNOWN type and source, zero
        // coordinates.
        if (address == null) return;

        title = (address.getTitle() != null) ? address.getTitle() : "";
        subtitle = address.getDistrict();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        entrance = address.getEntrance();
    }

    public SuggestedAddress(HistoryAddress address) {
        if (address == null) return;
        title = address.getTitle();
        subtitle = address.getSubtitle();
        longitude = address.getLongitude();
        latitude = address.getLatitude();
        rank = address.getRemoteId();
        // History entries keep the street in addressText and the city in description, while the
        // street, house and city fields stay null.
        fullAddress = !TextUtils.isEmpty(address.getStreet());
        addressText = address.getStreet();
        description = address.getCity();
        entrance = address.getEntrance();
        fromRecent = true;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean isValid() {
        // Only (0, 0) counts as missing, so a point with one zero coordinate is valid.
        return latitude != 0 || longitude != 0;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public AddressType getType() {
        return type;
    }

    public String getCity() {
        return city;
    }

    public String getPrimaryLine() {
        // A POINT uses its POI name and falls back to the street when the POI is null or empty.
        if (type != AddressType.POINT) return street;
        if (poi != null && !poi.isEmpty()) return poi;
        return street;
    }

    public Integer getRank() {
        return rank;
    }

    public static class AddressFields {
        public String street;
        public String house;
        public String label;
        public String subtitle;
        public String city;
        public String[] poiNames;
        public String[] poiTypes;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public SourceType getSource() {
        return source;
    }

    public String getHouse() {
        return house;
    }

    public String getAddressText() {
        return addressText;
    }

    public String getStreet() {
        return street;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean hasOnlyCoordinates() {
        // True only for a title matching the coordinates label, an empty subtitle, and coordinates
        // not both zero.
        String title = TaxophoneApplication.instance().getResources().getString(R.string.address_view_only_coordinates);
        // Accepts both the fixed Russian label and the localized resource label
        return (this.title.equals("По координатам") || this.title.equalsIgnoreCase(title)) && TextUtils.isEmpty(subtitle) && isValid();
    }

    public boolean isFullAddress() {
        return fullAddress;
    }

    public String getEntrance() {
        return entrance;
    }

    /**
     * True for an entry made from the user's address history.
     */
    public boolean isFromRecent() {
        return fromRecent;
    }

    /**
     * A location is an entry with coordinates.
     */
    public boolean isLocation() {
        return isValid();
    }

    /**
     * Title and subtitle joined with ", ", as the address reads in full.
     */
    public String getFullAddress() {
        // Uses the overridden getters, e.g. a CompanyAddress gives "Cafe, Kazan, Baumana, 10"; an
        // empty subtitle drops the comma.
        String title = getTitle() != null ? getTitle() : "";
        return TextUtils.isEmpty(getSubtitle()) ? title : title + ", " + getSubtitle();
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isStreetType() {
        // A null type from the field-based constructor yields false.
        return getType() != null && getType().equals(AddressType.STREET);
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    @Override
    public String toString() {
        return "SuggestedAddress{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", street='" + street + '\'' +
                ", house='" + house + '\'' +
                ", city='" + city + '\'' +
                ", poi='" + poi + '\'' +
                '}';
    }
}
