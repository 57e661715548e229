package ru.zenrenix.taxophone.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView.PickerDateBounds;

/** The bounds and rounding of the pre-order time the user may pick. */
@RunWith(RobolectricTestRunner.class)
public class PreOrderTimeTest {

    /**
     * Each call saves a snapshot with only these two keys, so the steps after it read the new
     * limits.
     */
    private static void settings(int minMinutes, int daysAhead) {
        JsonObject data = new JsonObject();
        data.addProperty("min_time_limit_for_prior_order", minMinutes);
        data.addProperty("prior_order_days_before_limit", daysAhead);
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));
    }

    /**
     * A fixed day keeps rounding independent of when the test runs. Seconds are zeroed, but set()
     * leaves the milliseconds as they were.
     */
    private static Calendar at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 10, hour, minute, 0);
        return calendar;
    }

    // Singletons outlive the test in this JVM: leave them as a fresh start would.
    @After
    public void tearDown() {
        SettingsManager.getInstance().clear();
    }

    @Test
    public void preOrderTimeIsRoundedAndKeptWithinTheSettingsLimits() {
        PreOrderTime preOrderTime = PreOrderTime.getInstance();
        // Rounding goes up to the next multiple of five. 12:07 becomes 12:10, 12:58 carries into
        // 13:00, and 12:10 stays as it is.
        assertEquals(10, preOrderTime.roundToFiveMinutes(at(12, 7)).get(Calendar.MINUTE));
        assertEquals(13, preOrderTime.roundToFiveMinutes(at(12, 58)).get(Calendar.HOUR_OF_DAY));
        assertEquals(10, preOrderTime.roundToFiveMinutes(at(12, 10)).get(Calendar.MINUTE));

        // The earliest time is now, rounded up to five minutes, plus min_time_limit_for_prior_order.
        settings(30, 2);
        long now = System.currentTimeMillis();
        Calendar min = PickerDateBounds.getMinDate();
        long ahead = min.getTimeInMillis() - now;
        assertEquals(0, min.get(Calendar.MINUTE) % 5);
        // The 29 to 35 minute window allows for the 30-minute limit, the rounding up of up to five
        // minutes, and time that passes under a minute.
        assertTrue("ahead " + ahead, ahead >= 29 * 60000L && ahead <= 35 * 60000L);

        // The latest is the end of that day plus prior_order_days_before_limit days.
        Calendar max = PickerDateBounds.getMaxDate(true);
        Calendar expected = (Calendar) min.clone();
        // If the earliest time falls on day D and the limit is 2 days, the latest is 00:00 on D+3.
        expected.add(Calendar.DATE, 3);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), max.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, max.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, max.get(Calendar.MINUTE));

        // A negative limit counts as none; no day limit means 30 days.
        settings(-10, 0);
        now = System.currentTimeMillis();
        // With the limit treated as zero, only the five-minute rounding is left.
        assertTrue(PickerDateBounds.getMinDate().getTimeInMillis() - now <= 5 * 60000L);
        // Integer division drops the part day, so any maximum between 30 and 31 days ahead counts
        // as 30.
        long days = (PickerDateBounds.getMaxDate(false).getTimeInMillis() - now) / (24 * 3600000L);
        assertEquals(30, days);

        // An order for "now" is never in the past.
        assertFalse(preOrderTime.isPreOrderTimeExpired());
    }
}
