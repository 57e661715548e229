/*
 * Sorts bundles by start time, earliest first, with nulls placed last. Each start time is parsed
 * from ISO 8601 and then shifted by the difference in minutes between the bundle's time zone
 * offset and the local zone from PreOrderTime. The two adjusted calendars are then compared.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.Calendar;
import java.util.Comparator;

import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.utils.DateUtils;

/**
 * Класс для сортировки заказов бандлов
 */
public class OrderBundleComparator implements Comparator<OrderBundle> {
    @Override
    public int compare(OrderBundle o1, OrderBundle o2) {
        if (o1 == null && o2 == null) {
            return 0;
        }

        if (o1 == null) {
            return 1;
        }

        if (o2 == null) {
            return -1;
        }

        // A fresh local zone is built for every comparison, and both start times must be parseable
        // ISO strings.
        TimeZoneInfo taxophoneTimeZoneInfo = PreOrderTime.getInstance().createLocalTimeZone();
        Calendar order1Calendar = DateUtils.parseIsoCalendar(o1.getStartTime());
        Calendar order2Calendar = DateUtils.parseIsoCalendar(o2.getStartTime());

        // The != test compares references, so a zone that matches the local one in value but is a
        // different object still gets shifted, by zero minutes. Example: offsets 180 and 120 add
        // 60 minutes.
        if (o1.getTimeZone() != null && o1.getTimeZone() != taxophoneTimeZoneInfo) {
            int scale = o1.getTimeZone().getUtcOffset() - taxophoneTimeZoneInfo.getUtcOffset();
            order1Calendar.add(Calendar.MINUTE, scale);
        }

        if (o2.getTimeZone() != null && o2.getTimeZone() != taxophoneTimeZoneInfo) {
            int scale = o2.getTimeZone().getUtcOffset() - taxophoneTimeZoneInfo.getUtcOffset();
            order2Calendar.add(Calendar.MINUTE, scale);
        }

        return order1Calendar.compareTo(order2Calendar);
    }
}
