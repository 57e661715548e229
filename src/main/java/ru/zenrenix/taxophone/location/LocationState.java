/*
 * Holds the app's in-memory location state in a lazily created singleton: the last Location handed
 * in, the time it was stamped and a flag for whether location use is on. Callers store a fix with
 * setLocation and stamp it with updateLocationTime; nothing here links the two calls. Other
 * queries read persisted settings: the location API type and GPS switch come from the cached
 * settings, and expiry is based on the stored dialog timeout. getActiveZone chooses a point for
 * the map from the checked item of the selected group.
 */
package ru.zenrenix.taxophone.location;

import android.location.Location;

import ru.zenrenix.taxophone.location.utils.DialogTimeoutSettings;
import ru.zenrenix.taxophone.location.utils.LocationSettings;
import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

public class LocationState {
    /**
     * Starts as true and changes only through setLocationEnabled; nothing here ties it to the GPS
     * setting.
     */
    private boolean locationEnabled = true;
    private Location location;
    /**
     * Epoch milliseconds from System.currentTimeMillis, or 0 after resetLocationTime.
     */
    private long locationTime;
    private static LocationState instance;

    public static LocationState getInstance() {
        if (instance == null) {
            instance = new LocationState();
        }

        return instance;
    }

    public Location getLocation() {
        return location;
    }

    public long getLocationTime() {
        return locationTime;
    }

    public boolean isGpsLocationEnabled() {
        return LocationSettings.isGpsLocationEnabled();
    }

    // Позиция отмеченного элемента выбранной группы, иначе центр карты
    public MapGeoPosition getActiveZone() {
        VtmGeoObject zoneItem = VtmGroupManager.getInstance().findCheckedItemInSelectedGroup();

        // All four checks must pass before the item's position is used; a null position or one
        // without coordinates falls through.
        if (zoneItem != null
                && zoneItem.getPosition() != null
                && zoneItem.getPosition().toLocation() != null
                && zoneItem.getPosition().hasCoordinates()) {
            return new MapGeoPosition(zoneItem.getPosition().toLocation());
        }

        return MapConfig.getInstance().getMapCenter();
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public boolean isLocationExpired() {
        // прошло больше часа после сохранённого значения
        long locationHideTime = DialogTimeoutSettings.getDialogTimeout() + 3600000L;
        return (System.currentTimeMillis() > locationHideTime);
    }

    /**
     * Является ли выбранный тип получения координат тип 2
     *
     * @return да или нет
     */
    public boolean isLocationApi2() {
        return LocationSettings.getLocationApiType() == 2;
    }

    public boolean isLocationApi1() {
        return LocationSettings.getLocationApiType() == 1;
    }

    public boolean isLocationApi0() {
        return LocationSettings.getLocationApiType() == 0;
    }

    public boolean isLocationApi3() {
        return LocationSettings.getLocationApiType() == 3;
    }

    public void resetLocationTime() {
        locationTime = 0;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setDialogTimeout(long dialogTimeout) {
        DialogTimeoutSettings.setDialogTimeout(dialogTimeout);
    }

    public void updateLocationTime() {
        locationTime = System.currentTimeMillis();
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }
}
