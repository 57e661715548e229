/*
 * Holds office details that Gson fills from the JSON keys named in the annotations; the class has
 * getters and no setters.
 */
package ru.zenrenix.taxophone.officeinfo.model;

import com.google.gson.annotations.SerializedName;

public class OfficeInfoDetails {
    @SerializedName(value="descr")
    private String description;
    @SerializedName(value="email")
    private String email;
    @SerializedName(value="icons_path")
    private String iconsPath;
    @SerializedName(value="phone")
    private String phone;
    @SerializedName(value="tariffs")
    private String tariffs;
    @SerializedName(value="url")
    private String url;

    public String getDescription() {
        return this.description;
    }

    public String getEmail() {
        return this.email;
    }

    /**
     * The size suffix is appended directly, so iconsPath must end with its own separator, e.g.
     * "icons/" gives "icons/192x192.png"; a missing path gives null.
     */
    public String getIconUrl() {
        if (this.iconsPath != null) {
            return this.iconsPath + "192x192.png";
        }
        return null;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getTariffs() {
        return this.tariffs;
    }

    public String getUrl() {
        return this.url;
    }
}
