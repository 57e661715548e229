/*
 * Shows text cut to the view's max line count, with "..." added at a word boundary. onTextChanged
 * stores the caller's full text and marks a recalculation as pending, and setMaxLines does the
 * same for a new limit. On the next onDraw, ellipsizeText measures the text with StaticLayout,
 * using the line spacing recorded from setLineSpacing. It then replaces the shown text and
 * notifies listeners only when the truncated state flips. The settingText flag stops the view's
 * own setText from overwriting the stored full text.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView с собственным многоточием ..., которое ставится по границе слова в пределах getMaxLines() строк.
 */
public class EllipsizedTextView extends AppCompatTextView {
    /**
     * Receivers of onEllipsizeChanged, called in list order from ellipsizeText.
     */
    private final List<EllipsizeListener> listeners = new ArrayList<EllipsizeListener>();
    private String fullText;
    private int maxLinesLimit; // без инициализатора: setMaxLines может вызываться из конструктора super
    /**
     * Tells "never set" apart from a real limit, so getMaxLines can report -1 until setMaxLines
     * runs.
     */
    private boolean maxLinesSet;
    private boolean ellipsized;
    private boolean ellipsizePending; // true, если нужно заново пересчитать многоточие
    /**
     * True only while ellipsizeText calls setText, so the onTextChanged triggered by that call
     * does not replace fullText with the truncated string.
     */
    private boolean settingText;
    /**
     * Mirrors the values passed to setLineSpacing, so createLayout measures with the same spacing
     * the view draws with; 1.0 and 0 are TextView's defaults.
     */
    private float spacingMultiplier = 1.0f;
    private float spacingAdd = 0.0f;

    public EllipsizedTextView(Context context) {
        super(context);
    }

    public EllipsizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // перехватываем, потому что будем делать самостоятельно
    }

    @Override
    public void setLineSpacing(float add, float mult) { // spacingMultiplier и spacingAdd берем на заметку
        spacingAdd = add;
        spacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    public int getMaxLines() {
        // A result of -1 makes ellipsizeText show fullText unchanged.
        return maxLinesSet ? maxLinesLimit : -1;
    }

    @Override
    public void setMaxLines(int maxLines) { // и здесь берем на заметку
        super.setMaxLines(maxLines);
        maxLinesLimit = maxLines;
        maxLinesSet = true;
        // Forces a recalculation on the next draw even when the text did not change.
        ellipsizePending = true;
    }

    private Layout createLayout(String text) {
        // Measures against the content width (view width minus horizontal padding), so the result
        // only matches the screen once the view has been laid out.
        return new StaticLayout(text, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd, false);
    }

    /**
     * Вызывается из onDraw: обрезает текст до getMaxLines() строк и добавляет многоточие.
     */
    private void ellipsizeText() {
        int maxLines = getMaxLines();
        String text = fullText;
        boolean newEllipsized;
        if (maxLines == -1) { // еще не знаем сколько строк
            newEllipsized = false;
        } else {
            Layout layout = createLayout(text);
            if (layout.getLineCount() > maxLines) {
                // Keeps everything up to the end of the last allowed line; with maxLines 2 this is
                // getLineEnd(1). trim drops the trailing space or newline there.
                text = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                // Drops one trailing word per pass until the text plus "..." fits. For example,
                // "one two three..." needing 3 lines at a limit of 2 becomes "one two" and is
                // measured again.
                while (createLayout(text + "...").getLineCount() > maxLines) {
                    int lastSpace = text.lastIndexOf(' ');
                    // A single word with no spaces ends the loop, and the ellipsis is still
                    // appended even if the text overflows.
                    if (lastSpace == -1) {
                        break;
                    }
                    text = text.substring(0, lastSpace);
                }
                text = text + "...";
                newEllipsized = true;
            } else {
                newEllipsized = false;
            }
        }
        // Skips setText when the shown text already matches, avoiding another onTextChanged and
        // relayout.
        if (!text.equals(getText().toString())) { // показанный текст отличается от нужного
            settingText = true;
            // The finally block resets settingText even if setText throws, so later external text
            // changes are still recorded.
            try {
                setText(text);
            } finally {
                settingText = false;
            }
        }
        ellipsizePending = false;
        // Listeners fire only on a change of state, not on every recalculation.
        if (newEllipsized != ellipsized) { // состояние многоточия изменилось - уведомляем слушателей
            ellipsized = newEllipsized;
            for (EllipsizeListener listener : listeners) {
                listener.onEllipsizeChanged(newEllipsized);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (ellipsizePending) {
            // Turns off the platform ellipsizing through super, because the overridden
            // setEllipsize ignores every call.
            super.setEllipsize(null);
            ellipsizeText();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!settingText) { // не учитываем собственную установку текста в пределах допустимых строк
            // Receives the complete new text from outside, which becomes the source for the next
            // truncation.
            fullText = text.toString();
            ellipsizePending = true;
        }
    }

    // Слушаем многоточие :)
    public interface EllipsizeListener {
        /**
         * Receives true when the shown text was cut and got "...", and false when it fits again.
         */
        void onEllipsizeChanged(boolean ellipsized);
    }
}
