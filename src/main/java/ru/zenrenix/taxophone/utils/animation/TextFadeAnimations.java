/*
 * Fades two text views together by building one alpha animator per view through
 * ViewAnimations.createViewAnimator, both with the same duration and an accelerating curve, then
 * starting them back to back. fadeIn runs alpha from 0 to 1 and fadeOut from 1 to 0.
 */
package ru.zenrenix.taxophone.utils.animation;

import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

/**
 * Coordinated fade-in/fade-out animations for two text views.
 */
class TextFadeAnimations {

    static void fadeIn(TextView primary, TextView secondary,
                       PropertyAnimator.EndCallback callback, int duration) {
        PropertyAnimator priAnimator = ViewAnimations.createViewAnimator(
                primary, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, duration);
        priAnimator.setInterpolator(new AccelerateInterpolator());

        PropertyAnimator secAnimator = ViewAnimations.createViewAnimator(
                secondary, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, duration);
        secAnimator.setInterpolator(new AccelerateInterpolator());

        // Only the secondary animator carries the callback. Both share duration and interpolator
        // and the secondary starts second, so its end marks the pair as finished. A null callback
        // is simply not set.
        if (callback != null) secAnimator.setEndCallback(callback);

        priAnimator.start();
        secAnimator.start();
    }

    static void fadeOut(TextView primary, TextView secondary,
                        PropertyAnimator.EndCallback callback, int duration) {
        PropertyAnimator priAnimator = ViewAnimations.createViewAnimator(
                primary, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, duration);
        priAnimator.setInterpolator(new AccelerateInterpolator());

        PropertyAnimator secAnimator = ViewAnimations.createViewAnimator(
                secondary, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, duration);
        secAnimator.setInterpolator(new AccelerateInterpolator());

        if (callback != null) secAnimator.setEndCallback(callback);

        priAnimator.start();
        secAnimator.start();
    }
}
