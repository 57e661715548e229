/*
 * Stand-in for Yandex MapKit, which is not served to this build. It draws nothing: it only keeps
 * what the app puts on the map and the camera position, with only the members the app calls.
 */
package com.yandex.mapkit.map;

import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

/**
 * The map's window on the screen: converts between points of the world and pixels of the map
 * view, using the Web Mercator projection around the camera target (256 pixels per tile at the
 * screen's density; azimuth and tilt are not taken into account). Until the view has been laid
 * out there is nothing to project to, and both conversions give null.
 */
public class MapWindow {
    private static final double TILE_SIZE = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private final View view;
    private final Map map;

    public MapWindow(View view) {
        this.view = view;
        this.map = new Map(this);
    }

    public Map getMap() {
        return map;
    }

    public ScreenPoint worldToScreen(Point worldPoint) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (worldPoint == null || width == 0 || height == 0) {
            return null;
        }
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.getZoom());
        double x = toWorldX(worldPoint.getLongitude(), size) - toWorldX(camera.getTarget().getLongitude(), size);
        double y = toWorldY(worldPoint.getLatitude(), size) - toWorldY(camera.getTarget().getLatitude(), size);
        return new ScreenPoint((float) (x + width / 2.0), (float) (y + height / 2.0));
    }

    public Point screenToWorld(ScreenPoint screenPoint) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (screenPoint == null || width == 0 || height == 0) {
            return null;
        }
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.getZoom());
        double x = toWorldX(camera.getTarget().getLongitude(), size) + screenPoint.getX() - width / 2.0;
        double y = toWorldY(camera.getTarget().getLatitude(), size) + screenPoint.getY() - height / 2.0;
        if (y < 0 || y > size) {
            // Above or below the world: no point there.
            return null;
        }
        double longitude = x / size * 360.0 - 180.0;
        longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        double latitude = toLatitude(y, size);
        return new Point(latitude, longitude);
    }

    int getWidth() {
        return view.getWidth();
    }

    int getHeight() {
        return view.getHeight();
    }

    /**
     * The width of the whole world in pixels at this zoom.
     */
    double worldSize(float zoom) {
        return TILE_SIZE * view.getResources().getDisplayMetrics().density * Math.pow(2.0, zoom);
    }

    static double toWorldX(double longitude, double size) {
        return (longitude + 180.0) / 360.0 * size;
    }

    static double toWorldY(double latitude, double size) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }

    static double toLatitude(double y, double size) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2.0 * Math.PI * y / size)));
    }
}
