/*
 * Checks that a number picked from a contact is loaded through a content provider and put into the
 * order draft, as the main menu's phone field then shows it. A stub provider registered under the
 * test.contacts authority answers every query with one data1 column. A new PhoneToDialView reads
 * the draft on refreshPhone. The phone mask is saved in the settings before any number is loaded,
 * and digits alone are compared.
 */
package ru.zenrenix.taxophone.order;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.PhoneToDialView;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;

/** Ordering for someone else: the picked contact's number (MainActivity, request 422) goes to the draft. */
@RunWith(RobolectricTestRunner.class)
public class OrderManagerTest {

    /** The contacts app: contact 1 has a number, any other has none. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"data1"});
            // Only the last path segment decides the answer: /data/1 gets one row, while /data/2
            // gets an empty cursor.
            if ("1".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"+7 912 345-67-89"});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The number that the form's "other phone" field shows for the draft. */
    private static String shownPhone() {
        // A new view is built on each call, so the number shown comes from the draft and not from
        // an earlier view.
        PhoneToDialView view = new PhoneToDialView(Robolectric.setupActivity(android.app.Activity.class));
        view.refreshPhone();
        // Every non-digit is removed, so "+7 912 345-67-89" compares as "79123456789" whatever
        // mask formatting the field applies.
        return ((EditText) view.findViewById(R.id.other_number)).getText().toString().replaceAll("\\D", "");
    }

    @Test
    public void pickedContactNumberGoesToTheDraftUnderThePhoneMask() throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("phone_mask", "+7 (###) ###-##-##");
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));
        // The authority matches the content URIs used below, so their queries reach the stub.
        Robolectric.setupContentProvider(Contacts.class, "test.contacts");

        OrderManager manager = OrderManager.getInstance();
        // The Single gives back the raw data1 value unchanged. The draft is checked separately
        // through shownPhone.
        assertEquals("+7 912 345-67-89",
                manager.loadPhoneFromUri(Uri.parse("content://test.contacts/data/1")).blockingGet());
        assertEquals("79123456789", shownPhone());

        // A contact without a number fails and leaves the draft's phone as it was.
        manager.loadPhoneFromUri(Uri.parse("content://test.contacts/data/2")).test().assertError(NullPointerException.class);
        assertEquals("79123456789", shownPhone());
    }
}
