/*
 * Derives a rectangle around a circle given by its center and radius. The constructor finds two
 * points at that radius along one diagonal and copies their extremes from a BoundingBox2 into
 * immutable fields.
 */
package ru.zenrenix.taxophone.utils.geo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Прямоугольник охватывающий круглую область
 */
public class CircleBounds implements Bounds {
    private final double maxX;
    private final double minY;
    private final double minX;
    private final double maxY;

    public CircleBounds(ru.zenrenix.taxophone.address.GeoPoint center, double radius) {
        GeoPoint point = center.toLatLng();
        // In GeoPoint.destination, a bearing of 45 points north-east and 225 points south-west, so
        // the two points sit at opposite ends of one diagonal through the center.
        GeoPoint check1 = point.destination(radius, 45);
        GeoPoint check2 = point.destination(radius, 225);

        BoundingBox2 bounds = BoundingBox2.fromPoints(new ArrayList<>(Arrays.asList(check1, check2)));

        maxX = bounds.getMaxX();
        minY = bounds.getMaxY();
        minX = bounds.getMinX();
        maxY = bounds.getMinY();
    }

    @Override
    public double getMinX() {
        return minX;
    }

    @Override
    public double getMaxY() {
        return maxY;
    }

    @Override
    public double getMaxX() {
        return maxX;
    }

    @Override
    public double getMinY() {
        return minY;
    }
}
