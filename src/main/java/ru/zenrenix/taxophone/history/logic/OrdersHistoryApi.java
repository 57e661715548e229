/*
 * Wraps two order-history requests made through TaxophoneApiClient. fetchOrders downloads a page
 * of past orders and maps the "orders" array to OrdersHistoryItem objects with Gson. deleteOrder
 * sends an order id to be removed. Both treat a "code" of 0 in the response body as success and
 * report most failures as IOException.
 */
package ru.zenrenix.taxophone.history.logic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order2.OrderStatusClient;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

//**********************************************************************************************************
public class OrdersHistoryApi
//**********************************************************************************************************
{

    /**
     * Needs a token stored in AuthRepository before any request, in addition to the token
     * argument. Missing authorisation, a null or unsuccessful response, a null body or a nonzero
     * code throw IOException. A body without data.orders, or of another shape, fails inside Gson's
     * accessors instead, with a NullPointerException for an absent key or an IllegalStateException
     * for a wrong type.
     */
    public static List<OrdersHistoryItem> fetchOrders(String token, boolean fetchStop, String cursor, int ordersCount)
            throws JsonParseException, IllegalStateException, IOException
    {
        if (!AuthRepository.getInstance().hasToken())
        {
            throw new IOException("Для выполнения запроса необходима авторизация");
        }

        Response<JsonObject> response = TaxophoneApiClient.getInstance().getOrdersHistory(token, fetchStop, cursor, ordersCount);
        if (response == null || !response.isSuccessful()) throw new IOException();

        JsonObject data = response.body();
        if (data == null) throw new IOException();

        int code = data.get("code").getAsInt();
        if (code != 0) throw new IOException();

        JsonArray orders = data.get("data").getAsJsonObject().get("orders").getAsJsonArray();
        // Gson already skips static and transient fields by default; listing FINAL as well means
        // final fields of OrdersHistoryItem are never filled from JSON.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();

        // The TypeToken keeps the generic element type, so each array element is built as an
        // OrdersHistoryItem rather than a generic map.
        Type listType = new TypeToken<ArrayList<OrdersHistoryItem>>() {}.getType();
        return gson.fromJson(orders, listType);
    }

    /**
     * Returns an empty object for a null item or an order id of 0 or less; otherwise it returns
     * {"order_id": id}.
     */
    private static JsonObject buildOrderIdParams(OrdersHistoryItem orderDetails)
    {
        JsonObject params = null;
        try
        {
            params = new JsonObject();
            if (orderDetails == null) return params;

            if (orderDetails.getOrderId() > 0)
            {
                params.addProperty("order_id", orderDetails.getOrderId());
            }
        }
        catch (JsonSyntaxException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
        return params;
    }

    /**
     * A null or empty token fails before any request. Success is judged only by the body's code,
     * not by the HTTP status. Retrofit gives a null body for unsuccessful responses, which lands
     * in the first error branch.
     */
    public static void deleteOrder(String token, OrdersHistoryItem orderDetails) throws IOException
    {
        JsonObject params = buildOrderIdParams(orderDetails);
        if (!(token==null || token.isEmpty()))
        {
            Response<JsonObject> response = TaxophoneApiClient.getInstance().deleteOrderFromHistory(token, params);

            if ((response == null) || (response.body() == null))
            {
                Logger.getInstance().debug(OrderStatusClient.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
                throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
            } else {
                JsonObject responseBody = response.body();
                // успешное выполнение, код равен 0
                try {
                    // A body without "code" makes get return null and getAsInt throw a
                    // NullPointerException, which the catch below does not cover.
                    int code = responseBody.get("code").getAsInt();
                    if(code == 0) return;
                } catch (JsonParseException | IllegalStateException e ) {
                    Logger.getInstance().logException(e);
                }
                // Reached for any code other than 0 and for a code that could not be read.
                throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
            }
        } else {
            Logger.getInstance().debug(OrderStatusClient.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
            throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
        }
    }
}
