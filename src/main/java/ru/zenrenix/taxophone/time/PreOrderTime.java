/*
 * Singleton that keeps the gap between server and device clocks and passes order time-zone work on
 * to TimeZoneUtils and TimeZoneResolver. loadServerTimeOffset must succeed first: until then
 * offsetHours is 0 and preOrderTime is null. The observe and load methods return Singles that
 * resolve a TimeZoneInfo and, on success, write it into the order draft, the current order state,
 * the active order or the bundle. Most other public methods are one-line delegations that share
 * the stored offset.
 */
package ru.zenrenix.taxophone.time;

import android.text.format.DateFormat;

import io.reactivex.Single;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderDetails;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.time.util.TimeZoneResolver;
import ru.zenrenix.taxophone.time.util.TimeZoneUtils;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;

public class PreOrderTime {
    /**
     * Unchecked, so fetchServerTime can throw it from inside the Single's callable, where it
     * reaches subscribers as an error.
     */
    public static class ServerTimeException extends RuntimeException {
    }

    /**
     * Created on the first getInstance call and shared by the static helpers that call
     * getInstance.
     */
    private static PreOrderTime instance;

    /**
     * Fractional hours, for example 3.5 when the server clock is 3 hours 30 minutes ahead of the
     * device.
     */
    private double offsetHours;
    /**
     * Server time from the last successful fetch, used by getCalendarWithOffset and
     * isPreOrderTimeExpired.
     */
    private Date preOrderTime;

    public static PreOrderTime getInstance() {
        if (instance == null) {
            synchronized (PreOrderTime.class) {
                if (instance == null) {
                    instance = new PreOrderTime();
                }
            }
        }
        return instance;
    }

    /**
     * The device clock is read after the fetch has returned, so any delay between the server
     * stamping its time and this call is included in the offset.
     */
    private void setPreOrderTime(Date serverTime) throws Exception {
        preOrderTime = serverTime;
        Date appTime = new Date();
        // difference between server and device clocks, in hours
        offsetHours = ((double)(preOrderTime.getTime() - appTime.getTime())) / (60 * 60 * 1000);
    }

    /**
     * Joins the device-locale time and date formats as "time date" and inserts the result into the
     * pre-order time string resource.
     */
    private String formatPreOrderTime(Date time) {
        String timeFormat = DateFormat.getTimeFormat(TaxophoneApplication.instance()).format(time);
        String dateFormat = DateFormat.getDateFormat(TaxophoneApplication.instance()).format(time);
        return TaxophoneApplication.instance().getString(R.string.requirements_views_pre_order_time_format,
                (timeFormat + " " + dateFormat));
    }

    private void applyTimeZone(TimeZoneInfo timeZoneInfo) {
        TimeZoneUtils.applyTimeZoneToOrder(timeZoneInfo);
    }
    /**
     * applyTimeZone runs before setTariff because applyTimeZoneToOrder compares the new zone with
     * the draft's previous tariff. Reversing the two calls would make them always equal, and the
     * draft time would never be reset.
     */
    private void applyTimeToOrder(TimeZoneInfo timeZoneInfo) throws Exception {
        if (timeZoneInfo != null) {
            OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
            if (orderDraft != null) {
                applyTimeZone(timeZoneInfo);
                orderDraft.setTariff(timeZoneInfo);
            }
        }
    }

    /**
     * Stores the zone on the current order state through setPayment. applyTimeZone still compares
     * the zone with the draft's tariff, not the state's.
     */
    private void applyTimeToSpecialOrder(TimeZoneInfo timeZoneInfo) throws Exception {
        if (timeZoneInfo != null) {
            ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2
                    order = OrderManager.getInstance().getCurrentState();
            if (order != null) {
                applyTimeZone(timeZoneInfo);
                order.setPayment(timeZoneInfo);
            }
        }
    }

    /**
     * The fetch runs only when the Single is subscribed. doOnSuccess stores the time and offset
     * before the date reaches downstream subscribers.
     */
    public Single<Date> loadServerTimeOffset() {
        return Single.fromCallable(() -> {
            return TimeZoneResolver.fetchServerTime();
        }).doOnSuccess((flowable) -> {
            setPreOrderTime(flowable);
        });
    }

    /**
     * Moves a device time into server time and also adds the scheduled-draft correction from
     * TimeZoneUtils.
     */
    public Date addOffset(Date localTime) {
        return TimeZoneUtils.addHours(localTime, offsetHours);
    }
    public Date truncateToMinute(Date time) {
        return TimeZoneUtils.truncateToMinute(time);
    }
    /**
     * Inverse of addOffset, for the same offset and correction.
     */
    public Date subtractOffset(Date time) {
        return TimeZoneUtils.subtractHours(time, offsetHours);
    }
    public Calendar getCalendarForTimeZone(Date time, TimeZoneInfo tariff) {
        return TimeZoneUtils.getCalendar(time, tariff);
    }

