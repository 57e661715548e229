/*
 * Stand-in for Yandex MapKit, which is not served to this build. It draws nothing: it only keeps
 * what the app puts on the map and the camera position, with only the members the app calls.
 */
package com.yandex.mapkit.map;

/**
 * Why the camera moved: a user gesture or a call of the app.
 */
public enum CameraUpdateReason {
    GESTURES,
    APPLICATION
}
