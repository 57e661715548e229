/*
 * Turns raw map settings from MapPrefs into typed values with fallbacks, and checks the
 * coordinates of the current order draft's first address. Zero is treated as unset for the map
 * type and the zoom, and a missing coordinate string becomes 0.
 */
package ru.zenrenix.taxophone.map;

import ru.zenrenix.taxophone.map.prefs.MapPrefs;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.utils.map.location.LocationUtils;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

public class MapConfig {
    private static MapConfig instance;

    public enum MapSource {NONE, YANDEX, YANDEX_PUBLIC, OSM, CUSTOM, DOUBLE_GIS, GOOGLE, YANDEX_SATELLITE, GOOGLE_SATELLITE}

    public static MapConfig getInstance() {
        if (instance == null) {
            instance = new MapConfig();
        }
        return instance;
    }

    /**
     * Uses the stored number as an index into MapSource. A stored 0 is mapped to YANDEX, so NONE
     * is never returned. A stored 4 gives CUSTOM, and a number past the last constant throws
     * ArrayIndexOutOfBoundsException.
     */
    public MapSource getMapSource() {
        int value = MapPrefs.getMapType();
        if (value == 0) value = MapSource.YANDEX.ordinal();
        return MapSource.values()[value];
    }

    public String getCustomTilesTemplate() {
        return MapPrefs.getCustomMapUrl();
    }

    public int getZoom() {
        int zoom = MapPrefs.getMapZoom();
        return zoom == 0 ? 16 : zoom;
    }

    public MapGeoPosition getMapCenter() {
        MapGeoPosition geoPosition = new MapGeoPosition();
        geoPosition.setLongitude(getLongitude());
        geoPosition.setLatitude(getLatitude());
        return geoPosition;
    }

    /**
     * A stored string that is not a number makes Double.valueOf throw NumberFormatException.
     */
    public double getLatitude() { return MapPrefs.getMapLatitude() != null ? Double.valueOf(MapPrefs.getMapLatitude()) : 0; }
    public double getLongitude() { return MapPrefs.getMapLongitude() != null ? Double.valueOf(MapPrefs.getMapLongitude()) : 0; }
    public int getMaxZoom() { return MapPrefs.getMapMaxZoom(); }
    public int getMinZoom() { return MapPrefs.getMapMinZoom(); }

    /**
     * Returns true when there is nothing to check: no draft, no first address, or an address still
     * at 0,0. Only real coordinates are passed to LocationUtils.
     */
    public boolean isOrderLocationValid() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft == null) return true;

        AddressBeforeCreating address = orderDraft.getFirstOption();
        if (address == null) return true;

        if (address.getLatitude() == 0 && address.getLongitude() == 0) return true;
        return LocationUtils.isValidLocation(address.getLatitude(), address.getLongitude());
    }

    public boolean isZoomLimitsEnabled() {
        return MapPrefs.isZoomLimitsEnabled();
    }
}
