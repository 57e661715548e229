/*
 * Image button that can be dragged vertically between a top and a bottom Y bound and reports its
 * movement through a DragListener. A touch that moves more than 15 pixels from where it started
 * moves the button, and on release it animates to the bound in the direction of the drag. A
 * release within 15 pixels counts as a tap and reaches the listener through finishDrag. The bottom
 * bound comes from the first laid-out position, the top bound is set by the caller, and setY drops
 * any position outside the bounds or any move while dragging is disabled.
 */
package ru.zenrenix.taxophone.view.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;

import ru.zenrenix.taxophone.R;

@SuppressLint("AppCompatCustomView")
public class DraggableImageButton extends ImageButton {

    public interface DragListener {

        void onBottomReached();

        void onTopReached();

        void onPositionChanged(float y);

        void onDragFinished();
    }

    /**
     * Button Y minus finger raw Y at ACTION_DOWN, so the button keeps the same distance to the
     * finger while it moves.
     */
    private float touchOffset;
    /**
     * Raw Y of the last ACTION_DOWN; both the threshold test and the snap direction are measured
     * from it.
     */
    private float touchStartY = 0f;
    /**
     * Both bounds are 0 until set; onLayout fills bottomBoundY from getY() while it is still 0.
     */
    private float topBoundY;
    private float bottomBoundY;

    /**
     * Internal flag that any accepted move clears; finishDrag fires only while it is still set.
     */
    private boolean clickable;
    private boolean draggable;

    private DragListener listener;

    public DraggableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DraggableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void notifyBoundReached(final float buttonY) {
        // Uses exact float equality, so a position that is merely near a bound does not notify.
        if (buttonY == topBoundY) {
            if (listener != null) listener.onTopReached();
        } else if (buttonY == bottomBoundY) {
            if (listener != null) listener.onBottomReached();
        }
    }

    private void init() {
        clickable = true;
        draggable = true;
    }

    private boolean isBeyondThreshold(float rawY) {
        // The threshold is compared in raw pixels as an absolute value, so it applies to movement
        // in either direction.
        return Math.abs(touchStartY - rawY) > 15;
    }

    public float getTopBoundY() {
        return topBoundY;
    }

    /**
     * Maps Y linearly onto the bounds, e.g. top 100, bottom 500 and value 300 give 0.5; a value
     * above the top is mirrored to a positive fraction, so 50 gives 0.125.
     */
    public float getProgress(float value) {
        float minY = getTopBoundY();
        float maxY = getBottomBoundY();
        float progress = (value - minY) / (maxY - minY);
        return Math.abs(progress);
    }

    /**
     * Returns a non-positive offset that grows with the distance of y from the top bound, scaled
     * by the ratio between y and the span of the bounds. With bounds 100 and 500 the span is 400:
     * y 200 gives a multiplier of 2 and an offset of -200, y 800 gives -1400, and y exactly 400
     * gives 0.
     */
    public float calculateOffset(float y) {
        float hitY = getBottomBoundY() - getTopBoundY();
        float multiplier;
        if (y > hitY) {
            multiplier = y / hitY;
        } else if (y < hitY) {
            multiplier = hitY / y;
        } else {
            multiplier = 0;
        }
        float offset = (y - getTopBoundY()) * multiplier;
        offset = offset > 0 ? -1 * offset : offset;
        offset = Math.min(offset, 0);

        return offset;
    }

