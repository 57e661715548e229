/*
 * Holds the address parts of one suggestion, read from JSON once in the constructor, and builds
 * the text shown for it. The geo_point, is_from_map, geocoder_type and suggest_item_type keys must
 * be present, while street, house, city, poi and district become null when missing. getDisplayName
 * picks a format by geocoder type: LocalDB and TM use buildAddress or the city alone, the other
 * types combine city, street, house and poi, with 2GIS types also using the district. The
 * house_before_street and twogis_show_region settings change the order and suffix of the result.
 */
package ru.zenrenix.taxophone.suggest.model;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.suggest.SuggestLoader;

class SuggestInfo
{
    private String street;
    private String house;
    private String city;
    private String poi;
    private String district;
    private PlaceType placeType;
    private GeocoderType geocoderType;
    private GeoPoint geoPoint;
    private boolean fromMap;

    /**
     * A missing required key makes Gson return null, so the chained getAs call throws and
     * SuggestLoader logs and skips the whole item.
     */
    SuggestInfo(JsonObject jsonObject)
    {
        // the following parsed values are validated but not stored
        ItemType.fromIndex(jsonObject.get("suggest_item_type").getAsInt());
        street = SuggestLoader.optString("street", jsonObject);
        house = SuggestLoader.optString("house", jsonObject);
        city = SuggestLoader.optString("city", jsonObject);
        poi = SuggestLoader.optString("poi", jsonObject);
        SuggestLoader.optString("description", jsonObject);
        JsonObject geoPointObj = jsonObject.getAsJsonObject("geo_point");
        double latitude = geoPointObj.get("latitude").getAsDouble();
        double longitude = geoPointObj.get("longitude").getAsDouble();
        geoPoint = new GeoPoint(latitude, longitude);

        fromMap = jsonObject.get("is_from_map").getAsBoolean();
        district = SuggestLoader.optString("district", jsonObject);
        // Indexes map in declaration order, so 2 gives LocalDB and 8 gives Google; 9 or more gives
        // null.
        geocoderType = GeocoderType.fromIndex(jsonObject.get("geocoder_type").getAsInt());

        // placeType stays null when type_field is absent; getDisplayName then treats LocalDB and TM
        // suggestions as street or house.
        placeType = null;
        if (jsonObject.has("type_field"))
        {
            // 0 is Street, 1 POI, 2 House; 3 or more gives null, which getDisplayName treats like
            // street or house.
            placeType = PlaceType.fromIndex(jsonObject.get("type_field").getAsInt());
        }
        if (jsonObject.has("name_field"))
        {
            jsonObject.get("name_field").getAsString();
        }
        if (jsonObject.has("source_type_field"))
        {
            SourceType.fromValue(jsonObject.get("source_type_field").getAsString());
        }
        // A nested parent object is parsed with the same rules and then discarded, so a parent
        // missing a required key still makes this constructor throw.
        JsonObject parentFieldObj = jsonObject.getAsJsonObject("parent_field");
        if (parentFieldObj != null)
        {
            new SuggestInfo(parentFieldObj);
        }
    }

    private enum SourceType
    {
        YANDEX_TYPE("yandex"),
        LOCAL_DB_TYPE("local_db"),
        TM_TYPE("tm"),
        UNRECOGNIZED_TYPE("unrecognized"),
        TWOGIS_TYPE("2gis");

        private final String value;

        SourceType(String value)
        {
            this.value = value;
        }

        public static SourceType fromValue(String value)
        {
            // Matches against toString, which returns the lowercase value, so "2gis" finds
            // TWOGIS_TYPE while "TWOGIS_TYPE" or null falls through to UNRECOGNIZED_TYPE.
            for (SourceType sourceType : SourceType.values())
            {
                if (sourceType.toString().equals(value))
                {
                    return sourceType;
                }
            }
            return UNRECOGNIZED_TYPE;
        }

        @Override
        public String toString()
        {
            return value;
        }
    }

    private enum ItemType
    {
        GEO_INFO_TYPE,
        ADDRESS_ITEM_TYPE;

