/*
 * Gson-mapped shape of a road event as received from the server. RoadEvent reads it through these
 * getters, resolving the type id and parsing the time strings.
 */
package ru.zenrenix.taxophone.roadevent;

import com.google.gson.annotations.SerializedName;

/**
 * DTO дорожного события
 */
public class RoadEventDto {

    @SerializedName("id")
    private long id;

    @SerializedName("road_event_type_id")
    private long roadEventTypeId;

    /**
     * The JSON keys "lon" and "lat" fill longitude and latitude, and an absent key leaves 0.
     */
    @SerializedName("lon")
    private double longitude;

    @SerializedName("lat")
    private double latitude;

    /**
     * Kept as raw strings; RoadEvent parses them only when they are non-empty.
     */
    @SerializedName("start_time")
    private String startTime;

    @SerializedName("finish_time")
    private String finishTime;

    @SerializedName("comment")
    private String comment;

    public String getComment() {
        return comment;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public long getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getStartTime() {
        return startTime;
    }

    public long getRoadEventTypeId() {
        return roadEventTypeId;
    }
}
