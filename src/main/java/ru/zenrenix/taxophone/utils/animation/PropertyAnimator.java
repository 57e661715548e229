package ru.zenrenix.taxophone.utils.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Означает анимированное свойство view.
 * Поддерживается анимация обратно и вперед.
 * То есть можно определить состояние свойства исходное и конечное.
 * И переключаться между состояниями.
 * <p>
 * Для правильного срабатывания анимации движения выставлять значение свойства только через
 * {@link #animate()} или  {@link #animateReverse()}.
 */
public class PropertyAnimator implements Animator.AnimatorListener {

    /**
     * Состояния анимации.
     * ANIMATED - конечное состояние.
     * REVERSED - исходное состояние.
     */
    public enum Direction {
        ANIMATED,
        REVERSED
    }

    /**
     * Коллбек для начала анимации
     */
    public interface StartCallback {
        void start();
    }

    /**
     * Callback при завершении анимации.
     */
    public interface EndCallback {
        void onFinished();
    }

    private static final Interpolator linearInterpolator = new LinearInterpolator();

    /**
     * Values are whole pixels for margins and sizes; for ALPHA the same ints reach setAlpha, so
     * only 0 and 1 are expressible.
     */
    private int startValue;
    private int endValue;
    private int duration;

    private Interpolator customInterpolator;

    private ValueAnimator animator;

    private View view;
    private ViewAnimations.AnimatedProperty property;

    private StartCallback startCallback;
    private EndCallback endCallback;

    private Direction currentState;
    private Direction targetState;

    private boolean running;
    private boolean forward = true;

    PropertyAnimator(View view,
                     ViewAnimations.AnimatedProperty animatedProperty,
                     int start,
                     int end,
                     int duration) {
        this.view = view;
        this.property = animatedProperty;
        this.startValue = start;
        this.endValue = end;
        this.duration = duration;
    }

    private void applyValue(float value) {
        if (view == null) return;
        if (property.equals(ViewAnimations.AnimatedProperty.ALPHA)) {
            view.setAlpha(value);
            return;
        }
        // The cast requires the view's layout params to be MarginLayoutParams, or it throws
        // ClassCastException for the layout properties.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (layoutParams == null) return;
        if (property.equals(ViewAnimations.AnimatedProperty.MARGIN_TOP)) {
            layoutParams.topMargin = Math.round(value);
        } else if (property.equals(ViewAnimations.AnimatedProperty.MARGIN_BOTTOM)) {
            layoutParams.bottomMargin = Math.round(value);
        } else if (property.equals(ViewAnimations.AnimatedProperty.MARGIN_LEFT)) {
            layoutParams.leftMargin = Math.round(value);
        } else if (property.equals(ViewAnimations.AnimatedProperty.MARGIN_RIGHT)) {
            layoutParams.rightMargin = Math.round(value);
        } else if (property.equals(ViewAnimations.AnimatedProperty.HEIGHT)) {
            layoutParams.height = Math.round(value);
        } else if (property.equals(ViewAnimations.AnimatedProperty.WIDTH)) {
            layoutParams.width = Math.round(value);
        } else if (property.equals(ViewAnimations.AnimatedProperty.ALPHA)) {
             view.setAlpha(value);
        }
        // Margin, width and height changes only take effect after a new layout pass, so one is
        // requested on every frame.
        view.requestLayout();
    }

    // анимация движения вперед
    private void onForwardUpdate(ValueAnimator animation) {
        final float value = (float) animation.getAnimatedValue();
        applyValue(value);
    }

    // анимация движения назад
    private void onReverseUpdate(ValueAnimator animation) {
        final float value = (float) animation.getAnimatedValue();
        applyValue(value);
    }

    /**
     * Анимация в сторону целевого состояния.
     */
    public void animate() {
        // While an animation is running nothing new starts; only targetState is recorded, and
        // onAnimationEnd turns toward it once the current run finishes.
        if (!running) {
            forward = true;
            currentState = Direction.ANIMATED;
            // Forward run goes from startValue to endValue over the full duration, using the
            // custom interpolator when one is set.
            animator = ValueAnimator.ofFloat(startValue, endValue);
            animator.setDuration(duration);
            animator.setInterpolator(customInterpolator == null ? linearInterpolator : customInterpolator);
            animator.addUpdateListener(animation -> onForwardUpdate(animation));
            animator.addListener(this);
            animator.start();
        }
        targetState = Direction.ANIMATED;
    }

    /**
     * Анимация в сторону исходного состояния.
     */
    public void animateReverse() {
        if (!running) {
            forward = false;
            currentState = Direction.REVERSED;
            animator = ValueAnimator.ofFloat(endValue, startValue);
            // The reverse run lasts three quarters of the forward one, e.g. 400 ms forward gives
            // 300 ms back, and it always uses the linear interpolator.
            animator.setDuration((int) (duration * 0.75));
            animator.setInterpolator(linearInterpolator);
            animator.addUpdateListener(animation -> onReverseUpdate(animation));
            animator.addListener(this);
            animator.start();
        }
        targetState = Direction.REVERSED;
    }

    /**
     * Формирует признак, в какую строну анимируется свойство.
     * {@code true} - в сторону конечного состояния.
     * {@code false} - в сторону исходного состояния.
     *
     * @return признак направления анимации.
     */
    public boolean isForward() {
        return forward;
    }

    /**
     * The same as animate(); the panel animators start it by these two names.
     */
    public void start() {
        animate();
    }

    public void onFinished() {
        animate();
    }

    /**
     * The same as animateReverse().
     */
    public void reverse() {
        animateReverse();
    }

    /**
     * {@code true} while the property runs (or last ran) toward its initial state.
     */
    public boolean isReversed() {
        return !forward;
    }

    /**
     * Устанавливает коллбек окончания анимации.
     *
     * @param endCallback коллбек окончания анимации.
     */
    public void setEndCallback(EndCallback endCallback) {
        this.endCallback = endCallback;
    }

    /**
     * Устанавливает интерполятор для анимации.
     * По умолчанию {@link LinearInterpolator}
     *
     * @param interpolator устанавливаемый интерполятор.
     */
    public void setInterpolator(Interpolator interpolator) {
        customInterpolator = interpolator;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // running is set from the animator's start event rather than in animate(), so two calls in
        // the same frame before start can each create an animator.
        running = true;
        if (startCallback != null) {
            startCallback.start();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        running = false;

        if (endCallback != null) {
            endCallback.onFinished();
        }

        // Chains the opposite animation when the target changed mid-run; the end callback has
        // already fired for the finished leg, so it fires once per leg.
        if (currentState.equals(Direction.ANIMATED) && targetState != null && targetState.equals(Direction.REVERSED)) {
            animateReverse();
            return;
        }

        // Same chaining toward ANIMATED; when current and target states match, nothing more
        // happens.
        if (currentState.equals(Direction.REVERSED) && targetState != null && targetState.equals(Direction.ANIMATED)) {
            animate();
        }
    }
}
