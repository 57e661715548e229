/*
 * Opens TariffsActivity with a company set through VtmGroupManager and checks the tariff text
 * shown. That text is looked up in OfficeInfoRepository under the active company's tm_key. Each
 * check builds a new activity, so it reads the stored state as it stands at that moment.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;
import ru.zenrenix.taxophone.officeinfo.model.OfficeInfoDetails;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/** Tariffs screen: shows the selected company's tariff description from the stored office info. */
@RunWith(RobolectricTestRunner.class)
public class TariffsActivityTest {

    private static String shownText() {
        TariffsActivity activity = Robolectric.buildActivity(TariffsActivity.class).setup().get();
        ViewGroup container = activity.findViewById(R.id.container);
        // The tariffs view is taken as the last child of the container, and its text as that
        // view's first child.
        TariffsView view = (TariffsView) container.getChildAt(container.getChildCount() - 1);
        return ((TextView) view.getChildAt(0)).getText().toString();
    }

    @Test
    public void showsTariffsOfTheSelectedCompany() {
        // No company selected: nothing to show, the screen still opens.
        VtmGroupManager.getInstance().saveGroupInfo(null);
        // With no group info, the text is empty and the activity is still built.
        assertEquals("", shownText());

        VtmGroupInfo info = new Gson().fromJson("{\"title\":\"Taxi\",\"tm_keys\":["
                + "{\"title\":\"North\",\"tm_key\":\"north\"},{\"title\":\"South\",\"tm_key\":\"south\"}]}",
                VtmGroupInfo.class);
        VtmGroupManager.getInstance().saveGroupInfo(info);
        // The second company, tm_key "south", is made the active one.
        info.getCompanies().get(1).setActive(true);
        OfficeInfoDetails north = new Gson().fromJson("{\"tariffs\":\"North prices\"}", OfficeInfoDetails.class);
        OfficeInfoDetails south = new Gson().fromJson("{\"tariffs\":\"<b>Day</b> 10 per km\"}", OfficeInfoDetails.class);
        // Office info is stored per tm_key, so only the active company's text should show.
        OfficeInfoRepository.getInstance().saveOfficeInfo("north", new OfficeInfo(1L, north));
        OfficeInfoRepository.getInstance().saveOfficeInfo("south", new OfficeInfo(1L, south));

        // The bold markup is rendered, not shown as text; toString() drops the styling and leaves
        // plain "Day 10 per km".
        assertEquals("Day 10 per km", shownText());
    }
}
