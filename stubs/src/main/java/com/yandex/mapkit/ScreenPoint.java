/*
 * Stand-in for Yandex MapKit, which is not served to this build. It draws nothing: it only keeps
 * what the app puts on the map and the camera position, with only the members the app calls.
 */
package com.yandex.mapkit;

/**
 * A point on the map view, in pixels from its top left corner.
 */
public class ScreenPoint {
    private final float x;
    private final float y;

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
