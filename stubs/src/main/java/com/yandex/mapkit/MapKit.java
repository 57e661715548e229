/*
 * Stand-in for Yandex MapKit, which is not served to this build. It draws nothing: it only keeps
 * what the app puts on the map and the camera position, with only the members the app calls.
 */
package com.yandex.mapkit;

/**
 * The MapKit instance. The app tells it when its map becomes visible and when it stops; the
 * stand-in only records that.
 */
public class MapKit {
    private boolean started;

    MapKit() {
    }

    public void onStart() {
        // Only sets a flag; the real MapKit starts its work here.
        started = true;
    }

    public void onStop() {
        started = false;
    }
}
