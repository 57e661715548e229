/*
 * Latitude and longitude pair taken from a suggestion's geo_point object; with no setters, both
 * values are fixed once constructed.
 */
package ru.zenrenix.taxophone.suggest.model;

public class GeoPoint
{
    private double latitude;
    private double longitude;

    public GeoPoint(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }
}
