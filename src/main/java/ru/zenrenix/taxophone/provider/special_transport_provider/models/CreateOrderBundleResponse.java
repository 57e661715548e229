/*
 * Gson model of the reply to bundle creation: the base response code plus a data object with the
 * new bundle id, the assigned vehicles and the nearest available time. The getters read data
 * directly, so they must only be called when the reply carried a data object; otherwise they throw
 * NullPointerException.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Модель ответа создания заказа
 */
@Keep
public class CreateOrderBundleResponse extends ResponseBase {
    @SerializedName("data")
    private Data data;

    public String getNearestAvailableTime() {
        return data.nearestAvailableTime;
    }

    public int getOrderBundleId() {
        return data.orderBundleId;
    }

    public List<CrewAssignmentInfo> getVehicles() {
        return data.vehicles;
    }

    @Keep
    private static class Data {
        @SerializedName("order_bundle_id")
        private int orderBundleId;
        /**
         * Starts as an empty list, which stays in place when the key is missing.
         */
        @SerializedName("vehicles")
        List<CrewAssignmentInfo> vehicles = new ArrayList<>();
        @SerializedName("nearest_available_time_iso8601")
        private String nearestAvailableTime;
    }
}
