/*
 * Checks the card-payment agreement flow. The dialog loads the agreement text, its link starts
 * AgreementActivity, and that activity loads the text again and hands it to a WebView. When the
 * load fails, the progress view is hidden and an error toast appears. Each test installs an RxJava
 * assembly hook before anything loads, so the loader's Single resolves to a prepared answer. The
 * tearDown removes the hook so it does not reach later tests.
 */
package ru.zenrenix.taxophone.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import io.reactivex.Single;
import io.reactivex.internal.operators.single.SingleFromCallable;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.AgreementActivity;
import ru.zenrenix.taxophone.view.activities.ExitConfirmActivity;

/**
 * The card-payment agreement: the dialog's link opens AgreementActivity, which shows the text as HTML.
 * The gateway's client stops at the hidden names (RequestIdInterceptor), so the loader's answer
 * stands in at its Single (PaymentManager.getGpayStatusMessage).
 */
@RunWith(RobolectricTestRunner.class)
public class CardAgreementDialogTest {

    @After
    public void tearDown() {
        // Clears the assembly hook and any other RxJava plugin set during the test.
        RxJavaPlugins.reset();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void gatewayAnswers(Single<String> answer) {
        // Every Single built from a callable after this call is swapped for the given answer, and
        // every other Single passes through. The raw cast is needed because the hook is typed for
        // Single of any element type.
        RxJavaPlugins.setOnSingleAssembly(s -> s instanceof SingleFromCallable ? (Single) answer : s);
    }

    @Test
    public void agreementTextReachesTheScreen() {
        gatewayAnswers(Single.just("<p>Card terms</p>"));
        FragmentActivity host = Robolectric.buildActivity(ExitConfirmActivity.class).setup().get();
        CardAgreementDialog dialog = new CardAgreementDialog();
        dialog.show(host.getSupportFragmentManager(), "agreement");
        shadowOf(Looper.getMainLooper()).idle();
        // The agreement checkbox is expected to be enabled once the answer has arrived.
        assertTrue(dialog.getView().findViewById(R.id.card_agreement_check).isEnabled());

        View link = dialog.getView().findViewById(R.id.card_agreement_link);
        // A down then up touch at the same point is sent instead of performClick, so the link
        // reacts as it does to a real tap.
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The activity is not started for real. Robolectric records the intent, and this call
        // pulls it back out.
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());

        // The activity loads the agreement again by itself.
        gatewayAnswers(Single.just("<p>Card terms, v2</p>"));
        // The recorded intent is passed in, so the activity starts with the same extras the dialog
        // sent.
        AgreementActivity activity = Robolectric.buildActivity(AgreementActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment in agreement_container has a WebView as its root view.
        WebView page = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.agreement_container).getView();
        // The text reaches the page through loadDataWithBaseURL. contains is used so wrapping
        // markup around it is allowed.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<p>Card terms, v2</p>"));
    }

    @Test
    public void failedLoadHidesProgressAndTellsTheUser() {
        // The loader's Single now fails with an IOException instead of answering.
        gatewayAnswers(Single.error(new IOException()));
        AgreementActivity activity = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After the failure the progress view must be GONE, not just INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.agreement_progress).getVisibility());
        assertEquals(activity.getString(R.string.activity_agreement_error), ShadowToast.getTextOfLatestToast());
    }
}
