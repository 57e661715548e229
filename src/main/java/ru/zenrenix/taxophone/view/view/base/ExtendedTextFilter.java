/*
 * Input filter like the basic text filter, but it also allows symbols such as *, %, #, @, &, $,
 * brackets, underscore, tilde and a few escaped Unicode signs; other characters are dropped from
 * each insertion.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

public class ExtendedTextFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder builder = new StringBuilder();

        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isLetterOrDigit(c) || Character.isWhitespace(c) || c == '-'
                    || c == '.' || c == ';' || c == ':' || c == ',' || c == '?' || c == '!'
                    || c == '\u2116' || c == '(' || c == ')' || c == '+' || c == '/' || c == '\\'
                    || c == '\'' || c == '"' || c == '=' || c == '>' || c == '<'

                    || c == '*' || c == '%' || c == '#' || c == '@' || c == '['
                    || c == ']' || c == '&' || c == '$' || c == '\u20BD' || c == '\u20AC'

                    || c == '\u2019' || c == '~' || c == '_'
            ) {
                builder.append(c);
            }
        }
        // A shorter result replaces the inserted text, so "x^y" becomes "xy"; null lets the edit
        // through untouched when nothing was removed, deletions included.
        return (builder.length() != (end - start)) ? builder.toString() : null;
    }
}
