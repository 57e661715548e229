/*
 * Adds AddCardFragment to a host activity with a listener that logs every callback as key=value;
 * into one shared string. It then types into the card fields and reads back both the field text
 * and the last logged value for each field. Number and expiry pass through masks, while owner and
 * CVV are reported as typed. The Done action on the CVV field must produce a submit callback.
 */
package ru.zenrenix.taxophone.fragments;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.ExitConfirmActivity;

/** AddCardActivity's card form: masks for number and expiry, CVV as typed, Done submits. */
@RunWith(RobolectricTestRunner.class)
public class AddCardFragmentTest {

    /**
     * A log of all listener calls in order, for example "cvv=123;submit;". The lastValue helper
     * reads values back out of it.
     */
    private final StringBuilder events = new StringBuilder();

    @Test
    public void cardFieldsAreMaskedAndReported() {
        FragmentActivity activity = Robolectric.buildActivity(ExitConfirmActivity.class).setup().get();
        AddCardFragment fragment = new AddCardFragment();
        fragment.setListener(new AddCardFragment.Listener() {
            @Override public void onNumberChanged(String number) { events.append("number=").append(number).append(';'); }
            @Override public void onOwnerChanged(String owner) { events.append("owner=").append(owner).append(';'); }
            @Override public void onExpirationChanged(String expiration) { events.append("exp=").append(expiration).append(';'); }
            @Override public void onCvvChanged(String cvv) { events.append("cvv=").append(cvv).append(';'); }
            @Override public void onSubmit() { events.append("submit;"); }
        });
        // commitNow attaches the fragment at once, so getView is ready for the lookups below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        EditText number = fragment.getView().findViewById(R.id.add_card_number_edit);
        EditText expiry = fragment.getView().findViewById(R.id.add_card_expiration_edit);
        EditText cvv = fragment.getView().findViewById(R.id.add_card_cvv_edit);
        EditText owner = fragment.getView().findViewById(R.id.add_card_owner_edit);

        // The 17th digit does not fit the 16-digit mask.
        number.setText("41111111222233334");
        // 17 digits are split into four groups of four joined by dashes, and the last digit is
        // dropped.
        assertEquals("4111-1111-2222-3333", number.getText().toString());
        // decoro hands the listener the masked text.
        assertEquals("4111-1111-2222-3333", lastValue("number="));

        // "07259" becomes "07/25": the first four digits fill MM/YY and the fifth is dropped.
        expiry.setText("07259");
        assertEquals("07/25", expiry.getText().toString());
        assertEquals("07/25", lastValue("exp="));

        owner.setText("IVAN PETROV");
        assertEquals("IVAN PETROV", lastValue("owner="));
        cvv.setText("123");
        assertEquals("123", lastValue("cvv="));

        // IME_ACTION_DONE is sent straight to the CVV field, with no keyboard involved.
        cvv.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(true, events.toString().endsWith("submit;"));
    }

    /**
     * Returns the value logged after the last occurrence of the key, up to the next ';'. For
     * example, "exp=07/2;exp=07/25;" with key "exp=" gives "07/25". The key is expected to have
     * been logged, and a value that holds ';' would be cut short.
     */
    private String lastValue(String key) {
        String all = events.toString();
        int start = all.lastIndexOf(key) + key.length();
        return all.substring(start, all.indexOf(';', start));
    }
}
