/*
 * Holds an address picked or typed before an order is created: title, district, entrance,
 * coordinates, a source tag, a number and an optional comment used as a name. Constructors copy
 * these from a history entry, a suggestion, any AddressBase or an AddressAfterCreating. The last
 * one rebuilds the title with formatForDirection(ARRIVAL) and recovers the entrance from the " *"
 * comment part. Entrance, source and district are transient, so Gson and Java serialization leave
 * them out and they are lost on a round trip.
 */
package ru.zenrenix.taxophone.address2;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.history.HistoryAddress;

public class AddressBeforeCreating extends AddressBase {

    @SerializedName("address")
    private String address;

    private transient String entrance;

    private transient String source;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    private transient String district;

    /**
     * Holds the rank of a suggestion or the remote id of a history entry, depending on the
     * constructor.
     */
    private Integer number;

    /**
     * Set together with comment by the history and suggestion constructors and by setName; the
     * other constructors leave it false.
     */
    private boolean commentPresent;

    private String comment;

    private long timestamp;

    public AddressBeforeCreating() {
    }

    /**
     * Fields map across by position rather than by name: the history subtitle becomes the
     * district, its city the entrance, its region the source and its street the comment.
     */
    public AddressBeforeCreating(HistoryAddress historyAddress) {
        this.address = historyAddress.getTitle();
        this.district = historyAddress.getSubtitle();
        this.entrance = historyAddress.getCity();
        this.latitude = historyAddress.getLatitude();
        this.longitude = historyAddress.getLongitude();
        this.source = historyAddress.getRegion();
        this.number = historyAddress.getRemoteId();
        this.commentPresent = !TextUtils.isEmpty(historyAddress.getStreet());
        this.comment = historyAddress.getStreet();
    }

    public AddressBeforeCreating(SuggestedAddress address, String source) {
        this.address = address.getTitle();
        this.district = address.getSubtitle();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.source = source;
        this.number = address.getRank();
        this.commentPresent = address.isFullAddress();
        this.comment = address.getAddressText();
    }

    /**
     * Copies only the title, coordinates and district; entrance, source, number and comment stay
     * unset, so getSource reports "search".
     */
    public AddressBeforeCreating(AddressBase base) {
        this.address = base.getTitle();
        this.latitude = base.getLatitude();
        this.longitude = base.getLongitude();

        this.district = base.getDistrict();
    }

    /**
     * The title is the ARRIVAL form, which leaves out the '*' suffix. The district is the matched
     * group name or "". The entrance is the comment part with the abbreviation text removed.
     */
    public AddressBeforeCreating(AddressAfterCreating addressAfter) {
        this.address = TextUtils.isEmpty(addressAfter.getFullAddress()) ? "" : addressAfter.formatForDirection(AddressAfterCreating.Direction.ARRIVAL, " ");
        this.district = addressAfter.findGroupName();
        this.entrance = stripEntranceAbbreviation(addressAfter.getCommentPart());
        this.latitude = addressAfter.getLatitude();
        this.longitude = addressAfter.getLongitude();
        this.source = "search";
    }

    /**
     * Reduces the entrance_abbreviation format to its fixed text by dropping ", " and "%s", then
     * removes that text from the input. The remainder is used as a regular expression, so any
     * regex characters in it keep their special meaning.
     */
    private String stripEntranceAbbreviation(String address) {
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        String entrance = TaxophoneApplication.instance().getString(R.string.entrance_abbreviation);

        entrance = entrance.replaceAll(", ", "").replaceAll("%s", "");

        address = address.replaceAll(entrance, "");
        return address;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean isValid() {
        return latitude != 0 || longitude != 0;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public String getDistrict() {
        return district;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Title and district are compared null-safely and coordinates with ==. Entrance, source,
     * number, comment and timestamp are ignored. Subclass instances such as CoordinatesAddress
     * also pass the instanceof check.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (this == o) result = true;
        else if (o == null) result = false;
        else if (o instanceof AddressBeforeCreating) {
            AddressBeforeCreating other = (AddressBeforeCreating) o;

            boolean sameTitle = other.getTitle() == null && this.address == null || other.getTitle() != null && other.getTitle().equals(this.address);
            boolean sameDistrict = other.getDistrict() == null && this.district == null || other.getDistrict() != null && other.getDistrict().equals(this.district);
            boolean sameLatitude = other.getLatitude() == this.latitude;
            boolean sameLongitude = other.getLongitude() == this.longitude;

            result = sameTitle && sameDistrict && sameLatitude && sameLongitude;
        }

        return result;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String getTitle() {
        return address;
    }

    public Integer getNumber() {
        return number;
    }

    public String getEntrance() {
        return entrance;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return comment;
    }

    /**
     * A null source defaults to "search".
     */
    public String getSource() {
        return source != null ? source : "search";
    }

    /**
     * True for a placeholder title (a fixed literal or the address_view_only_coordinates text,
     * ignoring case) with no district and at least one non-zero coordinate, as CoordinatesAddress
     * produces.
     */
    public boolean hasOnlyCoordinates() {
        String byCoordinatesTmLocText = TaxophoneApplication.instance().getResources().getString(R.string.address_view_only_coordinates);

        return address != null && (address.equals("По координатам") || address.equalsIgnoreCase(byCoordinatesTmLocText))
                && TextUtils.isEmpty(district) &&
                isValid();
    }

    /**
     * Empty means no title, district or entrance and both coordinates zero.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(address) && TextUtils.isEmpty(district) && TextUtils.isEmpty(entrance) && !isValid();
    }

    public boolean isTitleEmpty() {
        return TextUtils.isEmpty(address);
    }

    public boolean hasComment() {
        return commentPresent;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "AddressBeforeCreating = " + district + ", " + address + ", " + entrance;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The comment holds the name (a favourite's name comes from HistoryAddress.getStreet).
     */
    public void setName(String name) {
        this.comment = name;
        this.commentPresent = !TextUtils.isEmpty(name);
    }

    /**
     * An address filled in from the map pin (CoordinatesAddress) rather than picked by the user.
     */
    public boolean isAutoFilled() {
        return "map".equals(source);
    }
}
