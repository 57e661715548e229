/*
 * Tests the city picker. A group answer is parsed through VtmGroupLoader's private parseGroup and
 * saved in VtmGroupManager, and SelectCityActivity lists its visible cities. The screen's private
 * matchNearestCity is called by reflection to check radius and polygon matching and the text shown
 * for a match. Tapping the match saves the city and hands off to InitialActivity. A second test
 * waits for the location permission request made from an io thread and answers it with denials.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/** SelectCityActivity: the city list from the VTM group, the city matched to the current location, and its choice. */
@RunWith(RobolectricTestRunner.class)
public class SelectCityActivityTest {

    // A getVtmGroup answer as VtmGroupLoader reads it: Moscow by radius, Kazan by polygon, one hidden city.
    private static final String GROUP = "{\"code\":0,\"data\":{\"group\":{\"title\":\"G\",\"tm_keys\":[{\"title\":\"Taxi\","
            + "\"tm_key\":\"k1\",\"geo_objects\":["
            + "{\"id\":1,\"name\":\"Moscow\",\"visible\":true,\"latitude\":55.75,\"longitude\":37.61,\"radius\":30000},"
            + "{\"id\":2,\"name\":\"Kazan\",\"visible\":true,\"ranges\":[{\"lat\":55.70,\"lon\":49.00},"
            + "{\"lat\":55.70,\"lon\":49.30},{\"lat\":55.90,\"lon\":49.30},{\"lat\":55.90,\"lon\":49.00}]},"
            + "{\"id\":3,\"name\":\"Hidden\",\"visible\":false,\"latitude\":1,\"longitude\":1,\"radius\":1000}]}]}}}";

    /**
     * Builds a gps Location carrying only the two coordinates the zone checks compare.
     */
    private static Location location(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void cityIsMatchedByLocationAndChosen() throws Exception {
        // parseGroup is not public and is static, so it is reached by reflection and invoked with
        // a null receiver. Its result must be saved before the activity is created.
        Method parse = Class.forName("ru.zenrenix.taxophone.vtmgroup.selection.VtmGroupLoader")
                .getDeclaredMethod("parseGroup", JsonElement.class);
        parse.setAccessible(true);
        VtmGroupManager.getInstance().saveGroupInfo((VtmGroupInfo) parse.invoke(null, JsonParser.parseString(GROUP)));

        SelectCityActivity activity = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.select_city_recycler);
        // The RecyclerView is measured and laid out by hand at 1080 by 5000 px so its rows get
        // bound. findViewHolderForAdapterPosition returns null for rows never laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        // The group has three cities, but Hidden has visible false, so the adapter holds two:
        // Moscow at position 0 and Kazan at position 1.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Kazan", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.item_city_title)).getText().toString());

        // The location consumer the screen passes to requestLocation.
        Method match = SelectCityActivity.class.getDeclaredMethod("matchNearestCity", Location.class);
        match.setAccessible(true);
        TextView locationText = activity.findViewById(R.id.select_city_activity_location);
        String defaultText = activity.getString(R.string.activity_select_city_location_default);

        // 59.93, 30.31 is hundreds of kilometres from Moscow's centre, which has a 30000 m radius.
        // It is also outside Kazan's box, so the default text stays and no listener is attached.
        match.invoke(activity, location(59.93, 30.31)); // St Petersburg: in no zone
        assertEquals(defaultText, locationText.getText().toString());
        assertFalse(locationText.hasOnClickListeners());

        // Latitude 55.80 lies between 55.70 and 55.90, and longitude 49.10 lies between 49.00 and
        // 49.30. These are the bounds of Kazan's four-corner polygon.
        match.invoke(activity, location(55.80, 49.10)); // inside Kazan's polygon
        assertEquals("Kazan", locationText.getText().toString());

        // Tapping the matched city saves Kazan under selectedCity and marks id 2 as the checked
        // item. It then starts InitialActivity and finishes the screen.
        locationText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kazan", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("selectedCity", null));
        assertEquals(2, VtmGroupManager.getInstance().findCheckedItem().getId());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InitialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLocationPermissionIsAskedAndItsAnswerShown() throws Exception {
        SelectCityActivity activity = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
        // requestLocation subscribes on the io threads; the request is asked from there.
        ShadowActivity.PermissionsRequest asked = null;
        // Polls every 10 ms for at most 500 rounds, about five seconds, because the request is
        // made from an io thread. If it never arrives, asked stays null and the next line throws
        // NullPointerException.
        for (int i = 0; i < 500 && asked == null; i++) {
            Thread.sleep(10);
            asked = shadowOf(activity).getLastRequestedPermission();
        }
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // Both grant results are denied. The screen answers with the never-ask-again toast
        // formatted with the app name, which appears once the main looper is idled.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.activity_permissions_location_never_ask_again, activity.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
    }
}
