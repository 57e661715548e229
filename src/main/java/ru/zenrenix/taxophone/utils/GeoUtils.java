package ru.zenrenix.taxophone.utils;

import android.animation.TypeEvaluator;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Random;

import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.location.LocationState;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

/**
 * Map geometry: centres and extremes of point sets, bearings, crew distances.
 */
public class GeoUtils {

    private static final double EARTH_RADIUS_METERS = 6371000d;
    private static final Random random = new Random();

    /**
     * The side of a point set whose outermost point findExtremePoint picks.
     */
    public enum Direction {
        NORTH, SOUTH, EAST, WEST
    }

    /**
     * Moves a marker along the straight line between two positions.
     */
    public static class LatLngEvaluator implements TypeEvaluator<LatLng> {
        @Override
        public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
            // Linear in degrees: fraction 0 gives start, 1 gives end; (10, 20) to (20, 40) at 0.5
            // gives (15, 30).
            double latitude = startValue.latitude + (endValue.latitude - startValue.latitude) * fraction;
            double longitude = startValue.longitude + (endValue.longitude - startValue.longitude) * fraction;
            return new LatLng(latitude, longitude);
        }
    }

    /**
     * The centre of the bounding box of the points; null when there are none.
     */
    public static LatLng computeCenter(MapGeoPosition[] points) {
        if (points == null || points.length == 0) {
            return null;
        }
        // Starting bounds are the opposite extremes, so the first non-null point sets all four.
        // -MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double.
        double minLatitude = Double.MAX_VALUE;
        double maxLatitude = -Double.MAX_VALUE;
        double minLongitude = Double.MAX_VALUE;
        double maxLongitude = -Double.MAX_VALUE;
        // Without this flag an array of only nulls would yield a centre built from the starting
        // bounds.
        boolean found = false;
        for (MapGeoPosition point : points) {
            if (point == null) {
                continue;
            }
            found = true;
            minLatitude = Math.min(minLatitude, point.getLatitude());
            maxLatitude = Math.max(maxLatitude, point.getLatitude());
            minLongitude = Math.min(minLongitude, point.getLongitude());
            maxLongitude = Math.max(maxLongitude, point.getLongitude());
        }
        if (!found) {
            return null;
        }
        // The box centre, not the mean: (55, 37), (55.2, 37.1) and (56, 38) give (55.5, 37.5).
        return new LatLng((minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2);
    }

    public static LatLng getCenter(MapGeoPosition[] points) {
        return computeCenter(points);
    }

    /**
     * The northmost, southmost, eastmost or westmost of the points; null when there are none.
     */
    public static LatLng findExtremePoint(MapGeoPosition[] points, Direction direction) {
        MapGeoPosition extreme = null;
        if (points != null) {
            for (MapGeoPosition point : points) {
                if (point == null) {
                    continue;
                }
                // The first non-null point seeds the search; strict comparisons keep the earlier
                // point on a tie.
                if (extreme == null
                        || (direction == Direction.NORTH && point.getLatitude() > extreme.getLatitude())
                        || (direction == Direction.SOUTH && point.getLatitude() < extreme.getLatitude())
                        || (direction == Direction.EAST && point.getLongitude() > extreme.getLongitude())
                        || (direction == Direction.WEST && point.getLongitude() < extreme.getLongitude())) {
                    extreme = point;
                }
            }
        }
        return extreme != null ? new LatLng(extreme.getLatitude(), extreme.getLongitude()) : null;
    }

    public static boolean latLngEquals(LatLng first, LatLng second) {
        if (first == null || second == null) {
            // Two nulls are equal; one null never equals a position.
            return first == second;
        }
        // Exact comparison, with no tolerance.
        return first.latitude == second.latitude && first.longitude == second.longitude;
    }

    /**
     * The initial bearing from one position to another in degrees, 0..360 clockwise from north.
     */
    public float computeBearing(LatLng from, LatLng to) {
        double fromLatitude = Math.toRadians(from.latitude);
        double toLatitude = Math.toRadians(to.latitude);
        double deltaLongitude = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(deltaLongitude) * Math.cos(toLatitude);
        double x = Math.cos(fromLatitude) * Math.sin(toLatitude)
                - Math.sin(fromLatitude) * Math.cos(toLatitude) * Math.cos(deltaLongitude);
        // atan2 gives -180..180; adding 360 and taking the remainder maps -90 to 270 and 90 to 90.
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    /**
     * A random point at most maxDistance metres away from the centre, in a random direction.
     */
    public static Location randomPointAround(Location center, double maxDistance) {
        // Metres become an angle in radians. The distance is drawn uniformly, so points fall more
        // often near the centre than far out.
        double distance = random.nextDouble() * maxDistance / EARTH_RADIUS_METERS;
        double bearing = random.nextDouble() * 2 * Math.PI;
        double latitude = Math.toRadians(center.getLatitude());
        double longitude = Math.toRadians(center.getLongitude());
        // Destination on a sphere from start, bearing and angular distance; results are turned
        // back into degrees below.
        double targetLatitude = Math.asin(Math.sin(latitude) * Math.cos(distance)
                + Math.cos(latitude) * Math.sin(distance) * Math.cos(bearing));
        double targetLongitude = longitude + Math.atan2(Math.sin(bearing) * Math.sin(distance) * Math.cos(latitude),
                Math.cos(distance) - Math.sin(latitude) * Math.sin(targetLatitude));
        Location result = new Location("");
        result.setLatitude(Math.toDegrees(targetLatitude));
        result.setLongitude(Math.toDegrees(targetLongitude));
        return result;
    }

    /**
     * The departure point of the order being made, or the device's saved location; savedFirst
     * puts the saved location first. Null when neither is known.
     */
    public static Location getOrderOrSavedLocation(boolean savedFirst) {
        Location saved = LocationState.getInstance().getLocation();
        // Without savedFirst the departure address wins and the saved location is only the
        // fallback, which may itself be null.
        if (savedFirst && saved != null) {
            return saved;
        }
        AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();
        // An invalid departure address falls through to the saved location.
        if (departure != null && departure.isValid()) {
            Location location = new Location("");
            location.setLatitude(departure.getLatitude());
            location.setLongitude(departure.getLongitude());
            return location;
        }
        return saved;
    }

    /**
     * Sets each crew's distance in metres from the point of getOrderOrSavedLocation(savedFirst);
     * crews are left as they are when no point is known.
     */
    public static void updateCrewDistances(List<Crew> crews, boolean savedFirst) {
        Location location = getOrderOrSavedLocation(savedFirst);
        if (crews == null || location == null) {
            return;
        }
        for (Crew crew : crews) {
            // Null or invalid crews keep whatever distance they had before.
            if (crew != null && crew.isValid()) {
                float[] results = new float[1];
                // The first element receives the distance in metres, so one element is enough.
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        crew.getLatitude(), crew.getLongitude(), results);
                crew.setDistance(results[0]);
            }
        }
    }
}
