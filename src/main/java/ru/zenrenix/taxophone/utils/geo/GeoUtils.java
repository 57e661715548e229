/*
 * Static helpers for map geometry on Android Location values. They cover a great-circle midpoint,
 * zone membership that holds when a point lies in either a polygon or a coordinate zone, and a
 * choice of the nearer of two geo objects. GeoPoint here is the imported shapes class, which
 * shadows the GeoPoint in this package.
 */
package ru.zenrenix.taxophone.utils.geo;

import android.location.Location;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.utils.geo.shapes.GeoPolygon;
import ru.zenrenix.taxophone.utils.geo.shapes.GeoPoint;
import ru.zenrenix.taxophone.utils.geo.shapes.GeoPolygonUtils;
import ru.zenrenix.taxophone.utils.geo.zone.ZoneUtils;

public class GeoUtils {

    // Средняя точка на дуге большого круга между двумя координатами
    public static Location computeDestination(double latitude1, double longitude1, double latitude2, double longitude2) {
        Location result = new Location("");

        // The longitude difference is taken from the degree values before longitude1 is converted,
        // and longitude2 is not needed in radians after that.
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        latitude1 = Math.toRadians(latitude1);
        latitude2 = Math.toRadians(latitude2);
        longitude1 = Math.toRadians(longitude1);

        // The midpoint lies along the sum of the two points' direction vectors. For example, (0,
        // 0) and (0, 90) give bx = 0 and by = 1, so the latitude is atan2(0, √2) = 0 and the
        // longitude is 0 + atan2(1, 1) = 45 degrees.
        final double bx = Math.cos(latitude2) * Math.cos(dLongitude);
        final double by = Math.cos(latitude2) * Math.sin(dLongitude);

        final double latitude = Math.atan2(Math.sin(latitude1) + Math.sin(latitude2),
                Math.sqrt((Math.cos(latitude1) + bx) * (Math.cos(latitude1) + bx) + by * by));
        // The longitude is not wrapped into -180..180.
        final double longitude = longitude1 + Math.atan2(by, Math.cos(latitude1) + bx);

        result.setLatitude(Math.toDegrees(latitude));
        result.setLongitude(Math.toDegrees(longitude));
        return result;
    }

    public static boolean isInAnyZone(double latitude, double longitude,
                                      GeoPolygon centerZone,
                                      VtmGeoObject.Coordinates coordinates) {
        GeoPoint point = new GeoPoint(latitude, longitude);

        // The || short-circuits, so ZoneUtils is consulted only when the point lies outside
        // centerZone.
        return GeoPolygonUtils.containsPoint(point, centerZone) || ZoneUtils.isInZone(latitude, longitude, coordinates);
    }

    public static boolean isInZone(Location point, VtmGeoObject vtmGeoObject) {
        double latitude = point.getLatitude();
        double longitude = point.getLongitude();

        // Unlike isInAnyZone, both tests always run before their results are combined.
        boolean inPolygon = GeoPolygonUtils.containsPoint(new GeoPoint(latitude, longitude), vtmGeoObject.getGeoType());
        boolean inZone = ZoneUtils.isInZone(latitude, longitude, vtmGeoObject.getPosition());

        return inPolygon || inZone;
    }

    public static VtmGeoObject pickNearest(Location userPoint, VtmGeoObject vtmGeoObject1, VtmGeoObject vtmGeoObject2) {
        // Both objects null gives null. Each object's position must be non-null to be measured. If
        // only vtmGeoObject1 has a usable position, it wins without any distance being computed.
        if (vtmGeoObject1 != null || vtmGeoObject2 != null) {
            if (vtmGeoObject1 != null && vtmGeoObject1.getPosition() != null) {
                if (vtmGeoObject2 != null && vtmGeoObject2.getPosition() != null) {
                    // On equal distances the strict < picks vtmGeoObject2.
                    return userPoint.distanceTo(vtmGeoObject1.getPosition().toLocation()) < userPoint.distanceTo(vtmGeoObject2.getPosition().toLocation()) ? vtmGeoObject1 : vtmGeoObject2;
                }

                return vtmGeoObject1;
            }

            // Reached when vtmGeoObject1 is null or has no position. vtmGeoObject2 is then
            // returned as it is, even when it is null or has no position itself.
            return vtmGeoObject2;
        }

        return null;
    }
}
