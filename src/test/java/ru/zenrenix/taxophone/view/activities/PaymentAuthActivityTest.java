/*
 * Tests the card-payment screens under Robolectric. PaymentAuthActivity loads the URL held by
 * PaymentManager into the WebView of its fragment, and it returns RESULT_OK when the user backs
 * out. AddCardActivity picks either the card-entry fragment or a web form, depending on the
 * register_card_type setting. The setting is written to the SettingsManager singleton before each
 * activity is built. The third test installs an RxJava assembly hook, and tearDown removes it.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonParser;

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
import ru.zenrenix.taxophone.fragments.AddCardFragment;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;

/** Card binding in web-form mode and the web payment confirmation screen. */
@RunWith(RobolectricTestRunner.class)
public class PaymentAuthActivityTest {

    @After
    public void tearDown() {
        // Removes the Single assembly hook set by webFormLoadFailureClosesWithError, so later
        // tests in the same JVM get their own Singles and not an error.
        RxJavaPlugins.reset();
    }

    /**
     * Saves a settings snapshot with id 1 whose only key is register_card_type. The value is
     * spliced into the JSON text unescaped, so it must not contain quotes or backslashes.
     */
    private static void registerCardType(String type) {
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L,
                new JsonParser().parse("{\"register_card_type\":\"" + type + "\"}").getAsJsonObject()));
    }

    @Test
    public void confirmationPageIsShownAndReturnsOk() {
        // The activity loads whatever setCardNumber holds. The assertion below reads it back as
        // the WebView shadow's last loaded URL.
        PaymentManager.getInstance().setCardNumber("https://pay.example.org/3ds/confirm?id=42");
        PaymentAuthActivity activity = Robolectric.buildActivity(PaymentAuthActivity.class).setup().get();
        WebView webView = (WebView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.payment_auth_container).getView();
        assertEquals("https://pay.example.org/3ds/confirm?id=42", shadowOf(webView).getLastLoadedUrl());

        // Leaving the confirmation page finishes the activity with RESULT_OK rather than a cancel.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void webFormModeAsksNoCardFieldsAndBackCountsAsBound() {
        // Application mode: the card form is shown and back is a plain cancel.
        registerCardType("application");
        AddCardActivity app = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.add_card_container) instanceof AddCardFragment);
        app.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(app).getResultCode());

        // Web-form mode: no card fields; the gate's page is awaited and leaving reports success.
        registerCardType("webform");
        // A fresh activity is built for the second mode, because the first one has already placed
        // its fragment.
        AddCardActivity web = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        assertFalse(web.getSupportFragmentManager().findFragmentById(R.id.add_card_container) instanceof AddCardFragment);
        web.onBackPressed();
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void webFormLoadFailureClosesWithError() {
        // The gate's client stops at the hidden names (an Error RxJava does not deliver); a failed
        // answer stands in at the loader's Single (PaymentManager.requestCardInfo).
        RxJavaPlugins.setOnSingleAssembly(s -> s instanceof SingleFromCallable ? (Single) Single.error(new IOException()) : s);
        registerCardType("webform");
        AddCardActivity web = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        // The error from the replaced Single arrives through the main looper. The looper must be
        // drained before the activity has finished and shown the activity_add_card_error toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.isFinishing());
        assertEquals(web.getString(R.string.activity_add_card_error), ShadowToast.getTextOfLatestToast());
    }
}
