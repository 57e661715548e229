/*
 * Sends the user's rating and text for the current order to the feedback endpoint. It throws
 * IOException unless the HTTP call succeeds and the reply's code is 0. The body is built from
 * OrderManager's current order, so the rating goes to whichever order is current when sendRating
 * is called.
 */
package ru.zenrenix.taxophone.order2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

public class RatingSender {

    public static void sendRating(int rating, String text) throws IOException {
        String token = AuthRepository.getInstance().getToken();
        JsonObject body = buildRatingBody(rating, text);
        Response<JsonObject> response = TaxophoneApiClient.getInstance().sendFeedback(token, body);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject bodyResponse = response.body();
                // The IOException thrown for a non-zero code is not among the caught types, so it
                // leaves the method directly; caught JSON errors are logged and then also end in
                // an IOException.
                if (bodyResponse != null && bodyResponse.get("code").getAsInt() == 0) {
                    return;
                } else {
                    throw new IOException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    /**
     * Without a current order the id is 0 and a new Crew supplies the favourite kind; an order
     * whose crew is null sends "usual".
     */
    private static JsonObject buildRatingBody(int rating, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("rating", rating);
        Order order = OrderManager.getInstance().getOrder();
        long orderId = order != null ? order.getId() : 0;
        body.addProperty("order_id", orderId);
        body.addProperty("text", text);
        Crew crew = order != null ? order.getCrew() : new Crew();
        body.addProperty("favourite_kind", crew != null ? crew.getFavouriteKind() : "usual");
        return body;
    }
}
