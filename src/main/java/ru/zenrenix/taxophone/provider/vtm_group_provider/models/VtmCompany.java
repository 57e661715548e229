/*
 * Describes one company in a group, read from JSON: title, key, company name, icon path, several
 * timestamps and its geo objects. The active flag has no serialized name and is set only through
 * setActive. Two companies are equal when their tm_key values match. The icon URL is built from
 * the icon path.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VtmCompany {
    @SerializedName("title")
    String title;
    @SerializedName("tm_key")
    String tmKey;
    @SerializedName("icons_path")
    String iconsPath;
    @SerializedName("options_timestamp")
    long optionsTimestamp;
    @SerializedName("crew_groups_timestamp")
    long crewGroupsTimestamp;
    @SerializedName("requirements_timestamp")
    long requirementsTimestamp;
    @SerializedName("taxi_info_timestamp")
    long taxiInfoTimestamp;
    @SerializedName("company_name")
    String companyName;
    @SerializedName("geo_objects")
    ArrayList<VtmGeoObject> geoObjects;
    boolean active;

    public ArrayList<VtmGeoObject> getGeoObjects() {
        return geoObjects;
    }

    public VtmCompany() {

    }

    public String getCompanyName() {
        return companyName;
    }

    public long getCrewGroupsTimestamp() {
        return crewGroupsTimestamp;
    }

    public String getIconUrl() {
        // Appends a fixed file name to the path, so the path must end with its own separator. For
        // example, "icons/a/" gives "icons/a/192x192.png".
        return iconsPath + "192x192.png";
    }

    public String getTmKey() {
        return tmKey;
    }

    public long getOptionsTimestamp() {
        return optionsTimestamp;
    }

    public long getRequirementsTimestamp() {
        return requirementsTimestamp;
    }

    public long getTaxiInfoTimestamp() {
        return taxiInfoTimestamp;
    }

    public String getTitle() {
        return title;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only tm_key, so this company's key must not be null when compared with another
        // company. Any non-company, including null, falls to the identity check of Object and
        // compares false.
        return o instanceof VtmCompany ? getTmKey().equals(((VtmCompany) o).getTmKey()) : super.equals(o);
    }

    public String getName() {
        return getCompanyName();
    }
}
