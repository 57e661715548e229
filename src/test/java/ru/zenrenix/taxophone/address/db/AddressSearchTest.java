package ru.zenrenix.taxophone.address.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address.HeuristicAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress.AddressType;

/** Text search in the bundled address book (R.raw.addresses copied by AddressDatabase). */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {

    /**
     * Builds a query with only street and house set; the tests below pass a house of "5", null or
     * "" to this.
     */
    private static HeuristicAddress query(String street, String house) {
        HeuristicAddress address = new HeuristicAddress();
        address.setStreet(street);
        address.setHouse(house);
        return address;
    }

    /**
     * Joins each result as "TYPE:title" so the order can be checked one string at a time, and a
     * failing count prints the whole list.
     */
    private static List<String> titles(List<SuggestedAddress> addresses) {
        List<String> result = new ArrayList<>();
        for (SuggestedAddress address : addresses)
            result.add(address.getType() + ":" + address.getTitle());
        return result;
    }

    @Test
    public void searchFindsHousesPoisAndStreetsByWordsAndHousePrefix() {
        // "main" + house "5": houses 5 and 5A of Main Street first, then the street itself.
        ArrayList<SuggestedAddress> found = AddressSearch.searchAll(query("main", "5"));
        // 3 = Main Street houses 5 and 5A, which match the house prefix "5", then the street
        // itself. The houses come first.
        assertEquals(titles(found).toString(), 3, found.size());
        assertEquals("HOUSE:Main Street, 5", titles(found).get(0));
        assertEquals("HOUSE:Main Street, 5A", titles(found).get(1));
        assertEquals("STREET:Main Street", titles(found).get(2));
        assertEquals("Springfield", found.get(0).getCity());
        // 55.7562 is the latitude of house 5 in the bundled book. The same value is used as the
        // pin in NearbyAddressesTest.
        assertEquals(55.7562, found.get(0).getLatitude(), 1e-9);

        // Without a house the street itself is found.
        assertTrue(titles(AddressSearch.searchAll(query("main", null))).contains("STREET:Main Street"));

        // Two words must both occur in the name; POIs are matched by name too.
        ArrayList<SuggestedAddress> central = AddressSearch.searchAll(query("central park", ""));
        assertTrue(titles(central).toString(), titles(central).contains("POINT:Central Park"));
        assertTrue(titles(central).toString(), !titles(central).contains("POINT:Central Station"));

        // Houses of one street by exact street name and house prefix.
        ArrayList<SuggestedAddress> houses = AddressSearch.searchHouses("Springfield", "Park Avenue", "1");
        // Prefix "1" on Park Avenue matches only house "10" in the book.
        assertEquals(titles(houses).toString(), 1, houses.size());
        assertEquals(AddressType.HOUSE, houses.get(0).getType());
        assertEquals("10", houses.get(0).getHouse());

        // A street that is not in the book finds nothing.
        assertTrue(AddressSearch.searchAll(query("nowhere", "")).isEmpty());
    }
}
