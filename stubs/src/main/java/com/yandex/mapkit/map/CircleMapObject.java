/*
 * Stand-in for Yandex MapKit, which is not served to this build. It draws nothing: it only keeps
 * what the app puts on the map and the camera position, with only the members the app calls.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;

/**
 * A circle on the map, with its stroke and fill.
 */
public class CircleMapObject extends MapObject {
    private Circle geometry;
    private final int strokeColor;
    private final float strokeWidth;
    private int fillColor;

    CircleMapObject(Circle geometry, int strokeColor, float strokeWidth, int fillColor) {
        this.geometry = geometry;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.fillColor = fillColor;
    }

    public void setGeometry(Circle geometry) {
        this.geometry = geometry;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }
}
