/*
 * Tests whether a point lies inside a polygon by crossing parity. The normalized sum of the
 * vertices acts as a centroid. A plane through the point and that centroid is cut by the polygon's
 * edges, and each cut on the point's side flips the answer.
 */
package ru.zenrenix.taxophone.utils.geo.shapes;

/**
 * Provides utilities for computing point containment in surface shapes.
 */

public class GeoPolygonUtils {

    /**
     * result serves as scratch space for each vertex read. The final normalizeInto overwrites it,
     * so whatever it held on entry does not matter.
     */
    private static GeoPoint computeCentroid(GeoPolygon boundaries, GeoPoint result) {
        GeoPoint cent = boundaries.getPointAt(0, new GeoPoint());
        int size = boundaries.size();

        for(int v = 1; v < size; ++v) {
            boundaries.getPointAt(v, result);
            cent.addInto(result, cent);
        }

        cent.normalizeInto(result);
        return result;
    }

    public static boolean containsPoint(GeoPoint point, GeoPolygon boundaries) {
        if (boundaries == null || boundaries.size() == 0) {
            return false;
        } else {
            GeoPoint n = new GeoPoint();
            computeCentroid(boundaries, n);
            // A point π/2 or more away from the centroid is rejected before any edge is counted.
            if (point.angleTo(n) >= 1.5707963267948966D) {
                return false;
            } else {
                n.normalCrossInto(point, n);
                GeoPoint edgeAxis = new GeoPoint();
                point.normalCrossInto(n, edgeAxis);
                GeoPoint intersection = new GeoPoint();
                GeoPoint a = boundaries.getPointAt(0, new GeoPoint());
                // a and b both start at vertex 0. In the loop a carries the previous vertex, so
                // edges (0,1), (1,2) and so on are tested in order.
                GeoPoint b = boundaries.getPointAt(0, new GeoPoint());
                boolean contains = false;
                int size = boundaries.size();

                // Count edges crossing the plane through the point and the centroid on the point's side
                for (int idx = 1; idx < size; ++idx) {
                    boundaries.getPointAt(idx, b);
                    // An edge crosses the plane only when its two ends fall on different sides. A
                    // dot product of exactly zero counts as the non-negative side.
                    if (a.dot(n) < 0.0D != b.dot(n) < 0.0) {
                        a.intersectPlane(b, n, intersection);
                        if (intersection.dot(edgeAxis) > 0.0D) {
                            contains = !contains;
                        }
                    }

                    a.copyFrom(b);
                }

                // Close the ring if the last point differs from the first
                if (!boundaries.isPointAt(0, a)) {
                    boundaries.getPointAt(0, b);
                    if (a.dot(n) < 0.0D != b.dot(n) < 0.0D) {
                        a.intersectPlane(b, n, intersection);
                        if (intersection.dot(edgeAxis) > 0.0D) {
                            contains = !contains;
                        }
                    }
                }

                return contains;
            }
        }
    }
}
