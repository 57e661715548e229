/*
 * Parses a cancel reasons answer the way the loader does, stores the list in the ServicesCache
 * singleton, and reads it back. It then drives CancelOrderConfirmDialog twice in a host activity
 * to show that only the positive button calls the listener. Each dialog is shown and clicked with
 * the main looper idled after each step, so fragment transactions and click handling finish before
 * the asserts.
 */
package ru.zenrenix.taxophone.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.cancelreason.model.OrderCancelReason;
import ru.zenrenix.taxophone.services.ServicesCache;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;

/** Cancel the order: the getOrderCancelReasons answer, its cache, and the confirm dialog. */
@RunWith(RobolectricTestRunner.class)
public class CancelOrderConfirmDialogTest {

    @Test
    public void reasonsAreParsedAndCachedAndOnlyYesConfirms() {
        // Shaped as CancelReasonLoader reads the answer, with its Gson set-up.
        JsonObject answer = new JsonParser().parse("{\"code\":0,\"data\":{\"order_cancel_reasons\":["
                + "{\"id\":1,\"name\":\"Waited too long\"},{\"id\":4,\"name\":\"Changed my plans\"}]}}").getAsJsonObject();
        // This Gson skips final, transient and static fields, so only plain instance fields of
        // OrderCancelReason are filled from JSON.
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        // Only the array under data.order_cancel_reasons is deserialized. The code and the outer
        // wrapper are ignored.
        List<OrderCancelReason> reasons = gson.fromJson(answer.get("data").getAsJsonObject()
                .get("order_cancel_reasons").getAsJsonArray(), new TypeToken<ArrayList<OrderCancelReason>>() { }.getType());
        assertEquals(2, reasons.size());
        assertEquals(4, reasons.get(1).getId());
        assertEquals("Changed my plans", reasons.get(1).getName());
        // A reason parsed from the server answer is expected not to be custom.
        assertFalse(reasons.get(0).isCustom());

        // Cached reasons are served without another request; with no order there is nothing to cancel.
        ServicesCache cache = ServicesCache.getInstance();
        // Saving first lets fetchServices complete from the cache. blockingAwait returns at once
        // only because no request is left to wait on.
        cache.saveServices(reasons);
        cache.fetchServices().blockingAwait();
        // assertSame checks identity: the cache hands back the very list saved, not a copy.
        assertSame(reasons, cache.getServices());
        // No order exists in this test, so nothing can be cancelled and the reasons are not
        // offered.
        assertFalse(cache.canShowServices());

        // SelectLangActivity serves only as a host with a fragment manager.
        SelectLangActivity host = Robolectric.buildActivity(SelectLangActivity.class).setup().get();
        // A one-element array lets the lambda change the count.
        int[] confirmed = {0};
        // Negative runs first and the count is cumulative. It must be 0 after Negative and 1 after
        // Positive, so one stray call from Negative would show up in either assert.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            // A fresh dialog is made for each button, since a click closes the one shown.
            CancelOrderConfirmDialog dialog = new CancelOrderConfirmDialog();
            dialog.setListener(() -> confirmed[0]++);
            dialog.show(host.getSupportFragmentManager(), "CANCEL");
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? 1 : 0, confirmed[0]);
        }
    }
}
