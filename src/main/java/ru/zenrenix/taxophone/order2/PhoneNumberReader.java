/*
 * Reads the "data1" column of the first row at the given content URI through the application's
 * content resolver. It returns null when the query yields no cursor or no rows.
 */
package ru.zenrenix.taxophone.order2;

import android.database.Cursor;
import android.net.Uri;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class PhoneNumberReader {
    public static String readPhoneNumber(Uri contactURI) {
        String phoneNumber = null;
        String[] projection = {"data1"};
        Cursor c = TaxophoneApplication.instance().getContentResolver().query(contactURI, projection, null, null, null);
        // The cursor is closed whether or not a row was read.
        if (c != null && c.moveToFirst()) {
            phoneNumber = c.getString(c.getColumnIndex("data1"));
        }
        if (c != null) {
            c.close();
        }
        return phoneNumber;
    }
}
