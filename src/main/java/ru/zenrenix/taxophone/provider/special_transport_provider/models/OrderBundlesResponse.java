/*
 * Gson model of the bundle list reply: the base response code plus a data object wrapping the
 * order_bundles array.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Модель ответа получения списка заказов
 */
@Keep
public class OrderBundlesResponse extends ResponseBase {
    @SerializedName("data")
    private Data data;

    /**
     * A missing data object gives a new empty list, but a data object without order_bundles gives
     * null.
     */
    public List<OrderBundle> getOrderBundles() {
        if (data != null) {
            return data.getBundles();
        }

        return new ArrayList<>();
    }

    @Keep
    private static class Data {
        @SerializedName("order_bundles")
        private List<OrderBundle> bundles;

        List<OrderBundle> getBundles() {
            return bundles;
        }
    }
}
