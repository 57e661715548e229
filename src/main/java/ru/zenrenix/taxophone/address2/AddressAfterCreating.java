/*
 * Holds an address as it is kept after an order is created: one text string plus latitude and
 * longitude, serialized by Gson under "address", "lat" and "lon". The text is built from an
 * AddressBeforeCreating as the street, an optional " /district/" and a house part, with extra
 * parts joined by " *"; getFullAddress turns " *" into ", " for display. formatForDirection takes
 * the street part, finds a matching group name through findGroupName and isSameName, cuts that
 * group out of the street and, for departures, re-attaches the text after "*". getCommentPart,
 * getStreet and removeNote read or cut the same suffix, so all of them rely on " *" as the
 * separator.
 */
package ru.zenrenix.taxophone.address2;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

public class AddressAfterCreating extends AddressBase implements Serializable {
    /**
     * Stored form: parts after the street are joined with " *" (see toStarSeparated), which
     * getStreet, getCommentPart and formatForDirection split on.
     */
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("lat")
    @Expose
    private double latitude;
    @SerializedName("lon")
    @Expose
    private double longitude;

    public AddressAfterCreating() {
        address = "";
    }

    public AddressAfterCreating(AddressAfterCreating source) {
        address = source.address;
        latitude = source.latitude;
        longitude = source.longitude;
    }

    /**
     * A null source gives an empty address and zero coordinates, which isValid reports as invalid.
     */
    public AddressAfterCreating(AddressBeforeCreating source) {
        address = buildAddress(source);
        if (source != null) {
            longitude = source.getLongitude();
        }
        if (source != null) {
            latitude = source.getLatitude();
        }
    }

