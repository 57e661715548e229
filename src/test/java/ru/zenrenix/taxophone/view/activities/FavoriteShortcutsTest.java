/*
 * Checks that FavoriteAddressActivity publishes saved favourites as dynamic launcher shortcuts
 * only while the enable_prev_display setting is true. Two favourites are stored through
 * AddressManager with io work run in place. The private updateShortcutsIfAllowed is then called by
 * reflection under each value of the setting, and the ShortcutManager's dynamic list is read after
 * idling the main looper.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.address.action.AddressManager;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;

/** Favourites published as launcher shortcuts (FavoriteAddressActivity.updateShortcutsIfAllowed, API 25+). */
@RunWith(RobolectricTestRunner.class)
public class FavoriteShortcutsTest {

    /**
     * The remote id becomes the shortcut id and the street, given as name, becomes the short
     * label: favorite(11, "Tverskaya 1", "Work") yields id "11" and label "Work".
     */
    private static HistoryAddress favorite(int id, String title, String name) {
        HistoryAddress address = new HistoryAddress();
        address.setRemoteId(id);
        address.setTitle(title);
        address.setStreet(name);
        address.setLatitude(55.75);
        address.setLongitude(37.61);
        return address;
    }

    private static void setShortcutsEnabled(boolean enabled) {
        JsonObject data = new JsonObject();
        // The snapshot holds only this flag.
        data.addProperty("enable_prev_display", enabled);
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        SettingsManager.getInstance().clear();
    }

    @Test
    public void favouritesBecomeShortcutsOnlyWhenTheSettingAllows() throws Exception {
        // trampoline runs addFavorite's io work on this thread, so each blockingAwait returns once
        // its favourite is stored.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        AddressManager.addFavorite(favorite(11, "Tverskaya 1", "Work")).blockingAwait();
        AddressManager.addFavorite(favorite(12, "Arbat 10", "Home")).blockingAwait();

        FavoriteAddressActivity activity = Robolectric.buildActivity(FavoriteAddressActivity.class).setup().get();
        ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
        Method update = FavoriteAddressActivity.class.getDeclaredMethod("updateShortcutsIfAllowed");
        update.setAccessible(true);

        // Setting off: nothing is published.
        setShortcutsEnabled(false);
        update.invoke(activity);
        // Idling runs any work the update posted to the main thread before the shortcuts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shortcutManager.getDynamicShortcuts().isEmpty());

        setShortcutsEnabled(true);
        update.invoke(activity);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> labels = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo info : shortcutManager.getDynamicShortcuts()) {
            labels.add(String.valueOf(info.getShortLabel()));
            ids.add(info.getId());
        }
        // Exactly two shortcuts, one for each stored favourite.
        assertEquals(2, labels.size());
        assertTrue(labels.toString(), labels.contains("Work") && labels.contains("Home"));
        assertTrue(ids.toString(), ids.contains("11") && ids.contains("12"));
    }
}
