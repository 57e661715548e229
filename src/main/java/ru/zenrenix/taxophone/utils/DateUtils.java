package ru.zenrenix.taxophone.utils;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;

/**
 * Dates as the servers send them: the compact form "yyyyMMddHHmmss" (order times, track points,
 * road events, crew session keys) and ISO 8601 with a UTC offset, e.g. "2024-01-31T23:59:00+03:00"
 * (special transport, chat, order source times). Dates held by the app are wall-clock times of
 * the server zone, as elsewhere (PreOrderTime, TimeZoneUtils). A new formatter per call, since
 * SimpleDateFormat is not thread-safe.
 */
public class DateUtils {

    private static final String COMPACT_PATTERN = "yyyyMMddHHmmss";
    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Date and time, optional fraction of seconds, then Z or +hh:mm / +hhmm / +hh.
     */
    private static final Pattern ISO_REGEX = Pattern.compile(
            "^(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2}(?::\\d{2})?)(?:\\.\\d+)?(Z|[+-]\\d{2}(?::?\\d{2})?)?$");

    private static SimpleDateFormat compactFormat() {
        return new SimpleDateFormat(COMPACT_PATTERN, Locale.US);
    }

    /**
     * Parses an ISO 8601 time into a calendar of the device zone holding the same moment; a
     * null, empty or unreadable string gives the current moment.
     */
    public static Calendar parseIsoCalendar(String iso) {
        // Made first so every early return gives the current moment.
        Calendar calendar = Calendar.getInstance();
        if (TextUtils.isEmpty(iso)) {
            return calendar;
        }
        Matcher matcher = ISO_REGEX.matcher(iso.trim());
        if (!matcher.matches()) {
            return calendar;
        }
        // "10:00" becomes "10:00:00" to fit ISO_PATTERN.
        String time = matcher.group(2).length() == 5 ? matcher.group(2) + ":00" : matcher.group(2);
        SimpleDateFormat format = new SimpleDateFormat(ISO_PATTERN, Locale.US);
        if (matcher.group(3) != null) {
            // With an offset, the wall-clock time is read as UTC and corrected below. Without one
            // it is read in the device zone.
            format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        }
        try {
            Date date = format.parse(matcher.group(1) + "T" + time);
            long millis = date.getTime();
            if (matcher.group(3) != null) {
                // Local time is UTC plus the offset, so the offset is taken off: 23:59+03:00 is
                // read as 23:59 UTC, and less 180 minutes that is 20:59 UTC.
                millis -= offsetMinutes(matcher.group(3)) * 60000L;
            }
            calendar.setTimeInMillis(millis);
        } catch (ParseException e) {
            // the current moment stays
        }
        return calendar;
    }

