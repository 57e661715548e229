/*
 * Builds Google Pay API 2.0 request JSON with Gson and creates a production PaymentsClient. Both
 * requests allow one card method: CRYPTOGRAM_3DS authentication only, VISA and MASTERCARD
 * networks, and tokenization through the gateway held in GatewayConfig. The payment-data request
 * adds transaction info built from PaymentManager's currency and country code, plus merchant info.
 * setGatewayConfig must run before either build method, because building the card method reads the
 * config's fields.
 */
package ru.zenrenix.taxophone.payment.gpay;

import android.text.TextUtils;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.utils.NumericUtils;

public class PaymentRequestBuilder {

    /**
     * Null until setGatewayConfig; gatewayParameters dereferences it, so building earlier throws
     * NullPointerException.
     */
    private GatewayConfig gatewayConfig;

    private JsonArray cardAuthMethods() {
        JsonArray cardAuthMethods = new JsonArray();
        cardAuthMethods.add("CRYPTOGRAM_3DS");
        return cardAuthMethods;
    }

    private JsonArray cardNetworks() {
        JsonArray cardNetworks = new JsonArray();
        cardNetworks.add("VISA");
        cardNetworks.add("MASTERCARD");
        return cardNetworks;
    }

    /**
     * Each call returns a new object, so the two requests never share nested JSON.
     */
    private JsonObject baseRequest() {
        JsonObject baseRequest = new JsonObject();
        baseRequest.addProperty("apiVersion", 2);
        baseRequest.addProperty("apiVersionMinor", 0);
        return baseRequest;
    }

    /**
     * The same card method goes into both requests; no billing address is asked for.
     */
    private JsonObject cardPaymentMethod() {
        JsonObject cardPaymentMethod = new JsonObject();
        cardPaymentMethod.addProperty("type", "CARD");

        JsonObject cardPaymentMethodParameters = new JsonObject();
        cardPaymentMethodParameters.add("allowedAuthMethods", cardAuthMethods());
        cardPaymentMethodParameters.add("allowedCardNetworks", cardNetworks());
        cardPaymentMethodParameters.addProperty("billingAddressRequired", false);
        cardPaymentMethod.add("parameters", cardPaymentMethodParameters);
        cardPaymentMethod.add("tokenizationSpecification", tokenizationSpecification());

        return cardPaymentMethod;
    }

    private JsonObject tokenizationSpecification() {
        JsonObject tokenizationSpecification = new JsonObject();
        tokenizationSpecification.addProperty("type", "PAYMENT_GATEWAY");
        tokenizationSpecification.add("parameters", gatewayParameters());
        return tokenizationSpecification;
    }

    private JsonObject merchantInfo() {
        JsonObject merchantInfo = new JsonObject();
        merchantInfo.addProperty("merchantName", "Sample Merchant");
        return merchantInfo;
    }

    private JsonObject gatewayParameters() {
        JsonObject gatewayParameters = new JsonObject();
        gatewayParameters.addProperty("gateway", gatewayConfig.getGateway());
        gatewayParameters.addProperty("gatewayMerchantId", gatewayConfig.getGatewayMerchantId());
        return gatewayParameters;
    }

    /**
     * Marks the total as estimated rather than final.
     */
    private String totalPriceStatus() {
        return "ESTIMATED";
    }

    /**
     * The price arrives already rounded and is written with String.valueOf, so 250.5 becomes
     * "250.5" and 100 becomes "100.0". The label is PaymentManager's cost formatted with its
     * currency.
     */
    private JsonObject transactionInfo(double price) {
        final String currencyCode = PaymentManager.getInstance().getCurrency().toUpperCase();
        // The country code (setting country_code) is left out when empty.
        final String countryCode = PaymentManager.getInstance().getCountryCode().toUpperCase();
        final String label = PaymentManager.getInstance().formatCostWithCurrency(price);

        JsonObject transactionInfo = new JsonObject();
        transactionInfo.addProperty("totalPrice", String.valueOf(price));
        transactionInfo.addProperty("totalPriceStatus", totalPriceStatus());
        transactionInfo.addProperty("currencyCode", currencyCode);
        transactionInfo.addProperty("totalPriceLabel", label);
        if (!TextUtils.isEmpty(countryCode)) {
            transactionInfo.addProperty("countryCode", countryCode);
        }
        return transactionInfo;
    }

    /**
     * Readiness check request: only the version fields and the allowed card method, with no price.
     */
    public JsonObject buildIsReadyRequest() {
        JsonObject isReadyRequest = baseRequest();
        JsonArray allowedPaymentMethods = new JsonArray();
        allowedPaymentMethods.add(cardPaymentMethod());
        isReadyRequest.add("allowedPaymentMethods", allowedPaymentMethods);
        return isReadyRequest;
    }

    /**
     * Full payment request; NumericUtils.roundTo(price, 2) runs before the total is written, and
     * the payer's email is not requested.
     */
    public JsonObject buildPaymentDataRequest(double price) {
        JsonObject paymentDataRequest = baseRequest();
        JsonArray allowedPaymentMethods = new JsonArray();
        allowedPaymentMethods.add(cardPaymentMethod());
        paymentDataRequest.add("allowedPaymentMethods", allowedPaymentMethods);
        paymentDataRequest.add("transactionInfo", transactionInfo(NumericUtils.roundTo(price, 2)));
        paymentDataRequest.add("merchantInfo", merchantInfo());

        paymentDataRequest.addProperty("emailRequired", false);
        return paymentDataRequest;
    }

    /**
     * Uses the application instance as context, the production environment and the light theme.
     */
    public PaymentsClient createPaymentsClient() {
        return Wallet.getPaymentsClient(TaxophoneApplication.instance(), new Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .setTheme(WalletConstants.THEME_LIGHT)
                .build());
    }

    /**
     * Must be called before building; replaces any earlier config.
     */
    public void setGatewayConfig(GatewayConfig config) {
        gatewayConfig = config;
    }
}
