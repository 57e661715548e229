/*
 * One crew group requested in the vehicle search, with optional ISO 8601 start and finish times.
 * Gson writes it as crew_group_id, start_time_iso8601 and finish_time_iso8601.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * Модель данных о назначенном экипаже для запроса списка спец.транспорта
 */
public class RequestedGroup {
    @SerializedName("crew_group_id")
    public int groupId;
    @SerializedName("start_time_iso8601")
    private String startTime;
    @SerializedName("finish_time_iso8601")
    private String finishTime;

    public RequestedGroup(int groupId, String startTime, String finishTime) {
        this.groupId = groupId;
        this.startTime = startTime;
        this.finishTime = finishTime;
    }
}
