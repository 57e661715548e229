/*
 * Abstract base for views that swap child views into containers found by id, fading each new view
 * in. It calls the subclass's onReady on attach only if the view has already been laid out. The
 * container helpers do nothing when the context or the container is missing.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;

import ru.zenrenix.taxophone.utils.animation.ViewAnimations;

public abstract class CustomViewsControllerView extends KeyboardControlView {

    private boolean shouldUseAnimationsToReplaceViews;

    public CustomViewsControllerView(Context context) {
        super(context);
    }

    public CustomViewsControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomViewsControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onReady runs only if this view has been laid out at least once; an attach before any
        // layout does not call it.
        if (isLaidOutCompat()) onReady();
    }

    protected abstract void onReady();

    private void replaceView(ViewGroup container, View view) {
        // A view that still has a parent cannot be added to another ViewGroup, so it is detached
        // from its old parent first.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }

        // The container ends up holding only the new view, which starts fully transparent and is
        // animated from alpha 0 to 1 with a duration argument of 350.
        container.removeAllViews();
        view.setAlpha(0f);
        container.addView(view);

        ViewAnimations.createViewAnimator(view, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 350).start();
    }

    protected boolean isViewInContainer(int containerId, View view) {
        if (getContext() == null) return false;
        ViewGroup container = findViewById(containerId);
        // indexOfChild returns -1 when the view is not a direct child of the container.
        return container.indexOfChild(view) != -1;
    }

    protected boolean isLaidOutCompat() {
        return ViewCompat.isLaidOut(this);
    }

    protected boolean getShouldUseAnimationsToReplaceViews() {
        return shouldUseAnimationsToReplaceViews;
    }

    protected void setShouldUseAnimationsToReplaceViews(boolean value) {
        shouldUseAnimationsToReplaceViews = value;
    }

    protected void clearContainer(int containerId) {
        if (getContext() == null) return;
        ViewGroup container = findViewById(containerId);
        if (container == null) return;
        container.removeAllViews();
    }

    protected void replaceView(int containerId, View view) {
        if (getContext() == null) return;
        ViewGroup container = findViewById(containerId);
        if (container == null) return;
        replaceView(container, view);
    }

}
