/*
 * Checks the navigation drawer of MainActivity: which screen each item starts, which items are
 * hidden for the selected client or the settings, and the tap counter on the header's logging
 * button. The choose helper fires an item through the NavigationView's menu and returns the class
 * name of the next started activity, or null when none starts. The bundles test selects a
 * different client between a pause and a resume of the same controller, because the drawer is
 * refreshed when the screen comes back.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.zenrenix.taxophone.client.LoadedClients;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.view.activities.*;

/** The drawer of the screens built on MenuActivity: its items, the items it hides, the logging taps. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /** Chooses the item as a tap does (the menu hands it to the NavigationView's listener); the screen started, if any. */
    private static String choose(Activity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Runs the main-thread work the item's listener posted, so the started activity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each choose call sees only the screen its
        // own item started.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Parallel to the screens array: item i must start screens[i]. An item added here needs
        // its screen at the same index there.
        int[] items = {R.id.nav_item_orders_history, R.id.menu_item_tariffs, R.id.nav_item_guide, R.id.nav_item_news,
                R.id.nav_item_balance, R.id.nav_item_about, R.id.nav_item_city, R.id.nav_item_company, R.id.nav_item_lang,
                R.id.nav_item_user, R.id.nav_item_enter_code, R.id.nav_item_my_code, R.id.nav_item_favorite_addresses};
        Class<?>[] screens = {OrdersHistoryActivity.class, TariffsActivity.class, GuidesActivity.class, NewsActivity.class,
                BalanceActivity.class, AboutCompanyActivity.class, SelectCityActivity.class,
                SelectVtmActivity.class /* no single company for the city */, SelectLangActivity.class,
                AuthActivity.class, ReferralCodeEnterActivity.class, ReferralCodeSharingActivity.class,
                FavoriteAddressActivity.class};
        for (int i = 0; i < items.length; i++) {
            // All items are chosen on the same activity, one after another, each checked against
            // its screen.
            assertEquals(screens[i].getName(), choose(activity, items[i]));
        }
    }

    @Test
    public void bundlesHistoryAndGuidesAreOfferedOnlyWhenAvailable() throws Exception {
        // Client 0 is an individual without the special-transport right. Client 21, at index 1, is
        // an entity that has it.
        List<ClientInfo> clients = LoadedClients.set("[{\"id\":0,\"client_type\":\"individual\"},"
                        + "{\"id\":21,\"client_type\":\"entity\",\"can_use_special_transport\":true}]");
        AuthPrefs.setAuthToken("token");
        ClientManager.getInstance().selectClient(clients.get(0));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Menu menu = ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_item_bundles_history).isVisible());
        // The hidden item also starts nothing when it is chosen directly.
        assertNull(choose(controller.get(), R.id.nav_item_bundles_history));
        // No guide screens (guide_screens_enabled is off): the guides item is hidden.
        assertFalse(menu.findItem(R.id.nav_item_guide).isVisible());

        // A client who may order special transport; the drawer is refreshed when the screen comes back.
        ClientManager.getInstance().selectClient(clients.get(1));
        // Pausing and resuming the same controller refreshes the drawer, so the menu object read
        // earlier now shows the bundles item.
        controller.pause().resume();
        assertTrue(menu.findItem(R.id.nav_item_bundles_history).isVisible());
        assertEquals(BundlesHistoryActivity.class.getName(), choose(controller.get(), R.id.nav_item_bundles_history));
    }

    @Test
    public void twentyOneTapsOnTheHeaderButtonTurnLoggingOn() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.menu_logging_button);
        // Drops the toasts shown while the screen was set up, so the count below starts at zero.
        ShadowToast.reset();

        // The first ten taps are silent, the next ten count down from 10 to 1.
        for (int tap = 1; tap <= 10; tap++) button.performClick();
        // Taps one to ten show no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
        for (int left = 10; left >= 1; left--) {
            button.performClick();
            // Taps 11 to 20 show the countdown string formatted with 10, 9, and so on down to 1.
            assertEquals(activity.getString(R.string.menu_activity_logging_enabling_clicks, left),
                    ShadowToast.getTextOfLatestToast());
        }
        // Twenty taps are not enough to turn logging on.
        assertFalse(Logger.getInstance().isEnabled());

        button.performClick();
        // The 21st tap turns logging on and shows the enabled message.
        assertTrue(Logger.getInstance().isEnabled());
        assertEquals(activity.getString(R.string.menu_activity_logging_enabled_msg), ShadowToast.getTextOfLatestToast());
    }
}
