/*
 * Gson model of the server reply to order creation: a numeric code plus an optional data block
 * with a message, the new order id and, for a rejected order, the field at fault. Helper methods
 * test the code for particular values, with 0 meaning success, and read data without failing when
 * it is absent. Two exception types let callers report an empty reply or a failure with a message.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

public class OrderForCreatingResponse {
    @SerializedName("code")
    public Integer code;
    @SerializedName("data")
    public Data data;

    /**
     * Each code check is null-safe, so a reply without a code matches none of them and is not a
     * success.
     */
    public boolean isCodeEight() {
        return code != null && code.equals(8);
    }

    public boolean isCode112() {
        return code != null && code.equals(112);
    }

    public boolean isCode106() {
        return code != null && code.equals(106);
    }

    public boolean isCode135() {
        return code != null && code.equals(135);
    }

    public boolean isCode122() {
        return code != null && code.equals(122);
    }

    public boolean isSuccess() {
        return code != null && code.equals(0);
    }

    /**
     * Gives an empty string, never null, when data or its message is missing.
     */
    public String getMessage() {
        return data != null && data.message != null ? data.message : "";
    }

    public Long getOrderId() {
        return data != null ? data.orderId : null;
    }

    public void setCode(Integer code) {
        this.code = code;
    }


    @Keep
    public enum ErrorSource {

        @SerializedName("SourceTime")SOURCE_TIME,

        @SerializedName("Attributes") ATTRIBUTES,

        @SerializedName("CrewGroup") CREW_GROUP,

        @SerializedName("Client") CLIENT,

        @SerializedName("SourceAddress") SOURCE_ADDRESS,

        @SerializedName("DestinationAddress") DESTINATION_ADDRESS

    }

    @Keep
    public static class Data {
        @SerializedName("message")
        public String message;

        @SerializedName("order_id")
        public Long orderId;

        @SerializedName("incorrect_field")
        public ErrorSource errorSource;
    }

    public static final class EmptyResponseException extends Exception {
    }

    public static final class OrderCreationException extends Exception {
        public OrderCreationException(final String message) {
            super(message);
        }
    }

}