        static public ItemType fromIndex(int index)
        {
            // Index 0 is GEO_INFO_TYPE and 1 ADDRESS_ITEM_TYPE; from 2 up the result is null.
            if (index < ItemType.values().length)
                return ItemType.values()[index];
            else
                return null;
        }
    }

    private enum GeocoderType
    {
        Unknown,
        Yandex,
        LocalDB,
        TM,
        YandexSprav,
        DGisGeoSearch,
        DGisCompanySearch,
        DGisTransportSearch,
        Google;

        static public GeocoderType fromIndex(int index)
        {
            if (index < GeocoderType.values().length)
                return GeocoderType.values()[index];
            else
                return null;
        }
    }


    private enum PlaceType
    {
        Street,
        POI,
        House;

        static public PlaceType fromIndex(int index)
        {
            if (index < PlaceType.values().length)
                return PlaceType.values()[index];
            else
                return null;
        }
    }

    private String buildAddress()
    {
        // The setting flips the whole order, not just house and street: with city C, street S and
        // house H, false gives "C, S, H" and true gives "H, S, C"; with no house, "C, S" or "S,
        // C".
        boolean houseNumberBeforeStreetName = SettingsManager.getInstance().getBoolean("house_before_street");

        StringBuilder street_house = new StringBuilder();

        if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(city))
        {
            if (TextUtils.isEmpty(house))
            {
                if (!houseNumberBeforeStreetName)
                {
                    street_house.append(city).append(", ").append(street);
                }
                else
                {
                    street_house.append(street).append(", ").append(city);
                }
            }
            else
            {
                if (!houseNumberBeforeStreetName)
                {
                    street_house.append(city).append(", ").append(street).append(", ").append(house);
                }
                else
                {
                    street_house.append(house).append(", ").append(street).append(", ").append(city);
                }
            }
        }
        else if (!TextUtils.isEmpty(street) && TextUtils.isEmpty(city))
        {
            return street;
        }
        else if (!TextUtils.isEmpty(street))
        {
            return street;
        }
        else
        {
            // No street means the city alone, which may itself be null.
            return city;
        }
        return street_house.toString();
    }

    private String getCity()
    {
        return city;
    }

    String getDisplayName()
    {
        String result;

        // For LocalDB and TM the city field alone is shown unless the place is a POI; only then do
        // street, house and the house_before_street setting matter.
        if (geocoderType.equals(GeocoderType.LocalDB) || geocoderType.equals(GeocoderType.TM))
        {

            if (placeType == PlaceType.POI)
            {
                result = buildAddress();
            }
            else // street or house
            {
                result = getCity();
            }
        }
        else
        {
            boolean appendDistrict = false;

            if (geocoderType == GeocoderType.DGisGeoSearch ||
                    geocoderType == GeocoderType.DGisCompanySearch ||
                    geocoderType == GeocoderType.DGisTransportSearch)
            {
                appendDistrict = true;
            }

            // Street and house are shown only when city and poi are both present and differ
            // ignoring case; otherwise the result is just the city, even if a street exists.
            if (city != null && poi != null && !city.equalsIgnoreCase(poi))
            {
                if (!TextUtils.isEmpty(street))
                {
                    if (!TextUtils.isEmpty(house))
                    {
                        result = city + ", " + street + ", " + house;
                    }
                    else
                    {
                        result = city + ", " + street;
                    }
                }
                else
                {
                    result = city + ", " + poi;
                }
            }
            else
            {
                result = city;
            }

            // For 2GIS types with no city the district replaces the result.
            if (appendDistrict && district != null && city == null)
            {
                result = district;
            }

            boolean addAdditionalInfo = SettingsManager.getInstance().getBoolean("twogis_show_region");

            // Example: DGisGeoSearch, city C, poi P, no street, district D and the setting on
            // gives "C, P, D".
            if (appendDistrict && addAdditionalInfo && !TextUtils.isEmpty(district))
            {
                result += ", " + district;
            }
        }

        return result;
    }

    GeoPoint getGeoPoint()
    {
        return geoPoint;
    }

    public boolean isFromMap()
    {
        return fromMap;
    }
}
