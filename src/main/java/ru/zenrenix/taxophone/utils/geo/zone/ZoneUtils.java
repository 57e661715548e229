/*
 * Point-in-area checks: isWithinRadius measures from the MapConfig centre against the service
 * radius setting, and isInZone tests a point against a circle built from a geo object's
 * coordinates.
 */
package ru.zenrenix.taxophone.utils.geo.zone;

import android.location.Location;

import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.map.prefs.MapPrefs;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;

public class ZoneUtils {

    /**
     * Returns kilometres, since distanceTo gives metres.
     */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        final Location a = new Location("");
        a.setLatitude(lat1);
        a.setLongitude(lng1);

        Location b = new Location("");
        b.setLatitude(lat2);
        b.setLongitude(lng2);

        return a.distanceTo(b) / 1000.0;
    }

    public static boolean isWithinRadius(double latitude, double longitude) {
        // The setting is in kilometres, so 5 gives 5000 m; zero or less means no limit and every
        // point passes.
        double radiusInMeters = MapPrefs.getTaxiServiceRadius() * 1000.0;

        if (radiusInMeters <= 0) {
            return true;
        }

        MapConfig mapConfig = MapConfig.getInstance();

        try {
            double orderLatitude = mapConfig.getLatitude();
            double orderLongitude = mapConfig.getLongitude();
            float[] results = new float[1];

            Location.distanceBetween(orderLatitude, orderLongitude, latitude, longitude, results);

            return results[0] <= radiusInMeters;
        } catch (Exception e) {
            // Failing to read the centre counts as outside the radius.
            return false;
        }
    }

    public static boolean isInZone(double lat, double lng, VtmGeoObject.Coordinates coordinates) {
        if (coordinates != null && coordinates.getAccuracy() > 0) {
            double distance = distance(lat, lng, coordinates.getLatitude(), coordinates.getLongitude());
            // Accuracy in metres is the zone radius: 300 gives 0.3 km, so a point 0.25 km away is
            // inside, while a point exactly on the edge is not.
            return distance < (coordinates.getAccuracy() / 1000.0);
        }

        return false;
    }
}
