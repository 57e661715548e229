/*
 * Reports an order's payment breakdown to the Taxophone server. sendPaymentSummary builds the body
 * from the given sums together with the current order and payment options, then posts it with the
 * user's auth token. Any failed response, or a body whose "code" is not 0, becomes an IOException.
 */
package ru.zenrenix.taxophone.payment2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

public class PaymentSummarySender {

    /**
     * Derives cash_sum and bank_card_sum from the auto-payment mode. With card or gpay
     * auto-payment, a final report sends only the bank card sum, while a non-final one sends the
     * larger of cash and card as cash. For example, non-final with cash 300 and card 450 gives
     * cash_sum 450 and bank_card_sum 0. Otherwise both sums are sent only for a final mixed
     * payment.
     */
    private static JsonObject buildPaymentSummaryJson(double cashlessEmployeeSum, double cashEmployeeSum, double cashlessClientSum, double bankCardSum, boolean isPaymentFinal) {
        JsonObject json = new JsonObject();
        Order currentOrder = OrderManager.getInstance().getOrder();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        // 0 stands for "no current order".
        long orderId = currentOrder != null ? currentOrder.getId() : 0;
        json.addProperty("order_id", orderId);
        json.addProperty("cashless", !paymentOptions.isCash());
        json.addProperty("client_use_bonus", !paymentOptions.isBonusDisabled());
        json.addProperty("client_use_bank_card", !paymentOptions.isBankCardDisabled());
        double cashSum = 0;
        double bankCardOutSum = 0;
        if ((paymentOptions.isCardAutoPayment() || paymentOptions.isGpayAutoPayment())) {
            if (isPaymentFinal) {
                bankCardOutSum = bankCardSum;
            } else {
                cashSum = Math.max(cashEmployeeSum, bankCardSum);
            }
        } else {
            // Mixed example: final, total 500, card 200, cash 300, mixed allowed. This gives
            // cash_sum 300 and bank_card_sum 200; if any condition fails, only cash is reported.
            if ((isPaymentFinal) && ((paymentOptions.getTotalAmount() > bankCardSum)) && (paymentOptions.isMixedPaymentAllowed()) && ((cashEmployeeSum > 0))) {
                cashSum = cashEmployeeSum;
                bankCardOutSum = bankCardSum;
            } else {
                cashSum = cashEmployeeSum;
            }
        }
        json.addProperty("cash_sum", cashSum);
        json.addProperty("bank_card_sum", bankCardOutSum);
        JsonObject autoPayment = new JsonObject();
        // Gpay is checked first, so if both auto-payment flags are set, "gpay" is reported.
        if (paymentOptions.isGpayAutoPayment()) {
            autoPayment.addProperty("pay_system", "gpay");
            json.add("auto_payment", autoPayment);
        } else if (paymentOptions.isCardAutoPayment()) {
            autoPayment.addProperty("pay_system", "card");
            json.add("auto_payment", autoPayment);
        }
        json.addProperty("cashless_sum", cashlessClientSum);
        // bonus_sum is filled from cashlessEmployeeSum, while cashless_sum comes from the client's
        // cashless sum.
        json.addProperty("bonus_sum", cashlessEmployeeSum);
        json.addProperty("is_final", isPaymentFinal);

        return json;
    }

    public static void sendPaymentSummary(double cashlessEmployeeSum, double cashEmployeeSum, double cashlessClientSum, double cardClientSum, boolean isFinal) throws IOException {
        String token = AuthRepository.getInstance().getToken();
        JsonObject orderPaymentBody = buildPaymentSummaryJson(cashlessEmployeeSum, cashEmployeeSum, cashlessClientSum, cardClientSum, isFinal);
        Response setPaymentResponse = TaxophoneApiClient.getInstance().setOrderPaymentDetails(token, orderPaymentBody);
        if ((setPaymentResponse == null) || !setPaymentResponse.isSuccessful()) {
            // An HTTP-level failure throws without a message.
            throw new IOException();
        }

        try {
            JsonObject body = (JsonObject) setPaymentResponse.body();
            if (body == null) {
                throw new IOException();
            }

            int code = body.get("code").getAsInt();
            // A non-zero server code becomes the exception message, for example "3".
            if (code != 0) {
                throw new IOException(String.valueOf(code));
            }
        } catch (JsonParseException | IllegalStateException e) {
            Logger.getInstance().logException(e);
            throw new IOException();
        }
    }
}
