/*
 * Stand-in for Yandex MapKit, which is not served to this build. It draws nothing: it only keeps
 * what the app puts on the map and the camera position, with only the members the app calls.
 */
package com.yandex.mapkit.geometry;

/**
 * A latitude/longitude box given by its south-west and north-east corners.
 */
public class BoundingBox {
    private final Point southWest;
    private final Point northEast;

    public BoundingBox(Point southWest, Point northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public Point getSouthWest() {
        return southWest;
    }

    public Point getNorthEast() {
        return northEast;
    }
}
