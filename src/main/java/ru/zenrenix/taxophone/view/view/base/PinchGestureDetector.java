/*
 * Turns two-finger move events into pinch updates. On each move with exactly two pointers it
 * measures the distance between them and passes it, with the event time, to the listener; on up or
 * cancel it reports that the pinch ended. One PinchState object is reused for every update.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.graphics.Point;
import android.view.MotionEvent;

public class PinchGestureDetector {

    public interface PinchListener {
        void onPinch(PinchState pinchState);
        void onPinchEnded();
    }

    private final PinchState state;
    private final PinchListener listener;

    public PinchGestureDetector(PinchListener listener) {
        this.listener = listener;
        state = new PinchState();
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent != null) {
            int action = motionEvent.getAction();

            if (motionEvent.getPointerCount() == 2 && action == MotionEvent.ACTION_MOVE) {
                // The listener receives the same mutable state each time, so it must copy any
                // distance or time it wants to keep.
                state.time = motionEvent.getEventTime();

                Point point1 = new Point();
                Point point2 = new Point();

                try {
                    // getX/getY take a pointer index, not a pointer id
                    point1.x = (int) motionEvent.getX(0);
                    point1.y = (int) motionEvent.getY(0);

                    point2.x = (int) motionEvent.getX(1);
                    point2.y = (int) motionEvent.getY(1);

                    // The distance uses coordinates truncated to int, so pointers at (0,0) and
                    // (3,4) give 5.
                    state.distance = (float)Math.sqrt(Math.pow(point2.x - point1.x, 2) + Math.pow(point2.y - point1.y, 2));
                } catch (IllegalArgumentException e) {
                    state.distance = 0f;
                }

                listener.onPinch(state);

                // Only a handled pinch move returns true; every other event returns false.
                return true;
            } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
            || action == MotionEvent.ACTION_CANCEL) {
                listener.onPinchEnded();
            }
        }

        return false;
    }

    public static class PinchState {

        private float distance;
        private long time;

        public float getDistance() {
            return distance;
        }

        public long getTime() {
            return time;
        }
    }
}
