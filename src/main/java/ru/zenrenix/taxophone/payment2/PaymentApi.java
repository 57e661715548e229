/*
 * Wraps the payment HTTP calls of the API-layer PaymentApi, which shares this class's simple name,
 * for card payments. It creates a payment for the current order, confirms it with a code, fetches
 * it by id or by order, and polls it. Each call sends the build flavor and turns a successful
 * response body into a CardPayment through PaymentDeserializer. Null or unsuccessful responses and
 * parse errors end in an IOException with no message; parse errors are logged first.
 * pollUntilConfirmed chains PaymentResultMapper, which updates PaymentCache, with fetchPayment,
 * which blocks while the payment is pending.
 */
package ru.zenrenix.taxophone.payment2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.cache.PaymentSettings;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;

public class PaymentApi {

    /**
     * Creates the payment through payForOrder with the same body that createPayment sends; parse
     * failures are logged and then reported as IOException.
     */
    public static CardPayment createPaymentRaw(String accountId, double price) throws IOException {
        final String buildFlavor = AppDataSynchronizer.getInstance().getBuildFlavor();
        Response<JsonObject> response = ru.zenrenix.taxophone.api.payment.PaymentApi.getInstance().payForOrder(
                accountId, buildFlavor, buildCreateBody(price));
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            try {
                CardPayment payment = parsePayment(jsonObject);
                return payment;

            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    /**
     * Same flow as createPaymentRaw, but through orderCreationVerification.
     */
    public static CardPayment createPayment(String accountId, double price) throws IOException {
        final String buildFlavor = AppDataSynchronizer.getInstance().getBuildFlavor();
        JsonObject createBody = buildCreateBody(price);
        Response<JsonObject> response = ru.zenrenix.taxophone.api.payment.PaymentApi.getInstance()
                .orderCreationVerification(accountId, buildFlavor, createBody);
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            try {
                return parsePayment(jsonObject);

            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    /**
     * Sends the confirm code in the body's meta object for the given payment id.
     */
    public static CardPayment confirmPayment(String paymentId, String confirmCode) throws IOException {
        final String buildFlavor = AppDataSynchronizer.getInstance().getBuildFlavor();
        JsonObject confirmBody = buildConfirmBody(confirmCode);
        Response<JsonObject> response = ru.zenrenix.taxophone.api.payment.PaymentApi.getInstance()
                .confirmPayment(buildFlavor, paymentId, confirmBody);
        if (response != null && response.isSuccessful()) {
            JsonObject result = response.body();
            try {
                return parsePayment(result);

            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    /**
     * Current order id, or 0 without an order; PaymentResultMapper builds its cache keys from it.
     */
    static long getOrderId() {
        Order order = OrderManager.getInstance().getOrder();
        return order != null ? order.getId() : 0;
    }

    /**
     * Caches or clears the payment through PaymentResultMapper and waits 3000 ms. A not-exist
     * payment is then returned as it is; any other payment is fetched again by id, which blocks
     * until it leaves pending.
     */
    public static Single<CardPayment> pollUntilConfirmed(CardPayment cardPayment) {
        return Single.just(cardPayment)
                .map(PaymentResultMapper.INSTANCE)
                .delay(3000, TimeUnit.MILLISECONDS)
                .map(current -> current.isNotExist() ? current : fetchPayment(current.getId()));
    }

    /**
     * While the status is pending, the method sleeps 10 seconds and calls itself, so each pending
     * reply adds one request and one stack frame. A failed payment throws IOException, which
     * leaves the try because only parse errors and interruption are caught. An interruption is
     * logged and ends in IOException.
     */
    public static CardPayment fetchPayment(String paymentId) throws IOException {
        String buildFlavor = AppDataSynchronizer.getInstance().getBuildFlavor();
        Response<JsonObject> response = ru.zenrenix.taxophone.api.payment.PaymentApi.getInstance().getPayment(buildFlavor, paymentId);
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            try {
                CardPayment payment = parsePayment(jsonObject);
                if (payment.isPending()) {
                    Thread.sleep(10000);
                    return fetchPayment(payment.getId());
                }
                if (payment.isFailed()) {
                    throw new IOException();
                }
                return payment;

            } catch (JsonParseException | IllegalStateException | InterruptedException e) {
                Logger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    /**
     * Looks up the payment by order id. With throwOnError false, a 404 whose message equals "Not
     * Found" in any letter case yields CardPayment.createNotExist(). The same 404 with
     * throwOnError true, or a 500, ends in IOException.
     */
    public static CardPayment fetchPaymentForOrder(Order order, boolean throwOnError) throws IOException {
        final String buildFlavor = AppDataSynchronizer.getInstance().getBuildFlavor();
        Response<JsonObject> response = ru.zenrenix.taxophone.api.payment.PaymentApi.getInstance()
                .getPaymentByOrder(buildFlavor, String.valueOf(order.getId()));
        if (response != null) {
            if (response.isSuccessful()) {
                JsonObject jsonObject = response.body();
                try {
                    return parsePayment(jsonObject);

                } catch (JsonParseException | IllegalStateException e) {
                    Logger.getInstance().logException(e);
                }

            } else if (!throwOnError) {
                int code = response.code();
                String message = response.message();
                boolean notExist = (code == 404 && message.equalsIgnoreCase("Not Found"));

                if (notExist) {
                    return CardPayment.createNotExist();
                }
            }
        }
        throw new IOException();
    }

    /**
     * Builds {"data":{"type":"order_payments","attributes":{...}}} for the current order. The
     * amount is Double.toString(price), so 150 becomes "150.0". Without an order, order_id is
     * written as JSON null, and account_id holds the crew display name.
     */
    private static JsonObject buildCreateBody(double price) {
        Order order = OrderManager.getInstance().getOrder();

        JsonObject jsonObject = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        String orderId = order != null ? String.valueOf(order.getId()) : null;
        String crewDisplayName = OrderManager.getInstance().getCrewDisplayName();

        attributes.addProperty("amount", Double.toString(price));
        attributes.addProperty("currency", PaymentSettings.getCurrency());
        attributes.addProperty("description", "");
        attributes.addProperty("order_id", orderId);
        attributes.addProperty("account_id", crewDisplayName);

        data.addProperty("type", "order_payments");
        data.add("attributes", attributes);
        jsonObject.add("data", data);
        return jsonObject;
    }

    /**
     * Body of the form {"meta":{"confirm_code":code}}.
     */
    private static JsonObject buildConfirmBody(String confirmCode) {
        JsonObject jsonObject = new JsonObject();
        JsonObject meta = new JsonObject();

        meta.addProperty("confirm_code", confirmCode);
        jsonObject.add("meta", meta);
        return jsonObject;
    }

    /**
     * A new Gson is built on each call, with PaymentDeserializer registered for CardPayment; its
     * JsonParseException and IllegalStateException reach the callers' catch blocks.
     */
    private static CardPayment parsePayment(JsonObject jsonObject)
            throws JsonParseException, IllegalStateException {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(CardPayment.class, new PaymentDeserializer())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();
        return gson.fromJson(jsonObject, CardPayment.class);
    }
}
