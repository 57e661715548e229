/*
 * Converts between a `Date` and its epoch milliseconds in both directions, passing null through as
 * null.
 */
package ru.zenrenix.taxophone.utils.date;

import java.util.Date;

public class DateUtils {

    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }
}
