/*
 * Wraps one ObjectAnimator that moves a view along either TRANSLATION_Y or TRANSLATION_X with an
 * AccelerateInterpolator. Callers build a new instance for each move and call start().
 */
package ru.zenrenix.taxophone.utils.animation;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class TranslationAnimator {

    private ObjectAnimator animator;

    public void start() {
        animator.start();
    }

    static float getSlideDistance(View view) {
        // A slide distance of one and a half view widths, e.g. 300 px for a 200 px wide view.
        return view.getWidth() * 1.5f;
    }

    TranslationAnimator(View view, TranslationParams translationParams, long duration) {
        // Vertical translation is used whenever a Y range is set, horizontal otherwise
        ObjectAnimator objectAnimatorOfFloat;
        if (translationParams.startY != 0.0f || translationParams.endY != 0.0f) {
            objectAnimatorOfFloat = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, translationParams.startY, translationParams.endY);
        } else {
            // X is used only when both Y values are 0; if the X values are also 0, the view does
            // not move.
            objectAnimatorOfFloat = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, translationParams.startX, translationParams.endX);
        }
        this.animator = objectAnimatorOfFloat;
        this.animator.setDuration(duration);
        this.animator.setInterpolator(new AccelerateInterpolator());
    }

    static class TranslationParams {
        float endX;
        float endY;
        float startX;
        float startY;

        /**
         * Arguments come in startX, endX, startY, endY order, which differs from the order the
         * fields are declared in.
         */
        TranslationParams(float startX2, float endX2, float startY2, float endY2) {
            this.startX = startX2;
            this.endX = endX2;
            this.startY = startY2;
            this.endY = endY2;
        }
    }
}