    /**
     * Either of two tests is enough. First, when the trimmed lengths match, whitespace, '.', ',',
     * '/' and '-' are stripped and the rest is compared ignoring case, so "Main St. 5" and "main
     * st, 5" both reduce to "MainSt5" up to case. Second, the first string with ',', '(', ')' and
     * '/' removed is split on whitespace, and each token is compared, ignoring case, with the
     * whole second string, so "Lenina 5 (Center)" matches "Center". A second string containing
     * whitespace can only match through the first test.
     */
    public static boolean isSameName(String firstAddress, String secondAddress) {
        if (firstAddress != null && secondAddress != null && firstAddress.trim().length() == secondAddress.trim().length()) {
            String normalizedFirst = firstAddress.replaceAll("[\\s.,/-]", "");
            String normalizedSecond = secondAddress.replaceAll("[\\s.,/-]", "");
            if (!normalizedFirst.equals("") && !normalizedSecond.equals("") && normalizedFirst.equalsIgnoreCase(normalizedSecond)) {
                return true;
            }
        }
        if (!TextUtils.isEmpty(firstAddress) && !TextUtils.isEmpty(secondAddress) && firstAddress != null) {
            String normalizedAddress = firstAddress.replaceAll("[,()/]", "");
            StringTokenizer tokenizer = new StringTokenizer(normalizedAddress);
            while (tokenizer.hasMoreElements()) {
                if (tokenizer.nextToken().trim().equalsIgnoreCase(secondAddress)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: title "Lenina St, 12 b" with district "Center" gives "Lenina St /Center/, 12 b",
     * then the entrance part. The regex needs whitespace right before the digits of the house
     * group, so "Lenina12" goes to the else branch, which keeps the whole trimmed title and
     * appends the district. The entrance is appended in both branches.
     */
    private String buildAddress(AddressBeforeCreating addressBeforeCreating) {
        if (addressBeforeCreating == null || TextUtils.isEmpty(addressBeforeCreating.getTitle())) {
            return "";
        }
        // Splits the title into the street part and the part starting with the house number
        Pattern compile = Pattern.compile("^(.+?)(?<=\\s)(\\d+.*)$");
        Matcher matcher = compile.matcher(addressBeforeCreating.getTitle());
        StringBuilder builder = new StringBuilder();
        if (matcher.find() && matcher.group(1) != null && matcher.group(2) != null) {
            String street = matcher.group(1).replaceAll(",", "").trim();
            String house = matcher.group(2).trim();
            builder.append(street);
            builder.append(buildDistrictPart(addressBeforeCreating));
            if (!TextUtils.isEmpty(house)) {
                builder.append(", ");
                builder.append(house);
            }
        } else {
            if (TextUtils.isEmpty(addressBeforeCreating.getTitle())) {
                return "";
            }
            if (addressBeforeCreating.getTitle() != null) {
                builder.append(addressBeforeCreating.getTitle().trim());
            }
            builder.append(buildDistrictPart(addressBeforeCreating));
        }
        builder.append(buildEntrance(addressBeforeCreating));
        return builder.toString();
    }

    /**
     * Drops any character outside \p{Alnum}, whitespace and . , / -, collapses runs of whitespace,
     * removes spaces before ',' and '.', and joins " - " into "-". Used only on the group branch
     * of formatForDirection.
     */
    private String normalizeAddress(String addressBeforeCreating) {
        if (TextUtils.isEmpty(addressBeforeCreating)) {
            return "";
        }
        return addressBeforeCreating.replaceAll("[^\\p{Alnum}\\s.,/-]", "").replaceAll("\\s{2,}", " ").replaceAll("\\s+,", ",").replaceAll("\\s+\\.", ".").replaceAll("\\s+-\\s+", "-");
    }

    /**
     * True when text without '(' is followed by one parenthesized part with no nested brackets and
     * then at least one more character: "Lenina (Center) 5" matches, "Lenina (Center)" does not.
     */
    private static boolean hasParentheses(String addressBeforeCreating) {
        Pattern p = Pattern.compile("[^(]+\\([^()]+?\\).+", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(addressBeforeCreating);
        return m.matches();
    }

    /**
     * True when the first two '/' have non-empty text before and between them, as in "Lenina
     * /Center/, 5" produced by buildDistrictPart.
     */
    private static boolean isSlashSeparated(String addressBeforeCreating) {
        Pattern p = Pattern.compile("^[^/]+/[^/]+?/.*", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(addressBeforeCreating);
        return m.matches();
    }

    /**
     * Turns the stored " *" separator into ", " and collapses doubled spaces, giving the display
     * form.
     */
    private String normalizeSeparators(String str) {
        return str.replace(" *", ", ").replaceAll("\\s{2,}", " ").trim();
    }

    /**
     * Inverse of normalizeSeparators for text built here: every ", " becomes " *".
     */
    private String toStarSeparated(String str) {
        return str.replace(", ", " *");
    }

    /**
     * The position of the first '*' is taken from the raw address and used to cut the display
     * form, so everything from the comment or entrance onward is dropped.
     */
    private String getStreet() {
        int index = address.indexOf("*");
        if (index == -1) {
            return getFullAddress();
        } else {
            return getFullAddress().substring(0, index).trim();
        }
    }

    /**
     * Formats the entrance_abbreviation resource with the entrance and turns its ", " into " *",
     * so the entrance becomes part of the '*' suffix.
     */
    private String buildEntrance(AddressBeforeCreating source) {
        if (!TextUtils.isEmpty(source.getEntrance())) {
            String formatString = TaxophoneApplication.instance().getString(R.string.entrance_abbreviation, source.getEntrance());
            return toStarSeparated(formatString);
        } else {
            return "";
        }
    }

    /**
     * The slashes are what isSlashSeparated and formatForDirection later detect and strip.
     */
    private String buildDistrictPart(AddressBeforeCreating source) {
        if (!TextUtils.isEmpty(source.getDistrict())) {
            return " /" + source.getDistrict() + "/";
        } else {
            return "";
        }
    }

    /**
     * Empty or one-character input gives "". Otherwise one trailing character is removed when the
     * trimmed text ends with ',', e.g. "Lenina 5," becomes "Lenina 5".
     */
    private String trimTrailingComma(String address) {
        String result;
        if (TextUtils.isEmpty(address) || address.length() == 1) {
            result = "";
        } else {
            if (address.trim().endsWith(",")) {
                result = address.substring(0, address.length() - 1).trim();
            } else {
                result = address;
            }
        }
        return result;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    /**
     * (0, 0) counts as unset; either coordinate being non-zero makes the point valid.
     */
    @Override
    public boolean isValid() {
        return latitude != 0 || longitude != 0;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    /**
     * No district field is kept here, so this always returns null; a district may only survive
     * inside the text as "/district/".
     */
    @Override
    public String getDistrict() {
        return null;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Coordinates are compared exactly only when all four values are non-zero; otherwise the raw
     * address text is compared, including any " *" suffix.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (this == o)
            result = true;
        else {
            if (o != null && AddressAfterCreating.class == o.getClass()) {
                AddressAfterCreating other = (AddressAfterCreating) o;

                // Coordinates are compared only when both addresses have them set
                if (this.latitude != 0 && this.longitude != 0 && other.latitude != 0 && other.longitude != 0) {
                    result = Double.compare(other.latitude, this.latitude) == 0 && Double.compare(other.longitude, this.longitude) == 0;
                } else {
                    result = this.address.equals(other.address);
                }
            }
        }

        return result;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String getTitle() {
        return getFullAddress();
    }

    public String getFullAddress() {
        return normalizeSeparators(address);
    }

    /**
     * Scans the groups from VtmGroupManager in order and returns the first name that isSameName
     * accepts, or "" when the address is empty or nothing matches.
     */
    public String findGroupName() {
        String address = getFullAddress();

        if (TextUtils.isEmpty(address)) {
            return "";
        }

        String availableGroupAddress = "";
        for (VtmGeoObject group : VtmGroupManager.getInstance().getAvailableItems(true)) {
            String geoObjectName = group.getName();
            if (isSameName(address, geoObjectName)) {
                availableGroupAddress = geoObjectName;
                break;
            }
        }

        return availableGroupAddress;
    }

    /**
     * For DEPARTURE, the part from the first '*' (after removing a trailing " * (note)") is kept
     * as extra info; ARRIVAL never keeps it, so comment is then unused. comment must be non-null
     * whenever extra info is appended. Without a group the street gets comment and extra info
     * appended; with one, the group is cut from the street first and the result goes through
     * trimTrailingComma and normalizeAddress.
     */
    public String formatForDirection(Direction direction, String comment) {
        String tmAddress = getStreet();
        String additionalInfo = "";
        String addressWithoutAbbreviation = address.replaceAll("(\\s?\\*\\s\\([^)]+\\))$", "");
        if (!TextUtils.isEmpty(addressWithoutAbbreviation) && direction == Direction.DEPARTURE && addressWithoutAbbreviation.contains("*")) {
            int index = addressWithoutAbbreviation.indexOf("*");
            if (index != -1) {
                additionalInfo = addressWithoutAbbreviation.substring(index).trim();
            }
        }

        if (TextUtils.isEmpty(tmAddress)) {
            return TaxophoneApplication.instance().getString(R.string.orders_activity_empty_address);
        }

        String groupName = findGroupName();
        String result;

        if (TextUtils.isEmpty(groupName)) {
            if (!TextUtils.isEmpty(additionalInfo)) {
                // If the street already ends with the comment text, only the comment's surrounding
                // whitespace is added and the '*' is dropped from the extra info, so the comment
                // is not repeated.
                if (!tmAddress.endsWith(comment.trim())) {
                    tmAddress += comment;
                } else {
                    additionalInfo = additionalInfo.replace("*", "");
                    tmAddress += comment.replace(comment.trim(), "");
                }
                result = tmAddress + additionalInfo;
            } else {
                result = tmAddress;
            }
        } else {
            // Strip the group name from the street part
            if (hasParentheses(tmAddress)) {
                // A parenthesized group such as "(Center)" is removed wherever it appears.
                tmAddress = tmAddress.replaceAll("\\([^()]+\\)", "").trim();
            } else if (isSlashSeparated(tmAddress)) {
                // The "/district/" part is removed, together with a following comma if there is
                // one.
                tmAddress = tmAddress.replaceAll("/[^/]+/,?", "").trim();
            } else {
                if (tmAddress.contains(groupName)) {
                    // Group inside the street: keep the text before it. Group at the start: with
                    // at most one comma nothing is left, otherwise keep the text between the first
                    // and last commas, e.g. "Center, Lenina, 5" gives "Lenina".
                    int street_index = tmAddress.indexOf(groupName);
                    if (street_index != 0) {
                        tmAddress = tmAddress.substring(0, street_index).trim();
                    } else {
                        if (tmAddress.lastIndexOf(",") == tmAddress.indexOf(",")) {
                            tmAddress = "";
                        } else {
                            int start = tmAddress.indexOf(",") + 1;
                            int end = tmAddress.lastIndexOf(",");
                            tmAddress = tmAddress.substring(start, end).trim();
                        }
                    }
                } else {
                    // No recognizable group part, so the street is dropped and only the extra
                    // info, if any, remains.
                    tmAddress = "";
                }
            }

            result = tmAddress;

            if (!TextUtils.isEmpty(additionalInfo)) {
                // Unlike the no-group branch, the '*' stays in the extra info here even when the
                // comment is already at the end.
                if (!tmAddress.endsWith(comment.trim())) {
                    tmAddress += comment;
                } else
                    tmAddress += comment.replace(comment.trim(), "");

                result = tmAddress + additionalInfo;
            }

            result = normalizeAddress(trimTrailingComma(result));
        }

        return result;
    }

    /**
     * Returns the text after the first " *", or after a bare '*' if there is no " *", and "" when
     * there is no '*'; "Lenina 5 *entr. 2" gives "entr. 2". AddressBeforeCreating uses it to
     * recover the entrance.
     */
    String getCommentPart() {
        String result = "";

        if (address.contains(" *")) {
            result = address.substring(address.indexOf(" *") + 2);
        } else if (address.contains("*")) {
            result = address.substring(address.indexOf("*") + 1);
        }

        return result;
    }

    @Override
    public String toString() {
        return "AddressAfterCreating{" +
                "tmAddress='" + address + '\'' +
                ", lat=" + latitude +
                ", lon=" + longitude +
                '}';
    }

    /**
     * True only when both coordinates are zero and the title is empty.
     */
    public boolean isEmpty() {
        return latitude == 0 && longitude == 0 && (getTitle() == null || getTitle().isEmpty());
    }

    /**
     * True when both coordinates are non-zero or the title is non-empty, so one zero coordinate
     * with no title is neither empty nor has content.
     */
    public boolean hasContent() {
        return latitude != 0 && longitude != 0 || getTitle() != null && !getTitle().isEmpty();
    }

    // Removes a trailing " * (note)" suffix from the address
    public void removeNote() {
        // The note must consist of letters and spaces only: "Lenina 5 * (Home)" loses its suffix,
        // but " * (entr. 2)" stays because of the digit and dot.
        address = address.trim();
        Pattern pattern = Pattern.compile("^" + ".*" + "\\s\\*\\s\\([\\p{L}\\s]+\\)" + "$", Pattern.UNICODE_CASE);
        if (pattern.matcher(address).matches()) {
            address = address.replaceAll("\\s\\*\\s\\([\\p{L}\\s]+\\)", "");
        }
    }

    /**
     * DEPARTURE keeps the '*' suffix in formatForDirection; ARRIVAL drops it.
     */
    public enum Direction {
        DEPARTURE, ARRIVAL
    }
}
