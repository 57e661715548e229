/*
 * Tests the privacy screens against settings saved into the SettingsManager singleton.
 * PrivacyPolicyActivity renders the about_app HTML. When privacy_policy_version differs from the
 * version accepted in default preferences, AuthRepository reports a changed mode.
 * PrivacyVersionUpdatedActivity then ignores back and clears that state only through its accept
 * button. The about page shows the push switch and a link to the policy page. It mails the office
 * stored for the active company and shows the map terms link only when map_type is unset. The
 * @After hook clears settings so each test starts empty.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.core.push.PushMessageHandler;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;
import ru.zenrenix.taxophone.officeinfo.model.OfficeInfoDetails;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/** The privacy policy page shows the about_app HTML, a changed policy version is accepted only by its button, the about page's push switch. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPagesTest {

    @After
    public void clearSettings() {
        SettingsManager.getInstance().clear(); // the settings singleton outlives this test
    }

    @Test
    public void policyIsShownAndChangedVersionAccepted() {
        // Version 3 cannot match the stored accepted version, which defaults to 0 when absent.
        // That mismatch is why isModeChanged is true before acceptance and false after the button
        // stores 3.
        JsonObject data = new JsonObject();
        data.addProperty("about_app", "<p>Our <b>policy</b> text</p>");
        data.addProperty("privacy_policy_version", 3);
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        // The HTML is rendered as styled text, so the p and b tags drop out and only the words
        // remain. trim removes the whitespace the paragraph markup leaves.
        assertEquals("Our policy text", ((TextView) policy.findViewById(R.id.privacy_content)).getText().toString().trim());

        assertTrue(AuthRepository.getInstance().isModeChanged());
        PrivacyVersionUpdatedActivity updated = Robolectric.buildActivity(PrivacyVersionUpdatedActivity.class).setup().get();
        // Lets anything the screen posted during setup run before back and the button are tried.
        shadowOf(Looper.getMainLooper()).idle();
        updated.onBackPressed(); // back is swallowed
        assertFalse(updated.isFinishing());

        // Accepting stores 3 under PrivacyPolicyVersion, clears the changed-mode flag, starts
        // MainActivity and finishes the screen, in that observable order of effects.
        updated.findViewById(R.id.accept_button).performClick();
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("PrivacyPolicyVersion", 0));
        assertFalse(AuthRepository.getInstance().isModeChanged());
        assertEquals(MainActivity.class.getName(),
                shadowOf(updated).getNextStartedActivity().getComponent().getClassName());
        assertTrue(updated.isFinishing());

        // The about page: the push switch is saved, the policy link opens the policy page.
        AboutCompanyActivity about = Robolectric.buildActivity(AboutCompanyActivity.class).setup().get();
        SwitchCompat push = about.findViewById(R.id.push_request_switcher);
        // The switch mirrors the current PushMessageHandler value, whatever it is. The test
        // therefore checks a flip rather than a fixed on or off.
        boolean wasOn = PushMessageHandler.getInstance().isLocalPush();
        assertEquals(wasOn, push.isChecked());
        push.performClick();
        assertEquals(!wasOn, PushMessageHandler.getInstance().isLocalPush());
        // On the about page, privacy_content is a link, not the policy text. Clicking it starts
        // PrivacyPolicyActivity.
        about.findViewById(R.id.privacy_content).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    // The personal-data request mails the selected company's office; the Yandex map terms link only with the Yandex map.
    @Test
    public void aboutPageMailsOfficeAndShowsYandexTermsOnlyForYandexMap() {
        // The company's tm_key north matches the key the office info is saved under below. That
        // office record is where the mailto address comes from once the company is active.
        VtmGroupInfo info = new Gson().fromJson("{\"title\":\"Taxi\",\"tm_keys\":[{\"title\":\"North\",\"tm_key\":\"north\"}]}",
                VtmGroupInfo.class);
        VtmGroupManager.getInstance().saveGroupInfo(info);
        info.getCompanies().get(0).setActive(true);
        OfficeInfoDetails office = new Gson().fromJson("{\"email\":\"office@taxi.example\"}", OfficeInfoDetails.class);
        OfficeInfoRepository.getInstance().saveOfficeInfo("north", new OfficeInfo(1L, office));

        AboutCompanyActivity about = Robolectric.buildActivity(AboutCompanyActivity.class).setup().get(); // no map_type: Yandex
        about.findViewById(R.id.personal_data_request).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:office@taxi.example", mail.getDataString());

        // With no map_type in settings, the terms view is visible and opens the map terms page
        // through a view intent.
        View terms = about.findViewById(R.id.yandex_map_terms);
        assertEquals(View.VISIBLE, terms.getVisibility());
        terms.performClick();
        assertEquals("https://yandex.ru/legal/maps_termsofuse/", shadowOf(about).getNextStartedActivity().getDataString());

        // map_type 3 hides the terms view. clearSettings wipes this snapshot after the test.
        JsonObject data = new JsonObject();
        data.addProperty("map_type", 3); // OSM
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));
        AboutCompanyActivity osm = Robolectric.buildActivity(AboutCompanyActivity.class).setup().get();
        assertEquals(View.GONE, osm.findViewById(R.id.yandex_map_terms).getVisibility());
    }
}
