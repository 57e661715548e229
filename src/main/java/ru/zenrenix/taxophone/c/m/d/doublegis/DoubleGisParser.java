/*
 * Turns a search reply into a list of CompanyAddress suggestions. parseItems first checks the meta
 * code through isOkResponse, then walks each entry of result.items. For each entry it collects
 * city and district from the administrative divisions and fills street, house, place and office
 * according to the item type. It takes coordinates from the geometry selection, the first station
 * platform or a branch point. Items without coordinates, and items that throw while being read,
 * are dropped; the rest are returned in reply order. The class has no fields, so one instance can
 * serve repeated calls.
 */
package ru.zenrenix.taxophone.c.m.d.doublegis;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.address.CompanyAddress;
import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.search.SearchSettings;
import ru.zenrenix.taxophone.search.SearchSourceProvider;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.utils.StringUtils;

class DoubleGisParser {
    /**
     * Replaces every non-breaking space (U+00A0) with an ordinary space; other whitespace is left
     * as it is.
     */
    private String normalizeSpaces(String txt) {
        txt = txt.replaceAll("\u00a0", " ");
        return txt;
    }

    /**
     * A reply counts as OK only when it has a result object and a meta object whose code is
     * exactly 200. The value is cast to JsonObject without a check, and a non-numeric code throws
     * from getAsInt.
     */
    private boolean isOkResponse(JsonElement value) {
        if (((JsonObject) value).getAsJsonObject("result") == null)
            return false;
        JsonObject meta = ((JsonObject) value).getAsJsonObject("meta");
        if (meta == null)
            return false;
        JsonElement jerror = meta.get("code");
        if (jerror == null)
            return false;

        int errorCodeDetail = jerror.getAsInt();
        return errorCodeDetail == 200;
    }

    /**
     * Null or empty gives UNKNOWN, branch gives COMPANY, the three station variants give STATION,
     * and any other text, such as building or street, gives ORDINAL. This match is case-sensitive,
     * unlike the equalsIgnoreCase checks in parseItems.
     */
    private CompanyAddress.PlaceKind parseType(String type) {
        if (type == null || type.equals(""))
            return CompanyAddress.PlaceKind.UNKNOWN;
        switch (type) {
            case "branch":
                return CompanyAddress.PlaceKind.COMPANY;
            case "station":
            case "station_platform":
            case "station_entrance":
                return CompanyAddress.PlaceKind.STATION;

            default:
                return CompanyAddress.PlaceKind.ORDINAL;
        }
    }

