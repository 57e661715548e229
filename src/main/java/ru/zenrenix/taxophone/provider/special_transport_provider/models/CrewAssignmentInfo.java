/*
 * Holds one crew's assignment as read from JSON by Gson: crew, car and driver ids, the car's
 * description, the driver's name, an availability flag, and start and finish times kept as the raw
 * ISO-8601 strings from the payload. Only getters are shown, so the values come from
 * deserialization.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

public class CrewAssignmentInfo {
    @SerializedName("available")
    private boolean available;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("crew_id")
    private long crewId;
    @SerializedName("car_id")
    private long carId;
    @SerializedName("driver_id")
    private long driverId;
    /**
     * Stored unparsed. getStartTime and getFinishTime return this text as is, so callers must
     * parse it themselves.
     */
    @SerializedName("start_time_iso8601")
    private String startTimeIso;
    @SerializedName("finish_time_iso8601")
    private String finishTimeIso;
    @SerializedName("car_mark")
    private String carMark;
    @SerializedName("car_model")
    private String carModel;
    @SerializedName("car_color")
    private String carColor;
    @SerializedName("car_number")
    private String carNumber;
    @SerializedName("driver_name")
    private String driverName;

    public String getCarColor() {
        return carColor;
    }

    public long getCarId() {
        return carId;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public long getCrewId() {
        return crewId;
    }

    public String getDriverName() {
        return driverName;
    }

    public long getDriverId() {
        return driverId;
    }

    public String getFinishTime() {
        return finishTimeIso;
    }

    public String getStartTime() {
        return startTimeIso;
    }

    /**
     * Package-private, unlike the other getters, so only classes in this package can read the
     * availability flag.
     */
    boolean isAvailable() {
        return available;
    }
}
