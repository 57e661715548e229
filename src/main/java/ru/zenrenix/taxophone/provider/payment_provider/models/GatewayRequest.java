package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A request about a held Google Pay transaction of the payment gateway: the order it is bound to
 * (-1 when none), the transaction id and the application id it is sent with.
 */
public class GatewayRequest {
    private final long orderId;
    private final String transactionId;
    private final String buildFlavor;

    /**
     * All three values are fixed here; a different order or transaction needs a new request.
     */
    public GatewayRequest(long orderId, String transactionId, String buildFlavor) {
        this.orderId = orderId;
        this.transactionId = transactionId;
        this.buildFlavor = buildFlavor;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getBuildFlavor() {
        return buildFlavor;
    }
}
