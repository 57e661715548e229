package ru.zenrenix.taxophone.view.activities;

import android.annotation.SuppressLint;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.payment.gpay.PaymentRequestBuilder;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

/**
 * Base of the screens that pay with Google Pay. The payment sheet answers in onActivityResult with
 * request code 42; a subclass reads the PaymentData from there.
 */
@SuppressLint("Registered")
public class GooglePayActivity extends ExitConfirmActivity {
    protected static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 42;

    /**
     * Opens the Google Pay sheet for the card part of the order.
     */
    protected void requestPayment() {
        PaymentRequestBuilder requestBuilder = PaymentManager.getInstance().getClientHolder();
        PaymentsClient paymentsClient = PaymentManager.getInstance().getPaymentsClient();
        double amount = PaymentManager.getInstance().getPaymentOptions().getCardAmount();
        // The builder produces the JSON that the Wallet API parses; only the card amount is
        // charged here, not the whole price.
        PaymentDataRequest request = PaymentDataRequest.fromJson(requestBuilder.buildPaymentDataRequest(amount).toString());
        // Opens the sheet when user action is needed and sends the answer to onActivityResult with
        // code 42.
        AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), this, LOAD_PAYMENT_DATA_REQUEST_CODE);
    }

    /**
     * Asks Google Pay whether it can pay here. The answer is kept in the manager's flag
     * (setTestMode/isTestMode), which decides whether Google Pay is offered and can be chosen;
     * onPaymentReady runs once it answers yes.
     */
    protected void refreshState() {
        PaymentRequestBuilder requestBuilder = PaymentManager.getInstance().getClientHolder();
        PaymentsClient paymentsClient = PaymentManager.getInstance().getPaymentsClient();
        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(requestBuilder.buildIsReadyRequest().toString());
        Task<Boolean> task = paymentsClient.isReadyToPay(request);
        // Bound to the activity, so the listener is dropped when the activity stops and no result
        // reaches a stopped screen.
        task.addOnCompleteListener(this, completedTask -> {
            // A failed task, a null result and a false result all count as not ready.
            boolean ready = completedTask.isSuccessful() && Boolean.TRUE.equals(completedTask.getResult());
            // Stored even when false, so an earlier yes does not linger.
            PaymentManager.getInstance().setTestMode(ready);
            if (ready) {
                onPaymentReady();
            } else if (completedTask.getException() != null) {
                Logger.getInstance().logException(completedTask.getException());
            }
        });
    }

    /**
     * Empty by default; subclasses override it to enable Google Pay.
     */
    protected void onPaymentReady() {
    }

    // The payment method part of the Google Pay answer
    private JsonObject paymentMethodData(PaymentData paymentData) {
        return JsonParser.parseString(paymentData.toJson()).getAsJsonObject().getAsJsonObject("paymentMethodData");
    }

    /**
     * The gateway token from the answer of the payment sheet; null without an answer.
     */
    protected String parseGpayToken(PaymentData paymentData) {
        if (paymentData == null) {
            return null;
        }
        // Throws if the answer lacks tokenizationData or token; only a missing answer gives null.
        return paymentMethodData(paymentData).getAsJsonObject("tokenizationData").get("token").getAsString();
    }

    /**
     * The card network and last digits from the answer of the payment sheet; null without an
     * answer.
     */
    protected PaymentOptions.GpayCardInfo parseGpayCardInfo(PaymentData paymentData) {
        if (paymentData == null) {
            return null;
        }
        // Fields of info that GpayCardInfo does not declare are ignored.
        return new Gson().fromJson(paymentMethodData(paymentData).getAsJsonObject("info"), PaymentOptions.GpayCardInfo.class);
    }
}
