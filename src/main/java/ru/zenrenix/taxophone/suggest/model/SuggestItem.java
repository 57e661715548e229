/*
 * One history suggestion read from JSON: use count, value, entrance and last-use date at the top
 * level, and the address in the nested suggest_item object handed to SuggestInfo. Items order by
 * relevance, the count divided by the milliseconds since last use, so frequent and recent entries
 * come first. Text, coordinates and source come from the SuggestInfo.
 */
package ru.zenrenix.taxophone.suggest.model;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.zenrenix.taxophone.suggest.SuggestLoader;

public class SuggestItem implements Comparable<SuggestItem>
{
    private String value;
    private int count;
    private String entrance;
    private Date lastDate;
    private SuggestInfo info;

    public SuggestItem(JsonObject jsonObject)
    {
        value = SuggestLoader.optString("value", jsonObject);
        count = jsonObject.get("count").getAsInt();
        entrance = SuggestLoader.optString("entrance", jsonObject);
        // read but not stored
        SuggestLoader.optString("apartment", jsonObject);
        SuggestLoader.optString("comment", jsonObject);
        JsonObject infoObject = jsonObject.getAsJsonObject("suggest_item");
        info = new SuggestInfo(infoObject);

        try
        {
            // A date not in dd.MM.yyyy form is replaced by the current time, which makes the item
            // look just used and so, for a positive count, ranks it very high.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
            lastDate = simpleDateFormat.parse(jsonObject.get("last_date").getAsString());
        }
        catch (ParseException ex)
        {
            lastDate = new Date();
            ex.printStackTrace();
        }
    }

    private double calcRelevance()
    {
        if (lastDate == null)
            return 0;
        double milliseconds = new Date().getTime() - lastDate.getTime();
        // Double division: count 5 with last use 10 days ago (864000000 ms) gives about 5.8e-9;
        // zero elapsed time gives infinity for a positive count.
        return count / milliseconds;
    }

    @Override
    public int compareTo(SuggestItem other)
    {
        // Negated so that sorting puts higher relevance first.
        return -Double.valueOf(calcRelevance()).compareTo(other.calcRelevance());
    }

    public int getCount()
    {
        return count;
    }

    public String getText()
    {
        if (info != null)
            return info.getDisplayName();
        return "";
    }

    public String getEntrance()
    {
        return entrance;
    }

    public Date getLastDate()
    {
        return lastDate;
    }

    public double getLatitude()
    {
        return info != null ? info.getGeoPoint().getLatitude() : 0f;
    }

    public double getLongitude()
    {
        return info != null ? info.getGeoPoint().getLongitude() : 0f;
    }

    public String getSourceType()
    {
        return info != null && info.isFromMap() ? "map" : "search";
    }

    public String getValue()
    {
        return value;
    }
}
