/*
 * Input filter that keeps letters, digits, whitespace and a fixed set of punctuation in typed or
 * pasted text and drops every other character.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

public class BasicTextFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder builder = new StringBuilder();

        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isLetterOrDigit(c) || Character.isWhitespace(c) || c == '-'
                    || c == '.' || c == ';' || c == ':' || c == ',' || c == '?' || c == '!'
                    || c == '\u2116' || c == '(' || c == ')' || c == '+' || c == '/' || c == '\\'
                    || c == '\'' || c == '"' || c == '=' || c == '>' || c == '<'
            ) {
                builder.append(c);
            }
        }
        // Null accepts the edit unchanged; inserting "a*b" keeps "ab", whose length 2 differs from
        // 3, so "ab" replaces the insertion, while a deletion has an empty range and passes.
        return (builder.length() != (end - start)) ? builder.toString() : null;
    }
}
