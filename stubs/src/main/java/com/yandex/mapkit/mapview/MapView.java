/*
 * Stand-in for Yandex MapKit, which is not served to this build. It draws nothing: it only keeps
 * what the app puts on the map and the camera position, with only the members the app calls.
 */
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.map.ZoomFocusPointMode;

/**
 * The map's view: a plain, empty view that holds the map window and its map, and the zoom focus
 * point the app sets. It draws nothing and handles no gestures.
 */
public class MapView extends View {
    private final MapWindow mapWindow = new MapWindow(this);
    private ScreenPoint zoomFocusPoint;
    private ZoomFocusPointMode zoomFocusPointMode;
    private boolean started;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    public Map getMap() {
        return mapWindow.getMap();
    }

    public void setZoomFocusPoint(ScreenPoint point) {
        zoomFocusPoint = point;
    }

    public void setZoomFocusPointMode(ZoomFocusPointMode mode) {
        zoomFocusPointMode = mode;
    }

    /**
     * Only sets a flag; the real view starts rendering here.
     */
    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }
}
