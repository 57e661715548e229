/*
 * Builds the requests for a Google Pay payment flow and sends them through PaymentApi: creating a
 * transaction, deleting it, and attaching it to an order. The builders read state from app-wide
 * singletons at call time, so each result reflects whatever order, crew type, payment options,
 * account and build flavor are current. These singletons are the payment options, selected crew
 * type, order, auth, client, VTM group and build flavor. createTransaction turns a
 * PaymentRequestParams into JSON via buildPaymentJson and maps the "data" object of the reply into
 * a GpayTransaction. Bad input surfaces as IllegalArgumentException and bad replies as
 * IOException.
 */
package ru.zenrenix.taxophone.payment2;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentApi;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GatewayRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRequestParams;

public class PaymentRequests {

    /**
     * Returns a request for the stored transaction that is not yet tied to an order, so the order
     * id is -1. It returns null when no transaction is stored. Because buildOrderJson rejects ids
     * of 0 or less, this request cannot be passed to unbindTransaction.
     */
    public static GatewayRequest createPendingTransaction() {
        GpayTransaction transaction = PaymentManager.getInstance().getPaymentOptions().getGpayTransaction();
        if (transaction == null) {
            return null;
        }

        return new GatewayRequest(-1L, transaction.getId(), AppDataSynchronizer.getInstance().getBuildFlavor());
    }

    /**
     * Collects the parameters for paying the crew cost with "gpay". The amount comes from
     * getCrewCost, and the order id is 0 when there is no current order.
     */
    public static PaymentRequestParams buildCrewCostPaymentRequest() {
        double crewCost = getCrewCost();
        String key = VtmGroupManager.getInstance().getCheckedGroupName();
        String phone = AuthRepository.getInstance().getPhone();
        String clientId = ClientManager.getInstance().getCurrentClientName();
        String address = PaymentManager.getInstance().getPaymentOptions().getNote();
        String paySystem = "gpay";
        // Throws if the currency is null; the currency is always sent in upper case.
        String currency = PaymentManager.getInstance().getCurrency().toUpperCase();
        String prodTest = AppDataSynchronizer.getInstance().getBuildFlavor();
        long orderId = getOrderId();

        return new PaymentRequestParams(crewCost, key, phone, clientId, address,
                paySystem, currency, prodTest, orderId);
    }

    /**
     * Same shape as buildCrewCostPaymentRequest, except that the amount comes from getOptionsCost
     * instead of the crew cost.
     */
    public static PaymentRequestParams buildOptionsCostPaymentRequest() {
        double optionsAmount = getOptionsCost();
        String vtmKey = VtmGroupManager.getInstance().getCheckedGroupName();
        String clientPhone = AuthRepository.getInstance().getPhone();
        String clientId = ClientManager.getInstance().getCurrentClientName();
        String clientAddress = PaymentManager.getInstance().getPaymentOptions().getNote();
        String paySystem = "gpay";
        String currency = PaymentManager.getInstance().getCurrency().toUpperCase();
        String prodTest = AppDataSynchronizer.getInstance().getBuildFlavor();
        long orderId = getOrderId();

        return new PaymentRequestParams(optionsAmount, vtmKey, clientPhone, clientId, clientAddress,
                paySystem, currency, prodTest, orderId);
    }

    /**
     * Needs both a current order and a stored transaction; it returns null if either one is
     * missing.
     */
    public static GatewayRequest createOrderTransaction() {
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return null;
        }

        GpayTransaction transaction = PaymentManager.getInstance().getPaymentOptions().getGpayTransaction();
        if (transaction == null) {
            return null;
        }

