/*
 * Robolectric tests parse a company-group answer with VtmGroupLoader's private parseGroup, store
 * it in VtmGroupManager, and drive the city's company list and then the company card. The city
 * preselected on the manager decides what the list shows: a city no company serves brings up
 * NetworkErrorDialog, and Moscow lists both companies. Clicking a company records it as selected
 * and starts the card, whose button confirms the choice and restarts from InitialActivity. A
 * second test checks how parseGroup keeps a city whose area fields are null or malformed.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.dialogs.NetworkErrorDialog;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/** SelectVtmActivity -> TaxiCompanyActivity: pick the company serving the city and confirm it. */
@RunWith(RobolectricTestRunner.class)
public class SelectVtmActivityTest {

    // A getVtmGroup answer as VtmGroupLoader reads it: two companies serve Moscow.
    private static final String GROUP = "{\"code\":0,\"data\":{\"group\":{\"title\":\"G\",\"tm_keys\":["
            + "{\"title\":\"One\",\"company_name\":\"Taxi One\",\"tm_key\":\"k1\",\"geo_objects\":["
            + "{\"id\":1,\"name\":\"Moscow\",\"visible\":true,\"latitude\":55.75,\"longitude\":37.61,\"radius\":30000}]},"
            + "{\"title\":\"Two\",\"company_name\":\"Taxi Two\",\"tm_key\":\"k2\",\"geo_objects\":["
            + "{\"id\":1,\"name\":\"Moscow\",\"visible\":true,\"latitude\":55.75,\"longitude\":37.61,\"radius\":30000},"
            + "{\"id\":2,\"name\":\"Tver\",\"visible\":true,\"latitude\":56.86,\"longitude\":35.9,\"radius\":20000}]}]}}}";

    /** The answer as VtmGroupLoader.parseGroup reads it. */
    private static VtmGroupInfo parse(String answer) throws Exception {
        // Reflection reaches the private static parser. A renamed class or changed signature fails
        // here with ClassNotFoundException or NoSuchMethodException rather than in an assertion.
        Method parse = Class.forName("ru.zenrenix.taxophone.vtmgroup.selection.VtmGroupLoader")
                .getDeclaredMethod("parseGroup", JsonElement.class);
        parse.setAccessible(true);
        // The receiver is null because parseGroup is static.
        return (VtmGroupInfo) parse.invoke(null, JsonParser.parseString(answer));
    }

    @Test
    public void companyServingTheCityIsPickedAndConfirmed() throws Exception {
        VtmGroupInfo info = parse(GROUP);
        VtmGroupManager manager = VtmGroupManager.getInstance();
        // Both screens and the test share this singleton, so the saved group and each preselected
        // city are what the screens built later see.
        manager.saveGroupInfo(info);

        // A city no company serves: the screen reports a network error.
        VtmGeoObject nowhere = new VtmGeoObject();
        // The object carries only a name, so it matches none of the group's cities.
        nowhere.setName("Nowhere");
        manager.setPreselectedItem(nowhere);
        SelectVtmActivity empty = Robolectric.buildActivity(SelectVtmActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(empty.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof NetworkErrorDialog));

        // Moscow has id 1 in both companies, so the list holds two rows.
        manager.setPreselectedItem(info.getCompanies().get(0).getGeoObjects().get(0)); // Moscow
        SelectVtmActivity activity = Robolectric.buildActivity(SelectVtmActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.select_vtm_recycler);
        // Measuring and laying out the list in a 1080 by 5000 box makes it bind its rows. Without
        // this, findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        assertEquals("Taxi Two", ((TextView) second.itemView.findViewById(R.id.item_vtm_name)).getText().toString());

        second.itemView.findViewById(R.id.item_vtm_view).performClick();
        // The click saves company k2 as the selected group before the card is started.
        assertEquals("k2", manager.getSelectedGroup().getTmKey());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaxiCompanyActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The company card confirms the choice and restarts from the start screen.
        TaxiCompanyActivity company = Robolectric.buildActivity(TaxiCompanyActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        company.findViewById(R.id.select_button).performClick();
        // After the select button is pressed, findCheckedGroup returns the same company, k2.
        assertEquals("k2", manager.findCheckedGroup().getTmKey());
        assertEquals(InitialActivity.class.getName(),
                shadowOf(company).getNextStartedActivity().getComponent().getClassName());
        assertTrue(company.isFinishing());
    }

    @Test
    public void aCityWithANullOrMalformedAreaIsKeptWithoutIt() throws Exception {
        // The first pattern matches only company One's Moscow, which gets a null radius and ranges
        // as objects. Tver gets a string latitude and ranges given as an array of number arrays.
        VtmGroupInfo info = parse(GROUP
                .replace("\"radius\":30000}]}", "\"radius\":null,\"ranges\":[{\"lat\":55.7,\"lon\":37.6}]}]}")
                .replace("\"latitude\":56.86", "\"latitude\":\"north\"")
                .replace("\"radius\":20000", "\"radius\":20000,\"ranges\":[[55.7,37.6]]"));

        VtmGeoObject moscow = info.getCompanies().get(0).getGeoObjects().get(0);
        // Index 1 of company Two's cities is Tver, after its Moscow.
        VtmGeoObject tver = info.getCompanies().get(1).getGeoObjects().get(1);
        assertEquals("Moscow", moscow.getName());
        assertNull(moscow.getPosition());
        // Moscow keeps a geo type even though its position is null, while Tver, below, keeps
        // neither.
        assertNotNull(moscow.getGeoType());
        assertEquals("Tver", tver.getName());
        assertNull(tver.getPosition());
        assertNull(tver.getGeoType());
    }
}
