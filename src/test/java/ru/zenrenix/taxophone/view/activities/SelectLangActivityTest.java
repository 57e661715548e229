package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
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

/** SelectLangActivity: pick a language from the list; the code is saved in prefs (the server call stops at the hidden names). */
@RunWith(RobolectricTestRunner.class)
public class SelectLangActivityTest {

    @After
    public void clearSettings() {
        SettingsManager.getInstance().clear(); // the settings singleton outlives this test
    }

    @Test
    public void excludedLanguagesAreHiddenAndTappedLanguageIsSaved() {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        try {
            JsonObject data = new JsonObject();
            data.addProperty("exclude_languages", "DE,,fr");
            SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));

            SelectLangActivity activity = Robolectric.buildActivity(SelectLangActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = activity.findViewById(R.id.select_lang_recycler);
            list.measure(0, 0);
            list.layout(0, 0, 1080, 10000);

            int count = list.getAdapter().getItemCount();
            int turkish = -1;
            StringBuilder titles = new StringBuilder();
            for (int i = 0; i < count; i++) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                String title = ((TextView) holder.itemView.findViewById(R.id.item_lang_title)).getText().toString();
                titles.append(title).append('|');
                if (title.equals("Türkçe")) turkish = i;
            }
            // 21 supported codes + the system entry, minus the two excluded ones.
            assertEquals(titles.toString(), 20, count);
            assertFalse(titles.toString(), titles.toString().contains("Deutsch"));
            assertTrue(titles.toString(), turkish >= 0);

            list.findViewHolderForAdapterPosition(turkish).itemView.findViewById(R.id.item_lang_view).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("tr", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .getString("SelectedLanguageCode", ""));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        } finally {
            RxJavaPlugins.reset();
        }
    }
}
