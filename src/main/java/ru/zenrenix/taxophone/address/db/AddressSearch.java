/*
 * Turns queries against the local address book into lists of SuggestedAddress items, each tagged
 * as a local-source result. searchAll runs three queries built from one HeuristicAddress: houses
 * joined with their street and city, points of interest joined with their city, and streets joined
 * with their city. Each query's WHERE text comes from WhereClauses, and each cursor is converted
 * by the matching parse method. The results are joined with houses first, then POIs, then streets.
 * searchHouses runs only the house query, with bound parameters for an explicit city, street and
 * house. Every query goes through the single shared AddressDatabase instance and its one
 * connection.
 */
package ru.zenrenix.taxophone.address.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crew.map.CrewMapState;
import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.HeuristicAddress;
import ru.zenrenix.taxophone.address.PlainAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress.AddressType;
import ru.zenrenix.taxophone.search.SearchSourceProvider.SourceType;
import ru.zenrenix.taxophone.logging2.Logger;

public class AddressSearch
{   
    /**
     * Преобразовать курсор в массив адресов SuggestedAddress
     * @param cursor Курсор с домами
     */
    private static ArrayList<SuggestedAddress> parseHouses(Cursor cursor)
    {
        // Reads from the cursor's current position to its end, so a fresh cursor yields every row
        // and an empty one yields an empty list.
        ArrayList<SuggestedAddress> result = new ArrayList<SuggestedAddress>();
        
        while (cursor.moveToNext())
        {
            // Columns are found by the aliases house_name, street_name, city_name, latitude and
            // longitude, which both house queries in this class define; renaming an alias in the
            // SQL breaks this lookup.
            int houseNameIndex = cursor.getColumnIndex("house_name");
            int streetNameIndex = cursor.getColumnIndex("street_name");
            int cityNameIndex = cursor.getColumnIndex("city_name");
            int latitudeIndex = cursor.getColumnIndex("latitude");
            int longitudeIndex = cursor.getColumnIndex("longitude");
          
            String houseName = cursor.getString(houseNameIndex);
            String streetName = cursor.getString(streetNameIndex);
            String cityName = cursor.getString(cityNameIndex);
            String latitude = cursor.getString(latitudeIndex);
            String longitude = cursor.getString(longitudeIndex);

            // The coordinates are read as text and then parsed, so a stored value that is not a
            // decimal number throws here and aborts the whole search.
            double doubleLatitude = Double.parseDouble(latitude);
	        double doubleLongitude = Double.parseDouble(longitude);

            GeoPoint point = new GeoPoint(doubleLatitude, doubleLongitude);
            
            // A house item carries its street, house and city, an empty POI name, its coordinate
            // and the HOUSE type.
            result.add(new PlainAddress(streetName, houseName, cityName, "", point, AddressType.HOUSE, SourceType.LOCAL));         
        }
        
        return result;
    }
    
    /**
     * Преобразовать курсор в массив адресов SuggestedAddress
     * @param cursor Курсор с ПОИ
     */
    private static ArrayList<SuggestedAddress> parsePois(Cursor cursor)
    {
        ArrayList<SuggestedAddress> result = new ArrayList<SuggestedAddress>();
        
        while (cursor.moveToNext())
        {
            int poiNameIndex = cursor.getColumnIndex("poi_name");
            int cityNameIndex = cursor.getColumnIndex("city_name");
            int latitudeIndex = cursor.getColumnIndex("latitude");
            int longitudeIndex = cursor.getColumnIndex("longitude");
          
            String poiName = cursor.getString(poiNameIndex);
            String cityName = cursor.getString(cityNameIndex);
            // Unlike parseHouses, POI coordinates are read directly as doubles, so no text parsing
            // happens here.
            double latitude = cursor.getDouble(latitudeIndex);
            double longitude = cursor.getDouble(longitudeIndex);

            GeoPoint point = new GeoPoint(latitude, longitude);
            // A POI item has empty street and house fields, carries its name in the fourth slot,
            // and has the POINT type.
            result.add(new PlainAddress("", "", cityName,  poiName, point, AddressType.POINT, SourceType.LOCAL));         
        }
        
        return result;
    }
    
    /**
     * Преобразовать курсор в массив адресов SuggestedAddress
     * @param cursor Курсор с улицами
     */
    private static ArrayList<SuggestedAddress> parseStreets(Cursor cursor)
    {
        ArrayList<SuggestedAddress> result = new ArrayList<SuggestedAddress>();
        
        while (cursor.moveToNext())
        {
            int streetNameIndex = cursor.getColumnIndex("street_name");
            int cityNameIndex = cursor.getColumnIndex("city_name");
          
            String streetName = cursor.getString(streetNameIndex);
            String cityName = cursor.getString(cityNameIndex);
            
            // Street rows have no coordinate, so STREET items carry a null point, and consumers of
            // these items must allow for that.
            result.add(new PlainAddress(streetName, "",
                cityName,  "", null, AddressType.STREET, SourceType.LOCAL));         
        }
        
        return result;
    }

