/*
 * Gson model of the special transport order list reply, with the orders nested under a data
 * object.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Результат запроса списка спец. транспорта
 */
@Keep
public class SpecialTransportOrderResponse extends ResponseBase {
    @SerializedName("data")
    private Data data;

    /**
     * With no data object a new empty list is returned. With data but no orders key the result is
     * null, so callers still need a null check.
     */
    public List<SpecialTransportOrder> getOrders() {
        if (data != null) {
            return data.getOrders();
        }

        return new ArrayList<>();
    }

    @Keep
    private static class Data {
        @SerializedName("orders")
        private List<SpecialTransportOrder> orders;

        List<SpecialTransportOrder> getOrders() {
            return orders;
        }
    }
}
