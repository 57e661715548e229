/*
 * Latitude/longitude pair, built from raw values or from a map position whose id is kept as the
 * time, and convertible to the utils.geo GeoPoint type.
 */
package ru.zenrenix.taxophone.address;

import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

public class GeoPoint {
    private double latitude;
    private double longitude;
    /**
     * Stays 0 when built from raw coordinates.
     */
    private long time;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint(MapGeoPosition mapGeoPosition) {
        this.latitude = mapGeoPosition.getLatitude();
        this.longitude = mapGeoPosition.getLongitude();
        this.time = mapGeoPosition.getId();
    }

    public ru.zenrenix.taxophone.utils.geo.GeoPoint toLatLng() {
        return new ru.zenrenix.taxophone.utils.geo.GeoPoint(getLatitude(), getLongitude());
    }

    public long getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Both coordinates must be non-zero, stricter than SuggestedAddress.isValid, so a point at
     * latitude 0 is invalid here.
     */
    public boolean isValid() {
        return latitude != 0 && longitude != 0;
    }
}