    /**
     * На основе HeuristicAddress создает список подходящих домов, пои, улиц.
     * @param adrs адрес с компонентами для поиска
     */
    public static ArrayList<SuggestedAddress> searchAll(HeuristicAddress adrs)
    {
        final ArrayList<SuggestedAddress> result = new ArrayList<SuggestedAddress>();
        ArrayList<SuggestedAddress> houses = null, pois = null, streets = null;
        final Context context = TaxophoneApplication.instance();

        // The WHERE text is appended directly after the last join, so WhereClauses must return a
        // fragment that starts with WHERE.
        String sql = "SELECT h.name AS house_name, s.name AS street_name, " +
                     "c.name AS city_name, h.latitude AS latitude, " +
                     "h.longitude AS longitude FROM houses h " +
                     "INNER JOIN streets s ON h.street_id=s.id " +
                     "INNER JOIN cities c ON s.city_id=c.id " + WhereClauses.houseWhere(adrs);
        // All three queries run before any cursor is read, and each later call reuses the
        // connection that the first one opened.
        Cursor c = AddressDatabase.getInstance(context).query(sql, null);

        Cursor c2 = AddressDatabase.getInstance(context)
                    .query("SELECT p.name AS poi_name, c.name AS city_name, p.latitude AS latitude, " +
                           "p.longitude AS longitude FROM poi p " +
                           "INNER JOIN cities c ON p.city_id=c.id " + WhereClauses.poiWhere(adrs), null);
        
        Cursor c3 = AddressDatabase.getInstance(context)
                    .query("SELECT s.name AS street_name, " +
                    		"c.name AS city_name FROM streets s " +
                    		"INNER JOIN cities c ON s.city_id=c.id " +
                    		WhereClauses.streetWhere(adrs), null);

        // A null cursor leaves its list null, which both skips its log line and keeps it out of
        // the result. Otherwise the cursor is registered with CrewMapState only while it is being
        // parsed, then closed and removed again.
        if (c != null)
        {
            CrewMapState.getInstance().addCursor(c);
            houses = parseHouses(c);
            if (!c.isClosed())
                c.close();
            CrewMapState.getInstance().removeCursor(c);
        }

        if (c2 != null)
        {
            CrewMapState.getInstance().addCursor(c2);
            pois = parsePois(c2);
            if (!c2.isClosed())
                c2.close();
            CrewMapState.getInstance().removeCursor(c2);
        }

        if (c3 != null)
        {
            CrewMapState.getInstance().addCursor(c3);
            streets = parseStreets(c3);
            if (!c3.isClosed())
                c3.close();
            CrewMapState.getInstance().removeCursor(c3);
        }

        if (houses != null)
        {
            // Log entries are tagged with NearbyAddresses.class, not this class, and only show the
            // counts of the lists that were built.
            Logger.getInstance().debugWithTag(NearbyAddresses.class,
            	"локальный справочник",
            	"по запросу [house=" + adrs.getHouse() +
            	", street=" + adrs.getStreet() + ", city=" + adrs.getCity() +
            	"] найдено " + houses.size() + " домов");
        }

        if (pois != null)
        {
            Logger.getInstance().debugWithTag(NearbyAddresses.class,
            	"локальный справочник",
            	"по запросу [house=" + adrs.getHouse() +
            	", street=" + adrs.getStreet() + ", city=" + adrs.getCity() +
            	"] найдено " + pois.size() + " поинтов");
        }

        if (streets != null)
        {
            Logger.getInstance().debugWithTag(NearbyAddresses.class,
            	"локальный справочник",
            	"по запросу [house=" + adrs.getHouse() +
            	", street=" + adrs.getStreet() + ", city=" + adrs.getCity() +
            	"] найдено " + streets.size() + " улиц");
        }

        // The merge order fixes the order of the result: all houses first, then POIs, then
        // streets. For example, 2 houses, 1 POI and 3 streets give a list of 6 items in that
        // order.
        if ((houses != null) && (!houses.isEmpty()))
            result.addAll(houses);

        if ((pois != null) && (!pois.isEmpty()))
        	result.addAll(pois);

        if ((streets != null) && (!streets.isEmpty()))
        	result.addAll(streets);

        return result;
    }

    /**
     * Найти все дома в указанном городе в указанной улице.
     *
     * Результат - список точек на улице с указанием адреса этих точек.
     */
    public static ArrayList<SuggestedAddress> searchHouses(String city, String street, String house)
    {
        Context context = TaxophoneApplication.instance();

        // City and house are matched with LIKE, but the street must equal the given name exactly.
        String sql = "SELECT h.name AS house_name, s.name AS street_name, " +
                     "c.name AS city_name, h.latitude AS latitude, " +
                     "h.longitude AS longitude FROM houses h " +
                     "INNER JOIN streets s ON h.street_id=s.id " +
                     "INNER JOIN cities c ON s.city_id=c.id " +
                     "WHERE c.name LIKE ? AND s.name=? AND h.name LIKE ?";

        // A null city or street becomes the pattern "%", and a non-null house becomes a prefix
        // pattern. For example, house "12" becomes "12%", which matches "12", "12А" and "120".
        // City text gets no wildcard, so it matches exactly unless the caller includes one.
        String firstArg = (city == null) ? "%" : city;
        String secondArg = (street == null) ? "%" : street;
        String thirdArg = (house == null) ? "%" : house + "%";

        String args[] = new String[]{firstArg, secondArg, thirdArg};

        // There is no null check on the cursor here, unlike in searchAll, and the cursor is not
        // registered with CrewMapState.
        Cursor c = AddressDatabase.getInstance(context).query(sql, args);
        ArrayList<SuggestedAddress> result = parseHouses(c);
        if (!c.isClosed())
            c.close();

        // Null or empty arguments are logged as blanks rather than as "null".
        Logger.getInstance().debugWithTag(NearbyAddresses.class,
        	"локальный справочник",
        	"по запросу [house=" + ((TextUtils.isEmpty(house)) ? "" : house) +
        	", street=" + ((TextUtils.isEmpty(street)) ? "" : street) +
    		", city=" + ((TextUtils.isEmpty(city)) ? "" : city) + "]" +
    		" найдено " + result.size() + " домов");

        return result;
    }
}
