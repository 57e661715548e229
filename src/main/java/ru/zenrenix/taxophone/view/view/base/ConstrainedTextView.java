/*
 * Text view whose setLimitedText cuts long strings to a fixed length and adds an ellipsis.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ConstrainedTextView extends AppCompatTextView {

    public ConstrainedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstrainedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLimitedText(String text) {
        int maxLength = 15;

        // text must not be null; a 17-character string keeps its first 15 characters plus "...",
        // giving 18, while 15 or fewer pass unchanged.
        if (text.length() > maxLength) {
            text = String.format("%1$s...", text.substring(0, maxLength));
        }

        setText(text);
    }
}
