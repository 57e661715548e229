/*
 * Asks the server to assign a crew to the current order and reports whether it accepted.
 * buildRequest gathers the crew id, order id and auth token from OrderManager and AuthRepository,
 * and returns null if any required part is missing. sendRequest posts the request as JSON, and
 * parseResponse maps the reply to SetCrewResponse.
 */
package ru.zenrenix.taxophone.order2;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.change_crew_in_existing_order_models.SetCrewRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.change_crew_in_existing_order_models.SetCrewResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

public class CrewChangeSender {
    private SetCrewRequest buildRequest() {
        int crewId;
        SetCrewRequest request = new SetCrewRequest();
        Crew crew = null;
        // A specific crew is needed when there is no draft or the draft does not allow any crew;
        // with no current crew, no request is built.
        if (OrderManager.getInstance().getOrderDraft() == null || !OrderManager.getInstance().getOrderDraft().isAnyCrew()) {
            crew = OrderManager.getInstance().getCrew();
            if (crew == null) {
                return null;
            }
            crewId = crew.getId();
        } else {
            // no particular crew is requested
            crewId = 0;
        }
        request.crewId = crewId;
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return null;
        }
        // The order id is narrowed to int for the request.
        request.orderId = (int) order.getId();
        if (AuthRepository.getInstance().getToken() == null) {
            return null;
        }
        request.authToken = AuthRepository.getInstance().getToken();
        return request;
    }

    private JsonObject sendRequest(SetCrewRequest request) {
        // The request is serialized with Gson, then parsed back into a JsonObject, because the API
        // call takes JSON.
        JsonObject requestObject = (JsonObject) new JsonParser().parse(new Gson().toJson(request));
        Response<JsonObject> response = TaxophoneApiClient.getInstance().setCrew(request.authToken, requestObject);
        if (response == null || response.body() == null) {
            Logger.getInstance().debug(CrewChangeSender.class, "Не удается выполнить запрос set_crew, response или response.body null");
            return null;
        }
        return response.body();
    }

    private SetCrewResponse parseResponse(JsonObject response) {
        return new Gson().fromJson(response, SetCrewResponse.class);
    }

    public boolean send() {
        SetCrewRequest request = buildRequest();
        if (request != null) {
            // If sendRequest returns null, Gson.fromJson on a null element yields null, so send
            // returns false without an exception.
            SetCrewResponse response = parseResponse(sendRequest(request));
            return response != null && response.isSuccess();
        }
        Logger.getInstance().debug(CrewChangeSender.class, "Не удается выполнить запрос set_crew, недостаточно параметров");
        return false;
    }
}
