/*
 * Holds a geographic position as a 3D vector on the unit sphere and provides the vector operations
 * that spherical geometry in this package builds on. The public constructor turns latitude and
 * longitude in degrees into a vector built from geocentric latitude, and toString converts it
 * back. Most operations write into a result point supplied by the caller and return it, so scratch
 * points can be reused instead of allocated; the package-private no-argument constructor creates
 * such points. Equality compares the three components within a small tolerance.
 */
package ru.zenrenix.taxophone.utils.geo.shapes;

/**
 * A point on the unit sphere, kept as a unit vector built from latitude and longitude.
 */

public class GeoPoint {

    /**
     * After the public constructor these form a unit vector, since cos² + sin² = 1; set, addInto
     * and scaleInto can leave any length.
     */
    private double x, y, z;

    GeoPoint() {
    }

    public GeoPoint(double latitude, double longitude) {
        this.setLatLon(latitude, longitude);
    }

    /**
     * The tolerance of 1e-7 applies to each component separately.
     */
    private static boolean approxEquals(double value1, double value2) {
        return Math.abs(value1 - value2) <= 1.0e-07D;
    }

    /**
     * Length of this × point, which is the sine of the angle between two unit vectors.
     */
    private double crossLength(GeoPoint point) {
        double first = this.getY() * point.getZ() - this.getZ() * point.getY();
        double second = this.getZ() * point.getX() - this.getX() * point.getZ();
        double third = this.getX() * point.getY() - this.getY() * point.getX();

        return Math.sqrt(first * first + second * second + third * third);
    }

    // Unit vector of the cross product of this point and the given one
    GeoPoint normalCrossInto(GeoPoint point, GeoPoint result) {
        double first = this.getY() * point.getZ() - this.getZ() * point.getY();
        double second = this.getZ() * point.getX() - this.getX() * point.getZ();
        double third = this.getX() * point.getY() - this.getY() * point.getX();
        double length = Math.sqrt(first * first + second * second + third * third);

        // For identical or opposite points the length is zero and every component becomes NaN. The
        // result may be this or point, because all three products are computed before set.
        result.set(first / length, second / length, third / length);
        return result;
    }

    @Override
    public boolean equals(Object point) {
        if(point == this) {
            return true;
        } else if(!(point instanceof GeoPoint)) {
            return false;
        } else {
            GeoPoint vec = (GeoPoint)point;
            return approxEquals(this.x, vec.x) && approxEquals(this.y, vec.y) && approxEquals(this.z, vec.z);
        }
    }

    double angleTo(GeoPoint vector) {
        // atan2 of the sine and cosine gives the angle in radians, from 0 to π, and stays accurate
        // for nearly equal points. For example, perpendicular unit vectors give atan2(1, 0) = π/2.
        return Math.atan2(vector.crossLength(this), vector.dot(this));
    }

    double dot(GeoPoint vec) {
        return this.getX() * vec.getX() + this.getY() * vec.getY() + this.getZ() * vec.getZ();
    }

    @Override
    public int hashCode() {
        byte result = 17;
        long temp = Double.doubleToLongBits(this.x);
        int result1 = 31 * result + (int)(temp ^ temp >>> 32);
        temp = Double.doubleToLongBits(this.y);
        result1 = 31 * result1 + (int)(temp ^ temp >>> 32);
        temp = Double.doubleToLongBits(this.z);
        result1 = 31 * result1 + (int)(temp ^ temp >>> 32);
        return result1;
    }

    private double length() {
        return Math.sqrt(this.dot(this));
    }

    void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    void copyFrom(GeoPoint copy) {
        this.x = copy.x;
        this.y = copy.y;
        this.z = copy.z;
    }

    GeoPoint addInto(GeoPoint addend, GeoPoint result) {
        result.set(this.getX() + addend.getX(), this.getY() + addend.getY(), this.getZ() + addend.getZ());
        return result;
    }

    private GeoPoint scaledCopy(double scale) {
        GeoPoint result = new GeoPoint();
        this.scaleInto(scale, result);
        return result;
    }

    private GeoPoint scaleInto(double scale, GeoPoint result) {
        result.set(this.getX() * scale, this.getY() * scale, this.getZ() * scale);
        return result;
    }

    GeoPoint intersectPlane(GeoPoint p, GeoPoint n, GeoPoint result) {
        double endDot = this.dot(n);
        double startDot = p.dot(n);
        // t solves (t·this + (1−t)·p)·n = 0, where the chord from p to this crosses the plane
        // through the origin with normal n. For example, startDot 1 and endDot −1 give t = 0.5,
        // the midpoint. Equal dots mean a chord parallel to the plane and a division by zero.
        double t = -startDot / (endDot - startDot);

        // This overwrites result before p is scaled, so result must not be p.
        this.scaleInto(t, result);
        result.addInto(p.scaledCopy(1.0D - t), result);
        // Moves the chord point back onto the unit sphere.
        result.normalizeInto(result);

        return result;
    }

    GeoPoint normalizeInto(GeoPoint normal) {
        this.scaleInto(1.0D / this.length(), normal);
        return normal;
    }

    private static double toRadians(double degrees) {
        return degrees / 57.29577951308232D;
    }

    private static double toDegrees(double radians) {
        return radians * 57.29577951308232D;
    }

    private static double toGeocentricLatitude(double geographicLatitude) {
        // Multiplies the tangent by a constant below 1, so the result lies slightly nearer the
        // equator; toGeodeticLatitude divides by the same constant to undo this.
        return Math.atan(0.9933056200098587D * Math.tan(geographicLatitude));
    }

    private static double toGeodeticLatitude(double geocentricLatitude) {
        return Math.atan(Math.tan(geocentricLatitude) / 0.9933056200098587D);
    }

    private double getLatitudeDegrees() {
        // atan2 of z over the horizontal length gives the latitude even when the vector is not of
        // unit length.
        return toDegrees(toGeodeticLatitude(Math.atan2(this.z, Math.sqrt(this.x * this.x + this.y * this.y))));
    }

    private double getLongitudeDegrees() {
        return toDegrees(Math.atan2(this.y, this.x));
    }

    private void setLatLon(double latitude, double longitude) {
        this.setFromRadians(toRadians(latitude), toRadians(longitude));
    }

    private void setFromRadians(double latitude, double longitude) {
        double c = Math.cos(toGeocentricLatitude(latitude));
        this.x = c * Math.cos(longitude);
        this.y = c * Math.sin(longitude);
        this.z = Math.sin(toGeocentricLatitude(latitude));
    }

    final double getX() {
        return this.x;
    }

    final double getY() {
        return this.y;
    }

    final double getZ() {
        return this.z;
    }

    @Override
    public String toString() {
        return "Geo[" + this.getLatitudeDegrees() + "," + this.getLongitudeDegrees() + "]";
    }
}
