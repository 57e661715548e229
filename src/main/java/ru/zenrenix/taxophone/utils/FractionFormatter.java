package ru.zenrenix.taxophone.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Formats a number with a fixed count of digits after the decimal separator while keeping what
 * the user typed after it: a trailing separator or trailing zeros ("1,50") stay as entered.
 */
public class FractionFormatter {

    private final DecimalFormat format;
    private final int digits;

    public FractionFormatter(DecimalFormat format, int digits) {
        this.format = format;
        this.digits = digits;
    }

    /**
     * The whole part of value as the format writes it (with grouping), then the separator and the
     * typed digits after the separator in text (its own or "."), cut to the digit count.
     */
    public String formatKeepingPrecision(String text, double value) {
        // A copy, so the caller's (often shared) format keeps its own digit limits.
        DecimalFormat limited = (DecimalFormat) format.clone();
        limited.setMaximumFractionDigits(digits);
        String formatted = limited.format(value);
        char separator = format.getDecimalFormatSymbols().getDecimalSeparator();
        int typed = text.indexOf(separator);
        if (typed < 0) {
            typed = text.indexOf('.');
        }
        // With no separator typed, or no fraction digits allowed, the limited format's rounded
        // result is used as is.
        if (typed < 0 || digits <= 0) {
            return formatted;
        }
        String fraction = text.substring(typed + 1);
        // Digits beyond the limit are dropped, not rounded: "1,567" with 2 digits keeps "56".
        if (fraction.length() > digits) {
            fraction = fraction.substring(0, digits);
        }
        // The whole part cut, not rounded, so 1.99 typed as "1,9" stays 1.
        DecimalFormat wholeFormat = (DecimalFormat) format.clone();
        wholeFormat.setMaximumFractionDigits(0);
        wholeFormat.setDecimalSeparatorAlwaysShown(false);
        wholeFormat.setRoundingMode(RoundingMode.DOWN);
        // The format's separator is always written, even when the text had ".". E.g. 1234.5 typed
        // "1234,50" gives "1 234,50".
        return wholeFormat.format(value) + separator + fraction;
    }
}
