/*
 * Holds the auto-payment block of an order-state response as Gson fills it from JSON: the hold
 * status, the payment status and the pay system, whose type is shared with order history items.
 * Only the two status strings have setters, so the pay system comes only from JSON.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

@Keep
public class AutoPaymentForState {

    @SerializedName("hold_status")
    private String holdStatus;

    @SerializedName("status")
    private String status;

    @SerializedName("pay_system")
    private OrdersHistoryItem.PaySystem paySystem;

    public String getHoldStatus() {
        return holdStatus;
    }

    public OrdersHistoryItem.PaySystem getPaySystem() {
        return paySystem;
    }

    public String getStatus() {
        return status;
    }

    public void setHoldStatus(String holdStatus) {
        this.holdStatus = holdStatus;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
