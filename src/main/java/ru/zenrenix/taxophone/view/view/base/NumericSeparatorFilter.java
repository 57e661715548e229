/*
 * Input filter that accepts an insertion only when all of it is digits, whitespace or the fixed
 * separators dash, dot and comma; any other insertion is replaced with nothing.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NumericSeparatorFilter implements InputFilter {

    private String separators = "-\\s.,";

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        Pattern p = Pattern.compile("[\\d\\s" + separators + "]+");

        Matcher m = p.matcher(source.toString());

        if (!m.matches()) {
            return "";
        }

        return null;
    }
}
