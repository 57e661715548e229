/*
 * Turns geocoder JSON responses into SuggestedAddress lists. parseFirstResult and parseAllResults
 * walk response.GeoObjectCollection.featureMember and hand each entry to parseGeoObject.
 * parseGeoObject reads the Point, the kind and the AddressDetails tree into a NamedAddress:
 * Country, then an optional AdministrativeArea, an optional SubAdministrativeArea, Locality,
 * DependentLocality, Thoroughfare and Premise. The helper getters return a default when a key is
 * absent, so optional parts of the tree become null or empty strings instead of exceptions. A
 * runtime error inside the AddressDetails walk is logged and gives a name-only address; other
 * errors reach the two entry points, which log them and return whatever was collected.
 */
package ru.zenrenix.taxophone.geo.yandex;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.NamedAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.search.SearchSourceProvider;
import ru.zenrenix.taxophone.logging2.Logger;

class GeoObjectParser {

    /**
     * Expects a featureMember entry that wraps a GeoObject. Failures before the AddressDetails try
     * block, such as a missing GeoObject, metaDataProperty or kind, or a malformed Point,
     * propagate to the caller. Inside the block, any RuntimeException is logged and the result
     * keeps only the object name as the address line, with null house and city, while street keeps
     * any value already found.
     */
    private NamedAddress parseGeoObject(JsonElement response) throws JsonParseException {

        // Геообъектом может быть: точка, улица ...
        JsonObject geoObject = response.getAsJsonObject().getAsJsonObject("GeoObject");

        // Point
        GeoPoint coordinates = parsePoint(geoObject);

        // Declared outside the try block so that the catch path can still pass it to NamedAddress.
        String street = null;

        // metadata
        String metadata = getStringOrDefault(geoObject, "description", null);

        // GeocoderMetaData holds both the kind and the AddressDetails tree; if it is missing, the
        // exception is thrown before the try block and is not caught in this method.
        JsonObject meta = geoObject.getAsJsonObject("metaDataProperty").getAsJsonObject("GeocoderMetaData");

        // kind
        SuggestedAddress.AddressType kind = parseKind(meta.get("kind").getAsString());

        String addressLine;
        String city;
        String house;

        // AddressDetails
        try {
            // Country is the root of the administrative hierarchy, and its AddressLine is the
            // fallback text for the address.
            JsonObject countryObject = meta.getAsJsonObject("AddressDetails").getAsJsonObject("Country");

            addressLine = countryObject.get("AddressLine").getAsString();

            // AdministrativeArea может и не быть, тогда надо сразу взять Locality
            JsonElement locality;
            String area;
            String subAreaName;
            JsonObject subAdministrativeArea;

            JsonObject administrativeArea = countryObject.getAsJsonObject("AdministrativeArea");

            // Accepts three shapes: Country>Locality, Country>AdministrativeArea>Locality and
            // Country>AdministrativeArea>SubAdministrativeArea>Locality; area holds the
            // administrative area name until the kind switch below may overwrite it.
            if (administrativeArea == null) {
                locality = countryObject.get("Locality");
                area = "";
                subAreaName = "";
                subAdministrativeArea = null;
            } else {

                area = administrativeArea.get("AdministrativeAreaName").getAsString();

                subAdministrativeArea = administrativeArea.getAsJsonObject("SubAdministrativeArea");

                if (subAdministrativeArea == null) {
                    locality = administrativeArea.get("Locality");
                    subAreaName = "";
                } else {
                    locality = subAdministrativeArea.get("Locality");
                    subAreaName = subAdministrativeArea.get("SubAdministrativeAreaName").getAsString();
                }
            }

            // instanceof is also false for a missing or JSON-null Locality, so a region-level
            // object returns here. For example, SubAdministrativeAreaName "X" becomes both the
            // address line and the full address, with no street, house or city. Unlike the final
            // return, this one keeps the coordinates even for the STREET kind.
            if (!(locality instanceof JsonObject)) {
                // Без Locality используем то, что нам дали
                String name = subAdministrativeArea != null && !TextUtils.isEmpty(subAreaName) ? subAreaName : addressLine;
                return new NamedAddress(null, null, null, name, name, metadata, coordinates, kind,
                        SearchSourceProvider.SourceType.YANDEX);
            }

            JsonObject localityObject = (JsonObject) locality;

            JsonObject dependentLocality = localityObject.getAsJsonObject("DependentLocality");
            // A missing LocalityName gives "", so the emptiness checks below treat it like a blank
            // name.
            String cityName = getStringOrEmpty(localityObject, "LocalityName");
            String areaCandidate = null;

            // DependentLocalityName is kept as a street fallback for the STREET and HOUSE kinds; a
            // DependentLocality without a name makes getAsString throw, which the catch block
            // handles.
            if (dependentLocality != null) {
                areaCandidate = dependentLocality.get("DependentLocalityName").getAsString();
            }

            // Для точки и улицы при пустом LocalityName берём название подрайона, если оно есть
            switch (kind)
            {
                // When the locality name is empty and there is no subarea name, area keeps
                // AdministrativeAreaName, or "" when there is no AdministrativeArea. Every other
                // kind takes the locality name even when it is empty.
                case POINT:
                case STREET:
                    if (TextUtils.isEmpty(cityName)) {
                        if (!TextUtils.isEmpty(subAreaName)) {
                            area = subAreaName;
                        }
                        break;
                    }
                    area = cityName;
                    break;
                default:
                    area = cityName;
                    break;
            }

            // Thoroughfare
            street = getNestedString(localityObject, new String[] {"Thoroughfare", "ThoroughfareName"});
            // Thoroughfare can sit under Locality or under DependentLocality, and Locality wins
            // when both have one; getNestedString returns null for a null dependentLocality, so no
            // separate check is needed.
            if (street == null) {
                street = getNestedString(dependentLocality, new String[]{"Thoroughfare", "ThoroughfareName"});
            }

            // Thoroughfare > Premise
            house = getNestedString(localityObject, new String[]{"Thoroughfare", "Premise", "PremiseNumber"});
            // Same Locality-first order for the premise number.
            if (house == null) {
                house = getNestedString(dependentLocality, new String[]{"Thoroughfare", "Premise", "PremiseNumber"});
            }

            // A non-empty object name replaces the Country AddressLine as the shown line; for
            // example, AddressLine "Country, City, Street, 5" with name "Street, 5" gives
            // addressLine "Street, 5".
            String placeName = geoObject.get("name").getAsString();
            if (!TextUtils.isEmpty(placeName)) {
                addressLine = placeName;
            }

            switch (kind)
            {
                // если это улица
                case STREET:
                    // A street with no Thoroughfare falls back to DependentLocalityName, then to
                    // the object name.
                    if (street == null) {
                        street = areaCandidate != null ? areaCandidate : placeName;
                    }
                    break;

                // если это дом
                case HOUSE:
                    // For a house, street falls back to DependentLocalityName and then to the
                    // object name. house falls back to a Premise directly under DependentLocality
                    // and then to "", so this path never leaves it null.
                    if (street == null) {
                        street = areaCandidate;
                    }

                    if (house == null) {
                        house = getNestedString(dependentLocality, new String[]{"Premise", "PremiseNumber"});
                    }

                    // Если не удалось получить улицу, то берём ту что есть
                    street = street != null ? street : placeName;
                    house = house != null ? house : "";
                    break;

                default:
                    break;
            }

            // On the success path city is never null; only the catch block sets it to null.
            city = !TextUtils.isEmpty(area) ? area : "";

        } catch (RuntimeException e) {
            // Fallback when any part of the AddressDetails walk is missing or has the wrong type.
            Logger.getInstance().logException(e);
            addressLine = geoObject.get("name").getAsString();
            house = null;
            city = null;
        }

        // Null when the GeoObject has no name.
        String fullAddress = getStringOrDefault(geoObject, "name", null);
        // STREET results are returned without coordinates; other kinds keep the parsed Point,
        // which may itself be null.
        GeoPoint addressCoordinates = kind == SuggestedAddress.AddressType.STREET ? null : coordinates;
        return new NamedAddress(street, house, city, addressLine, fullAddress, metadata, addressCoordinates, kind,
                SearchSourceProvider.SourceType.YANDEX);
    }

