/*
 * Input filter that rejects an insertion unless the whole inserted text is digits and the
 * configurable separator characters.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConfigurableNumericFilter implements InputFilter {

    private String separators = "-\\s.,";

    public void setSeparators(String value) {
        // The value goes inside a regex character class, so null or empty leaves digits only.
        separators = value == null ? "" : value;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        Pattern p = Pattern.compile("[\\d" + separators + "]+");

        Matcher m = p.matcher(source.toString());

        // The entire source must match, so one bad character discards the whole paste through an
        // empty replacement.
        if (!m.matches()) {
            return "";
        }

        return null;
    }
}
