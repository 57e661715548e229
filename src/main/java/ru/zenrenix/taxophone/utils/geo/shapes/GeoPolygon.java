/*
 * Stores polygon vertices as x, y, z triples packed into one flat double array. Vertex i lives at
 * slots 3i to 3i+2, and callers read vertices by index into a reusable GeoPoint or compare them
 * exactly.
 */
package ru.zenrenix.taxophone.utils.geo.shapes;

public class GeoPolygon {

    private double[] points;

    public GeoPolygon(GeoPoint[] points) {
        this.points = new double[3 * points.length];

        for(int i = 0; i < points.length; ++i) {
            int i3 = i * 3;
            GeoPoint p = points[i];
            this.points[i3] = p.getX();
            this.points[i3 + 1] = p.getY();
            this.points[i3 + 2] = p.getZ();
        }

    }

    public boolean isPointAt(int i, GeoPoint point) {
        int i3 = i * 3;

        return this.points[i3] == point.getX() && this.points[i3 + 1] == point.getY() && this.points[i3 + 2] == point.getZ();
    }

    public GeoPoint getPointAt(int i, GeoPoint result) {
        if(result == null) {
            result = new GeoPoint();
        }

        int i3 = i * 3;
        result.set(this.points[i3], this.points[i3 + 1], this.points[i3 + 2]);
        return result;
    }

    /**
     * Counts whole triples, so a 12-slot array gives 12 / 3 = 4 vertices. This method is
     * package-private and is used by GeoPolygonUtils.
     */
    int size() {
        return this.points != null?this.points.length / 3:0;
    }
}
