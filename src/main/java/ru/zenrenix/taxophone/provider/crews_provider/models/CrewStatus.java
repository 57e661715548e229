/*
 * Holds one crew's state from a status poll as read by Gson: ids, a state string and a list of
 * timed track points. Crew's CrewStatus constructor consumes it, and Crew.buildTrack reverses the
 * coords list in place, so a second reader sees it reversed.
 */
package ru.zenrenix.taxophone.provider.crews_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CrewStatus {

    @SerializedName("crew_id")
    private int crewId;
    @SerializedName("driver_id")
    private int driverId;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("state")
    private String state;
    @SerializedName("coords")
    private List<TrackPoint> coords;


    public int getCrewGroupId() {
        return crewGroupId;
    }

    public int getCrewId() {
        return crewId;
    }

    public List<TrackPoint> getCoords() {
        return coords;
    }

    public int getDriverId() {
        return driverId;
    }

    public String getState() {
        return state;
    }
}
