/*
 * Request for giving an order a crew; Gson writes order_id and crew_id.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.change_crew_in_existing_order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class SetCrewRequest {
    @SerializedName("order_id")
    public int orderId;

    @SerializedName("crew_id")
    public int crewId;

    /**
     * Transient, so Gson leaves the token out of the JSON body.
     */
    public transient String authToken;
}
