/*
 * Feeds settings into SettingsManager, checks the share text ReferralConfig builds, then drives
 * the code field of ReferralCodeEnterActivity. RxJavaPlugins make time and threads predictable.
 * The computation scheduler becomes a TestScheduler moved by hand, io work runs in place on the
 * calling thread, and an assembly hook swaps in the checker's answer. tearDown resets every hook
 * so none carries into the next test.
 */
package ru.zenrenix.taxophone.referral.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Single;
import io.reactivex.internal.operators.single.SingleFromCallable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.view.activities.ReferralCodeEnterActivity;

/**
 * Referral screens: the text shared with a friend, and the code entry field's rules and answers.
 * checkPromotionCode stops at the hidden names, so the loader's answer stands in at its Single
 * (ReferralLoader.loadReferral, through IntegrationManager.getSuggestions).
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralConfigTest {

    @After
    public void tearDown() {
        // reset() drops the scheduler handlers and the assembly hook together, which also hands
        // the real schedulers back.
        RxJavaPlugins.reset();
    }

    /**
     * Stores the JSON as the current settings snapshot, replacing whatever an earlier call saved.
     */
    private static void settings(String json) {
        JsonObject data = new JsonParser().parse(json).getAsJsonObject();
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));
    }

    @Test
    public void shareTextIsBuiltAndCodeEntryChecksLength() {
        settings("{\"referral_code_format\":\"Use code %code and get %bonus\",\"float_format\":\"%.0f\","
                + "\"referral_bonus_sum\":150,\"use_links_sharing\":true,\"shared_links_url\":\"https://example.org/r\"}");
        // Traced: %code becomes AB12 and %bonus becomes 150 through float_format "%.0f". Then,
        // after a space, comes the shared_links_url with t=r, rc set to the code and vk set to the
        // second argument.
        assertEquals("Use code AB12 and get 150 https://example.org/r?t=r&rc=AB12&vk=tm1",
                ReferralConfig.getShareText("AB12", "tm1"));

        // Without a base URL, or with link sharing off, only the code text is shared.
        settings("{\"referral_code_format\":\"Code: %code\",\"use_links_sharing\":true}");
        // use_links_sharing is on here, but with no shared_links_url no link is added.
        assertEquals("Code: XY9", ReferralConfig.getShareText("XY9", "tm1"));

        // The activity is opened with a stored token, as a signed-in user would see it.
        AuthPrefs.setAuthToken("token");
        ReferralCodeEnterActivity activity = Robolectric.buildActivity(ReferralCodeEnterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText edit = activity.findViewById(R.id.referral_edit);
        View progress = activity.findViewById(R.id.referral_progress);

        // Fewer than three characters are not sent for checking.
        edit.setText("AB");
        shadowOf(Looper.getMainLooper()).idle();
        // Two characters are below the minimum, so no check starts and the progress view stays
        // hidden.
        assertFalse(progress.getVisibility() == View.VISIBLE);
        edit.setText("AB12");
        shadowOf(Looper.getMainLooper()).idle();
        // Four characters start a check, and the progress view shows while it runs.
        assertEquals(View.VISIBLE, progress.getVisibility());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void check(EditText edit, String code, Single<String> answer, TestScheduler clock) {
        // Every Single built from here on passes through this hook: a SingleFromCallable is
        // swapped for the given answer and any other Single passes through unchanged. The hook
        // stays in place until replaced or reset.
        RxJavaPlugins.setOnSingleAssembly(s -> s instanceof SingleFromCallable ? (Single) answer : s);
        edit.setText(code);
        shadowOf(Looper.getMainLooper()).idle();
        // The computation clock is a TestScheduler, so any delay the screen schedules there only
        // runs when time is moved; 1500 ms is then idled through on the main looper.
        clock.advanceTimeBy(1500, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkAnswerIsShownUnderTheCode() {
        TestScheduler clock = new TestScheduler();
        // Timed work on the computation scheduler now waits for check() to advance the clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // trampoline runs io work on the calling thread, so the answer arrives without a
        // background thread.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        AuthPrefs.setAuthToken("token");
        ReferralCodeEnterActivity activity = Robolectric.buildActivity(ReferralCodeEnterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText edit = activity.findViewById(R.id.referral_edit);
        TextView status = activity.findViewById(R.id.referral_status);
        View progress = activity.findViewById(R.id.referral_progress);

        // A "promo" answer hides the progress view and shows the promo message under the code.
        check(edit, "SPRING", Single.just("promo"), clock);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(activity.getString(R.string.fragment_referral_code_promo_value), status.getText().toString());

        // Any answer other than a known one, "unknown" here, shows the wrong-code message.
        check(edit, "NOSUCH", Single.just("unknown"), clock);
        assertEquals(activity.getString(R.string.fragment_referral_code_wrong_value), status.getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
    }
}
