/*
 * Checks the discount promotion settings, the discount record kept for each taxi service, and the
 * app-wide guides flag. Settings arrive as a saved snapshot, and GuideConfig reads its values from
 * that snapshot. GuidePrefs reads and writes the discount record of whichever company in the saved
 * group info is active at the time of each call. With no group saved, writes are dropped and reads
 * return empty defaults. The guides flag does not depend on the chosen service.
 */
package ru.zenrenix.taxophone.guide.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/**
 * Discount promotion: its settings and the per-service record of the last shown discount; the guides flag.
 * (The image name itself comes through the hidden option names, so shouldShowDiscount can't run here.)
 */
@RunWith(RobolectricTestRunner.class)
public class GuidePrefsTest {

    @Test
    public void discountIsRememberedPerServiceAndGuidesGlobally() {
        // Snapshot version 1 turns the discount on with a three-day cycle; both GuideConfig reads
        // below come from this snapshot.
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, new JsonParser()
                .parse("{\"enable_discount\":true,\"discount_days_cycle\":3}").getAsJsonObject()));
        assertTrue(GuideConfig.isDiscountEnabled());
        assertEquals(3, GuideConfig.getDiscountDaysCycle());

        // No service chosen: nothing is written or read.
        VtmGroupManager.getInstance().saveGroupInfo(null);
        // With the group info cleared, these writes must not reach any record, so the reads below
        // get "" and 0.
        GuidePrefs.setDiscountImageName("lost.png");
        GuidePrefs.setDiscountShowTime(1000L);
        assertEquals("", GuidePrefs.getDiscountImageName());
        assertEquals(0L, GuidePrefs.getDiscountShowTime());

        VtmGroupInfo info = new Gson().fromJson("{\"title\":\"Taxi\",\"tm_keys\":["
                + "{\"title\":\"North\",\"tm_key\":\"north\"},{\"title\":\"South\",\"tm_key\":\"south\"}]}",
                VtmGroupInfo.class);
        VtmGroupManager.getInstance().saveGroupInfo(info);
        // The active flag is set after saving and later flipped on the same object, so each
        // GuidePrefs call must pick its record from the company that is active at that moment.
        info.getCompanies().get(0).setActive(true);
        GuidePrefs.setDiscountImageName("promo1.png");
        GuidePrefs.setDiscountShowTime(5000L);

        // Another service has its own record.
        info.getCompanies().get(0).setActive(false);
        info.getCompanies().get(1).setActive(true);
        // South has never been written, so it reads the same empty defaults as the case with no
        // service chosen.
        assertEquals("", GuidePrefs.getDiscountImageName());
        assertEquals(0L, GuidePrefs.getDiscountShowTime());

        // South is turned off before North is turned on, so only one company is active when the
        // record is read.
        info.getCompanies().get(1).setActive(false);
        info.getCompanies().get(0).setActive(true);
        assertEquals("promo1.png", GuidePrefs.getDiscountImageName());
        assertEquals(5000L, GuidePrefs.getDiscountShowTime());

        // The flag starts false in a fresh test environment, and the first set turns it true
        // whichever service is active.
        assertFalse(GuidePrefs.wereGuidesShown());
        GuidePrefs.setGuidesWereShown();
        assertTrue(GuidePrefs.wereGuidesShown());
    }
}