    public float getBottomBoundY() {
        return bottomBoundY;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a layout that finds the bottom bound still at 0 records it, so later layouts and
        // moves do not shift it.
        if (bottomBoundY == 0f) bottomBoundY = getY();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The parent still sees every event, but its result is ignored and this method returns
        // true, so it consumes the whole gesture.
        super.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // E.g. button Y 500 and finger 520 give an offset of -20.
                touchOffset = getY() - event.getRawY();
                touchStartY = event.getRawY();
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                final float buttonY = event.getRawY() + touchOffset;
                if (isBeyondThreshold(event.getRawY())) {
                    clickable = false;
                    setY(buttonY);
                }

                // Bound notifications fire on every move, even under the threshold, using the
                // unclamped finger position.
                if (listener != null) {
                    notifyBoundReached(buttonY);
                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                final float buttonY = event.getRawY() + touchOffset;
                // Inside the bounds with dragging on, a move past the threshold snaps to a bound
                // and a short press ends as a tap. Otherwise, a long move calls setY with the
                // bound that was crossed and notifies the listener directly.
                if (buttonY >= topBoundY && buttonY <= bottomBoundY && draggable) {
                    if (isBeyondThreshold(event.getRawY())) {
                        clickable = false;
                        snapToBound(buttonY);

                        return true;
                    } else {
                        finishDrag();
                    }
                } else {
                    if (isBeyondThreshold(event.getRawY())) {
                        if (buttonY < topBoundY) {
                            setY(topBoundY);
                            listener.onTopReached();
                        } else if (buttonY > bottomBoundY) {
                            setY(bottomBoundY);
                            listener.onBottomReached();
                        }

                        return true;
                    } else {
                        finishDrag();
                    }
                }
            }
            break;
        }

        return true;
    }

    /**
     * Runs only while a listener is set and the button has not moved. It clears both flags, so
     * later taps and drags are ignored until setClickable(true) and setDraggable(true) restore
     * them.
     */
    public void finishDrag() {
        if (listener != null && clickable) {
            clickable = false;
            draggable = false;
            listener.onDragFinished();
        }
    }

    public void snapToBound(float buttonY) {
        // Compares the release Y with the button's Y at touch-down (touchStartY + touchOffset): at
        // or below it the button snaps to the bottom, above it to the top, e.g. 500 to 430 goes to
        // the top; a bound still at 0 is skipped.
        if (bottomBoundY != 0f && buttonY >= touchStartY + touchOffset) {
            animateTo(buttonY, bottomBoundY);
        } else if (topBoundY != 0f && buttonY < touchStartY + touchOffset) {
            animateTo(buttonY, topBoundY);
        }
    }

    public void rotateIcon(float angel) {
        // Decodes the original icon on every call, so each angle is applied from scratch and
        // successive calls do not add up.
        Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.ic_main_screen_switch);

        Matrix matrix = new Matrix();
        matrix.postRotate(angel);
        final Bitmap rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

        this.setImageBitmap(rotatedBitmap);
    }

    private void animateTo(float from, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(300);
        animator.setInterpolator(new AccelerateInterpolator());
        // Each frame goes through setY, so frames outside the bounds, or any frame while dragging
        // is disabled, are dropped.
        animator.addUpdateListener(this::onAnimationUpdate);
        animator.start();
    }

    private void onAnimationUpdate(ValueAnimator animation) {
        final float buttonY = (float) animation.getAnimatedValue();

        setY(buttonY);

        if (listener != null) {
            // When setY accepts a frame, the listener gets onPositionChanged twice: once from setY
            // and once here.
            listener.onPositionChanged((float) animation.getAnimatedValue());
            notifyBoundReached(buttonY);
        }
    }

    @Override
    public void setY(float y) {
        // Accepts Y only within the two bounds while dragging is enabled; with the top bound still
        // 0, any Y from 0 down to the laid-out bottom passes.
        if (y >= topBoundY && y <= bottomBoundY && draggable) {
            super.setY(y);
            clickable = false;

            if (listener != null) {
                listener.onPositionChanged(y);
            }
        }
    }

    public void setTopBoundY(float topBoundY) {
        this.topBoundY = topBoundY;
    }

    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public void setClickable(boolean clickable) {
        // Keeps the internal flag in step with the view's clickable state, which also re-arms
        // finishDrag.
        super.setClickable(clickable);
        this.clickable = clickable;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Setting any click listener throws, so taps reach callers only through the DragListener.
        throw new IllegalStateException("using DraggableImageButton.setOnClickListener() restricted. " +
                "Use DraggableImageButton.listener.onButtonClick()");
    }
}
