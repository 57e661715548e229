package ru.zenrenix.taxophone.referral.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.view.activities.ReferralCodeEnterActivity;

/** Referral screens: the text shared with a friend, and the code entry field's rules. */
@RunWith(RobolectricTestRunner.class)
public class ReferralConfigTest {

    private static void settings(String json) {
        JsonObject data = new JsonParser().parse(json).getAsJsonObject();
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));
    }

    @Test
    public void shareTextIsBuiltAndCodeEntryChecksLength() {
        settings("{\"referral_code_format\":\"Use code %code and get %bonus\",\"float_format\":\"%.0f\","
                + "\"referral_bonus_sum\":150,\"use_links_sharing\":true,\"shared_links_url\":\"https://example.org/r\"}");
        assertEquals("Use code AB12 and get 150 https://example.org/r?t=r&rc=AB12&vk=tm1",
                ReferralConfig.getShareText("AB12", "tm1"));

        // Without a base URL, or with link sharing off, only the code text is shared.
        settings("{\"referral_code_format\":\"Code: %code\",\"use_links_sharing\":true}");
        assertEquals("Code: XY9", ReferralConfig.getShareText("XY9", "tm1"));

        AuthPrefs.setAuthToken("token");
        ReferralCodeEnterActivity activity = Robolectric.buildActivity(ReferralCodeEnterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText edit = activity.findViewById(R.id.referral_edit);
        View progress = activity.findViewById(R.id.referral_progress);

        // Fewer than three characters are not sent for checking.
        edit.setText("AB");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.getVisibility() == View.VISIBLE);
        edit.setText("AB12");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
    }
}
