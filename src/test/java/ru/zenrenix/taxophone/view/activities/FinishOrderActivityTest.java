/*
 * Exercises FinishOrderActivity, the end-of-trip screen: a finished order's summary, the payment
 * options of an unpaid order, and the referral-then-close path. open() selects order 101, marks it
 * untracked, gives the poll a parsed OrderState for that order in the chosen state, and starts the
 * screen from the intent that FinishOrderActivity.start produces. The state decides which view
 * fills the content container, and settings snapshots switch the cost display and referral
 * sharing.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;

import io.reactivex.plugins.RxJavaPlugins;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.order.prefs.OrderPrefsStore;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;

/**
 * The trip's end (FinishOrderActivity): summary and bill, adding a card while paying, referral sharing, closing.
 * getOrderState stops at the hidden names, so its parsed answer stands in for the poll (OrderStatusClient.pollOrderStatus).
 */
@RunWith(RobolectricTestRunner.class)
public class FinishOrderActivityTest {

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static void settings(String json) {
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, new JsonParser().parse(json).getAsJsonObject()));
    }

    /** Opens the screen as FinishOrderActivity.start does, while the poll answers with order 101 in the given state. */
    private static ActivityController<FinishOrderActivity> open(String state) {
        // Order 101's bill has sum and cash_sum 450, distance 12.3 and time 1500, with one
        // address.
        PolledAnswers.standIn((Object) PolledAnswers.parse("{\"order_id\":101,\"state\":\"" + state + "\",\"bill\":{\"sum\":450,"
                + "\"cash_sum\":450,\"trip_distance\":12.3,\"trip_time\":1500},\"addresses\":[{\"address\":\"Tverskaya 1\","
                + "\"lat\":55.76,\"lon\":37.61}]}", OrderState.class));
        // As on creation (OrderManager.handleOrderCreated): the order is selected and followed.
        OrderStore.getInstance().selectOrder(101);
        OrderPrefsStore.addUntrackedOrderId(101);
        // A plain Activity calls start, and the intent it launches is captured and used to build
        // the screen, so the extras are those that start sets.
        Activity caller = Robolectric.setupActivity(Activity.class);
        FinishOrderActivity.start(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ActivityController<FinishOrderActivity> controller = Robolectric.buildActivity(FinishOrderActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Any RxJava hooks are removed once the first poll has been handled, so later steps run
        // without them.
        RxJavaPlugins.reset();
        return controller;
    }

    private static View content(Activity activity) {
        // The first child is a FinishOrderCompletionView for "finished" and a
        // FinishOrderPaymentOptionsView for "client_inside".
        return ((ViewGroup) activity.findViewById(R.id.finish_order_content_container)).getChildAt(0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void tripSummaryShowsTheBillTimeAndDistance() {
        FinishOrderActivity activity = open("finished").get();
        FinishOrderCompletionView completion = (FinishOrderCompletionView) content(activity);
        // BaseView runs setupView only for a view laid out before it is attached; this one is added later.
        completion.setupView();
        completion.refreshStatistics();
        // trip_time 1500 is shown as 25 min (1500 / 60), the distance 12.3 is shown with a comma,
        // and the sum 450 gets two decimals and a ~ prefix.
        assertEquals("25 min", text(completion, R.id.order_statistics_time));
        assertEquals("12,3", text(completion, R.id.order_statistics_distance));
        assertEquals("~450.00", text(completion, R.id.order_statistics_cost));
        // cash_sum fills the first bill line with the cash label and 450.00.
        assertEquals(activity.getString(R.string.order_statistics_cash), text(completion, R.id.order_statistics_first_line_text));
        assertEquals("450.00", text(completion, R.id.order_statistics_first_line_value));

        // With the cost disabled the time still shows, but the cost text is empty and the first
        // line's value is hidden.
        settings("{\"disable_trip_cost_on_completion_screen\":true}");
        completion.refreshStatistics();
        assertEquals("25 min", text(completion, R.id.order_statistics_time));
        assertEquals("", text(completion, R.id.order_statistics_cost));
        assertEquals(View.GONE, completion.findViewById(R.id.order_statistics_first_line_value).getVisibility());
    }

    @Test
    public void addedCardReloadsThePaymentOptions() {
        FinishOrderActivity activity = open("client_inside").get();
        // Not paid yet: the payment options; the card agreement accepted in its list asks for a new card.
        FinishOrderPaymentOptionsView options = (FinishOrderPaymentOptionsView) content(activity);
        options.onAgreementDeclined();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddCardActivity.class.getName(), started.intent.getComponent().getClassName());
        // The card screen is started for a result with request code 421, and the results received
        // below go back to it.
        assertEquals(421, started.requestCode);

        // A cancelled result leaves the cards not loading.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertFalse(PaymentManager.getInstance().isCardsLoading());
        // A card was added: the list waits for the new card list.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertTrue(PaymentManager.getInstance().isCardsLoading());
    }

    @Test
    public void referralSharingThenRatingAndCloseStartsAFreshMainScreen() {
        settings("{\"use_referral_system\":true}");
        ActivityController<FinishOrderActivity> controller = open("finished");
        FinishOrderActivity activity = controller.get();
        // With use_referral_system on, opening a finished order starts ReferralCodeSharingActivity
        // at once, and nothing else is started.
        assertEquals(ReferralCodeSharingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The store rating is offered once the user is back from sharing.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RATE_APP_DIALOG_TAG"));
        // Pause then resume models the return from sharing; only after it is the rate dialog
        // added.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("RATE_APP_DIALOG_TAG"));

        // The id was added as the number 101 and is read back as the string "101".
        assertTrue(OrderPrefsStore.getUntrackedOrderIds().contains("101"));
        // Closing moves 101 from the untracked ids to those whose completion still needs showing,
        // clears the current order and starts MainActivity in a new, cleared task.
        content(activity).findViewById(R.id.finish_order).performClick();
        assertFalse(OrderPrefsStore.getUntrackedOrderIds().contains("101"));
        assertTrue(OrderPrefsStore.getNeedToShowCompletionOrderIds().contains("101"));
        assertNull(OrderManager.getInstance().getOrder());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertTrue(activity.isFinishing());
    }
}
