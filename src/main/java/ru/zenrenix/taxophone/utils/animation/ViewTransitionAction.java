package ru.zenrenix.taxophone.utils.animation;

import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.DraggableImageButton;

/**
 * The second half of LayoutAnimations.fadeInAndShow, run when the container has faded out: the
 * container grows from its old height (width with xScale) to the new content while fading back
 * in, the controls and the side views are shown, the panel margins are set and the draggable
 * button is released; the end callback runs when the container has its new size.
 */
class ViewTransitionAction implements PropertyAnimator.EndCallback {

    private final View container;
    private final View[] controls;
    private final int startHeight;
    private final int animTime;
    private final View content;
    private final int panelMargin;
    private final View shadowView;
    private final PropertyAnimator.EndCallback endCallback;
    private final boolean xScale;
    private final DraggableImageButton buttonView;
    private final View targetContainer;
    private final int extraMargin;
    private final View panelView;
    private final boolean normalState;

    ViewTransitionAction(View container, View[] controls, int startHeight, int animTime, View content,
                         int panelMargin, View shadowView, PropertyAnimator.EndCallback endCallback,
                         boolean xScale, DraggableImageButton buttonView, View targetContainer,
                         int extraMargin, View panelView, boolean normalState) {
        this.container = container;
        this.controls = controls;
        this.startHeight = startHeight;
        this.animTime = animTime;
        this.content = content;
        this.panelMargin = panelMargin;
        this.shadowView = shadowView;
        this.endCallback = endCallback;
        this.xScale = xScale;
        this.buttonView = buttonView;
        this.targetContainer = targetContainer;
        this.extraMargin = extraMargin;
        this.panelView = panelView;
        this.normalState = normalState;
    }

    @Override
    public void onFinished() {
        // A null array or null entries are skipped, so callers may leave slots empty.
        if (controls != null) {
            for (View control : controls) {
                if (control != null) {
                    control.setVisibility(View.VISIBLE);
                }
            }
        }
        if (content != null) {
            content.setVisibility(View.VISIBLE);
            content.setAlpha(1);
        }
        if (shadowView != null) {
            shadowView.setVisibility(View.VISIBLE);
        }
        if (panelView != null) {
            panelView.setVisibility(View.VISIBLE);
        }
        // Margins are set only on layouts that support them; other layout params are left as they
        // are.
        if (targetContainer != null && targetContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) targetContainer.getLayoutParams();
            layoutParams.leftMargin = panelMargin;
            // Outside the normal state the panel keeps no extra right margin.
            layoutParams.rightMargin = normalState ? extraMargin : 0;
            // Setting the params again makes the changed margins take effect in the next layout.
            targetContainer.setLayoutParams(layoutParams);
        }
        if (buttonView != null) {
            // The button goes back to where the layout placed it and takes taps again.
            buttonView.setTranslationY(0);
            buttonView.setClickable(true);
        }

        // With xScale the container changes its width to the content's instead of its height.
        int targetSize = content == null ? startHeight
                : xScale ? ViewAnimations.measureWidth(content) : ViewAnimations.measureHeight(content);
        // Without content the target equals the start, so the container keeps its size but still
        // runs the animation and the end callback.
        PropertyAnimator heightAnimator = new PropertyAnimator(container,
                xScale ? ViewAnimations.AnimatedProperty.WIDTH : ViewAnimations.AnimatedProperty.HEIGHT,
                startHeight, targetSize, animTime);
        // Once sized, the container goes back to wrap content so later content changes resize it;
        // only then does the caller's callback run.
        heightAnimator.setEndCallback(() -> {
            ViewAnimations.setWrapContentHeight(container);
            if (endCallback != null) {
                endCallback.onFinished();
            }
        });
        // The fade starts at 0 because the container has just faded out.
        PropertyAnimator alphaAnimator = new PropertyAnimator(container, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, animTime);
        // Both animators start together with the same duration, so fading in and resizing end at
        // the same time.
        alphaAnimator.animate();
        heightAnimator.animate();
    }
}