    public Calendar roundToFiveMinutes(Calendar time) {
        return TimeZoneUtils.roundUpToFiveMinutes(time);
    }
    public String formatTimeZone(TimeZoneInfo timeZoneInfo) {
        return TimeZoneUtils.formatTimeZone(timeZoneInfo);
    }
    /**
     * Moves a server-side time back to device time before formatting it for display.
     */
    public String formatDateTime(Date time) {
        return formatPreOrderTime(getInstance().subtractOffset(time));
    }

    /**
     * Resolves the zone of the draft's first address and applies it to the draft on success.
     */
    public Single<TimeZoneInfo> observeTimeForCurrentOrder() {
        return TimeZoneResolver.observeCurrentTimeZone().doOnSuccess((flowable) -> {
            applyTimeToOrder(flowable);
        });
    }
    /**
     * Uses the same draft-based lookup but stores the result on the current order state.
     */
    public Single<TimeZoneInfo> loadCreatedOrderTimeZoneInfo() {
        return TimeZoneResolver.observeCurrentTimeZone().doOnSuccess((flowable) -> {
            applyTimeToSpecialOrder(flowable);
        });
    }
    /**
     * Resolves the zone from the active order and saves it with setPaymentInfo, but only if both
     * the zone and the order are non-null.
     */
    public Single<TimeZoneInfo> observeTimeForActiveOrder() {
        return TimeZoneResolver.observeOrderTimeZone().doOnSuccess((flowable) -> {
            if (flowable != null) {
                ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order
                        order = OrderManager.getInstance().getOrder();
                if (order != null) {
                    order.setPaymentInfo(flowable);
                }
            }
        });
    }
    public Single<TimeZoneInfo> observeTimeForSavedOrder() {
        return TimeZoneResolver.observeBundleTimeZone().doOnSuccess((flowable) -> {
            if (flowable != null) {
                SpecialTransportManager.getInstance().setBundleTimeZone(flowable);
            }
        });
    }
    /**
     * Returns the cached tariff at once if there is one. Otherwise it looks the zone up from the
     * order's first item and caches it, so later calls for the same order skip the lookup.
     */
    public Single<TimeZoneInfo> observeTimeForOrderBundle(OrderDetails order) {
        if (order.getTariff() != null) {
            return Single.just(order.getTariff());
        } else {
            return TimeZoneResolver.observeTimeZone(order).doOnSuccess((flowable) -> {
                if (flowable != null) {
                    order.setTariff(flowable);
                }
            });
        }
    }


    public String formatOrderTime(OrderDraft orderDraft, boolean applyDiff) {
        return TimeZoneUtils.formatOrderDate(orderDraft, applyDiff);
    }

    /**
     * applyDiff is passed on as isCurrentOrder. It chooses whether the zone of the current order
     * state or of the draft corrects the calendar.
     */
    public Calendar getCalendarWithOffset(boolean applyDiff) {
        return TimeZoneUtils.getCalendarForOffset(preOrderTime, offsetHours, applyDiff);
    }

    public int getOffsetMinutes(Calendar calendar) {
        return TimeZoneUtils.getOffsetMinutes(calendar);
    }
    /**
     * A null tariff falls back to TimeZoneInfo.LOCAL rather than returning the date unchanged.
     */
    public Date convertToTimeZone(Date date, TimeZoneInfo tariff) {
        if (tariff != null) {
            return TimeZoneUtils.convertToTimeZone(date, tariff);
        } else {
            return TimeZoneUtils.convertToTimeZone(date, TimeZoneInfo.LOCAL);
        }
    }
    /**
     * The configured value is treated as hours. For example, 3 becomes 180 minutes.
     */
    private int getServerOffsetMinutes() {
        return TimeZoneResolver.getServerTimeZoneOffset() * 60;
    }

    /**
     * Builds the zone from the configured server offset, not from the device's own zone.
     */
    public TimeZoneInfo createLocalTimeZone() {
        return new TimeZoneInfo(getServerOffsetMinutes());
    }
    public TimeZoneInfo getTimeZoneFromOrderState(OrderState order) {
        return TimeZoneResolver.resolveTimeZoneFromOrderState(order);
    }
    public TimeZoneInfo getTimeZoneFromOrder(Order order) {
        return TimeZoneResolver.resolveTimeZoneFromOrder(order);
    }
    public TimeZoneInfo getTimeZoneFromBundle(OrderBundle bundle) {
        return TimeZoneResolver.resolveTimeZoneFromBundle(bundle);
    }
    /**
     * Compares the draft's scheduled time with the stored server time. Before the first successful
     * load, that time is null.
     */
    public boolean isPreOrderTimeExpired() {
        return TimeZoneUtils.isPreOrderTimeInPast(preOrderTime);
    }
}
