/*
 * Robolectric tests of favourite addresses. One calls AddressManager directly: it adds favourites,
 * checks they come back sorted by name, and checks that empty and repeated names are refused. The
 * other drives FavoriteAddressActivity's list, name field, address pick and save button to rename,
 * move and delete a favourite. The helpers build addresses, find a stored favourite by name and
 * find laid-out list rows.
 */
package ru.zenrenix.taxophone.address.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.orders.OrderManager;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;

/** Favourite addresses (FavoriteAddressActivity's job) stored in the app's Room database. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteAddressesTest {

    /**
     * The name argument is stored as the street; every address gets the same coordinates unless a
     * test changes them.
     */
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
        // blockingAwait throws if the add fails, so setup errors stop the test here.
        AddressManager.addFavorite(address("Tverskaya 1", "Work", "h1")).blockingAwait();
        AddressManager.addFavorite(address("Arbat 10", "Home", "h2")).blockingAwait();

        List<HistoryAddress> favorites = AddressManager.getFavorites();
        assertEquals(2, favorites.size());
        // Home was added second yet comes first, so the list is sorted by name, not by insertion
        // order.
        assertEquals("Home", favorites.get(0).getStreet());
        assertEquals("Tverskaya 1", favorites.get(1).getTitle());

        // Completable.blockingGet returns the error, or null on success, instead of throwing it.
        Throwable empty = AddressManager.addFavorite(address("Lenina 5", "", "h3")).blockingGet();
        // "home" differs from the stored "Home" only in case and is still expected to be refused
        // as the same name.
        Throwable taken = AddressManager.addFavorite(address("Lenina 5", "home", "h3")).blockingGet();

        assertTrue(String.valueOf(empty), empty != null && empty.getMessage().contains("name can't be empty"));
        assertTrue(String.valueOf(taken), taken != null && taken.getMessage().contains("same name"));
        // Neither refused add reached the database.
        assertEquals(2, AddressManager.getFavorites().size());
    }

    @After
    public void resetSchedulers() {
        // Undoes the trampoline scheduler handlers so they do not carry over into the next test.
        RxJavaPlugins.reset();
    }

    /**
     * Null when no stored favourite has that name.
     */
    private static HistoryAddress favorite(String name) {
        for (HistoryAddress favorite : AddressManager.getFavorites()) {
            if (name.equals(favorite.getName())) return favorite;
        }
        return null;
    }

    /**
     * Idling the main looper runs posted updates, and a full measure and layout make the
     * RecyclerView create its rows; null when no laid-out row shows the name.
     */
    private static View row(FavoriteAddressActivity activity, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.favor_addr_recycler);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.favorite_name)).getText().toString())) return item;
        }
        return null;
    }

    /**
     * The save button is the first child of the add_new_favor_addr container; idling afterwards
     * lets the save's posted work finish before assertions.
     */
    private static void save(FavoriteAddressActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.add_new_favor_addr)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Rename, move to another address and delete, through the list, the name field, the address pick and the save button.
    @Test
    public void favouriteIsRenamedMovedAndDeletedOnTheScreen() {
        // Trampoline runs io and new-thread work on the test thread, so each save completes before
        // the next assertion.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setNewThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        AddressManager.addFavorite(address("Pushkina 7", "Gym", "h7")).blockingAwait();
        int count = AddressManager.getFavorites().size();
        // Kept to show that renaming and moving update the same record.
        Integer id = favorite("Gym").getId();
        FavoriteAddressActivity activity = Robolectric.buildActivity(FavoriteAddressActivity.class).setup().get();

        row(activity, "Gym").performClick();
        EditText name = null;
        ViewGroup root = activity.findViewById(R.id.root);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof EditText) name = (EditText) root.getChildAt(i);
        }
        assertEquals("Gym", name.getText().toString());
        // Padded on purpose: the later lookup by "Pool" expects the name saved trimmed.
        name.setText(" Pool ");
        save(activity);
        assertNull(favorite("Gym"));
        assertEquals("Pushkina 7", favorite("Pool").getTitle());
        assertEquals(id, favorite("Pool").getId());

        // Moving: a new address is picked (as SuggestedAddressesView does), the name is kept.
        row(activity, "Pool").performClick();
        HistoryAddress place = address("Lenina 20", null, "h20");
        place.setLatitude(59.93);
        AddressBeforeCreating moved = new AddressBeforeCreating(place);
        // Sets the draft and calls the activity back as an address pick would, before saving.
        OrderManager.getInstance().setDraft(moved);
        activity.onFavoriteAddressAdded(moved);
        save(activity);
        assertEquals("Lenina 20", favorite("Pool").getTitle());
        assertEquals(59.93, favorite("Pool").getLatitude(), 1e-9);
        assertEquals(id, favorite("Pool").getId());
        // Moving edits the record in place, so the count is unchanged.
        assertEquals(count, AddressManager.getFavorites().size());

        // Deleting needs only the row's icon, with no save.
        row(activity, "Pool").findViewById(R.id.delete_icon).performClick();
        assertNull(favorite("Pool"));
        assertNull(row(activity, "Pool"));
        assertEquals(count - 1, AddressManager.getFavorites().size());
    }
}
