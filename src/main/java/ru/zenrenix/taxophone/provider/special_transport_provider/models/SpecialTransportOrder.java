/*
 * Models a special-transport order read from JSON: id, source time, state string, crew and
 * duration, plus crew-group positions set afterwards through a setter. The state string drives
 * everything else: getStatusText maps it to a localized label, and three fixed state lists back
 * isAborted, isCompleted and isFinal. Equality and hashing both depend only on orderId. The alias
 * methods at the end delegate to these same checks.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

public class SpecialTransportOrder {

    @Expose
    @SerializedName("order_id")
    private long orderId;
    @Expose
    @SerializedName("source_time_iso8601")
    private String sourceTime;
    @Expose
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("crew_info")
    private Crew crewInfo;
    /**
     * Starts at -1, and since a no-arg constructor exists, Gson keeps this value when the JSON has
     * no duration_minutes key. hasDuration treats -1 and 0 alike as no duration.
     */
    @Expose
    @SerializedName("duration_minutes")
    private int durationMinutes = -1;
    private List<MapGeoPosition> crewGroups;

    public SpecialTransportOrder() {

    }

    /**
     * Reads strings from the application's resources, so the application instance must already
     * exist. A null state gets its own message. Any unknown state falls to the default label, the
     * same one shown for new, in_queue and waiting_confirm.
     */
    public static String getStatusText(String state) {
        Resources res = TaxophoneApplication.instance().getResources();
        if (state == null) {
            return res.getString(R.string.sp_trans_new_order_status_msg);
        }
        switch (state) {
            default:
            case "new":
            case "in_queue":
            case "waiting_confirm":
                return res.getString(R.string.special_transport_work_status_new);
            case "crew_assigned":
                return res.getString(R.string.special_transport_work_status_assigned);
            case "crew_at_place":
                return res.getString(R.string.special_transport_work_status_at_place);
            case "client_inside":
                return res.getString(R.string.special_transport_work_status_client_inside);
            case "calc_completed":
            case "pay_type_defined":
            case "finished":
                return res.getString(R.string.special_transport_work_status_client_finished);
            case "aborted":
            case "driver_refused":
                return res.getString(R.string.special_transport_work_status_client_aborted);
        }
    }

    private static List<String> getAbortedStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("aborted");
            add("driver_refused");
        }});
    }

    /**
     * Every aborted state plus every completed state. So isFinal is true exactly when isAborted or
     * isCompleted is true.
     */
    private static List<String> getFinalStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
            add("aborted");
            add("driver_refused");
        }});
    }

    private static List<String> getCompletedStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
        }});
    }

    public Crew getCrewInfo() {
        return crewInfo;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getState() {
        return state;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        SpecialTransportOrder that = (SpecialTransportOrder) obj;
        return orderId == that.orderId;
    }

    /**
     * Returns null, not an empty array, when setCrewGroups was never called or was given null.
     * Otherwise it copies the current list into a new array on each call.
     */
    public MapGeoPosition[] getCrewGroupArray() {
        if (crewGroups == null) {
            return null;
        }
        return crewGroups.toArray(new MapGeoPosition[0]);
    }

    public boolean hasDuration() {
        return durationMinutes > 0;
    }

    @Override
    public int hashCode() {
        // Both branches depend only on orderId, so equal orders always hash alike. The value can
        // differ between API levels: for orderId 4294967297 (2^32+1), Long.hashCode gives 1 XOR 1
        // = 0, while the int cast keeps the low 32 bits and gives 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Long.hashCode(orderId);
        } else {
            return (int) orderId;
        }
    }

    public boolean isAborted() {
        // A null or empty state is never aborted, final or completed. Each call builds the state
        // list anew.
        return !TextUtils.isEmpty(state) && getAbortedStates().contains(state);
    }

    public boolean isFinal() {
        return !TextUtils.isEmpty(state) && getFinalStates().contains(state);
    }

    public boolean isCompleted() {
        return !TextUtils.isEmpty(state) && getCompletedStates().contains(state);
    }

    public void setCrewInfo(Crew crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCrewGroups(List<MapGeoPosition> crewGroups) {
        this.crewGroups = crewGroups;
    }

    public long getId() {
        return orderId;
    }

    public Crew getCrew() {
        return crewInfo;
    }

    /**
     * The crew's track points, as an array for the map.
     */
    public MapGeoPosition[] getTrack() {
        return getCrewGroupArray();
    }

    public boolean isCanceled() {
        return isAborted();
    }

    public boolean isFinished() {
        return isCompleted();
    }

    public boolean isClosable() {
        return isFinal();
    }
}
