/*
 * Turns horizontal flings reported by a GestureDetector into left or right swipe calls on the
 * OnSwipeListener given to the constructor.
 */
package ru.zenrenix.taxophone.utils.animation;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    private OnSwipeListener listener;

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The framework can pass a null first event, so the gesture is ignored in that case.
        if (e1 == null || e2 == null) {
            return false;
        }
        float deltaX = e2.getX() - e1.getX();
        float deltaY = e2.getY() - e1.getY();
        // The move must be mostly horizontal and exceed 100 px and 100 px/s. For example, dx -150,
        // dy 40 and vx -800 gives a left swipe.
        if (Math.abs(deltaX) > Math.abs(deltaY) &&
                Math.abs(deltaX) > 100 &&
                Math.abs(velocityX) > 100) {
            if (deltaX > 0) {
                listener.onSwipeRight();
            } else {
                listener.onSwipeLeft();
            }
            return true;
        }
        return false;
    }

    public SwipeGestureListener(OnSwipeListener listener2) {
        listener = listener2;
    }

    public interface OnSwipeListener {
        void onSwipeLeft();

        void onSwipeRight();
    }
}
