/*
 * Holds one cancel reason as Gson reads it. The JSON supplies id and name, and callers set custom
 * and comment through the setters.
 */
package ru.zenrenix.taxophone.cancelreason.model;

import com.google.gson.annotations.SerializedName;

public class OrderCancelReason {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;

    /**
     * Has no annotation, so Gson matches it to a JSON key only by its field name.
     */
    private boolean custom;
    private String comment;

    public String getComment() {
        return comment;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }
}
