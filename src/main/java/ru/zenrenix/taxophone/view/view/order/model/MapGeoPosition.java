/*
 * Holds a latitude and longitude pair plus an id. It can be built from raw numbers, an Android
 * Location, order addresses or a crew, and it converts to a Google Maps LatLng or a Yandex MapKit
 * Point. Gson maps the "lat" and "lon" keys. A position of exactly (0, 0) counts as having no
 * coordinates in hasCoordinates and isValid. The no-arg constructor and a crew without any
 * location both leave the position there. equals compares coordinates only.
 */
package ru.zenrenix.taxophone.view.view.order.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.yandex.mapkit.geometry.Point;

import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.TrackPoint;

public class MapGeoPosition {

    @SerializedName("lat")
    private  double latitude;

    @SerializedName("lon")
    private  double longitude;

    /**
     * id is part of neither equals nor toString.
     */
    private long id;

    public MapGeoPosition() {
    }

    public MapGeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * location must be non-null.
     */
    public MapGeoPosition(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    public MapGeoPosition(AddressAfterCreating address) {
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }

    public MapGeoPosition(AddressBeforeCreating address) {
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }

    /**
     * If the crew's track is non-empty and its head point has a location, that point's lat/lon is
     * used. Otherwise the crew's own coordinates are used through setFromCrew. When neither has a
     * location, the position stays at (0, 0). The crew and its track must be non-null.
     */
    public MapGeoPosition(Crew crew) {
        if (!crew.getTrack().isEmpty()) {
            TrackPoint trackPoint = crew.getTrack().peek();
            if (trackPoint != null) {
                if (trackPoint.hasLocation()) {
                    setLatitude(trackPoint.getLat());
                    setLongitude(trackPoint.getLon());
                } else {
                    setFromCrew(crew);
                }
            } else {
                setFromCrew(crew);
            }
        } else {
            setFromCrew(crew);
        }
    }

    /**
     * Leaves the fields unchanged when the crew is null or has no location.
     */
    private void setFromCrew(Crew crew) {
        if (crew != null && crew.hasLocation()) {
            this.latitude = crew.getLatitude();
            this.longitude = crew.getLongitude();
        }
    }

    public long getId() {
        return id;
    }

    /**
     * The LatLng constructor clamps latitude to [-90, 90] and wraps longitude into [-180, 180).
     */
    public LatLng toLatLng(){
        return new LatLng(latitude, longitude);
    }

    public  double getLatitude() {
        return latitude;
    }

    public  double getLongitude() {
        return longitude;
    }

    public Point toYandexPoint (){
        return new Point(latitude, longitude);
    }

    /**
     * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so (0.0, 0.0) is
     * not equal to (-0.0, 0.0).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MapGeoPosition that = (MapGeoPosition) o;

        if (Double.compare(that.latitude, latitude) != 0) return false;
        return Double.compare(that.longitude, longitude) == 0;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * False only when both values are exactly 0, so (0, 37.6) still counts as having coordinates.
     */
    public boolean hasCoordinates() {
        return (latitude != 0 || longitude != 0);
    }

    /**
     * The map code's name for hasCoordinates().
     */
    public boolean isValid() {
        return hasCoordinates();
    }

    @Override
    public String toString() {
        return "MapGeoPosition{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
