/*
 * Holds the gateway name and gateway merchant id that PaymentRequestBuilder writes into the
 * tokenization parameters.
 */
package ru.zenrenix.taxophone.payment.gpay;

public class GatewayConfig {
    private String gateway;
    private String gatewayMerchantId;

    public GatewayConfig(String index, String gatewayMerchantId, String gatewayGuid) {
        this.gateway = index;
        this.gatewayMerchantId = gatewayMerchantId;
    }

    String getGateway() {
        return gateway;
    }

    String getGatewayMerchantId() {
        return gatewayMerchantId;
    }
}
