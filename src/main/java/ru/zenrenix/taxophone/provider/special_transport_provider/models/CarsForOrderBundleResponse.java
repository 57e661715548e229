/*
 * Holds the server's answer to the available-vehicles query as Gson fills it from JSON, and
 * CarsForOrderBundleResult reads it through its getters. The vehicle list starts empty and manual
 * selection starts as true, so those values stand when the keys are missing from the JSON.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Модель ответа получения списка спец.транспорта
 */
public class CarsForOrderBundleResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("nearest_available_time_iso8601")
    private String nearestAvailableTime;
    @SerializedName("priority")
    private int priority;
    @SerializedName("duration")
    private int duration;
    @SerializedName("start_time_iso8601")
    private String startTime;
    @SerializedName("incorrect_data")
    private boolean incorrectData;
    @SerializedName("incorrect_data_message")
    private String incorrectDataMessage;
    @SerializedName("vehicles")
    private List<CrewAssignmentInfo> vehicles = new ArrayList<>();
    @SerializedName("can_use_manual_select_mode")
    private boolean canUseManualSelectMode = true;

    public int getDuration() {
        return duration;
    }

    public String getIncorrectDataMessage() {
        return incorrectDataMessage;
    }

    /**
     * Package-private, like getVehicles, so only classes in this package read the raw time string
     * and the vehicle list.
     */
    String getNearestAvailableTime() {
        return nearestAvailableTime;
    }

    public int getPriority() {
        return priority;
    }

    public String getStartTime() {
        return startTime;
    }

    List<CrewAssignmentInfo> getVehicles() {
        return vehicles;
    }

    public boolean isManualSelectAllowed() {
        return canUseManualSelectMode;
    }

    public boolean isIncorrectData() {
        return incorrectData;
    }

    public boolean isSuccess() {
        return success;
    }
}
