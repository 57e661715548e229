/*
 * Requests a preliminary cost for an order from the taxophone API. The request object is
 * serialized with Gson and parsed back into a JsonObject so requirement values can be attached
 * under attribute_values, then posted with the auth token. A reply with code 0 has its data parsed
 * into OrderPreliminaryInfo, which is stored in OrderManager and returned; every other outcome
 * ends in IOException.
 */
package ru.zenrenix.taxophone.order2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Modifier;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

public class PreliminaryCostClient {

    public static OrderPreliminaryInfo calculate(OrderPreliminaryCostRequest orderForCostCalculating, Order2 order) throws IOException {
        String token = AuthRepository.getInstance().getToken();
        JsonObject body = null;
        try {
            Gson gson = new Gson();
            String orderForCostCalculatingRequest = gson.toJson(orderForCostCalculating);
            JsonParser parser = new JsonParser();
            // Going through a string turns the typed request into a JsonObject to which
            // requirement values can be added.
            body = (JsonObject) parser.parse(orderForCostCalculatingRequest);
            if (body != null) {
                // With an order, its own requirements are collected; without one, the default
                // requirements are attached instead.
                body = OrderRequestHelper.attachRequirements(body,
                        order != null ? OrderRequestHelper.collectRequirements(order) : OrderRequestHelper.getDefaultRequirements(),
                        "attribute_values", null, false);
            }
        } catch (JsonParseException | IllegalStateException e) {
            Logger.getInstance().logException(e);
        }
        // A null body means serialization or attaching requirements failed, so no request is sent.
        if (body == null) {
            Logger.getInstance().debugWithTag(PreliminaryCostClient.class, "расчет предварительной стоимости", "невозможно произвести расчет стоимости, нет необходимых параметров");
            throw new IOException();
        }
        Response<JsonObject> response = TaxophoneApiClient.getInstance().calculateOrderCost(token, body);
        if (response != null) {
            try {
                JsonObject bodyResponse = response.body();
                if (bodyResponse == null) {
                    throw new IOException("response body == null");
                }
                // Any non-zero code is a failure. Parse errors, missing fields and wrong types are
                // caught and logged below, then fall through to the final throw.
                if (bodyResponse.get("code").getAsInt() != 0) {
                    throw new IOException();
                }
                JsonObject data = bodyResponse.get("data").getAsJsonObject();
                OrderPreliminaryInfo orderPreliminaryInfo = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create().fromJson(data, OrderPreliminaryInfo.class);
                // Stored in OrderManager before returning, so only a successful result is cached.
                OrderManager.getInstance().setPreliminary(orderPreliminaryInfo);
                return orderPreliminaryInfo;
            } catch (JsonParseException | IllegalStateException | NullPointerException | ClassCastException e) {
                Logger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

}
