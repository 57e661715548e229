/*
 * A ViewPager whose scroll animations always last 400 ms with a decelerating curve, and whose
 * swiping can be switched off. The construction step puts a FixedScroller into ViewPager's private
 * mScroller field by reflection; if that fails, the stack trace is printed and the default
 * scroller stays. The scrollable flag gates both touch interception and touch handling.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class SmoothScrollableViewPager extends ViewPager {

    public static class FixedScroller extends Scroller {

        FixedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration ViewPager passes in is ignored, so every scroll lasts 400 ms.
            super.startScroll(startX, startY, dx, dy, 400);
        }
    }

    /**
     * When false, touch events are neither intercepted nor handled, so pages cannot be swiped; the
     * pages' children still get touches.
     */
    private boolean scrollable = true;

    public SmoothScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    // Swaps the pager's internal scroller for one with a fixed scroll duration.
    private void replaceScroller() {
        try {
            // Needs ViewPager's private field to be named mScroller; when it is not, the exception
            // is caught and the pager keeps its own scroller.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new FixedScroller(getContext()));
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public boolean isScrollable() {
        return scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false while locked keeps the pager from claiming a drag, so touches stay with
        // the page content.
        return scrollable && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scrollable && super.onTouchEvent(event);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
