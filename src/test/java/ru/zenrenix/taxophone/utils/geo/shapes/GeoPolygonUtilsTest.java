/*
 * Tests GeoPolygonUtils.containsPoint against a one-degree square near 55°N 37°E. The cases are a
 * point inside it, one north of it, the inside point's antipode and an empty polygon.
 */
package ru.zenrenix.taxophone.utils.geo.shapes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Service-area containment, which decides whether a point lies in a polygon on the sphere. */
@RunWith(RobolectricTestRunner.class)
public class GeoPolygonUtilsTest {

    /**
     * The ring is open: the first corner is not repeated at the end.
     */
    private static GeoPolygon square() {
        return new GeoPolygon(new GeoPoint[]{
                new GeoPoint(55.0, 37.0), new GeoPoint(55.0, 38.0),
                new GeoPoint(56.0, 38.0), new GeoPoint(56.0, 37.0)});
    }

    @Test
    public void pointInsideOpenRingIsContained() {
        assertTrue(GeoPolygonUtils.containsPoint(new GeoPoint(55.5, 37.5), square()));
    }

    @Test
    public void pointOutsideOrOnFarHemisphereIsNot() {
        assertFalse(GeoPolygonUtils.containsPoint(new GeoPoint(57.0, 37.5), square()));
        // The antipode of (55.5, 37.5), on the far side of the sphere, must not count as inside.
        assertFalse(GeoPolygonUtils.containsPoint(new GeoPoint(-55.5, -142.5), square()));
        // A polygon with no points contains nothing.
        assertFalse(GeoPolygonUtils.containsPoint(new GeoPoint(55.5, 37.5), new GeoPolygon(new GeoPoint[0])));
    }
}
