/*
 * Holds the rating and text a client left for an order, mapped by Gson under "rating" and "text"
 * and Serializable so it can be written with Java serialization.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Feedback implements Serializable {

    @SerializedName("rating")
    private int rating;
    @SerializedName("text")
    private String text;

    public Feedback(int rating, String text) {
        this.rating = rating;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getRating() {
        return rating;
    }

    /**
     * Returns the same text field as getText.
     */
    public String getComment() {
        return text;
    }
}
