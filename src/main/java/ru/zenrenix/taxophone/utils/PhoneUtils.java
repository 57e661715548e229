package ru.zenrenix.taxophone.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone numbers: opening the dialer and splitting a list of numbers.
 */
public class PhoneUtils {

    /**
     * Opens the phone's dialer with the number filled in (ACTION_DIAL needs no permission).
     */
    public static void dial(Activity activity, String phone) {
        // A null phone throws before anything is started; with no app handling ACTION_DIAL,
        // startActivity throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim())));
    }

    public static void call(Activity activity, String phone) {
        dial(activity, phone);
    }

    public static void callPhone(Activity activity, String phone) {
        dial(activity, phone);
    }

    /**
     * The numbers of a list separated by commas or semicolons, trimmed, empty ones left out.
     */
    public static String[] splitPhones(String phones) {
        List<String> result = new ArrayList<>();
        // "111; ,222" gives two numbers: the blank piece between the separators is left out. A
        // null list throws.
        for (String phone : phones.split("[,;]")) {
            if (!phone.trim().isEmpty()) {
                result.add(phone.trim());
            }
        }
        return result.toArray(new String[0]);
    }
}
