/*
 * A footer button built from an inflated ConstraintLayout holding a normal background, an error
 * background, primary and secondary texts, and a progress spinner. setTextWithType chooses one of
 * three TextType layouts by reconnecting the primary text's start constraint and changing its size
 * and line count. On a button that is shown, changing the type fades the texts out, applies the
 * new layout and fades them back in. Clicks reach the listener only while the background is
 * enabled and clickEnabled is true; setEnabled and setInProgress both change these.
 * savedBackground lets setErrorState(false) bring back the last background that was set.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;

public class FooterButtonView extends FrameLayout {
    private ConstraintLayout contentLayout;
    private View background;
    private View errorBackground;
    private TextView primaryText;
    private TextView secondaryText;
    private ProgressBar progressBar;

    /**
     * The last applied type; it stays null until the first applyTexts, so the first call never
     * matches it.
     */
    private TextType textType;
    /**
     * A second click gate next to background.isEnabled(); dispatchClick requires both to be true.
     */
    private boolean clickEnabled = true;
    /**
     * The drawable left on the background by setBackgroundColor or setBackgroundRes, restored when
     * the error state is cleared.
     */
    private Drawable savedBackground;

    public FooterButtonView(Context context) {
        super(context);
        initViews();
    }

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FooterButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflated without attaching and then added as the only child; contentLayout, not this
        // FrameLayout, is the view that receives clicks.
        addView(contentLayout = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_footer_button, this, false));
        background = contentLayout.findViewById(R.id.footer_button_background);
        errorBackground = contentLayout.findViewById(R.id.footer_button_error_background);
        primaryText = contentLayout.findViewById(R.id.footer_button_text_1);
        // The id ending in _0 is the secondary text and _1 is the primary text.
        secondaryText = contentLayout.findViewById(R.id.footer_button_text_0);
        progressBar = contentLayout.findViewById(R.id.footer_button_progress);
    }

    /**
     * Joins secondary then primary with no separator, skipping empty parts; for example, "A" and
     * "B" give "AB".
     */
    private String getText() {
        String secondary = secondaryText.getText().toString();
        String primary = primaryText.getText().toString();
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(secondary)) {
            builder.append(secondary);
        }
        if (!TextUtils.isEmpty(primary)) {
            builder.append(primary);
        }
        return builder.toString();
    }

    /**
     * DOUBLE_LINE: the primary text may wrap to two lines at the smaller size, starts at
     * guideline_start, and the secondary text is hidden.
     */
    private void applyDoubleLineLayout() {
        primaryText.setMaxLines(2);
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.secondary_text_size));

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(contentLayout);
        constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
        constraintSet.applyTo(contentLayout);

        secondaryText.setVisibility(GONE);
    }

    /**
     * DOUBLE_WORD: the primary text stays on one line but starts at guideline_middle, leaving the
     * left part for the secondary text. The secondary text is shown here only when animateFirst is
     * true.
     */
    private void setDoubleWordType(boolean animateFirst) {
        primaryText.setMaxLines(1);
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.extra_text_size));

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(contentLayout);
        constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_middle, ConstraintSet.START);
        constraintSet.applyTo(contentLayout);

        if (animateFirst) secondaryText.setVisibility(VISIBLE);
    }

    /**
     * SINGLE: one line at the large size from guideline_start, with no secondary text.
     */
    private void applySingleLineLayout() {
        secondaryText.setVisibility(GONE);
        primaryText.setMaxLines(1);
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.extra_text_size));

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(contentLayout);
        constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
        constraintSet.applyTo(contentLayout);
    }

    private void applyTexts(String secondary, String primary, TextType textType, boolean animateFirst) {
        // textType must not be null, since a switch on a null enum throws NullPointerException.
        switch (textType) {
            case DOUBLE_WORD:
                setDoubleWordType(animateFirst);
                break;
            case DOUBLE_LINE:
                applyDoubleLineLayout();
                break;
            case SINGLE:
            default:
                applySingleLineLayout();
                break;
        }


        // Texts are set after the constraints change, and requestLayout remeasures with the new
        // constraints.
        secondaryText.setText(secondary);
        primaryText.setText(primary);
        requestLayout();
        // Recorded last, so setTextWithType's equality check compares against the type actually
        // applied.
        this.textType = textType;
    }

    public void setText(int resId) {
        setTextWithResource(null, resId, TextType.SINGLE);
    }

    public void setText(String text) {
        setTextWithType(null, text, TextType.SINGLE);
    }

    public void setTextWithResource(String secondary, int primaryResId, TextType textType) {
        setTextWithType(secondary, getContext().getString(primaryResId), textType);
    }

    private void setTextAnimated(String secondary, String primary, TextType textType, PropertyAnimator.EndCallback endCallback) {
        // Passes false so a DOUBLE_WORD secondary text stays hidden during the fade-in; the end
        // callback from setTextWithType shows it afterwards.
        applyTexts(secondary, primary, textType, false);
        ViewAnimations.fadeInTextViews(primaryText, secondaryText, endCallback, 100);
    }

    public void setTextWithType(String secondary, String primary, TextType textType) {
        // When both texts are empty the call is ignored, and the button keeps its current text and
        // layout.
        if (TextUtils.isEmpty(secondary) && TextUtils.isEmpty(primary)) return;

        // Nothing is done when the type and both texts are the same as what is displayed.
        if (textType == this.textType && secondaryText.getText().equals(secondary) && primaryText.getText().equals(primary)) return;



        if (isShown() && textType != this.textType) { // при смене типа на видимой кнопке меняем текст с анимацией
            // Chain: fade out, then apply the new layout and fade in, then make the secondary text
            // visible if the new type is DOUBLE_WORD.
            PropertyAnimator.EndCallback textAnimationCallback = () -> setTextAnimated(secondary, primary, textType, () -> updateSecondaryVisibility(textType));
            ViewAnimations.fadeOutTextViews(primaryText, secondaryText, textAnimationCallback, 100);
        } else {
            // A hidden button, or a type that did not change, is updated at once; animateFirst
            // true shows the DOUBLE_WORD secondary text immediately.
            applyTexts(secondary, primary, textType, true);
        }
    }

    private void updateSecondaryVisibility(TextType textType) {
        if (textType == TextType.DOUBLE_WORD) {
            secondaryText.setVisibility(VISIBLE);
        }
    }

    /**
     * Takes a color resource id, not a color value, and colors only the primary text.
     */
    public void setTextColor(int colorResId) {
        primaryText.setTextColor(ContextCompat.getColor(getContext(), colorResId));
    }

    /**
     * Colors the inner background view instead of this FrameLayout, saves the resulting drawable
     * for setErrorState(false), and leaves the error state.
     */
    @Override
    public void setBackgroundColor(int color) {
        background.setBackgroundColor(color);
        savedBackground = background.getBackground();
        if (background.getVisibility() != VISIBLE)
            background.setVisibility(VISIBLE);
        errorBackground.setVisibility(GONE);
    }

    /**
     * Same as setBackgroundColor but from a drawable resource.
     */
    public void setBackgroundRes(int res) {
        background.setBackgroundResource(res);
        savedBackground = background.getBackground();
        if (background.getVisibility() != VISIBLE)
            background.setVisibility(VISIBLE);
        errorBackground.setVisibility(GONE);
    }

    /**
     * Takes a dimension resource id, applied in pixels; the next applyTexts resets the size for
     * its type.
     */
    public void setTextSize(int dimenResId) {
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(dimenResId));
    }

    public void setClickListener(OnClickListener clickListener) {
        // Each call replaces the previous listener; clicks pass through dispatchClick.
        contentLayout.setOnClickListener((v) -> dispatchClick(clickListener, v));
    }

    @Override
    public boolean isEnabled() {
        // Reports the inner background's state, which setInProgress also toggles, so it returns
        // false while progress is shown.
        return background.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Also ends any progress display: the background and primary text are shown and the
        // spinner is hidden.
        background.setVisibility(VISIBLE);
        this.clickEnabled = enabled;
        background.setEnabled(enabled);
        primaryText.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        super.setEnabled(enabled);
    }

    public void setInProgress(boolean value) {
        // Both click gates are closed while in progress and opened again after it.
        background.setEnabled(!value);
        clickEnabled = !value;
        // The transition must start before the visibility changes below so that it captures and
        // fades them; when the button is not shown they change instantly.
        if (isShown()) {
            transitionChange();
        }
        if (value) {
            background.setVisibility(GONE);
            primaryText.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
        } else {
            background.setVisibility(VISIBLE);
            primaryText.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
        }
    }

    /**
     * The error background replaces the normal one; INVISIBLE keeps the normal background's space
     * while it is hidden.
     */
    public void setErrorState(boolean state) {
        if (state) {
            errorBackground.setBackgroundResource(R.drawable.selector_error_state_button);
            background.setVisibility(INVISIBLE);
            errorBackground.setVisibility(VISIBLE);
        } else {
            // Falls back to the accent selector if no background was ever set through this class.
            if (savedBackground != null)
                background.setBackground(savedBackground);
            else
                background.setBackgroundResource(R.drawable.selector_accent_button);
            background.setVisibility(VISIBLE);
            errorBackground.setVisibility(GONE);
        }
    }

    private void transitionChange() {
        TransitionManager.beginDelayedTransition(contentLayout, new Fade());
    }

    private void dispatchClick(OnClickListener listener, View view) {
        // Both the background's enabled state and clickEnabled must be true for the click to reach
        // the listener.
        if (background.isEnabled() && clickEnabled) {
            listener.onClick(view);
        }
    }

    /**
     * Тип размещения текста: основной текст в одну или две строки, с дополнительным поясняющим текстом или без него
     */
    public enum TextType {
        /**
         * SINGLE uses one large line; DOUBLE_WORD puts the secondary text before the primary text,
         * which starts at the middle guideline; DOUBLE_LINE allows two smaller lines and no
         * secondary text.
         */
        SINGLE, DOUBLE_WORD, DOUBLE_LINE
    }
}
