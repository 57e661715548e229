package ru.zenrenix.taxophone.utils.map.location;

import ru.zenrenix.taxophone.utils.geo.zone.ZoneUtils;

/**
 * Checks of coordinates.
 */
public class LocationUtils {

    /**
     * Whether the coordinates are a real point (latitude within -90..90, longitude within
     * -180..180, not NaN) inside the service radius around the company's map centre
     * (setting radius_of_taxi_service, see ZoneUtils.isWithinRadius).
     */
    public static boolean isValidLocation(double latitude, double longitude) {
        // The range checks run first, so NaN or out-of-range values never reach the radius lookup.
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && ZoneUtils.isWithinRadius(latitude, longitude);
    }
}
