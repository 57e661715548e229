package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;

/** SelectLangActivity: pick a language by tapping its row on the laid-out screen; the code is saved in prefs (the server call stops at the hidden names). */
@RunWith(RobolectricTestRunner.class)
public class SelectLangActivityTest {

    @After
    public void clearSettings() {
        SettingsManager.getInstance().clear(); // the settings singleton outlives this test
    }

    /** A finger's tap on the middle of the view, through the window as the phone's screen passes it on. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates, because the root view routes the touch by window
        // position.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP follows DOWN at the same point 50 ms later, a short tap rather than a long press or a
        // drag.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The click is handled through the main looper, so nothing is saved until it idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void excludedLanguagesAreHiddenAndTappedLanguageIsSaved() {
        // The IO scheduler runs inline, so the settings-driven list is built within setup(); the
        // finally block resets it so other tests keep the real scheduler.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        try {
            JsonObject data = new JsonObject();
            // Upper-case "FR", an empty entry and lower-case "cs": the count of 20 below shows
            // case is ignored and the empty entry hides nothing.
            data.addProperty("exclude_languages", "FR,,cs");
            SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));

            SelectLangActivity activity = Robolectric.buildActivity(SelectLangActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = activity.findViewById(R.id.select_lang_recycler);
            // 21 supported codes + the system entry, minus the two excluded ones.
            assertEquals(20, list.getAdapter().getItemCount());

            // The rows the screen lays out under its top bar.
            TextView deutsch = null;
            StringBuilder titles = new StringBuilder();
            // Only laid-out rows are children here, so "Deutsch" must fall among the rows visible
            // on the first screen.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.item_lang_title);
                titles.append(title.getText()).append('|');
                if (title.getText().toString().equals("Deutsch")) deutsch = title;
            }
            // The joined titles serve as the failure message.
            assertFalse(titles.toString(), titles.toString().contains("Français") || titles.toString().contains("Čeština"));
            assertNotNull(titles.toString(), deutsch);

            tap(deutsch);

            assertEquals("de", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .getString("SelectedLanguageCode", ""));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        } finally {
            RxJavaPlugins.reset();
        }
    }
}
