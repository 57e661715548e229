/*
 * Stand-in for Yandex MapKit, which is not served to this build. It draws nothing: it only keeps
 * what the app puts on the map and the camera position, with only the members the app calls.
 */
package com.yandex.mapkit.map;

/**
 * Which gestures zoom around the zoom focus point.
 */
public enum ZoomFocusPointMode {
    AFFECTS_ALL_GESTURES
}