    /**
     * Returns a new list on each call, and that list is empty on null input or on a reply that
     * fails isOkResponse. These checks and the items lookup sit outside the per-item try, so only
     * errors raised while reading a single item are caught.
     */
    ArrayList<SuggestedAddress> parseItems(JsonElement data) {
        ArrayList<SuggestedAddress> points = new ArrayList<>();
        JsonObject jobj;
        JsonObject result;
        if (data == null || !isOkResponse(data))
            return points;

        result = ((JsonObject) data).getAsJsonObject("result");
        // Removes the ads member from the caller's own JSON object, so parsing changes the reply
        // that was passed in.
        result.remove("ads");
        JsonArray array = result.getAsJsonArray("items");
        for (JsonElement obj : array) {

            // Any exception while reading one item, such as a missing type or name, is logged and
            // that item is skipped; later items are still parsed.
            try {
                jobj = (JsonObject) obj;

                String city = null;
                String district = null;
                JsonArray adm_div = jobj.getAsJsonArray("adm_div");
                if (adm_div != null) {
                    // A later division overwrites an earlier one of the same kind. The last city
                    // or settlement in the array wins, and so does the last district or
                    // district_area.
                    for (JsonElement admObj : adm_div) {
                        JsonObject admObject = (JsonObject) admObj;
                        String admType = admObject.get("type").getAsString();
                        if (admType.equalsIgnoreCase("city") || admType.equalsIgnoreCase("settlement")) {
                            city = admObject.get("name").getAsString();
                            city = normalizeSpaces(city);
                        } else if (admType.equalsIgnoreCase("district") || admType.equalsIgnoreCase("district_area")) {
                            district = admObject.get("name").getAsString();
                            district = normalizeSpaces(district);
                        }
                    }
                }

                String type = jobj.get("type").getAsString();
                String place = null;
                String street = null;
                String house = null;
                String office = null;
                boolean isZone = false;
                // Buildings and branches take street and house only from the first address
                // component. A street_number component gives both, number gives the house alone,
                // and any other component type leaves both null.
                boolean isBuilding = type.equalsIgnoreCase("building");
                if (isBuilding || type.equalsIgnoreCase("branch")) {
                    JsonObject addressObject = jobj.getAsJsonObject("address");
                    if (addressObject != null) {
                        JsonArray components = addressObject.getAsJsonArray("components");
                        if (components != null && components.size() >= 1) {
                            JsonObject firstComponent = components.get(0).getAsJsonObject();
                            String firstComponentType = firstComponent.get("type").getAsString();
                            if (firstComponentType.equalsIgnoreCase("street_number")) {
                                street = firstComponent.get("street").getAsString();
                                house = firstComponent.get("number").getAsString();
                            } else if (firstComponentType.equalsIgnoreCase("number")) {
                                house = firstComponent.get("number").getAsString();
                            }
                        }
                    }

                    if (type.equalsIgnoreCase("branch")) {
                        // Prefers name over full_name; if neither is present, getAsString is
                        // called on null and throws, and the catch skips the item.
                        JsonElement place_elm = jobj.has("name") ? jobj.get("name") : jobj.get("full_name");
                        place = place_elm.getAsString();
                        office = city;
                    }


                } else if (type.equalsIgnoreCase("street")) {
                    JsonElement place_elm = jobj.has("name") ? jobj.get("name") : jobj.get("full_name");
                    street = place_elm.getAsString();
                } else if (jobj.has("subtype") && jobj.get("subtype").getAsString().equalsIgnoreCase("district")) {
                    JsonElement place_elm = jobj.has("name") ? jobj.get("name") : jobj.get("full_name");
                    place = place_elm.getAsString();
                    isZone = true;
                } else {
                    // This fallback uses an empty string when both names are missing, so place is
                    // never null here and the item will be typed POINT.
                    place = jobj.has("name") ? jobj.get("name").getAsString() :
                            jobj.has("full_name") ? jobj.get("full_name").getAsString() : "";
                    office = city;
                }

                // The region name from SearchSettings fills the city only when the divisions gave
                // neither city nor district and a place is set. Street-only and house-only items
                // keep a null city.
                if (city == null && district == null && place != null) {
                    city = SearchSettings.getTwoGisRegionName();
                }

                List<String> extraLines = new ArrayList<>();

                JsonElement geometryElm = jobj.get("geometry");
                JsonElement station_points;
                JsonArray station_points_arr;
                JsonObject station_point;
                JsonArray route_types;
                GeoPoint gp = null;
                JsonObject p = null;
                // Coordinates come from one source, chosen in this order: the geometry object if
                // present, else the first platform's geometry for station and station_platform,
                // else the point lat/lon for branch.
                if (geometryElm != null) {
                    p = geometryElm.getAsJsonObject();
                } else if (type.equalsIgnoreCase("station")
                        || type.equalsIgnoreCase("station_platform")) {
                    // Only the first platform is read. Each of its route_types is trimmed and
                    // passed through StringUtils.getGisTransportName to become an extra line, and
                    // empty codes or empty names are skipped.
                    station_points = jobj.get("platforms");
                    if (station_points != null) {
                        station_points_arr = station_points.getAsJsonArray();
                        if (station_points_arr != null && station_points_arr.size() >= 1) {
                            station_point = station_points_arr.get(0).getAsJsonObject();
                            if (station_point != null) {
                                p = station_point.get("geometry").getAsJsonObject();
                                route_types = station_point.get("route_types") == null ?
                                        null :
                                        station_point.get("route_types").getAsJsonArray();
                                if (route_types != null) {
                                    for (JsonElement r : route_types) {
                                        String lineNumber = r.getAsString();
                                        if (!TextUtils.isEmpty(lineNumber)) {
                                            lineNumber = lineNumber.trim();
                                            String name = StringUtils.getGisTransportName(lineNumber);
                                            if (!TextUtils.isEmpty(name))
                                                extraLines.add(name);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (type.equalsIgnoreCase("branch")) {
                    JsonElement p_elm = jobj.get("point");
                    // The branch point gives lat and lon as separate fields, whereas the selection
                    // string lists longitude first.
                    if (p_elm != null && p_elm instanceof JsonObject) {
                        JsonObject pobj = p_elm.getAsJsonObject();
                        if (pobj != null) {
                            double lat = pobj.get("lat").getAsDouble();
                            double lon = pobj.get("lon").getAsDouble();
                            gp = new GeoPoint(lat, lon);
                        }
                    }
                }

                if (p != null) {
                    // A parsed geometry point overrides any point taken from the branch lat/lon.
                    GeoPoint selected = parseSelection(p);
                    if (selected != null)
                        gp = selected;
                }
                // Items with no usable coordinate are dropped without logging.
                if (gp == null)
                    continue;
                // The type follows the first non-null field: place gives POINT, else house gives
                // HOUSE, else STREET. It is fixed here, before the building-name fallback below,
                // so a building known only by name keeps STREET even though place is set
                // afterwards. Such a building also misses the region-name city fallback.
                SuggestedAddress.AddressType atype = place != null ? SuggestedAddress.AddressType.POINT :
                        (house != null ? SuggestedAddress.AddressType.HOUSE : SuggestedAddress.AddressType.STREET);

                // A building with no street, house or place takes its name, or else its full_name,
                // as place; if neither is present the item is skipped by the catch.
                if (street == null && house == null && place == null){
                    if (type.equalsIgnoreCase("building")){
                        place = jobj.has("name")
                                ? jobj.get("name").getAsString()
                                : jobj.get("full_name").getAsString();
                    }
                }

                CompanyAddress ca = new CompanyAddress(street, house, city, place, district,
                        office, isZone, gp, atype, SearchSourceProvider.SourceType.DOUBLE_GIS, parseType(type));

                // Extra lines are attached only to station items whose first platform listed at
                // least one route type that maps to a name.
                if (!extraLines.isEmpty()) {
                    ca.setExtraLines(extraLines);
                }
                points.add(ca);
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }

        return points;
    }

    private GeoPoint parseSelection(JsonObject o) {
        // An empty or unmatched selection returns null, so the item counts as having no
        // coordinates.
        double lat = 0, lon = 0;
        boolean found = false;
        String coordinates;
        if (o != null) {
            // A geometry without a selection member throws here, and the caller's catch then skips
            // the whole item rather than only its coordinates.
            coordinates = o.get("selection").getAsString();
            if (coordinates != null && coordinates.length() > 0) {
                // The greedy group takes everything between POINT( and the last closing
                // parenthesis. Splitting on a single space gives longitude first, then latitude,
                // so POINT(37.6 55.7) yields lat 55.7 and lon 37.6. Extra tokens are ignored, and
                // a non-numeric token throws NumberFormatException to the caller's catch.
                Matcher m = Pattern.compile("POINT\\((.*)\\)").matcher(coordinates);
                if (m.find() && m.groupCount() > 0) {
                    String[] xy = m.group(1).split(" ");
                    if (xy.length > 1) {
                        lon = Double.parseDouble(xy[0]);
                        lat = Double.parseDouble(xy[1]);
                        found = true;
                    }
                }

            }
        }
        return found ? new GeoPoint(lat, lon) : null;
    }

}