    /**
     * Maps geocoder kind strings onto three address types: only "street" and "route" become
     * STREET, only "house" becomes HOUSE, and every other listed or unknown kind becomes POINT.
     */
    private SuggestedAddress.AddressType parseKind(String kind) {

        SuggestedAddress.AddressType type;

        switch (kind)
        {
            case "vegetation":
            case "airport":
            case "cemetery":
            case "bridge":
            case "railway":
            case "metro":
            case "other":
            case "poi":
            case "area":
            case "locality":
            case "hydro":
            case "district":
            case "province":
            case "country":
            case "km":
                type = SuggestedAddress.AddressType.POINT;
                break;

            case "street":
            case "route":
                type = SuggestedAddress.AddressType.STREET;
                break;

            case "house":
                type = SuggestedAddress.AddressType.HOUSE;
                break;

            default:
                type = SuggestedAddress.AddressType.POINT;
        }

        return type;
    }

    /**
     * Point.pos is "longitude latitude" separated by one space, so index 1 is the latitude and
     * index 0 the longitude; "37.62 55.75" gives GeoPoint(55.75, 37.62). Returns null when there
     * is no Point, and a malformed pos throws.
     */
    private GeoPoint parsePoint(JsonObject geoObject) {

        GeoPoint coordinates = null;

        if (!geoObject.has("Point")) {
            return null;
        }

        String delimeter = " ";
        String pos = geoObject.getAsJsonObject("Point").get("pos").getAsString();
        String[] strCoor = pos.split(delimeter);

        double latPoint = Double.parseDouble(strCoor[1]);
        double longPoint = Double.parseDouble(strCoor[0]);
        coordinates = new GeoPoint(latPoint, longPoint);

        return coordinates;
    }

