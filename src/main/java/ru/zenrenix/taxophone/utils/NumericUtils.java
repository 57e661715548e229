package ru.zenrenix.taxophone.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Numbers of requirement values and coordinates. Entered numbers use "," as the decimal separator
 * and a space for grouping (the input normalizers strip whitespace and turn "," into ".").
 */
public class NumericUtils {

    private static final String DECIMAL_SEPARATOR = ",";
    private static final String GROUPING_SEPARATOR = " ";

    /**
     * Digits after the point in the float's shortest decimal form, e.g. 1.5f gives 1, 3.0f gives 0.
     */
    public static int countDecimals(float value) {
        // Float.toString gives the short form ("1.1"); the float's binary value would give many
        // more digits. Stripping zeros can make the scale negative (100.0 becomes 1E+2), hence the
        // max with 0.
        BigDecimal decimal = new BigDecimal(Float.toString(value)).stripTrailingZeros();
        return Math.max(0, decimal.scale());
    }

    /**
     * Rounds half up to the given number of digits after the point.
     */
    public static double roundTo(double value, int digits) {
        // Going through Double.toString makes 2.675 round to 2.68 rather than following its binary
        // value just below.
        return new BigDecimal(Double.toString(value)).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    public static String getDecimalSeparatorString() {
        return DECIMAL_SEPARATOR;
    }

    public static String getGroupingSeparatorString() {
        return GROUPING_SEPARATOR;
    }

    /**
     * The number in text with a "." point; 0 when it isn't a number.
     */
    public static Double parseDoubleSafe(String text) {
        try {
            // A null text throws NullPointerException here, which is not caught.
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * The whole number in text; 0 when it isn't one.
     */
    public static Long parseLongSafe(String text) {
        try {
            // A null text, a fraction such as "1.5" or a value outside the long range all give 0.
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Cuts the text to at most digits digits after the format's decimal separator.
     */
    public static String trimDecimals(DecimalFormat format, String text, int digits) {
        String separator = String.valueOf(format.getDecimalFormatSymbols().getDecimalSeparator());
        int index = text.indexOf(separator);
        if (index < 0) {
            return text;
        }
        // "12,345" with 2 digits gives "12,34"; with 0 or fewer digits the separator goes too,
        // giving "12".
        int end = Math.min(text.length(), index + 1 + digits);
        return digits > 0 ? text.substring(0, end) : text.substring(0, index);
    }
}
