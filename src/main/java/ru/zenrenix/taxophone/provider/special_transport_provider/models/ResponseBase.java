/*
 * Shared base for the special transport replies, holding the numeric code that Gson reads from the
 * code key.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Базовая модель ответа
 */
@Keep
public class ResponseBase {
    @SerializedName("code")
    protected int responseCode;

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Code 0 counts as success and any other value counts as failure. A reply without a code key
     * also reads as 0.
     */
    public boolean isResultSuccess() {
        return responseCode == 0;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
