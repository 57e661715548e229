/*
 * Stand-in for Yandex MapKit, which is not served to this build. It draws nothing: it only keeps
 * what the app puts on the map and the camera position, with only the members the app calls.
 */
package com.yandex.mapkit.geometry;

/**
 * Computes the bounding box of a geometry.
 */
public final class BoundingBoxHelper {

    private BoundingBoxHelper() {
    }

    /**
     * The smallest box holding every point of the line, or null for a line without points.
     */
    public static BoundingBox getBounds(Polyline polyline) {
        if (polyline == null || polyline.getPoints().isEmpty()) {
            return null;
        }
        double south = 90;
        double north = -90;
        double west = 180;
        double east = -180;
        for (Point point : polyline.getPoints()) {
            south = Math.min(south, point.getLatitude());
            north = Math.max(north, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
        }
        return new BoundingBox(new Point(south, west), new Point(north, east));
    }
}
