/*
 * Stand-in for Yandex MapKit, which is not served to this build. It draws nothing: it only keeps
 * what the app puts on the map and the camera position, with only the members the app calls.
 */
package com.yandex.mapkit;

import android.content.Context;

/**
 * Takes the API key, is initialized once with a context and hands out the MapKit instance.
 */
public final class MapKitFactory {
    private static String apiKey;
    private static MapKit instance;

    private MapKitFactory() {
    }

    /**
     * The key is stored but never read; the real factory needs it to authorize MapKit.
     */
    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new MapKit();
        }
    }

    public static MapKit getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MapKitFactory.initialize() was not called");
        }
        return instance;
    }
}
