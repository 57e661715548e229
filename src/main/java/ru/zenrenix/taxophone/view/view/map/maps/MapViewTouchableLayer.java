/*
 * Touch layer that turns raw touches on an inflated child view into tap, long-press and plain
 * map-touch callbacks on one MapTouchListener. Nothing is handled until refreshView runs while
 * ready and attaches the touch listener, and nothing reaches the listener while map interaction is
 * disabled. With long press off, every event is forwarded as is. With it on, a finger that stays
 * within 20 px of its down point schedules a long press after one second, and events are held back
 * until no long press is pending or fired. From then on they are forwarded, preceded once per
 * gesture by a copy marked as a down. A quick lift close to the down point is reported as a tap
 * instead.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MapViewTouchableLayer extends BaseView {
    private View mapTouchLayer;

    private boolean mapUserInteractionEnabled;
    private boolean longPressable;
    /**
     * Set on each down and compared with the lift time in handleTap.
     */
    private long downTimeMillis = -1;
    /**
     * Reset to -1 after each lift; isNearDownPoint treats a value of exactly 0 as unset.
     */
    private double downX;
    private double downY;

    private boolean longPressFired;
    private boolean longPressPending;
    private Handler longPressHandler;
    private Runnable longPressRunnable;
    /**
     * Whether the synthetic down has already been sent to the listener in this gesture.
     */
    private boolean downDispatched;
    /**
     * Whether the listener has already seen a second-pointer down in this gesture, real or
     * synthetic.
     */
    private boolean secondPointerDown;


    private MapViewTouchableLayer.MapTouchListener listener;


    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapViewTouchableLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void cancelPendingLongPress(){
        // Removes the scheduled runnable and nulls both references, which is what makes
        // isLongPressPending return false.
        if (longPressHandler != null && longPressRunnable != null){
            longPressHandler.removeCallbacks(longPressRunnable);
            longPressHandler = null;
            longPressRunnable = null;
        }
        longPressPending = false;
    }

    private void scheduleLongPress(final MotionEvent event){
        // Only one long press can be scheduled at a time; later calls do nothing until it fires or
        // is cancelled.
        if (longPressHandler != null || longPressRunnable != null) return;
        longPressPending = true;
        // The no-argument Handler posts to the looper of the calling thread, here the UI thread
        // that delivers the touch.
        longPressHandler = new Handler();
        // The touch is copied because the system reuses the original event after dispatch; the
        // copy is recycled once the runnable has run.
        final MotionEvent pressEvent = MotionEvent.obtain(event);
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                fireLongPress(pressEvent);
                pressEvent.recycle();
            }
        };
        longPressHandler.postDelayed(longPressRunnable, 1000);
    }

    private void onMove(final MotionEvent event){
        // Example: with the down at (100,100), a move to (115,110) keeps or starts the timer,
        // while a move to (125,100) cancels it. Coming back within range restarts the full second.
        if (!isNearDownPoint(event)) cancelPendingLongPress();
        else if (!longPressFired) scheduleLongPress(event);
    }

    private void fireLongPress(final MotionEvent event){
        // The copy's pointer count must be 1, so a press scheduled while two fingers were down
        // never fires.
        if (longPressPending && listener != null && event.getPointerCount() == 1) {
            listener.onLongPress(event);
            // Once set, handleTouch stops forwarding events for the rest of the gesture; the flag
            // is cleared on the next down.
            longPressFired = true;
        }
        longPressHandler = null;
        longPressRunnable = null;
        longPressPending = false;
    }

    private boolean handleTouch(View v, MotionEvent event) {
        if (mapUserInteractionEnabled) {
            if (longPressable) {
                // getAction includes pointer-index bits, so these cases match only single-pointer
                // down, up, cancel and move.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTimeMillis = System.currentTimeMillis();
                        longPressFired = false;
                        downDispatched = false;
                        secondPointerDown = false;
                        downX = event.getX();
                        downY = event.getY();
                        onMove(event);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cancelPendingLongPress();
                        // Cancelling first ensures a long press cannot fire after the finger has
                        // lifted.
                        boolean tapped = handleTap(event);
                        downX = -1;
                        downY = -1;
                        // A tap consumes the lift, so the listener gets onTap but not the up event
                        // as a map touch.
                        if (tapped) {
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        onMove(event);
                        break;
                }
                // While a long press is waiting, for instance during the first second with the
                // finger still, nothing is forwarded. A move beyond 20 px cancels the wait and
                // starts forwarding from that event.
                if (!isLongPressPending() && !longPressFired) {
                    if (!downDispatched) {
                        downDispatched = true;
                        int originalAction = event.getAction();
                        // The action is swapped only for the dispatch and restored afterwards, so
                        // later code sees the real action.
                        event.setAction(MotionEvent.ACTION_DOWN);
                        dispatchToListener(event);
                        event.setAction(originalAction);
                    }
                    // ACTION_POINTER_2_DOWN matches only the second pointer going down.
                    if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
                        secondPointerDown = true;
                    } else if (event.getPointerCount() > 1 && !secondPointerDown) {
                        int savedAction = event.getAction();
                        event.setAction(MotionEvent.ACTION_POINTER_2_DOWN);
                        dispatchToListener(event);
                        event.setAction(savedAction);
                    }
                    dispatchToListener(event);
                }
            } else {
                dispatchToListener(event);
            }
        }
        // Runs even when interaction is disabled; the event is always consumed.
        v.performClick();
        return true;
    }

    private void dispatchToListener(MotionEvent event){
        if (listener != null) listener.onMapTouch(event);
    }

    private boolean handleTap(MotionEvent event) {
        // Example: a lift 150 ms after the down and 5 px away is a tap, while the same lift after
        // 250 ms, or 25 px away, is not.
        boolean isTapByTime = System.currentTimeMillis() - downTimeMillis <= 200;
        boolean isTapByPosition = Math.abs(downX - event.getX()) < 20
                && Math.abs(downY - event.getY()) < 20
                && event.getPointerCount() == 1;

        if (isTapByTime && isTapByPosition) {
            if (listener != null) {
                listener.onTap(event);
            }
        }
        return isTapByTime && isTapByPosition;
    }

    private void attachTouchListener() {
        // The child layer, not this view, is passed as the touched view, so performClick runs on
        // the child.
        mapTouchLayer.setOnTouchListener((view, event) -> MapViewTouchableLayer.this.handleTouch(mapTouchLayer, event));
    }

    private boolean isNearDownPoint(final MotionEvent event){
        // A down coordinate of exactly 0 on either axis skips the distance check and counts as
        // near.
        if (downX == 0 || downY == 0) return true;
        boolean isTapByPosition = Math.abs(downX - event.getX()) < 20
                && Math.abs(downY - event.getY()) < 20
                && event.getPointerCount() == 1;
        return isTapByPosition;
    }

    @Override
    public void refreshView() {
        // Re-attaching on every ready refresh replaces the previous touch listener rather than
        // adding another one.
        if (isReady()) {
            attachTouchListener();
        }
    }

    public void init() {
        // Inflated with attachToRoot true, so the layout becomes this view's child and the lookup
        // below can find it.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_touchable_layer, this, true);
        mapTouchLayer = findViewById(R.id.map_view_touchable_layer);
    }

    public boolean isLongPressPending(){
        // Judged by the handler and runnable references, not by the longPressPending flag.
        return longPressHandler != null && longPressRunnable != null;
    }

    public boolean wasLongPressFired() {
        return longPressFired;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach keeps a scheduled long press from reaching the listener after the
        // view has left the window.
        cancelPendingLongPress();
        super.onDetachedFromWindow();
    }

    public void setListener(MapViewTouchableLayer.MapTouchListener listener) {
        this.listener = listener;
    }

    public void setLongPressable(boolean longPressable){
        this.longPressable = longPressable;
    }

    public void setMapUserInteractionEnabled(boolean mapUserInteractionEnabled) {
        this.mapUserInteractionEnabled = mapUserInteractionEnabled;
    }

    /**
     * onMapTouch receives forwarded raw events; onTap and onLongPress receive only the detected
     * gestures.
     */
    public interface MapTouchListener {
        void onLongPress(MotionEvent motionEvent);
        void onTap(MotionEvent motionEvent);
        void onMapTouch(MotionEvent motionEvent);
    }
}
