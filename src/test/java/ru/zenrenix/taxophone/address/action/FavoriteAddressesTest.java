package ru.zenrenix.taxophone.address.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.zenrenix.taxophone.history.HistoryAddress;

/** Favourite addresses (FavoriteAddressActivity's job) stored in the app's Room database. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteAddressesTest {

    private static HistoryAddress address(String title, String name, String hash) {
        HistoryAddress address = new HistoryAddress();
        address.setTitle(title);
        address.setStreet(name);
        address.setHash(hash);
        address.setLatitude(55.75);
        address.setLongitude(37.61);
        return address;
    }

    // The database is a process-wide singleton, so the job runs as one test.
    @Test
    public void favouritesAreStoredListedByNameAndNamesChecked() {
        AddressManager.addFavorite(address("Tverskaya 1", "Work", "h1")).blockingAwait();
        AddressManager.addFavorite(address("Arbat 10", "Home", "h2")).blockingAwait();

        List<HistoryAddress> favorites = AddressManager.getFavorites();
        assertEquals(2, favorites.size());
        assertEquals("Home", favorites.get(0).getStreet());
        assertEquals("Tverskaya 1", favorites.get(1).getTitle());

        Throwable empty = AddressManager.addFavorite(address("Lenina 5", "", "h3")).blockingGet();
        Throwable taken = AddressManager.addFavorite(address("Lenina 5", "home", "h3")).blockingGet();

        assertTrue(String.valueOf(empty), empty != null && empty.getMessage().contains("name can't be empty"));
        assertTrue(String.valueOf(taken), taken != null && taken.getMessage().contains("same name"));
        assertEquals(2, AddressManager.getFavorites().size());
    }
}
