/*
 * Carries the crew assigned to an order as Gson maps it from the order-state response: the crew's
 * position and rating, its identifiers, car details and driver contact. Fields are filled by
 * reflection, and crewId and driverId are the only ones code can change afterwards.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

public class CrewInfo {

    /**
     * Primitive coordinates read 0 when the key is absent, so the getters alone cannot tell a
     * missing position from 0,0.
     */
    @SerializedName("lat")
    private double lat;

    @SerializedName("lon")
    private double lon;

    @SerializedName("rating")
    private float rating;

    /**
     * Unlike crewId, this identifier is a string and the field may be null; its getter hides that.
     */
    @SerializedName("platform_crew_id")
    private String platformCrewId;

    @SerializedName("crew_id")
    private long crewId;

    @SerializedName("driver_id")
    private int driverId;

    @SerializedName("car_color")
    private String carColor;

    @SerializedName("car_mark")
    private String carMark;

    @SerializedName("car_model")
    private String carModel;

    @SerializedName("driver_name")
    private String driverName;

    @SerializedName("driver_phone")
    private String driverPhone;

    @SerializedName("car_number")
    private String carNumber;

    @SerializedName("favourite_kind")
    private String favouriteKind;

    public String getCarColor() {
        return carColor;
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

    public long getCrewId() {
        return crewId;
    }

    public int getDriverId() {
        return driverId;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public String getFavouriteKind() {
        return favouriteKind;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getPlatformCrewId() {
        // A missing value comes back as an empty string, so callers can compare it or call string
        // methods on it without a null check.
        return platformCrewId == null ? "" : platformCrewId;
    }

    public float getRating() {
        return rating;
    }

    public void setCrewId(long crewId) {
        this.crewId = crewId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }
}
