/*
 * Stand-in for Yandex MapKit, which is not served to this build. It draws nothing: it only keeps
 * what the app puts on the map and the camera position, with only the members the app calls.
 */
package com.yandex.mapkit.map;

/**
 * An object on the map. It stays valid until it is removed from its collection.
 */
public abstract class MapObject {
    private boolean valid = true;

    MapObject() {
    }

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }
}
