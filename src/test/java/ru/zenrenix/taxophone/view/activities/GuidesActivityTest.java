package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.guide.GuideManager;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;

/**
 * The onboarding guide. Its page list pairs the guide_screens setting with the build's asset config, whose file
 * name comes through the hidden option names (JsonAssets), so the screen stops there when it sizes its pager.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidesActivityTest {

    @Test
    public void guidePagesStopAtTheHiddenConfigNameAndUrlsNameTheirAssets() {
        // Enables the guide with a single page.
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, new JsonParser()
                .parse("{\"guide_screens_enabled\":true,\"guide_screens\":[\"https://cdn/g/1.png\"]}").getAsJsonObject()));
        // Creation has to throw UnsatisfiedLinkError; the empty catch is the passing path, and
        // fail() runs only if creation completes.
        try {
            Robolectric.buildActivity(GuidesActivity.class).create();
            fail("the page list should stop at the hidden option name");
        } catch (UnsatisfiedLinkError expected) {
        }

        // A page url carries its bundled asset after "?asset="; the file part names the cached copy.
        GuideManager guides = GuideManager.getInstance();
        // The url holds two "?": the asset name is whatever follows "?asset=".
        String url = "https://cdn/g/page1.png?v=2?asset=guide_1.png";
        assertEquals("guide_1.png", guides.getAssetName(url));
        assertEquals("guide_1.png", guides.getFileName("img/guide_1.png"));
        // The file name is the part after the last "/" up to "?asset=", so the "?v=2" query stays
        // in it.
        assertEquals("page1.png?v=2", guides.getFileName("https://cdn/g/page1.png?v=2?asset=x"));
        assertEquals("file:///android_asset/guide_1.png", guides.getAssetUrl("guide_1.png"));
        // An empty asset name gives an empty url, not the bare asset prefix.
        assertEquals("", guides.getAssetUrl(""));
        // Without "?asset=" there is no asset name.
        assertEquals("", guides.getAssetName("https://cdn/g/page1.png"));
        // No such asset in this build: the page is loaded from its url, the asset being the fallback.
        assertFalse(guides.hasAsset("guide_1.png"));
    }
}
