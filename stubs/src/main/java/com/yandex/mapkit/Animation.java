/*
 * Stand-in for Yandex MapKit, which is not served to this build. It draws nothing: it only keeps
 * what the app puts on the map and the camera position, with only the members the app calls.
 */
package com.yandex.mapkit;

/**
 * How a camera move is animated: its kind and its duration in seconds.
 */
public class Animation {

    public enum Type {
        SMOOTH,
        LINEAR
    }

    private final Type type;
    private final float duration;

    public Animation(Type type, float duration) {
        this.type = type;
        this.duration = duration;
    }

    public Type getType() {
        return type;
    }

    /**
     * The duration in seconds.
     */
    public float getDuration() {
        return duration;
    }
}
