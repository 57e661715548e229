/*
 * Checks the flight number field of MenuSelectPreOrderView against the shared OrderDraft and the
 * cached settings. Text typed in the field is normalised into the draft, serialized as
 * flight_number by OrderForCreatingRequest, and shown again in a new view. Because each view reads
 * its state when built, a fresh view is made after every change to the draft or the settings. A
 * zero measured field height is taken as the field being folded away.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingRequest;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;

/** The flight number of a pre-order (MenuSelectPreOrderView, setting use_flight_number). */
@RunWith(RobolectricTestRunner.class)
public class MenuSelectPreOrderViewTest {

    private static int fieldHeight(MenuSelectPreOrderView view) {
        // The view is measured at a fixed 1080 px width with unbounded height, so the field's
        // measured height depends only on its own content and visibility.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.findViewById(R.id.flight_number).getMeasuredHeight();
    }

    @Test
    public void typedFlightNumberReachesTheDraftAndTheOrderRequestAndIsShownAgain() {
        JsonObject data = new JsonObject();
        data.addProperty("use_flight_number", true);
        // The settings are saved before any view is created, because each view is checked right
        // after it is built.
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        // The draft is the singleton's own object, so the pre-order flag set here is what every
        // view below sees.
        draft.setPreOrderDisabled(false);
        Activity activity = Robolectric.buildActivity(SelectLangActivity.class).setup().get();

        // Typed text is kept trimmed and in capitals, sent as flight_number and shown again.
        MenuSelectPreOrderView view = new MenuSelectPreOrderView(activity);
        assertNotEquals(0, fieldHeight(view));
        ((EditText) view.findViewById(R.id.flight_number)).setText(" su1234 ");
        // No looper idle is needed: " su1234 " reaches the draft as "SU1234", with spaces trimmed
        // and letters capitalised, as soon as setText returns.
        assertEquals("SU1234", draft.getFlightNumber());
        JsonObject request = new Gson().toJsonTree(new OrderForCreatingRequest(draft)).getAsJsonObject();
        assertEquals("SU1234", request.get("flight_number").getAsString());
        // A brand-new view fills its field from the draft, not from the first view.
        EditText again = new MenuSelectPreOrderView(activity).findViewById(R.id.flight_number);
        assertEquals("SU1234", again.getText().toString());

        // The field is folded away for an order for now, and without use_flight_number.
        draft.setPreOrderDisabled(true);
        // A draft with pre-order disabled gives the field a height of 0, even with
        // use_flight_number on.
        assertEquals(0, fieldHeight(new MenuSelectPreOrderView(activity)));
        draft.setPreOrderDisabled(false);
        data.addProperty("use_flight_number", false);
        // An unrelated setting is added, and the snapshot is saved as version 2 with the flight
        // number turned off.
        data.addProperty("show_bonus_balance_hint", true);
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(2L, data));
        // Pre-order is enabled again, so only the turned-off setting can explain the height of 0.
        assertEquals(0, fieldHeight(new MenuSelectPreOrderView(activity)));
    }
}
