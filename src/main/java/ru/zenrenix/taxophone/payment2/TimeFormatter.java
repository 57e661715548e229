/*
 * Formats a duration in minutes with localized string resources, as hours and minutes when it is
 * at least an hour and as minutes only otherwise.
 */
package ru.zenrenix.taxophone.payment2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class TimeFormatter {

    public static String formatDuration(double durationInMinutes) {
        // Negative values clamp to 0 and fractions are truncated. For example, 125.7 becomes 125,
        // which is 2 hours and 5 minutes, while 45 uses the minutes-only format.
        int totalMinutes = (int) (durationInMinutes < 0 ? 0 : durationInMinutes);

        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;

        String timeDurationText;
        if (hours > 0) {
            String timeFormat = TaxophoneApplication.instance().getString(
                    R.string.time_format_time_hours_minutes_abbr);

            timeDurationText = String.format(timeFormat, hours, minutes);
        } else {
            String timeFormat = TaxophoneApplication.instance().getString(
                    R.string.time_format_time_minutes_abbr);
            timeDurationText = String.format(timeFormat, minutes);
        }

        return timeDurationText;
    }
}
