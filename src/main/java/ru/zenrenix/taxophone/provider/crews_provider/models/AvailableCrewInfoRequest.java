/*
 * Holds the request fields as public fields mapped to JSON keys by @SerializedName: route
 * addresses, client id, comment, requirement ids, source time and payment flags. @Keep stops
 * shrinking tools from removing or renaming the class, so the reflective key mapping still
 * matches.
 */
package ru.zenrenix.taxophone.provider.crews_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.address2.AddressAfterCreating;

@Keep
public class AvailableCrewInfoRequest {
    /**
     * Pattern for sourceTime: year down to seconds with no separators, the same pattern TrackPoint
     * parses.
     */
    public static final String SOURCE_TIME_FORMAT = "yyyyMMddHHmmss";

    @SerializedName("addresses")
    public List<AddressAfterCreating> addresses;
    @SerializedName("client_id")
    public int clientId;
    @SerializedName("comment")
    public String comment;
    @SerializedName("requirements")
    public List<Long> requirements;
    @SerializedName("source_time")
    public String sourceTime;
    @SerializedName("source_time_is_now")
    public boolean sourceTimeIsNow;
    /**
     * Boxed so it can be left null; Gson by default omits null fields, so the "crew_group" key can
     * be absent.
     */
    @SerializedName("crew_group")
    public Integer crewGroupId;
    @SerializedName("client_use_bonus")
    public boolean clientUseBonus;
    @SerializedName("client_use_bank_card")
    public boolean clientUseBankCard;
}
