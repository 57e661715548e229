/*
 * Works out which time zone an order belongs to, and fetches the server clock. Each resolver takes
 * the first address of a draft, order, order state, bundle or bundle item and, if that address has
 * coordinates, asks the geoservice for its zone. With no source object or no first address, it
 * falls back to the server-configured zone from PreOrderTime.createLocalTimeZone. The observe
 * methods wrap these blocking lookups in Singles, and PreOrderTime subscribes to them and stores
 * the results.
 */
package ru.zenrenix.taxophone.time.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.reactivex.Single;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.api.tmgeoservice.TmGeoserviceClient;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderDetails;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;

public class TimeZoneResolver {
    /**
     * Returns null for a missing draft, a missing first address, or an address without
     * coordinates. resolveCurrentTimeZone then uses the server-configured zone.
     */
    private static AddressBeforeCreating getActiveTimeZone() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft == null) {
            return null;
        }
        AddressBeforeCreating firstAddress = orderDraft.getFirstOption();
        if (firstAddress != null && firstAddress.hasCoordinates()) {
            return firstAddress;
        }
        return null;
    }
    /**
     * The order's first item is read only when the Single is subscribed.
     */
    public static Single<TimeZoneInfo> observeTimeZone(OrderDetails order) {
        return Single.fromCallable(() -> {
            return resolveTimeZoneFromBundleItem(order);
        });
    }

    public static int getServerTimeZoneOffset() {
        return ServerTimeZone.getServerTimeZoneOffset();
    }

    /**
     * Because getActiveTimeZone already filters out addresses without coordinates, a draft address
     * that has no coordinates also ends in the server-configured zone.
     */
    private static TimeZoneInfo resolveCurrentTimeZone() {
        AddressBeforeCreating first = getActiveTimeZone();
        TimeZoneInfo timeZoneInfo;
        if (first == null) {
            timeZoneInfo = PreOrderTime.getInstance().createLocalTimeZone();
        } else {
            if (first.hasCoordinates()) {
                JsonObject jsonObject = requestTimeZoneByCoordinates(first.getLatitude(), first.getLongitude());
                // If the geoservice request fails, parseTimeZone receives null and returns the
                // server-configured zone.
                timeZoneInfo = parseTimeZone(jsonObject);
            } else {
                timeZoneInfo = TimeZoneInfo.LOCAL;
            }
        }
        return timeZoneInfo;
    }

    /**
     * A null bundle, a null or empty address list, or a null first entry gives the
     * server-configured zone. A first address without coordinates gives TimeZoneInfo.LOCAL, and
     * one with coordinates is looked up.
     */
    public static TimeZoneInfo resolveTimeZoneFromBundle(OrderBundle booking) {
        if (booking == null)
            return PreOrderTime.getInstance().createLocalTimeZone();

        List<AddressAfterCreating> addresses = booking.getAddresses();

        TimeZoneInfo timeZoneInfo;
        if (addresses == null || addresses.isEmpty()) {
            timeZoneInfo = PreOrderTime.getInstance().createLocalTimeZone();
        } else {
            AddressAfterCreating first = addresses.get(0);
            if (first == null) {
                timeZoneInfo = PreOrderTime.getInstance().createLocalTimeZone();
            } else {
                if (first.hasCoordinates()) {
                    JsonObject jsonObject = requestTimeZoneByCoordinates(first.getLatitude(), first.getLongitude());
                    timeZoneInfo = parseTimeZone(jsonObject);
                } else {
                    timeZoneInfo = TimeZoneInfo.LOCAL;
                }
            }
        }
        return timeZoneInfo;
    }

    /**
     * Same fallback order as for bundles, but the address comes from the order's getFirstOption.
     */
    public static TimeZoneInfo resolveTimeZoneFromOrder(Order order) {
        if (order == null)
            return PreOrderTime.getInstance().createLocalTimeZone();

        AddressAfterCreating first = order.getFirstOption();
        TimeZoneInfo timeZoneInfo;
        if (first == null) {
            timeZoneInfo = PreOrderTime.getInstance().createLocalTimeZone();
        } else {
            if (first.hasCoordinates()) {
                JsonObject jsonObject = requestTimeZoneByCoordinates(first.getLatitude(), first.getLongitude());
                timeZoneInfo = parseTimeZone(jsonObject);
            } else {
                timeZoneInfo = TimeZoneInfo.LOCAL;
            }
        }
        return timeZoneInfo;
    }

    /**
     * Same fallback order, using the order state's first address.
     */
    public static TimeZoneInfo resolveTimeZoneFromOrderState(OrderState order) {
        if (order == null)
            return PreOrderTime.getInstance().createLocalTimeZone();

        AddressAfterCreating first = order.getFirstAddress();
        TimeZoneInfo timeZoneInfo;
        if (first == null) {
            timeZoneInfo = PreOrderTime.getInstance().createLocalTimeZone();
        } else {
            if (first.hasCoordinates()) {
                JsonObject jsonObject = requestTimeZoneByCoordinates(first.getLatitude(), first.getLongitude());
                timeZoneInfo = parseTimeZone(jsonObject);
            } else {
                timeZoneInfo = TimeZoneInfo.LOCAL;
            }
        }
        return timeZoneInfo;
    }

    /**
     * Same fallback order, using the bundle item's first entry. It backs observeTimeZone.
     */
    private static TimeZoneInfo resolveTimeZoneFromBundleItem(OrderDetails order) {
        if (order == null)
            return PreOrderTime.getInstance().createLocalTimeZone();

        AddressAfterCreating first = order.getFirstItem();
        TimeZoneInfo timeZoneInfo;
        if (first == null) {
            timeZoneInfo = PreOrderTime.getInstance().createLocalTimeZone();
        } else {
            if (first.hasCoordinates()) {
                JsonObject jsonObject = requestTimeZoneByCoordinates(first.getLatitude(), first.getLongitude());
                timeZoneInfo = parseTimeZone(jsonObject);
            } else {
                timeZoneInfo = TimeZoneInfo.LOCAL;
            }
        }
        return timeZoneInfo;
    }

    /**
     * The draft is read inside the callable, so the lookup uses whatever draft is current at
     * subscription time.
     */
    public static Single<TimeZoneInfo> observeCurrentTimeZone() {
        return Single.fromCallable(() -> {
            return resolveCurrentTimeZone();
        });
    }
    public static Single<TimeZoneInfo> observeBundleTimeZone() {
        // The bundle is captured when this method is called, not at subscription, so changing the
        // current bundle afterwards does not affect this Single.
        final OrderBundle currentOrder =
                SpecialTransportManager.getInstance().getCurrentBundle();
        return Single.fromCallable(() -> {
            return resolveTimeZoneFromBundle(currentOrder);
        });
    }
    public static Single<TimeZoneInfo> observeOrderTimeZone() {
        // Captured at call time, like the bundle above.
        final Order order =
                OrderManager.getInstance().getOrder();
        return Single.fromCallable(() -> {
            return resolveTimeZoneFromOrder(order);
        });
    }

    /**
     * A date comes back only when the HTTP response is successful, has a body, and has code 0.
     * Every other case, including logged JSON or date parse errors, ends in ServerTimeException.
     */
    public static Date fetchServerTime() throws PreOrderTime.ServerTimeException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchServerTime();
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonResponse = response.body();
                if (jsonResponse == null) {
                    throw new PreOrderTime.ServerTimeException();
                }

                int code = jsonResponse.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = jsonResponse.get("data").getAsJsonObject();
                    String timeString = data.get("server_time").getAsString();

                    // No time zone is set on the formatter, so the 14-digit stamp is read as a
                    // wall-clock time in the device's default zone.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    Date serverDate = simpleDateFormat.parse(timeString);
                    return serverDate != null ? serverDate : new Date();
                }
            } catch (JsonParseException | IllegalStateException |
                    ParseException exception) {
                Logger.getInstance().logException(exception);
            }
        }
        throw new PreOrderTime.ServerTimeException();
    }

    /**
     * Returns whatever body the response carries. It logs at debug level and returns null if there
     * is no response or no body.
     */
    private static JsonObject requestTimeZoneByCoordinates(double latitude, double longitude) {
        Response<JsonObject> response = TmGeoserviceClient.getInstance().getTimezoneByCoords(latitude, longitude);
        if (response == null || response.body() == null) {
            Logger.getInstance().debugWithTag(TimeZoneResolver.class,
                    "geocoder_api", "response или response.body = null");
            return null;
        }
        return response.body();
    }

    /**
     * A null body gives the server-configured zone. A missing "timezone" key gives an empty name,
     * and a missing "utc_offset" key gives 0, so {"utc_offset":180} becomes an unnamed zone with
     * offset 180. Any exception while reading is logged and null is returned, so callers can
     * receive a null zone.
     */
    private static TimeZoneInfo parseTimeZone(JsonObject body) {
        TimeZoneInfo timeZoneInfo = null;
        try {
            if (body == null) {
                return PreOrderTime.getInstance().createLocalTimeZone();
            }

            String zoneName = "";
            if (body.get("timezone") != null)
                zoneName = body.get("timezone").getAsString();

            int utcOffset = 0;
            if (body.get("utc_offset") != null)
                utcOffset = body.get("utc_offset").getAsInt();
            timeZoneInfo = new TimeZoneInfo(zoneName, utcOffset);


        } catch (Exception exception) {
            Logger.getInstance().logException(exception);
        }
        return timeZoneInfo;
    }

}
