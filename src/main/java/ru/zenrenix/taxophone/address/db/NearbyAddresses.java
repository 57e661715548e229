/*
 * Finds houses and points of interest inside a rectangle built around a coordinate. findNearby
 * gets bounds for the given radius from BoundsFactory and turns four bound values into string
 * parameters. It then runs a house query and a POI query with those same parameters through
 * AddressDatabase, converts each cursor, and returns houses followed by POIs in one list. Both
 * parse methods read coordinates as text and parse them.
 */
package ru.zenrenix.taxophone.address.db;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.PlainAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress.AddressType;
import ru.zenrenix.taxophone.search.SearchSourceProvider.SourceType;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.utils.geo.Bounds;
import ru.zenrenix.taxophone.utils.geo.BoundsFactory;

/**
 * Запросы к локальному справочнику для поиска ближайших к заданным
 * геокоординатам точек
 *
 */
public class NearbyAddresses
{   
    /**
     * Преобразовать курсор в массив адресов SuggestedAddress
     * @param cursor Курсор с домами
     */
    private static ArrayList<SuggestedAddress> parseHouses(Cursor cursor)
    {
        ArrayList<SuggestedAddress> result = new ArrayList<SuggestedAddress>();
        
        // Reads every remaining row. Columns are found by the aliases defined in the house query
        // below, so those aliases and this lookup must change together.
        while (cursor.moveToNext())
        {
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

            // Coordinates arrive as text, so a value that is not a decimal number throws and
            // aborts findNearby.
            double doubleLatitude = Double.parseDouble(latitude);
            double doubleLongitude = Double.parseDouble(longitude);

            GeoPoint point = new GeoPoint(doubleLatitude, doubleLongitude);

            // Each row becomes a HOUSE item with an empty POI name and its parsed coordinate.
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
            // POI coordinates are read as text and parsed, the same way as houses, so a value that
            // is not numeric fails the same way.
            String latitude = cursor.getString(latitudeIndex);
            String longitude = cursor.getString(longitudeIndex);

            double doubleLatitude = Double.parseDouble(latitude);
            double doubleLongitude = Double.parseDouble(longitude);

            GeoPoint point = new GeoPoint(doubleLatitude, doubleLongitude);
            // POI items have empty street and house fields and carry the POI name in the fourth
            // slot.
            result.add(new PlainAddress("", "", cityName,  poiName, point,  AddressType.POINT, SourceType.LOCAL));         
        }
        
        return result;
    }

    /**
     * Найти все дома и пои в границах, построенных вокруг заданной
     * географической точки по заданному радиусу
     */
    public static ArrayList<SuggestedAddress> findNearby(GeoPoint point, double radius, Context context)
    {
        // The rectangle comes entirely from BoundsFactory, so how the radius is measured is
        // decided there.
        Bounds bounds = BoundsFactory.createBounds(point, radius);
        
        // One argument array is bound to both queries. Its four values fill the placeholders in
        // the order they appear in each WHERE clause.
        String[] args = new String[4];            
        args[0] = String.valueOf(bounds.getMinX());
        args[1] = String.valueOf(bounds.getMaxX());
        args[2] = String.valueOf(bounds.getMaxY());
        args[3] = String.valueOf(bounds.getMinY());

        String sql = "SELECT h.name AS house_name, s.name AS street_name, " +
                     "c.name AS city_name, h.latitude AS latitude, " +
                     "h.longitude AS longitude FROM houses h " +
                     "INNER JOIN streets s ON h.street_id=s.id " +
                     "INNER JOIN cities c ON s.city_id=c.id " +
                     "WHERE h.latitude > ? AND h.latitude < ? AND " +
                     "h.longitude > ? AND h.longitude < ?";

        Cursor c = AddressDatabase.getInstance(context).query(sql, args);
        ArrayList<SuggestedAddress> houses = parseHouses(c);
        // The house cursor is closed before the variable is reused for the POI query. Without
        // this, the first cursor would be left open.
        c.close();
        
        Logger.getInstance().debugWithTag(NearbyAddresses.class, 
            "локальный справочник", 
            "по координатам [" + point.getLatitude() + ", " + point.getLongitude() + 
            "] найдено " + houses.size() + " домов");
        
        sql = "SELECT p.name AS poi_name, c.name AS city_name, " +
                     "p.latitude AS latitude, " +
                     "p.longitude AS longitude FROM poi p " +
                     "INNER JOIN cities c ON p.city_id=c.id " +
                     "WHERE p.latitude > ? AND p.latitude < ? AND " +
                     "p.longitude > ? AND p.longitude < ?";

        c = AddressDatabase.getInstance(context).query(sql, args);
        ArrayList<SuggestedAddress> pois = parsePois(c);
        c.close();
        
        Logger.getInstance().debugWithTag(NearbyAddresses.class, 
            "локальный справочник", 
            "по координатам [" + point.getLatitude() + ", " + point.getLongitude() + 
            "] найдено " + pois.size() + " поинтов");        
         
        // POIs are appended into the house list itself, which is then returned, so houses always
        // come first.
        houses.addAll(pois);
        
        return houses;
    }
}
