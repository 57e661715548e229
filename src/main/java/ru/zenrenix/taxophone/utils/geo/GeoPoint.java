/*
 * Holds a latitude and longitude in degrees and does spherical math on them, using a sphere radius
 * of 6378137 in the same unit as the distances. destination moves a point along a great circle by
 * a distance and a bearing. distanceTo measures the great-circle distance between two points with
 * the haversine formula.
 */
package ru.zenrenix.taxophone.utils.geo;

/**
 * Гео точка.
 */
public class GeoPoint {

    private double latitude;
    private double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /***
     * Возвращает координаты точки, лежащей на заданном расстоянии от этой в заданном направлении.
     *
     * @param distance      — расстояние.
     * @param bearingDegree — направление.
     */
    GeoPoint destination(double distance, double bearingDegree) {

        // The angular distance is the distance divided by the radius. A distance of 0 gives sin 0
        // and cos 1, so the result reduces to the source point.
        double distanceRadians = distance / (6378137);
        double bearingRadians = bearingDegree * (Math.PI / 180);
        double sourceLatitudeRadians = latitude * (Math.PI / 180);
        double sourceLongitudeRadians = longitude * (Math.PI / 180);

        // With a bearing of 0 the whole angular distance goes into latitude, so bearings run
        // clockwise from north, the direction of increasing latitude.
        double targetLatitudeRadians = Math.asin(Math.sin(sourceLatitudeRadians) * Math.cos(distanceRadians) +
                Math.cos(sourceLatitudeRadians) * Math.sin(distanceRadians) * Math.cos(bearingRadians));

        double y = Math.sin(bearingRadians) * Math.sin(distanceRadians) * Math.cos(sourceLatitudeRadians);
        double x = Math.cos(distanceRadians) - Math.sin(sourceLatitudeRadians) * Math.sin(targetLatitudeRadians);

        // The longitude is not wrapped, so a result can fall outside -180..180 near the
        // antimeridian.
        double targetLongitudeRadians = sourceLongitudeRadians + Math.atan2(y, x);

        double targetLatitudeDegree = targetLatitudeRadians / (Math.PI / 180);
        double targetLongitudeDegree = targetLongitudeRadians / (Math.PI / 180);

        return new GeoPoint(targetLatitudeDegree, targetLongitudeDegree);
    }

    /**
     * Дистанция между точками.
     *
     * @param other вторая точка.
     * @return расстояние.
     */
    public double distanceTo(GeoPoint other) {
        // 0.017453292519943295 is π/180, the same degree-to-radian factor that destination uses.
        double p1_lat = this.getLatitude() * 0.017453292519943295;
        double p2_lat = other.getLatitude() * 0.017453292519943295;
        double p1_long = this.getLongitude() * 0.017453292519943295;
        double p2_long = other.getLongitude() * 0.017453292519943295;

        double d_lat = Math.sin((p2_lat - p1_lat) / 2);
        double d_long = Math.sin((p2_long - p1_long) / 2);
        double a = d_lat * d_lat + Math.cos(p1_lat) * Math.cos(p2_lat) * (d_long * d_long);
        // Rounding can push sqrt(a) slightly above 1, and the clamp keeps asin defined. Two
        // identical points give a = 0 and a distance of 0.
        double c = Math.asin(Math.min(1, Math.sqrt(a)));
        // c is half the central angle, so it is scaled by twice the radius.
        double distance = c * (2 * 6378137);

        return distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
