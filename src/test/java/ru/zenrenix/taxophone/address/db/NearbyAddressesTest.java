/*
 * Drops a map pin near Main Street and checks what NearbyAddresses.findNearby returns from the
 * bundled address book for a radius argument of 100, then 250, then for a pin far from any
 * address. The narrow radius must yield only Main Street houses. The wider one must add one more
 * house and a POI, with the POI placed after the houses. Each call gets the Robolectric
 * application as its context.
 */
package ru.zenrenix.taxophone.address.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress.AddressType;

/** Reverse lookup of the map pin in the bundled address book. */
@RunWith(RobolectricTestRunner.class)
public class NearbyAddressesTest {

    @Test
    public void pinFindsNearbyHousesThenPoisInsideTheRadius() {
        // The other two lookups reuse this pin. Only the radius changes between them, so any extra
        // results come from the larger radius alone.
        GeoPoint pin = new GeoPoint(55.7562, 37.618);

        ArrayList<SuggestedAddress> near = NearbyAddresses.findNearby(pin, 100, RuntimeEnvironment.getApplication());
        // A set is used because the order among the houses is not asserted. It also means a house
        // returned twice would not be noticed here.
        Set<String> houses = new HashSet<>();
        for (SuggestedAddress address : near) {
            assertEquals(AddressType.HOUSE, address.getType());
            assertEquals("Main Street", address.getStreet());
            houses.add(address.getHouse());
        }
        // Set equality demands exactly houses 1, 5 and 5A. A missing house fails this check, and
        // so does an extra house of Main Street.
        assertEquals(new HashSet<>(java.util.Arrays.asList("1", "5", "5A")), houses);

        // A wider radius also takes house 12 and the station; POIs come after the houses.
        ArrayList<SuggestedAddress> wider = NearbyAddresses.findNearby(pin, 250, RuntimeEnvironment.getApplication());
        // 5 = the three houses found at radius 100, plus house 12, plus the station.
        assertEquals(5, wider.size());
        // The last element is checked because POIs are expected after all houses. The station is
        // the only POI inside this radius.
        SuggestedAddress last = wider.get(wider.size() - 1);
        assertEquals(AddressType.POINT, last.getType());
        assertEquals("Central Station", last.getTitle());

        // A pin far from the city finds nothing.
        assertTrue(NearbyAddresses.findNearby(new GeoPoint(10.0, 10.0), 100, RuntimeEnvironment.getApplication()).isEmpty());
    }
}