    /**
     * The calendar of parseIsoCalendar set to the start of its day.
     */
    public static Calendar startOfDayCalendar(String iso) {
        Calendar calendar = parseIsoCalendar(iso);
        // The day starts by the device zone, since the calendar is in it.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * The UTC offset at the end of an ISO 8601 time, in minutes; none or Z give 0.
     */
    public static TimeZoneInfo parseUtcOffset(String iso) {
        Matcher matcher = ISO_REGEX.matcher(iso == null ? "" : iso.trim());
        if (matcher.matches() && matcher.group(3) != null) {
            return new TimeZoneInfo(offsetMinutes(matcher.group(3)));
        }
        return new TimeZoneInfo(0);
    }

    private static int offsetMinutes(String offset) {
        if ("Z".equals(offset)) {
            return 0;
        }
        // The sign is dropped and the colon removed: "+05:30" and "+0530" give 330, "-03" gives
        // -180.
        String digits = offset.substring(1).replace(":", "");
        int hours = Integer.parseInt(digits.substring(0, 2));
        int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
        int total = hours * 60 + minutes;
        return offset.charAt(0) == '-' ? -total : total;
    }

    /**
     * The wall-clock time of the date followed by the zone's UTC offset, e.g.
     * "2024-01-31T23:59:00+03:00"; "" when either is missing.
     */
    public static String formatIsoWithOffset(Date date, TimeZoneInfo timeZone) {
        if (date == null || timeZone == null) {
            return "";
        }
        int offset = timeZone.getUtcOffset();
        int abs = Math.abs(offset);
        // The date is written in the device zone; the offset is only appended, not applied to the
        // time. An offset of -90 gives "-01:30".
        return new SimpleDateFormat(ISO_PATTERN, Locale.US).format(date)
                + (offset >= 0 ? "+" : "-")
                + String.format(Locale.US, "%02d:%02d", abs / 60, abs % 60);
    }

    /**
     * "yyyyMMddHHmmss", e.g. 20240131235900.
     */
    public static String formatCompactDateTime(Date date) {
        return compactFormat().format(date);
    }

    public static String format(Date date) {
        return formatCompactDateTime(date);
    }

    /**
     * Parses "yyyyMMddHHmmss"; null when the string doesn't match.
     */
    public static Date parseDateTime(String compact) {
        try {
            // Parsing is lenient, so day 32 rolls into the next month, and text after the 14
            // digits is ignored.
            return compactFormat().parse(compact);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Parses an order time ("yyyyMMddHHmmss"); null when the string doesn't match.
     */
    public static Date parseOrderDate(String compact) {
        return parseDateTime(compact);
    }

    /**
     * "dd.MM.yyyy HH:mm".
     */
    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(date);
    }

    /**
     * "dd/MM/yyyy HH:mm".
     */
    public static String formatDateTimeSlash(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(date);
    }

    /**
     * Server time 90 seconds ago.
     */
    public static Date getServerTimeMinus90s() {
        Date serverTime = PreOrderTime.getInstance().addOffset(new Date());
        return new Date(serverTime.getTime() - 90 * 1000L);
    }

    /**
     * True when time lies within start..finish, both ends included; a missing end leaves that side
     * open.
     */
    public static boolean isInRange(Date time, Date start, Date finish) {
        if (time == null) {
            return false;
        }
        // A time equal to start or finish counts as inside.
        return (start == null || !time.before(start)) && (finish == null || !time.after(finish));
    }

    public static boolean isBetween(Date time, Date from, Date to) {
        return isInRange(time, from, to);
    }

    /**
     * The working period of special transport: the start and the end after durationHours, e.g.
     * "31.01.2024 10:00 - 12:00"; without withDate the date is left out.
     */
    public static String formatTechWorkTime(Date start, int durationHours, boolean withDate) {
        Calendar end = Calendar.getInstance();
        end.setTime(start);
        // Past midnight the end wraps: 23:00 plus 2 hours shows "23:00 - 01:00", with no second
        // date.
        end.add(Calendar.HOUR_OF_DAY, durationHours);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        String from = withDate ? formatDateTime(start) : time.format(start);
        return from + " - " + time.format(end.getTime());
    }

    /**
     * The working period as the tab subtitle shows it: the text itself, or "" when none.
     */
    public static String formatTechWorkMessage(String workTime) {
        return TextUtils.isEmpty(workTime) ? "" : workTime;
    }

    /**
     * The scheduled time of the order in the device's date and time formats followed by the
     * order's zone, e.g. "31.01.2024 10:00 GMT+03:00"; applyDiff shifts the time into that zone
     * first (as PreOrderTime.formatOrderTime does for drafts).
     */
    public static String formatScheduledTimeWithZone(Order order, boolean applyDiff) {
        Date time = parseDateTime(order.getScheduledTime());
        if (time == null) {
            return "";
        }
        TimeZoneInfo zone = order.getPaymentInfo();
        if (applyDiff) {
            time = PreOrderTime.getInstance().convertToTimeZone(time, zone);
        }
        // These follow the device's locale and 12/24-hour setting, so the text differs from device
        // to device.
        String dateString = DateFormat.getDateFormat(TaxophoneApplication.instance()).format(time);
        String timeString = DateFormat.getTimeFormat(TaxophoneApplication.instance()).format(time);
        // Without a zone nothing is appended.
        String zoneString = zone != null ? " " + PreOrderTime.getInstance().formatTimeZone(zone) : "";
        return dateString + " " + timeString + zoneString;
    }

    public static String formatOrderTimeWithZone(Order order, boolean applyDiff) {
        return formatScheduledTimeWithZone(order, applyDiff);
    }

    /**
     * The time of a scheduled order for the order list, in the order's zone.
     */
    public static String formatOrderDateTime(Order order) {
        return formatScheduledTimeWithZone(order, true);
    }
}
