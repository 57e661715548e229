/*
 * Holds one timed position with a heading, read from the JSON keys lat, lon, time and direction,
 * plus three durations that callers set later. The time text is parsed on each getTime call with
 * the yyyyMMddHHmmss pattern, and Crew.buildTrack sums these times to trim a track. A point at
 * exactly (0, 0) counts as having no location, which shapes equals, isSameLocation and
 * hasLocation. smoothRotation chooses between the reported heading and the bearing to a previous
 * point.
 */
package ru.zenrenix.taxophone.provider.crews_provider.models;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.utils.GeoUtils;

public class TrackPoint {
    @SerializedName("lat")
    private double lat;
    @SerializedName("lon")
    private double lon;
    @SerializedName("time")
    private String time;
    @SerializedName("direction")
    private float direction;
    /**
     * Set by callers through the setters below: duration and actualDuration are capped at 10000,
     * and stopDuration is stored unchanged.
     */
    private long duration;
    private long actualDuration;
    private long stopDuration;

    public long getActualDuration() {
        return actualDuration;
    }

    public long getDuration() {
        return duration;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lon);
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TrackPoint)) return false;
        TrackPoint p = (TrackPoint) o;
        // a point without location matches any point
        if (p.lat == 0.0 && p.lon == 0.0) return true;
        // Otherwise two points match when their parsed times are equal or their coordinates are
        // exactly equal; both times are parsed again on every call.
        return this.getTime().equals(p.getTime()) || (Double.compare(lat, p.lat) == 0 && Double.compare(lon, p.lon) == 0);
    }

    public float getRotation() {
        // A negative direction is reported as 0.
        return Math.max(direction, 0.0f);
    }

    public long getStopDuration() {
        return stopDuration;
    }

    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        Date date = getTime();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Parses with a new formatter in Locale.US on every call. A null or empty string, or one that
     * fails to parse, yields the current moment, and a parse failure is logged.
     */
    public Date getTime() {
        Date date = new Date();
        if (!TextUtils.isEmpty(time)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            try {
                date = dateFormat.parse(time);
            } catch (ParseException e) {
                Logger.getInstance().logException(e);
            }
        }

        return date;
    }

    /**
     * Keeps the reported heading when there is no previous point, the location is unchanged, or
     * the bearing from this point to previousPos is within 10 degrees of it; otherwise it returns
     * that bearing. With heading 90, a bearing of 95 keeps 90 and a bearing of 120 gives 120. The
     * difference is not wrapped, so 355 against 3 counts as 352 apart.
     */
    public float smoothRotation(TrackPoint previousPos) {
        if (previousPos == null || isSameLocation(previousPos)) {
            return getRotation();
        }

        GeoUtils geoUtils = new GeoUtils();

        float rotationAngle = geoUtils.computeBearing(getLatLng(), previousPos.getLatLng());

        if (Math.abs(getRotation() - rotationAngle) < 10) {
            return getRotation();
        }

        return rotationAngle;
    }

    public boolean isSameLocation(TrackPoint previousPos) {
        // Both points need a location and exactly equal coordinates, so two points at (0, 0) are
        // never the same location.
        return previousPos != null && previousPos.hasLocation() && hasLocation() && lat == previousPos.lat && lon == previousPos.lon;
    }

    public void setActualDuration(long actualDuration) {
        // Capped at 10000, with no lower bound.
        this.actualDuration = Math.min(actualDuration, 10000);
    }

    public void setDuration(long duration) {
        this.duration = Math.min(duration, 10000);
    }

    public void setLatLng(LatLng latLng) {
        this.lon = latLng.longitude;
        this.lat = latLng.latitude;
    }

    public void setRotation(float rotation) {
        this.direction = rotation;
    }

    public void setStopDuration(long stopDuration) {
        this.stopDuration = stopDuration;
    }

    public boolean hasLocation() {
        // The point (0, 0) is read as no location.
        return lat != 0.0 || lon != 0.0;
    }

    @Override
    public String toString() {
        return "KeyPoint{" +
                "time='" + time + '\'' +
                ", rotation=" + direction +
                ", lat=" + lat +
                ", lon=" + lon +
                ", duration=" + duration +
                ", actualDuration=" + actualDuration +
                '}';
    }
}
