/*
 * Marks a route line on the map. It holds the array of route points and the fixed marker type
 * -104, and reads its colour and widths from app resources on each call. It is never clustered.
 * Its equals replaces the inherited type-only check with an element-by-element comparison of the
 * point arrays.
 */
package ru.zenrenix.taxophone.view.view.order.model;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class RouteMapMarker extends MapCrewMarker {

    private MapGeoPosition[] points;

    public RouteMapMarker(MapGeoPosition[] points) {
        this.points = points;
        setMarkerType(-104);
    }

    public int getRouteColor() {
        return ContextCompat.getColor(TaxophoneApplication.instance(), R.color.route_color);
    }

    public MapGeoPosition[] getPoints() {
        return points;
    }

    /**
     * getDimension returns pixels, and the cast truncates the fraction.
     */
    public int getStandardWidth() {
        return (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.route_standard_width);
    }

    public int getYandexWidth() {
        return (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.route_yandex_width);
    }

    @Override
    public boolean isClusterable() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RouteMapMarker that = (RouteMapMarker) o;

        // Equal when both arrays have the same length and each pair is equal by
        // MapGeoPosition.equals; two null arrays are also equal.
        return Arrays.equals(points, that.points);
    }
}
