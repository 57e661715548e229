package ru.zenrenix.taxophone.utils;

import android.location.Location;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number formats of the app: grouping by three with a space and "," before the fraction (the
 * separators of NumericUtils), distances in kilometres, ratings.
 */
public class NumberFormatUtils {

    private static DecimalFormatSymbols symbols() {
        // Locale.US is the base so the device locale can't change the symbols; only grouping and
        // decimal separators are replaced.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        applySeparators(symbols, NumericUtils.getGroupingSeparatorString(), NumericUtils.getDecimalSeparatorString());
        return symbols;
    }

    /**
     * Whole numbers grouped by three, e.g. "1 234".
     */
    public static DecimalFormat createIntegerFormat() {
        DecimalFormat format = new DecimalFormat("#,###", symbols());
        format.setGroupingUsed(true);
        format.setGroupingSize(3);
        return format;
    }

    /**
     * Numbers grouped by three with up to two fraction digits, e.g. "1 234,5".
     */
    public static DecimalFormat createGroupingFormat() {
        DecimalFormat format = new DecimalFormat("#,###.##", symbols());
        format.setGroupingUsed(true);
        format.setGroupingSize(3);
        return format;
    }

    public static void applySeparators(DecimalFormatSymbols symbols, String groupingSeparator, String decimalSeparator) {
        // Only the first character of each string is used; an empty string throws
        // StringIndexOutOfBoundsException.
        symbols.setGroupingSeparator(groupingSeparator.charAt(0));
        symbols.setDecimalSeparator(decimalSeparator.charAt(0));
    }

    /**
     * Distance in metres between two points; the second point is given longitude first.
     */
    public static double distanceMeters(double lat1, double lon1, double lon2, double lat2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /**
     * The text with its first letter in upper case.
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // toUpperCase uses the default locale; the rest of the text is left unchanged.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * One digit after the separator, e.g. a rating of 4.75 gives "4,8".
     */
    public static String formatDecimal(double value) {
        // DecimalFormat rounds HALF_EVEN by default, so a tie goes to the even digit: 4.25 gives
        // "4,2".
        return new DecimalFormat("0.0", symbols()).format(value);
    }

    /**
     * Grouped with at most one fraction digit, e.g. 1234.56 gives "1 234,6".
     */
    public static String formatWithPattern(double value) {
        return new DecimalFormat("#,##0.#", symbols()).format(value);
    }

    /**
     * A number of kilometres with the unit.
     */
    public static String formatDistanceWithUnit(String kilometres) {
        return kilometres + " km";
    }

    /**
     * Metres as kilometres with one digit after a "." point, e.g. 1250 gives "1.3"; "" for no
     * distance (0 or less).
     */
    public static String metersToKmString(double meters) {
        if (meters <= 0) {
            return "";
        }
        // Locale.US keeps "." on any device; the formatter rounds half up, so 1250 gives 1.25 and
        // then "1.3".
        return String.format(Locale.US, "%.1f", meters / 1000d);
    }

    /**
     * A number written with a "." point, written again in the app's format.
     */
    public static String formatParsedNumber(String number) {
        // Text with "," or no number throws NumberFormatException; nothing is caught here.
        return formatWithPattern(Double.parseDouble(number));
    }

    /**
     * Rounds to one digit after the point.
     */
    public static double round(double value) {
        // Math.round rounds ties up toward positive infinity: 1.25 gives 1.3, but -1.25 gives
        // -1.2.
        return Math.round(value * 10d) / 10d;
    }

    public static String format(double value) {
        return formatWithPattern(value);
    }
}
