package ru.zenrenix.taxophone.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.internal.operators.completable.CompletableFromAction;
import io.reactivex.internal.operators.flowable.FlowableDefer;
import io.reactivex.internal.operators.single.SingleFromCallable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Modifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.payment.cache.PaymentCache;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/**
 * Paying for a finished order on FinishOrderActivity: by a saved card and with Google Pay. The payment
 * gateway's client stops at the hidden names (RequestIdInterceptor), so its answers, parsed by the
 * gateway client's own PaymentDeserializer, stand in at the Single / Flowable that would call it; the
 * caller API's setOrderPaymentDetails (hidden too) stands in at its Completable.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishOrderPaymentTest {

    /**
     * Skips final, transient and static fields when reading order states.
     */
    private static final Gson STATE_PARSER = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
    // Set up as PaymentApi.parsePayment sets up its parser.
    private static final Gson PAYMENT_PARSER = new GsonBuilder()
            .registerTypeAdapter(CardPayment.class, new PaymentDeserializer()).create();

    /**
     * Stands in for the charge poll: the test pushes gateway statuses with onNext, and
     * hasSubscribers shows whether polling is still running.
     */
    private final PublishProcessor<CardPayment> charge = PublishProcessor.create();
    /**
     * The answer to the lookup of the order's payment. It is a field so that each step can change
     * it; createNotExist is the "no payment yet" case.
     */
    private CardPayment orderPayment = CardPayment.createNotExist();

    // A gateway answer: {"data":{"id":..,"attributes":{..}},"meta":{..}}
    private static CardPayment payment(String id, String status, String comission, String confirmation) {
        // The meta block is added only for a confirmation. comission is raw JSON: "\"12.5\"" gives
        // a string and "null" gives a JSON null.
        String meta = confirmation == null ? "" : ",\"meta\":{\"confirmation\":\"" + confirmation
                + "\",\"confirmation_path\":\"https://bank.example.org/3ds\"}";
        // Amount 350.0, card card-7 and order 101 match the bill and the selected order.
        return PAYMENT_PARSER.fromJson(new JsonParser().parse("{\"data\":{\"id\":\"" + id + "\",\"attributes\":"
                + "{\"amount\":\"350.0\",\"card_id\":\"card-7\",\"comission\":" + comission + ",\"currency\":\"RUB\","
                + "\"description\":\"\",\"order_id\":\"101\",\"status\":\"" + status + "\",\"failed_reason\":null,"
                + "\"created\":null,\"finished\":null}}" + meta + "}"), CardPayment.class);
    }

    @Before
    public void setUp() {
        // io work runs in place, so subscriptions finish before the next line.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Timed polls (the order stream, the gateway's re-checks) never fire.
        RxJavaPlugins.setComputationSchedulerHandler(s -> new TestScheduler());
        // Currency and country are lower-case here; the Google Pay request shows them as "RUB" and
        // "RU".
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, new JsonParser().parse(
                "{\"gpay_enable\":true,\"gateway\":\"sberbank\",\"gateway_merchant_id\":\"taxi-42\","
                        + "\"payment_currency\":\"rub\",\"country_code\":\"ru\"}").getAsJsonObject()));
        VtmGroupInfo group = new Gson().fromJson(
                "{\"title\":\"Taxi\",\"tm_keys\":[{\"title\":\"Springfield\",\"tm_key\":\"spr\"}]}", VtmGroupInfo.class);
        VtmGroupManager.getInstance().saveGroupInfo(group);
        group.getCompanies().get(0).setActive(true);
        // A non-empty token counts as signed in.
        AuthPrefs.setAuthToken("token");
        // Order 101 is stored and selected; the gateway answers and PaymentCache both use this id.
        OrderStore.getInstance().putOrder(new Order(orderState()));
        OrderStore.getInstance().selectOrder(101);
    }

    @After
    public void tearDown() {
        // Removes the assembly hooks and scheduler handlers so that they cannot leak into other
        // tests.
        RxJavaPlugins.reset();
        // The wallet-ready flag is static, so each test starts with the wallet not ready.
        PaymentsClient.setReadyToPayForTests(false);
    }

    // The gateway's answers: getPaymentByOrder (a Single), the charge poll (a Flowable); setOrderPaymentDetails succeeds.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void gatewayAnswers() {
        // Applies to every SingleFromCallable assembled after this call. The deferral reads
        // orderPayment at subscription, so a reassignment between steps is seen.
        RxJavaPlugins.setOnSingleAssembly(s -> s instanceof SingleFromCallable ? (Single) Single.defer(() -> Single.just(orderPayment)) : s);
        // Every FlowableDefer assembled from now on becomes the charge processor.
        RxJavaPlugins.setOnFlowableAssembly(f -> f instanceof FlowableDefer ? (Flowable) charge : f);
        // Every CompletableFromAction completes at once.
        RxJavaPlugins.setOnCompletableAssembly(c -> c instanceof CompletableFromAction ? Completable.complete() : c);
    }

    // The finished order: 350 to pay by bank card.
    private static OrderState orderState() {
        // A completed order with sum 350, all of it by bank card.
        return STATE_PARSER.fromJson(new JsonParser().parse("{\"order_id\":101,\"state\":\"calc_completed\","
                + "\"bill\":{\"sum\":350,\"bank_card_sum\":350,\"client_use_bank_card\":true}}"), OrderState.class);
    }

    // What the order stream (getOrderState, hidden) hands to the payment options.
    private static void applyBill(String paymentType) {
        OrderState state = orderState();
        // The payment type string ("card", "gPay") is passed as the order stream would pass it.
        PaymentManager.getInstance().getPaymentOptions().updateFromOrder(paymentType, state.getAutoPayment(), state.getPaymentDetails());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payBySavedCardFollowsTheGatewayStatuses() {
        PaymentManager.getInstance().getPaymentOptions().selectCard("card-7");
        applyBill("card");
        FinishOrderActivity activity = Robolectric.buildActivity(FinishOrderActivity.class).setup().get();
        gatewayAnswers();

        // No payment for the order yet (404): the charge on the selected card is polled.
        activity.onPay();
        idle();
        // A progress dialog is shown while the charge is polled.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(charge.hasSubscribers());

        // "created" marks order 101 as in progress, and the 12.5 comission becomes the tip amount.
        charge.onNext(payment("pay-1", "created", "\"12.5\"", null));
        idle();
        assertTrue(PaymentCache.isCardPaymentInProgress(101));
        assertEquals(12.5, PaymentManager.getInstance().getPaymentOptions().getTipAmount(), 0.001);

        // The bank asks for a code; it is sent for the payment, whose id is kept for the order.
        charge.onNext(payment("pay-1", "waiting_confirm", "null", "amount"));
        idle();
        DialogFragment auth = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG");
        ((EditText) auth.getView().findViewById(R.id.card_auth_code)).setText("1234");
        // Set before OK, so the lookup made after the code is sent finds pay-1 pending.
        orderPayment = payment("pay-1", "pending", "null", null);
        auth.getView().findViewById(R.id.card_auth_ok).performClick();
        idle();
        assertEquals("pay-1", PaymentCache.getCachedPaymentId(101));

        charge.onNext(payment("pay-1", "success", "null", null));
        idle();
        // Success ends polling, clears the in-progress flag, shows the success toast and moves on
        // to the screen with the favourites button.
        assertFalse(charge.hasSubscribers());
        assertFalse(PaymentCache.isCardPaymentInProgress(101));
        assertEquals(activity.getString(R.string.activity_finish_order_payment_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.finish_order_btn_add_to_favorites));
    }

    @Test
    public void failedOrUnfinishedPaymentsStartNoNewCharge() {
        PaymentManager.getInstance().getPaymentOptions().selectCard("card-7");
        applyBill("card");
        FinishOrderActivity activity = Robolectric.buildActivity(FinishOrderActivity.class).setup().get();
        gatewayAnswers();

        // A payment of the order still held by the bank: no second charge.
        orderPayment = payment("pay-0", "holded", "null", null);
        activity.onPay();
        idle();
        assertFalse(charge.hasSubscribers());

        orderPayment = CardPayment.createNotExist();
        activity.onPay();
        // Both statuses are pushed before idling; "failed" alone must end the poll.
        charge.onNext(payment("pay-1", "created", "null", null));
        charge.onNext(payment("pay-1", "failed", "null", null));
        idle();
        assertFalse(charge.hasSubscribers());
        assertFalse(PaymentCache.isCardPaymentInProgress(101));
        // After the failure the payment options are shown again.
        assertNotNull(activity.findViewById(R.id.finish_order_payment_options));
    }

    @Test
    public void googlePayIsOfferedWhenReadyAndAsksForTheCardPart() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        options.selectCard("card-7");
        gatewayAnswers();
        // The wallet is not ready to pay: Google Pay can't be chosen.
        Robolectric.buildActivity(FinishOrderActivity.class).setup();
        idle();
        options.selectGPay();
        // The Google Pay selection is ignored while the wallet is not ready.
        assertFalse(options.isGooglePay());
        assertFalse(PaymentManager.getInstance().isPaymentAllowedForOrder());

        PaymentsClient.setReadyToPayForTests(true);
        // A second activity is set up after the wallet turns ready; only then is Google Pay
        // accepted.
        FinishOrderActivity activity = Robolectric.buildActivity(FinishOrderActivity.class).setup().get();
        idle();
        options.selectGPay();
        assertTrue(options.isGooglePay());
        applyBill("gPay");

        // The request for the sheet: the card part of the bill, the currency and the gateway from the settings.
        JsonObject request = PaymentManager.getInstance().getClientHolder().buildPaymentDataRequest(options.getCardAmount());
        JsonObject transaction = request.getAsJsonObject("transactionInfo");
        assertEquals("350.0", transaction.get("totalPrice").getAsString());
        assertEquals("RUB", transaction.get("currencyCode").getAsString());
        assertEquals("RU", transaction.get("countryCode").getAsString());
        JsonObject gateway = request.getAsJsonArray("allowedPaymentMethods").get(0).getAsJsonObject()
                .getAsJsonObject("tokenizationSpecification").getAsJsonObject("parameters");
        assertEquals("sberbank", gateway.get("gateway").getAsString());
        assertEquals("taxi-42", gateway.get("gatewayMerchantId").getAsString());

        // From the split to the options; paying opens the sheet and turns the pay button off. The sheet is
        // closed without paying (result 42, RESULT_CANCELED; here the test hands it over): the button is on again.
        activity.openPaymentOptions(0, 0, 0, 350);
        idle();
        View payButton = activity.findViewById(R.id.pay_button);
        activity.onPay();
        idle();
        // The button stays off while the sheet is open.
        assertFalse(payButton.isEnabled());
        shadowOf(activity).callOnActivityResult(42, Activity.RESULT_CANCELED, null);
        assertTrue(payButton.isEnabled());

        // A payment from the sheet: its gateway token and card go with the Google Pay charge.
        Intent paid = new Intent();
        // The payment data carries gateway token "tok-42" and card details "1234".
        PaymentData.fromJson("{\"paymentMethodData\":{\"info\":{\"cardNetwork\":\"VISA\",\"cardDetails\":\"1234\"},"
                + "\"tokenizationData\":{\"type\":\"PAYMENT_GATEWAY\",\"token\":\"tok-42\"}}}").putIntoIntent(paid);
        // The lookup made while handling the result finds a held payment, which, as in the test
        // above, starts no new charge.
        orderPayment = payment("pay-0", "holded", "null", null);
        shadowOf(activity).callOnActivityResult(42, Activity.RESULT_OK, paid);
        // The gateway token travels as the options' note.
        assertEquals("tok-42", options.getNote());
        assertEquals("1234", options.getCardInfo().cardDetails);
    }
}