    private String getStringOrEmpty(JsonObject obj, String key) {
        return getStringOrDefault(obj, key, "");
    }

    /**
     * A missing key gives defaultValue; a key that is present but not a primitive makes
     * getAsString throw.
     */
    private String getStringOrDefault(JsonObject obj, String key, String defaultValue) {
        return obj.has(key) ? obj.get(key).getAsString() : defaultValue;
    }

    /**
     * Treats every path element but the last as a nested object and reads the last one as a
     * string; {Thoroughfare, Premise, PremiseNumber} reads
     * json.Thoroughfare.Premise.PremiseNumber. Returns null for a null json, an empty path or any
     * missing step; a step that exists but is not an object throws ClassCastException.
     */
    private String getNestedString(JsonObject json, String[] path) {

        JsonObject currentNode = json;
        String key;

        if (json == null || path.length < 1) {
            return null;
        }

        if (path.length == 1) {
            key = path[0];
        } else {

            if (!currentNode.has(path[0])) {
                return null;
            }

            currentNode = currentNode.getAsJsonObject(path[0]);

            for (int i = 1; i < (path.length - 1); ++i) {

                if (!currentNode.has(path[i])) {
                    return null;
                }

                currentNode = currentNode.getAsJsonObject(path[i]);
            }

            key = path[path.length - 1];
        }

        return getStringOrDefault(currentNode, key, null);
    }

    /**
     * Returns an empty list for a null response and otherwise parses only featureMember[0]; an
     * empty featureMember makes get(0) throw, which is logged and leaves the list empty.
     */
    ArrayList<SuggestedAddress> parseFirstResult(JsonElement response) {

        ArrayList<SuggestedAddress> addresses = new ArrayList<>();

        if (response == null) {
            return addresses;
        }

        try {
            JsonObject responseRoot = response.getAsJsonObject();
            JsonObject featureCollection = responseRoot.getAsJsonObject("response").getAsJsonObject("GeoObjectCollection");
            JsonArray jsonArray = featureCollection.getAsJsonArray("featureMember");
            JsonElement firstItem = jsonArray.get(0);
            SuggestedAddress address = parseGeoObject(firstItem);
            addresses.add(address);
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }

        return addresses;
    }

    /**
     * Parses the featureMember entries in order. The first entry that throws stops the loop, so
     * the list holds only the addresses parsed before it.
     */
    ArrayList<SuggestedAddress> parseAllResults(JsonElement response) {

        ArrayList<SuggestedAddress> addresses = new ArrayList<>();

        if (response == null) {
            return addresses;
        }

        try {
            JsonObject responseRoot = response.getAsJsonObject();
            JsonObject featureCollection = responseRoot.getAsJsonObject("response").getAsJsonObject("GeoObjectCollection");
            JsonArray jsonArray = featureCollection.getAsJsonArray("featureMember");

            for (JsonElement item : jsonArray) {
                SuggestedAddress address = parseGeoObject(item);
                addresses.add(address);
            }
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }

        return addresses;
    }
}
