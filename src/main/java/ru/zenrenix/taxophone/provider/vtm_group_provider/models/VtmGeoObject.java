/*
 * Describes a geo object of a company: id, name, position, polygon shape, owning company and
 * enabled and visible flags. Only the id carries a serialized name, and the rest is set through
 * setters. equals compares names while hasSameId compares ids, so two objects can match by one
 * test and fail the other. The nested Coordinates class holds a position and turns it into an
 * Android Location.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.utils.geo.shapes.GeoPolygon;

public class VtmGeoObject {
    @SerializedName("id")
    private int id;
    private String name;
    private Coordinates position;
    private VtmCompany company;
    private GeoPolygon geoType;
    private boolean enabled;
    private boolean visible;

    public Coordinates getPosition() {
        return position;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public GeoPolygon getGeoType() {
        return geoType;
    }

    public VtmCompany getCompany() {
        return company;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Compares by id and is separate from equals, which compares names. It returns false for null.
     */
    public boolean hasSameId(VtmGeoObject object) {
        if (object == null) {
            return false;
        }
        return this.id == object.id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setPosition(Coordinates position) {
        this.position = position;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGeoType(GeoPolygon geoType) {
        this.geoType = geoType;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VtmGeoObject) {
            // TextUtils.equals treats two null names as equal, so two unnamed objects compare
            // equal even with different ids.
            return TextUtils.equals(name, ((VtmGeoObject) obj).getName());
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Holds a latitude, a longitude and an accuracy that are fixed at construction, since no
     * setters exist.
     */
    public static class Coordinates {
        private double latitude;
        private double longitude;
        private int accuracy;

        public Coordinates(double latitude, double longitude, int accuracy) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
        }

        public boolean hasCoordinates() {
            // Treats an exact zero in either axis as missing. For example, (55.7, 0.0) returns
            // false, even though 0 is a real longitude.
            return latitude != 0 && longitude != 0;
        }

        public double getLatitude() {
            return latitude;
        }

        /**
         * Copies only the latitude and longitude. The accuracy is not set on the Location.
         */
        public Location toLocation() {
            Location loc = new Location("dumb provider");
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
            return loc;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getAccuracy() {
            return accuracy;
        }
    }
}
