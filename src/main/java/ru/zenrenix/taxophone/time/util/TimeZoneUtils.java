/*
 * Static helpers that shift, round, format and compare order times across three offsets: the
 * server-configured zone (createLocalTimeZone), the device's real zone taken from Calendar, and
 * the order's tariff zone. Offsets are handled as minutes and added to Calendar fields. Many
 * helpers read the current draft or order state from OrderManager, so their result depends on that
 * shared state as well as on their arguments, and several need a non-null draft.
 */
package ru.zenrenix.taxophone.time.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;

public class TimeZoneUtils {
    /**
     * Splits the fractional offset into whole hours plus rounded minutes. For example, 3.5 adds 3
     * hours and then 30 minutes, and -2.25 adds -2 hours and then -15 minutes. The scheduled-draft
     * correction is added to the minutes.
     */
    public static Date addHours(Date localTime, double offsetHours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(localTime);

        int hours = (int)offsetHours;
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        int minutes = (int)Math.round((offsetHours - hours) * 60);
        calendar.add(Calendar.MINUTE, minutes + getTimeZoneCorrection());
        return calendar.getTime();
    }
    /**
     * Shifts the time by the configured offset minus the tariff offset and clears seconds and
     * milliseconds. For example, configured 180 and tariff 240 move it 60 minutes earlier. Needs a
     * current draft.
     */
    public static Date truncateToMinute(Date time) {
        TimeZoneInfo appTimeZone =
                PreOrderTime.getInstance().createLocalTimeZone();
        TimeZoneInfo tariffTimeZone =
                OrderManager.getInstance()
                        .getOrderDraft()
                        .getTariff();
        int timeZoneCorrection = 0;
        if (appTimeZone != null && tariffTimeZone != null) {
            timeZoneCorrection =
                    (appTimeZone.getUtcOffset()
                            - tariffTimeZone.getUtcOffset());
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        calendar.add(Calendar.MINUTE, timeZoneCorrection);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
    /**
     * Undoes addHours for the same offset and correction. For example, 3.5 removes 3 hours and
     * then 30 minutes.
     */
    public static Date subtractHours(Date localTime, double offsetHours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(localTime);

        int hours = (int)offsetHours;
        calendar.add(Calendar.HOUR_OF_DAY, -hours);
        int minutes = (int)Math.round((offsetHours - hours) * 60);
        calendar.add(Calendar.MINUTE, -minutes - getTimeZoneCorrection());
        return calendar.getTime();
    }
    /**
     * Moves a time from the configured zone into the tariff zone. For example, tariff 300 and
     * configured 180 add 120 minutes. A null tariff only clears seconds and milliseconds.
     */
    public static Calendar getCalendar(Date time, TimeZoneInfo tariff) {
        int diff = 0;
        TimeZoneInfo deviceTariff =
                PreOrderTime.getInstance().createLocalTimeZone();

        if (deviceTariff != null && tariff != null) {
            diff = tariff.getUtcOffset() - deviceTariff.getUtcOffset();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        calendar.add(Calendar.MINUTE, diff);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Corrects first for the device offset against the configured offset, then subtracts the gap
     * between the device and the order zone. Example: configured 180, device 240, order 300 gives
     * timeDiff 60 and changeRegion -60, so 120 minutes are added. Without a current state, LOCAL
     * is used. The draft path needs a non-null draft.
     */
    private static Calendar applyTimeZoneDifference(Calendar calendar, boolean isCurrentOrder) {
        //проверим был ли раньше правильно поставлен time zone заказу
        TimeZoneInfo activeOrderTimeZone = null;
        if (isCurrentOrder) {
            Order2 currentState =
                    OrderManager.getInstance().getCurrentState();
            if (currentState != null) {
                activeOrderTimeZone = currentState.getPayment();
            } else {
                activeOrderTimeZone = TimeZoneInfo.LOCAL;
            }
        } else {
            OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
            activeOrderTimeZone = orderDraft.getTariff();
        }
        TimeZoneInfo deviceTimeZone = PreOrderTime.getInstance().createLocalTimeZone();
        // The device's real offset at this moment, in minutes, with daylight saving included.
        TimeZoneInfo currentTimezoneDifference = new TimeZoneInfo(getOffsetMinutes(Calendar.getInstance()));
        int timeDiff = 0;
        if (!deviceTimeZone.equals(currentTimezoneDifference)) {
            timeDiff = currentTimezoneDifference.getUtcOffset()
                    - deviceTimeZone.getUtcOffset();
        }
        if (activeOrderTimeZone != null) {
            if (!activeOrderTimeZone.equals(currentTimezoneDifference)) {
                int changeRegion = currentTimezoneDifference.getUtcOffset()
                        - activeOrderTimeZone.getUtcOffset();
                timeDiff -= changeRegion;
            }
        }
        if (timeDiff != 0) {
            calendar.add(Calendar.MINUTE, timeDiff);
        }
        return calendar;
    }

    /**
     * Changes the calendar passed in and returns that same calendar. Minute 12 becomes 15, minute
     * 15 stays, and minute 58 rolls over to minute 0 of the next hour. Seconds are left as they
     * are.
     */
    public static Calendar roundUpToFiveMinutes(Calendar time) {
        int minutes = time.get(Calendar.MINUTE);
        if (minutes % 5 != 0) {
            int hasFractionalMinutes = minutes % 5;
            // прибавляем разницу до 5 и получаем округление до ближайших 5 минут в большую сторону
            time.add(Calendar.MINUTE, 5 - hasFractionalMinutes);
        }
        return time;
    }

    /**
     * Builds a label from the offset in minutes. For example, -330 gives 19800000 ms as an
     * absolute value, which is 5 hours and 30 minutes, so the label is GMT-05:30. The zone name is
     * appended after a space unless it matches the label, ignoring case.
     */
    public static String formatTimeZone(TimeZoneInfo timeZoneInfo) {
        if (timeZoneInfo == null)
            return "";
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, timeZoneInfo.getUtcOffset());
        int milliDiff = (timeZoneInfo.getUtcOffset() * 60000);

        int absDiff = Math.abs(milliDiff);
        String hoursFormat = String.format(Locale.US, "%02d:%02d",
                (int) (absDiff / 3600000),
                Math.abs((int) (absDiff / 60000) % 60));
        String timeZoneFormat = "GMT" + (milliDiff >= 0 ? "+" : "-") + hoursFormat;
        String timeZoneName = timeZoneInfo.getZoneName();
        if (!timeZoneName.toLowerCase().equals(timeZoneFormat.toLowerCase()))
            timeZoneFormat += " " + timeZoneName;
        return timeZoneFormat;
    }

    /**
     * For a scheduled draft with useDifference set and configured and tariff zones that differ,
     * returns the draft time shifted by configured minus tariff, in yyyyMMddHHmmss format. For
     * example, 180 and 240 move it 60 minutes earlier. A draft with no time has the shift applied
     * to now. Every other case returns the draft's own formatted time.
     */
    public static String formatOrderDate(OrderDraft orderDraft, boolean useDifference) {
        TimeZoneInfo deviceTimeZone =
                PreOrderTime.getInstance().createLocalTimeZone();
        TimeZoneInfo orderTimeZone = orderDraft.getTariff();
        if (useDifference) {
            if (!orderDraft.isSourceTimeIsNow()) {
                if (deviceTimeZone != null && orderTimeZone != null
                        && !deviceTimeZone.equals(orderTimeZone)) {
                    int diff = deviceTimeZone.getUtcOffset()
                            - orderTimeZone.getUtcOffset();
                    Calendar calendar = Calendar.getInstance();
                    if (orderDraft.getTime() != null) {
                        calendar.setTime(orderDraft.getTime());
                        calendar.add(Calendar.MINUTE, diff);
                    }
                    return new SimpleDateFormat("yyyyMMddHHmmss",
                            Locale.US).format(calendar.getTime());
                }
            }
        }
        return orderDraft.getFormattedTime();
    }

    /**
     * Converts the stored server time back to device time, then applies the zone correction for
     * either the current state or the draft.
     */
    public static Calendar getCalendarForOffset(Date preOrderTime, double offsetHours, boolean applyDiff) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(subtractHours(preOrderTime, offsetHours));
        return applyTimeZoneDifference(calendar, applyDiff);
    }

    /**
     * Non-zero only for a scheduled draft whose device offset differs from the configured one. It
     * is the device offset minus the configured offset, for example 240 - 180 = 60 minutes.
     */
    private static int getTimeZoneCorrection() {
        OrderDraft orderDraft =
                OrderManager.getInstance().getOrderDraft();
        int timeZoneCorrection = 0;
        if (orderDraft != null) {
            if (orderDraft.isScheduled()) {
                TimeZoneInfo appTimezone = PreOrderTime.getInstance().createLocalTimeZone();
                TimeZoneInfo correctTimezone = new TimeZoneInfo(getOffsetMinutes(Calendar.getInstance()));
                if (!appTimezone.equals(correctTimezone)) {
                    timeZoneCorrection = correctTimezone.getUtcOffset()
                            - appTimezone.getUtcOffset();
                }
            }
        }
        return timeZoneCorrection;
    }

    /**
     * Offset of the calendar's own zone at its instant, in minutes. A null calendar gives 0.
     */
    public static int getOffsetMinutes(Calendar calendar) {
        if (calendar == null) {
            return 0;
        } else {
            return calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 60000;
        }
    }

    /**
     * When the tariff differs from the configured zone, shifts the date by the tariff offset minus
     * the configured offset. A null tariff returns the date unchanged, and a null date in the
     * differing case is shifted from now.
     */
    public static Date convertToTimeZone(Date date, TimeZoneInfo tariff) {
        Date arrivalTime = date;
        if (tariff == null) {
            return arrivalTime;
        }

        TimeZoneInfo deviceTariff =
                PreOrderTime.getInstance().createLocalTimeZone();

        if (deviceTariff != null && !deviceTariff.equals(tariff)) {
            int tariffOffset = tariff.getUtcOffset();
            int deviceOffset = deviceTariff.getUtcOffset();
            int difference = tariffOffset - deviceOffset;

            Calendar calendar = Calendar.getInstance();
            if (arrivalTime != null) {
                calendar.setTime(arrivalTime);
            }
            calendar.add(Calendar.MINUTE, difference);
            arrivalTime = calendar.getTime();
        }

        return arrivalTime;
    }
    /**
     * Only scheduled drafts can be expired, and a current draft is required. If the configured
     * zone compares greater than the tariff, the order time moves by configured minus tariff
     * before the comparison; otherwise it is compared as it is. A draft with no time compares now,
     * plus any shift, instead.
     */
    public static boolean isPreOrderTimeInPast(Date currentTime) {
        boolean isPreOrderExpired = false;
        // Expired checked for scheduled orders only
        if (!OrderManager.getInstance().getOrderDraft().isSourceTimeIsNow()) {
            OrderDraft orderDraft =
                    OrderManager.getInstance().getOrderDraft();
            TimeZoneInfo appTimezone = PreOrderTime.getInstance().createLocalTimeZone();
            TimeZoneInfo tariffOrderTimezone = orderDraft.getTariff();
            int diff = 0;
            Calendar orderCalendar = Calendar.getInstance();

            Date orderDate = orderDraft.getTime();
            if (appTimezone != null && tariffOrderTimezone != null) {
                int compare = appTimezone.compareTo(tariffOrderTimezone);
                if (compare > 0) {
                    diff = appTimezone.getUtcOffset()
                            - tariffOrderTimezone.getUtcOffset();
                    if (orderDate != null) {
                        orderCalendar.setTime(orderDate);
                        orderCalendar.add(Calendar.MINUTE, diff);
                    }
                } else {
                    if (orderDate != null) {
                        orderCalendar.setTime(orderDate);
                    }
                }
            } else {
                if (orderDate != null) {
                    orderCalendar.setTime(orderDate);
                }
            }
            // Only a time strictly earlier than currentTime counts as expired; an equal time does
            // not.
            isPreOrderExpired = orderCalendar.getTime().compareTo(currentTime) < 0;
        }
        return isPreOrderExpired;
    }

    /**
     * If the draft already has a tariff that differs from the new zone, its time is reset to now
     * rounded up to five minutes and marked as changed. A draft with no tariff or an equal one is
     * left alone. Needs a non-null draft.
     */
    public static void applyTimeZoneToOrder(TimeZoneInfo timeZoneInfo) {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        TimeZoneInfo activeTariff = orderDraft.getTariff();
        if (activeTariff != null && !activeTariff.equals(timeZoneInfo)) {
            PreOrderTime preOrderTime = PreOrderTime.getInstance();
            Calendar roundedOrderTime = preOrderTime
                    .roundToFiveMinutes(Calendar.getInstance());
            if (roundedOrderTime != null) {
                Date date = roundedOrderTime.getTime();
                orderDraft.setTimeChanged(true);
                orderDraft.setTime(date);
            }
        }
    }
}
