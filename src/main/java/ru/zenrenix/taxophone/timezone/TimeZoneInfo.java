/*
 * Represents a time zone as a name plus a UTC offset in minutes, orders zones by offset, and
 * treats two zones as equal when their offsets match, ignoring names. LOCAL describes the device's
 * default zone.
 */
package ru.zenrenix.taxophone.timezone;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeZoneInfo implements Comparable<TimeZoneInfo>
{
    public static final TimeZoneInfo LOCAL;

    static
    {
        TimeZone localTimeZone = Calendar.getInstance().getTimeZone();
        // getRawOffset is in milliseconds and leaves out daylight saving, so a raw offset of +3
        // hours gives 10800000 / 1000 / 60 = 180.
        LOCAL = new TimeZoneInfo(localTimeZone.getRawOffset() / 1000 / 60);
    }

    @SerializedName("timezone")
    private String zoneName;
    @SerializedName("utc_offset")
    private int    utcOffset;

    /**
     * Leaves both fields unset: a null name and offset 0.
     */
    private TimeZoneInfo()
    {
    }

    public TimeZoneInfo(int utcOffset)
    {
        this.utcOffset = utcOffset;
    }

    public TimeZoneInfo(String zoneName, int offset)
    {
        this.zoneName = zoneName;
        this.utcOffset = offset;
    }

    @Override
    public int compareTo(TimeZoneInfo rhs)
    {
        // Ascending by offset, so -60 sorts before 180; names are never compared.
        if (utcOffset > rhs.getUtcOffset())
        {
            return 1;
        }
        else if (rhs.getUtcOffset() > utcOffset)
        {
            return -1;
        }
        return 0;
    }

    public String getZoneName()
    {
        return zoneName;
    }

    public int getUtcOffset()
    {
        return utcOffset;
    }

    @Override
    public boolean equals(Object otherObject)
    {
        if (!(otherObject instanceof TimeZoneInfo))
        {
            return false;
        }
        return ((TimeZoneInfo)otherObject).utcOffset == this.utcOffset;
    }

    @Override
    public String toString()
    {
        return "TimeZone: " + zoneName + " offset: " + utcOffset;
    }
}
