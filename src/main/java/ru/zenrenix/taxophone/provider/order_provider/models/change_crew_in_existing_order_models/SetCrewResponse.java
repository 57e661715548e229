/*
 * isSuccess treats only code 0 as success. A reply with no code leaves the field at 0, so it also
 * counts as success.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.change_crew_in_existing_order_models;

import com.google.gson.annotations.SerializedName;

public class SetCrewResponse {
    @SerializedName("code")
    public int code;

    public boolean isSuccess() {
        return code == 0;
    }
}
