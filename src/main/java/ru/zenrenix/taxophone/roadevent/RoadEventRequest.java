/*
 * Gson body for reporting a road event. The caller sets the location and type id, and the GeoPoint
 * methods let the request be checked as a point.
 */
package ru.zenrenix.taxophone.roadevent;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.utils.GeoPoint;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

public class RoadEventRequest implements GeoPoint {

    @SerializedName("lon")
    private double longitude;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("road_event_type_id")
    private long roadEventTypeId = -1;

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean isValid() {
        // A coordinate of exactly 0 on either axis counts as invalid, so after setLocation(null)
        // this returns false.
        return longitude != 0 && latitude != 0;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public long getRoadEventTypeId() {
        return roadEventTypeId;
    }

    public boolean hasRoadEventType() {
        return roadEventTypeId != -1;
    }

    public void setComment(String comment) {
    }

    public void setLocation(MapGeoPosition location) {
        // A null location stores 0 for both coordinates.
        latitude = location != null ? location.getLatitude() : 0;
        longitude = location != null ? location.getLongitude() : 0;
    }

    public void setRoadEventTypeId(long roadEventTypeId) {
        this.roadEventTypeId = roadEventTypeId;
    }
}
