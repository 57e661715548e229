/*
 * Gson-mapped road event type from the server. RoadEventTypeItem copies it and maps its numeric
 * icon code to a drawable.
 */
package ru.zenrenix.taxophone.roadevent;

import com.google.gson.annotations.SerializedName;

/**
 * Тип дорожного события
 */
public class RoadEventType {

    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    @SerializedName("duration")
    private int duration;

    /**
     * This is an icon code, not a resource id; getIconResource turns it into one.
     */
    @SerializedName("icon")
    private int icon;

    public int getDuration() {
        return duration;
    }

    public int getIcon() {
        return icon;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
