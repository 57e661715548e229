/*
 * Process-wide singleton holding a chosen address, a previous address, a radius, a name and a
 * provider string, kept in memory only. reset drops the instance, so the next getInstance starts
 * with every field null or zero. isInitialized tells whether an instance exists without creating
 * one.
 */
package ru.zenrenix.taxophone.location.cache;

import android.location.Location;

import ru.zenrenix.taxophone.address2.AddressBeforeCreating;

public class DumbLocationStore {
    private static DumbLocationStore instance;

    private AddressBeforeCreating location;
    private AddressBeforeCreating lastLocation;
    private int radius;
    private String name;
    private String provider;

    /**
     * Callers still holding the old instance keep its values; only later getInstance calls see the
     * fresh one.
     */
    public static void reset() {
        instance = null;
    }

    public static DumbLocationStore getInstance() {
        if (instance == null) {
            synchronized (DumbLocationStore.class) {
                if (instance == null) {
                    instance = new DumbLocationStore();
                }
            }
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public AddressBeforeCreating getLocation() {
        return location;
    }

    /**
     * Builds a new Location under the provider name dumb_provider from the stored address; with no
     * address set, latitude and longitude stay at 0.
     */
    public Location buildDumbLocation() {
        Location location = new Location("dumb_provider");
        AddressBeforeCreating address = getLocation();
        if (address != null) {
            location.setLatitude(address.getLatitude());
            location.setLongitude(address.getLongitude());
        }
        return location;
    }

    public AddressBeforeCreating getLastLocation() {
        return lastLocation;
    }

    public int getRadius() {
        return radius;
    }

    public String getName() {
        return name;
    }

    public String getProvider() {
        return provider;
    }

    public void setLocation(AddressBeforeCreating location) {
        this.location = location;
    }

    public void setLastLocation(AddressBeforeCreating lastLocation) {
        this.lastLocation = lastLocation;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
