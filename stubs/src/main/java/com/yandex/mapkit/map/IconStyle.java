/*
 * Stand-in for Yandex MapKit, which is not served to this build. It draws nothing: it only keeps
 * what the app puts on the map and the camera position, with only the members the app calls.
 */
package com.yandex.mapkit.map;

import android.graphics.PointF;

/**
 * How a placemark's icon is placed: its anchor, as fractions of the icon's width and height.
 */
public class IconStyle {
    private PointF anchor;

    public IconStyle() {
    }

    public IconStyle setAnchor(PointF anchor) {
        this.anchor = anchor;
        return this;
    }
}
