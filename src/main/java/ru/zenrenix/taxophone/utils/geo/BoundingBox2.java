/*
 * Builds the smallest latitude/longitude rectangle around a list of points, treating latitude as X
 * and longitude as Y. The range is found in a single pass and read back through package-private
 * getters.
 */
package ru.zenrenix.taxophone.utils.geo;

import java.util.List;

/**
 * Прямоугольник охватывающий заданные точки.
 */
class BoundingBox2 {
    private double maxX;
    private double minX;
    private double maxY;
    private double minY;

    /**
     * Parameters come in the order maxX, maxY, minX, minY, which differs from the field order.
     */
    private BoundingBox2(double maxX,
                         double maxY,
                         double minX,
                         double minY) {
        this.maxX = maxX;
        this.minX = minX;
        this.maxY = maxY;
        this.minY = minY;
    }

    static BoundingBox2 fromPoints(List<GeoPoint> points) {
        // Starting from opposite extremes lets the first point set every bound. An empty list
        // leaves the mins at Double.MAX_VALUE and the maxes at -Double.MAX_VALUE. For example,
        // points (10, 20) and (12, 18) give X from 10 to 12 and Y from 18 to 20.
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;

        for (GeoPoint point : points) {
            double latitude = point.getLatitude();
            double longitude = point.getLongitude();
            minX = Math.min(minX, latitude);
            minY = Math.min(minY, longitude);
            maxX = Math.max(maxX, latitude);
            maxY = Math.max(maxY, longitude);
        }

        return new BoundingBox2(maxX, maxY, minX, minY);
    }

    double getMaxX() {
        return maxX;
    }

    double getMinX() {
        return minX;
    }

    double getMaxY() {
        return maxY;
    }

    double getMinY() {
        return minY;
    }
}