        return new GatewayRequest(order.getId(), transaction.getId(), AppDataSynchronizer.getInstance().getBuildFlavor());
    }

    /**
     * Validation in buildPaymentJson runs before the network call, so empty required fields throw
     * IllegalArgumentException without sending anything.
     */
    public static GpayTransaction createTransaction(PaymentRequestParams requestParams) throws IOException, IllegalArgumentException {
        if (requestParams == null) {
            throw new IllegalArgumentException("request params error");
        } else {
            Response transactionResponse = PaymentApi.getInstance().createGpayTransaction(requestParams.getBuildFlavor(), buildPaymentJson(requestParams));
            if ((transactionResponse != null) && transactionResponse.isSuccessful()) {
                JsonObject body = (JsonObject) transactionResponse.body();
                if (body != null) {
                    try {
                        // A missing "data" key gives a NullPointerException, and a non-object
                        // value gives an IllegalStateException; both are caught below.
                        JsonObject data = body.get("data").getAsJsonObject();
                        // 16, 128, 8: final, transient and static fields are skipped
                        GpayTransactionResponse transactionResponseModel = new GsonBuilder()
                                .excludeFieldsWithModifiers(16, 128, 8)
                                .create()
                                .fromJson(data, new TypeToken<GpayTransactionResponse>() {}.getType());
                        return new GpayTransaction(transactionResponseModel);
                    } catch (JsonParseException | IllegalStateException | NullPointerException exc) {
                        // Parse failures are only logged here, after which control falls through
                        // to the IOException below.
                        Logger.getInstance().logException(exc);
                    }
                }
            }

            // Reached on a null or unsuccessful response, a null body, or a body that could not be
            // parsed.
            throw new IOException("payment_aggregator response error");
        }
    }

    /**
     * Deletes the transaction by its id. Only an exact HTTP 204 counts as success, so a 200 with a
     * body still throws IOException.
     */
    public static boolean cancelTransaction(GatewayRequest request) throws IOException, IllegalArgumentException {
        if (request == null) {
            throw new IllegalArgumentException("request params error");
        }

        Response responseUnbind = PaymentApi.getInstance().deleteGpayTransaction(request.getBuildFlavor(), request.getTransactionId());
        if ((responseUnbind == null) || !responseUnbind.isSuccessful() || responseUnbind.raw().code() != 204) {
            throw new IOException("payment_aggregator response error");
        }

        // A 204 reply carries no content, so this normally returns true.
        return responseUnbind.body() == null;
    }

    /**
     * Picks the first positive amount in the order cash, then card, then total. For example, cash
     * 0, card 350 and total 500 give 350. It returns 0 when there are no payment options.
     */
    private static double getOptionsCost() {
        double optionsCost;
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            double cashAmount = paymentOptions.getCashAmount();
            double cardAmount = paymentOptions.getCardAmount();
            double totalAmount = paymentOptions.getTotalAmount();
            if (cashAmount > 0) {
                optionsCost = cashAmount;
            } else if (cardAmount > 0) {
                optionsCost = cardAmount;
            } else {
                optionsCost = totalAmount;
            }
        } else {
            optionsCost = 0;
        }

        return optionsCost;
    }

    /**
     * Returns 0 as the "no order" value instead of null.
     */
    private static long getOrderId() {
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return 0;
        } else {
            return order.getId();
        }
    }

    /**
     * Uses the preliminary cost quoted for the selected crew type and falls back to that type's
     * minimum cost when there is no quote or the quote is 0. For example, a quote of 0 and a
     * minimum of 150 give 150. It returns 0 when no type is selected.
     */
    private static double getCrewCost() {
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
        if (selectedType == null) {
            return 0;
        }

        OrderPreliminaryInfo orderInfo = OrderManager.getInstance().getPreliminaryInfo();

        double crewCost = 0;
        if (orderInfo != null) {
            OrderPreliminaryInfo.Cost orderInfoCost = orderInfo.getCostForCrewType(selectedType);
            if (orderInfoCost.getCost() != 0) {
                crewCost = orderInfoCost.getCost();
            }
        }

        if (crewCost == 0) {
            crewCost = selectedType.getMinCost();
        }

        return crewCost;
    }

    /**
     * Requires a non-empty VTM key, pay token and payment system. It then builds {"data": {"type":
     * "order_payments", "attributes": {...}}} with the client's details, the amount and the
     * currency.
     */
    private static JsonObject buildPaymentJson(PaymentRequestParams requestParams) throws IllegalArgumentException {
        if (TextUtils.isEmpty(requestParams.getVtmKey())) {
            throw new IllegalArgumentException("empty vtm key");
        }
        if (TextUtils.isEmpty(requestParams.getPayToken())) {
            throw new IllegalArgumentException("empty pay token");
        }
        if (TextUtils.isEmpty(requestParams.getPaymentSystem())) {
            throw new IllegalArgumentException("empty payment system");
        }

        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        JsonObject attributesObject = new JsonObject();
        attributesObject.addProperty("owner_type", "client");
        attributesObject.addProperty("taxi_id", requestParams.getVtmKey());
        attributesObject.addProperty("phone", requestParams.getPhone());
        attributesObject.addProperty("email", requestParams.getEmail());
        attributesObject.addProperty("payment_systems", requestParams.getPaymentSystem());
        attributesObject.addProperty("pay_token", requestParams.getPayToken());
        // The amount is sent as a string, so 250.0 becomes "250.0".
        attributesObject.addProperty("amount", String.valueOf(requestParams.getAmount()));
        attributesObject.addProperty("currency", requestParams.getCurrency());
        // The order id is boxed here, so "order_id" is omitted only when it is null; a 0 is still
        // sent as "0".
        if (requestParams.getOrderId() != null) {
            attributesObject.addProperty("order_id", String.valueOf(requestParams.getOrderId()));
        }
        // Card info is read from the current payment options, not from requestParams. "info" is
        // added only when both the network and the details are present.
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions.getCardInfo() != null && paymentOptions.getCardInfo().cardDetails != null && paymentOptions.getCardInfo().cardNetwork != null) {
            JsonObject infoObject = new JsonObject();
            infoObject.addProperty("cardNetwork", paymentOptions.getCardInfo().cardNetwork);
            infoObject.addProperty("cardDetails", paymentOptions.getCardInfo().cardDetails);
            attributesObject.add("info", infoObject);
        }
        dataObject.addProperty("type", "order_payments");
        dataObject.add("attributes", attributesObject);
        jsonObject.add("data", dataObject);
        return jsonObject;
    }

    /**
     * Rejects ids of 0 or less, which covers both the 0 from getOrderId and the -1 from
     * createPendingTransaction.
     */
    private static JsonObject buildOrderJson(long orderCurrentId) throws IllegalArgumentException {
        if (orderCurrentId <= 0) {
            throw new IllegalArgumentException("order id incorrect");
        }

        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        JsonObject attributesObject = new JsonObject();

        attributesObject.addProperty("order_id", Long.toString(orderCurrentId));
        dataObject.addProperty("type", "order_payments");
        dataObject.add("attributes", attributesObject);
        jsonObject.add("data", dataObject);
        return jsonObject;
    }

    /**
     * Attaches the transaction to the request's order by sending an update with just "order_id".
     * buildOrderJson throws before the call when that id is not positive, and as with
     * cancelTransaction only HTTP 204 is accepted.
     */
    public static boolean unbindTransaction(GatewayRequest gatewayRequest) throws IOException, IllegalArgumentException {
        if (gatewayRequest == null) {
            throw new IllegalArgumentException("request params error");
        }

        Response responseUnbind = PaymentApi.getInstance().updateGpayTransaction(gatewayRequest.getBuildFlavor(), gatewayRequest.getTransactionId(),
                buildOrderJson(gatewayRequest.getOrderId()));
        if ((responseUnbind == null) || !responseUnbind.isSuccessful() || responseUnbind.raw().code() != 204) {
            throw new IOException("payment_aggregator response error");
        }

        return responseUnbind.body() == null;
    }

}
