package ru.zenrenix.taxophone.utils.map.location;

/**
 * Checks of coordinates.
 */
public class LocationUtils {

    /**
     * Whether the coordinates are a real point: latitude within -90..90, longitude within
     * -180..180, and not NaN.
     */
    public static boolean isValidLocation(double latitude, double longitude) {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }
}
