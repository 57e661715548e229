/*
 * Stand-in for Yandex MapKit, which is not served to this build. It draws nothing: it only keeps
 * what the app puts on the map and the camera position, with only the members the app calls.
 */
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the map's sublayers in the order they were appended (later ones lie above earlier ones).
 */
public class SublayerManager {
    private final List<String> layerIds = new ArrayList<>();

    SublayerManager() {
    }

    /**
     * Appends a sublayer on top and returns its index.
     */
    public Integer appendSublayer(String layerId, SublayerFeatureType featureType) {
        layerIds.add(layerId);
        return layerIds.size() - 1;
    }
}
