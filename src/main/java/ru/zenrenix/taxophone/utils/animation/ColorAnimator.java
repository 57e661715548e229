/*
 * Runs short 200 ms color and alpha transitions on views. Each static method builds and starts its
 * own animator, then returns at once without a handle to it. Background colors go through the
 * view's backgroundColor property for ColorDrawable backgrounds, or through an update listener
 * that recolors a mutated GradientDrawable. Text color goes through the TextView's textColor
 * property. The color animations start from the given fromColor, not from the color on screen, and
 * do nothing when the target already matches.
 */
package ru.zenrenix.taxophone.utils.animation;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

class ColorAnimator {

    /**
     * Shared across calls; LinearInterpolator keeps no per-animation state, so one instance serves
     * every animator that sets it.
     */
    private static final Interpolator linearInterpolator = new LinearInterpolator();

    static void animateBackgroundColor(View view,
                                       int fromColor,
                                       int toColor) {
        // Only ColorDrawable and GradientDrawable backgrounds are animated; a null background or
        // any other drawable type leaves the view unchanged.
        if (view.getBackground() instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) view.getBackground();
            if (colorDrawable != null && colorDrawable.getColor() != toColor) {
                // ObjectAnimator sets the "backgroundColor" property through
                // View.setBackgroundColor on each frame, with ArgbEvaluator blending alpha, red,
                // green and blue separately.
                ValueAnimator valueAnimator = ObjectAnimator.ofObject(view, "backgroundColor",
                                                                      new ArgbEvaluator(),
                                                                      fromColor,
                                                                      toColor);
                valueAnimator.setInterpolator(linearInterpolator);
                valueAnimator.setDuration(200);
                valueAnimator.start();
            }
        } else if (view.getBackground() instanceof GradientDrawable) {
            // mutate() gives this view its own drawable state, so changing the color does not also
            // recolor other views whose drawables share the same constant state.
            GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
            if (drawable != null) {
                ValueAnimator valueAnimator;
                // GradientDrawable.getColor() exists only from API 24, so only there can the
                // current fill be compared with toColor; older versions always animate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    final ColorStateList colorStateList = drawable.getColor();
                    // A gradient with no solid color list, or whose default color already equals
                    // toColor, is left as it is.
                    if (colorStateList == null || colorStateList.getDefaultColor() == toColor) {
                        return;
                    }
                    // Neither gradient branch sets an interpolator, so ValueAnimator's default
                    // easing applies here instead of the linear one.
                    valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
                    valueAnimator.setDuration(200);
                    valueAnimator.addUpdateListener(animation -> drawable.setColor((int) animation.getAnimatedValue()));
                } else {
                    valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
                    valueAnimator.setDuration(200);
                    valueAnimator.addUpdateListener(animation -> {
                        drawable.setColor((int) animation.getAnimatedValue());
                    });
                }
                valueAnimator.start();
            }
        }
    }

    static void animateTextColor(TextView view,
                                 int fromColor,
                                 int toColor) {
        // Skipped when the current text color already equals toColor; the "textColor" property is
        // set through TextView.setTextColor(int).
        if (view.getCurrentTextColor() != toColor) {
            ValueAnimator valueAnimator = ObjectAnimator.ofObject(view, "textColor",
                                                                  new ArgbEvaluator(),
                                                                  fromColor,
                                                                  toColor);
            valueAnimator.setDuration(200);
            valueAnimator.setInterpolator(linearInterpolator);
            valueAnimator.start();
        }
    }

    static void animateAlpha(View view,
                             float finalAlpha) {
        // Uses the view's ViewPropertyAnimator, which starts from the current alpha and runs even
        // when it already equals finalAlpha.
        view.animate()
                .alpha(finalAlpha)
                .setInterpolator(linearInterpolator)
                .setDuration(200)
                .start();
    }
}
