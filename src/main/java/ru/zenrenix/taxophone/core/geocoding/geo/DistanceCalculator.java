package ru.zenrenix.taxophone.core.geocoding.geo;

import android.location.Location;

/**
 * Distances on the earth's surface.
 */
public class DistanceCalculator {

    /**
     * The distance in metres between two points given in degrees.
     */
    public static double getDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        // A one-element array asks only for the distance. With two or three elements,
        // distanceBetween would also write the bearings. The float result is widened to double.
        float[] results = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }
}
