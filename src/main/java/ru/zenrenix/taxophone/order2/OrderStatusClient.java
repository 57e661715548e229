/*
 * Fetches the current order's state from the taxophone API and turns it into an OrderState, either
 * once or as a repeating poll. Both private request methods call fetchOrderState with the auth
 * token and show or hide VisibilityState depending on whether a body came back. They parse the
 * data object with Gson and throw IOException on failure. The full variant also sends a cached
 * crew time, records the request's duration in OrderManager and passes its result through
 * applyLastCrewTime, which stores the last track point's time in OrderManager. The public methods
 * wrap these in RxJava types, so the network call runs only on subscription.
 */
package ru.zenrenix.taxophone.order2;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.state.VisibilityState;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewStatus;
import ru.zenrenix.taxophone.provider.crews_provider.models.TrackPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.utils.DateUtils;

public class OrderStatusClient {

    /**
     * The flags go straight to fetchOrderState. With getLastCrewTime the formatted time from
     * OrderManager is sent, otherwise null. The method returns only on response code 0; a non-zero
     * code throws IOException carrying that code as its message, and a missing or unsuccessful
     * response falls through to the final throw.
     */
    private static OrderState requestOrderStatus(String order_number, boolean dbFound, boolean getLastCrewTime) throws IOException {
        if (TextUtils.isEmpty(order_number) || AuthRepository.getInstance().getToken() != null) {
            String cached_date = null;
            if (getLastCrewTime) {
                cached_date = OrderManager.getInstance().getFormattedTime();
            }
            String token = AuthRepository.getInstance().getToken();
            // The elapsed time around the call is handed to setStartTime in milliseconds; a call
            // started at 1000 that returns at 1350 stores 350.
            long beforeRequestTimeMillis = System.currentTimeMillis();
            Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchOrderState(token, order_number, dbFound, cached_date);
            long afterRequestTimeMillis = System.currentTimeMillis();
            OrderManager.getInstance().setStartTime(afterRequestTimeMillis - beforeRequestTimeMillis);
            if (response != null && response.isSuccessful() && response.body() != null) {
                VisibilityState.getInstance().show();
                JsonObject bodyResponse = response.body();
                int responseCode = bodyResponse.get("code").getAsInt();
                if (responseCode == 0) {
                    JsonObject data = bodyResponse.get("data").getAsJsonObject();
                    // Gson is told to ignore final, transient and static fields, so only the
                    // remaining fields of OrderState are filled from the data object.
                    OrderState orderState = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create().fromJson(data, OrderState.class);
                    return applyLastCrewTime(orderState);
                } else {
                    Logger.getInstance().debug(OrderStatusClient.class, String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", responseCode));
                    throw new IOException(String.valueOf(responseCode));
                }
            } else {
                VisibilityState.getInstance().hide();
                Logger.getInstance().debug(OrderStatusClient.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
            }
        } else {
            Logger.getInstance().debug(OrderStatusClient.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
        }
        throw new IOException();
    }

    /**
     * Same flow as requestOrderStatus, but it sends dbFound false with no cached time, does not
     * time the call, and returns the parsed state without updating the cached crew time.
     */
    private static OrderState requestOrderStatusPlain(String order_number) throws IOException {
        if (TextUtils.isEmpty(order_number) || AuthRepository.getInstance().getToken() != null) {
            String token = AuthRepository.getInstance().getToken();
            Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchOrderState(token, order_number, false, null);
            if (response != null && response.isSuccessful() && response.body() != null) {
                VisibilityState.getInstance().show();
                JsonObject bodyResponse = response.body();
                int responseCode = bodyResponse.get("code").getAsInt();
                if (responseCode == 0) {
                    JsonObject data = bodyResponse.get("data").getAsJsonObject();
                    OrderState orderState = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create().fromJson(data, OrderState.class);
                    return orderState;
                } else {
                    Logger.getInstance().debug(OrderStatusClient.class, String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", responseCode));
                    throw new IOException(String.valueOf(responseCode));
                }
            } else {
                VisibilityState.getInstance().hide();
                Logger.getInstance().debug(OrderStatusClient.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
            }
        } else {
            Logger.getInstance().debug(OrderStatusClient.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
        }
        throw new IOException();
    }

    public static io.reactivex.Flowable<OrderState> pollOrderStatus() {
        Order order = OrderManager.getInstance().getOrder();
        // The order id is read once, when pollOrderStatus is called rather than on each tick, and
        // is 0 when there is no order.
        long orderId = order != null ? order.getId() : 0;
        // Emits at once and then every 10000 ms, and each tick makes a blocking request. An
        // IOException from any request ends the stream with an error.
        return io.reactivex.Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(aLong -> OrderStatusClient.requestOrderStatus(String.valueOf(orderId), false, true));
    }

    public static io.reactivex.Single<OrderState> observeOrderStatus(String order_number) {
        // Sends dbFound true and no cached time, but the result still goes through
        // applyLastCrewTime.
        return io.reactivex.Single.fromCallable(() -> requestOrderStatus(order_number, true, false));
    }

    public static io.reactivex.Single<OrderState> observeOrderStatusPlain(String order_number) {
        return io.reactivex.Single.fromCallable(() -> requestOrderStatusPlain(order_number));
    }

    // Remembers the time of the crew's last track point for the next status request
    private static OrderState applyLastCrewTime(OrderState orderState) {
        // A missing track, an empty point list or a null last point returns the state without
        // touching the cached date; only the last point in the list is used.
        CrewStatus crewStatus = orderState.getCrewTrack();
        if (crewStatus == null) {
            return orderState;
        }
        List<TrackPoint> coords = crewStatus.getCoords();
        if (coords == null || coords.isEmpty()) {
            return orderState;
        }
        TrackPoint trackPoint = coords.get(coords.size() - 1);
        if (trackPoint == null) {
            return orderState;
        }
        Date time = trackPoint.getTime();
        String formattedTime = DateUtils.formatCompactDateTime(time);
        OrderManager.getInstance().setCachedDate(formattedTime);
        return orderState;
    }

}
