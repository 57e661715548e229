/*
 * Shared contract of both address types: GeoPoint and TitledItem plus a district getter and
 * coordinate setters.
 */
package ru.zenrenix.taxophone.address2;

import ru.zenrenix.taxophone.utils.GeoPoint;
import ru.zenrenix.taxophone.utils.TitledItem;

public abstract class AddressBase implements GeoPoint, TitledItem {
    public abstract String getDistrict();

    public abstract void setLatitude(double latitude);

    public abstract void setLongitude(double longitude);

    @Override
    public abstract String getTitle();
}
