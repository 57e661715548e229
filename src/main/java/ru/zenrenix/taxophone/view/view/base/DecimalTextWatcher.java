/*
 * Text watcher that reformats a number field as the user types: it strips grouping separators,
 * trims the fraction to a set number of digits, clamps the value to a range and writes the text
 * back with grouping, moving the caret by the change in length. onTextChanged records whether a
 * decimal separator is present, and afterTextChanged uses that to choose between integer
 * formatting and FractionFormatter.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ru.zenrenix.taxophone.utils.FractionFormatter;
import ru.zenrenix.taxophone.utils.NumberFormatUtils;
import ru.zenrenix.taxophone.utils.NumericUtils;

public final class DecimalTextWatcher implements TextWatcher {

    private final EditText editText;
    private final DecimalFormat decimalFormat;
    private final DecimalFormat integerFormat;

    private boolean hasDecimalSeparator;

    private final int decimalDigits;

    private final double maxValue;
    private final double minValue;

    public DecimalTextWatcher(EditText editText,
                              String decimalSeparator,
                              String groupingSeparator,
                              int decimalDigits,
                              double maxValue,
                              double minValue) {

        this.editText = editText;

        this.hasDecimalSeparator = false;

        this.decimalDigits = decimalDigits;

        DecimalFormatSymbols fmtSymbols = new DecimalFormatSymbols();
        NumberFormatUtils.applySeparators(fmtSymbols, groupingSeparator, decimalSeparator);

        // Maximum fraction digits comes from decimalDigits and overrides the two digits of the
        // pattern.
        decimalFormat = new DecimalFormat("#,###.##", fmtSymbols);
        decimalFormat.setDecimalSeparatorAlwaysShown(true);
        decimalFormat.setGroupingUsed(true);
        decimalFormat.setGroupingSize(3);
        decimalFormat.setMaximumFractionDigits(decimalDigits);

        integerFormat = new DecimalFormat("#,###", fmtSymbols);
        integerFormat.setGroupingUsed(true);
        integerFormat.setGroupingSize(3);

        this.maxValue = maxValue;
        this.minValue = minValue;
    }

    private String formatText(String text, int digits) {
        return NumericUtils.trimDecimals(decimalFormat, text, digits);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // This runs before afterTextChanged for the same edit, so hasDecimalSeparator describes
        // the text the user has just produced.
        char decimalSeparator = decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();
        hasDecimalSeparator = s.toString().contains(String.valueOf(decimalSeparator));
    }

    @Override
    public void afterTextChanged(Editable s) {
        // setText below would fire this watcher again, so it is detached for the rewrite and
        // reattached at the end, after both the normal and the failure path.
        editText.removeTextChangedListener(this);

        String str = null;

        try {
            int inilen, endlen;
            inilen = editText.getText().length();

            char groupingSeparator = decimalFormat.getDecimalFormatSymbols().getGroupingSeparator();

            str = s.toString().replace(String.valueOf(groupingSeparator), "");
            str = formatText(str, decimalDigits);

            Number v = decimalFormat.parse(str);

            // String.valueOf of a double always uses '.', so a max of 100.0 gives "100.0", which
            // the step below converts to the field's own separator.
            if (v != null && v.doubleValue() > maxValue) {
                v = maxValue;
                str = String.valueOf(maxValue);

            } else if (v != null && v.doubleValue() < minValue) {
                v = minValue;
                str = String.valueOf(minValue);
            }

            String separatorString = String.valueOf(decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());

            // If the separator is ',' then "100.0" becomes "100,0"; a string that already holds
            // the field's separator is left alone.
            if(!TextUtils.isEmpty(str) && !str.contains(separatorString) && !separatorString.equalsIgnoreCase(".")) {
                str = str.replaceAll("[.]", separatorString);
            }

            final int cp = editText.getSelectionStart();

            FractionFormatter formatter = new FractionFormatter(decimalFormat, decimalDigits);

            // Without a typed separator, a separator can only come from clamping; a whole clamped
            // value such as "100,0" is shown as "100", and a fractional one keeps its digits.
            if (hasDecimalSeparator) {
               if (v != null) {
                   editText.setText(formatter.formatKeepingPrecision(str, v.doubleValue()));
               }
            }
            else {
                if (!str.contains(separatorString)) {
                    editText.setText(integerFormat.format(v));
                }
                else {
                    if (v != null) {
                        if(v.doubleValue() - v.intValue() == 0) {
                            editText.setText(integerFormat.format(v));
                        }
                        else {
                            editText.setText(formatter.formatKeepingPrecision(str, v.doubleValue()));
                        }
                    }
                }
            }

            endlen = editText.getText().length();
            // The caret shifts by the change in length: with a space as grouping separator, typing
            // 4 after "123" gives cp 4, inilen 4 and endlen 5, so the caret goes to 5.
            int sel = (cp + (endlen - inilen));

            if (sel > 0 && sel <= editText.getText().length()) {
                editText.setSelection(sel);
            } else {
                editText.setSelection(editText.getText().length() - 1);
            }

        } catch (Exception nfe) {
            // Parsing fails for input such as a lone minus sign, which is kept so that a negative
            // number can still be typed; any other failure empties the field.
            if (str != null && str.equals("-")) {
                editText.setText("-");
                editText.setSelection(1);
            } else {
                editText.setText("");
            }
        }
        editText.addTextChangedListener(this);
    }
}
