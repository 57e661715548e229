/*
 * Builds JSON request bodies for special-transport order bundles, sends them through the
 * TaxophoneApiClient singleton and turns the JSON replies into model objects or exceptions.
 * Request builders read shared state from SpecialTransportManager: the current bundle id for
 * cancellation, and the selected work type's requirements, which are serialized into the creation
 * request. Every public call reads the reply's integer "code" field, where 0 means success. Other
 * codes, a null response or a null body end in an exception or, for cancellation, a false result.
 * Successful bodies are mapped with Gson instances that skip final, transient and static fields,
 * some of them with custom deserializers.
 */
package ru.zenrenix.taxophone.special_transport.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order2.OrderRequestHelper;
import ru.zenrenix.taxophone.order2.OrderStatusClient;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundlesResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.ResponseBase;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrderResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderDetails;
import ru.zenrenix.taxophone.utils.NumericUtils;

/**
 * Класс для работы с сущностью заказа спецтранспорта
 */
public class BundleRepository {

    /**
     * Server reply codes that get their own IOException messages in createOrderBundle, so callers
     * can tell a restricted or unavailable service from a generic failure.
     */
    private static final int SPECIAL_TRANSPORT_RESTRICTED_ERROR_CODE = 123;
    private static final int SPECIAL_TRANSPORT_UNAVAILABLE_ERROR_CODE = 124;

    /**
     * Returns the requirements of the work type currently selected in SpecialTransportManager, or
     * null when none is selected, which leaves the creation request without a requirements field.
     */
    private List<Requirement> getRequirements() {
        WorkType workType = SpecialTransportManager.getInstance().getSelectedWorkType();
        if (workType == null) {
            return null;
        }

        return workType.getRequirements();
    }

    /**
     * Adds the serialized requirements under "requirements" to the request object and returns that
     * same object. A null element gives null, which createOrderBundle treats as a build error. The
     * cast relies on the element being a JSON object, as a serialized request is.
     */
    private JsonObject attachRequirements(JsonElement requestParams) {
        if (requestParams != null) {
            JsonObject jsonObject = (JsonObject) requestParams;

            JsonArray requirements = toRequirementsJson(getRequirements());
            // Null here means there is no selected work type, no requirements, or a requirement
            // with an incomplete value; the request is then sent without the field rather than
            // failing.
            if (requirements != null) {
                jsonObject.add("requirements", requirements);
            }
            return jsonObject;
        } else {
            return null;
        }
    }

    /**
     * Converts requirements to the wire form of an id plus one typed value field: BOOL goes to
     * bool_value, STR to str_value, and NUM, NUM_LIST and ENUM to num_value.
     */
    private JsonArray toRequirementsJson(List<Requirement> requirements) {
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }

        JsonArray requirementsJson = new JsonArray();

        for (Requirement requirement : requirements) {
            // Null list entries are skipped, so the array can be shorter than the input list.
            if (requirement != null) {
                JsonObject requirementJson = new JsonObject();
                requirementJson.addProperty("id", requirement.getRequirementId());

                Requirement.Value requirementValue = requirement.getValue();

                // A single entry without a value or value type discards the whole array, not just
                // that entry.
                if (requirementValue == null || requirementValue.getValueType() == null) {
                    return null;
                }

                Number numberValue;

                switch (requirementValue.getValueType()) {
                    case BOOL:
                        requirementJson.addProperty("bool_value", requirementValue.getBooleanValue());
                        break;
                    case NUM:
                        // Decimal NUM values are sent as Double and integer ones as Long, so an
                        // integer 5 goes out as 5 rather than 5.0.
                        numberValue = requirementValue.isDecimalValue() ?
                                (Number) Double.valueOf(requirementValue.getDecimalValue()) :
                                Long.valueOf(requirementValue.getNumberValue());

                        requirementJson.addProperty("num_value", numberValue);
                        break;
                    case STR:
                        requirementJson.addProperty("str_value", requirementValue.getStringValue());
                        break;
                    case NUM_LIST:

                        // дробное значение отправляется как Double, целое - как Integer
                        numberValue = NumericUtils.
                                countDecimals((float) requirementValue.getDecimalValue()) != 0 ?
                                (Number) Double.valueOf(requirementValue.getDecimalValue()) :
                                Integer.valueOf((int) requirementValue.getDecimalValue());

                        // num_value can be written up to three times, and each addProperty
                        // replaces the previous one: first the decimal value, then the current
                        // value if one is set, or else the first allowed list value. For example,
                        // with decimal value 2.0, no current value and allowed list [4.0, 8.0],
                        // the request carries 4.0.
                        requirementJson.addProperty("num_value", numberValue);

                        if (requirementValue.getCurrentValue() != null) {
                            if (requirementValue.getCurrentValue() instanceof Number) {
                                numberValue = (Number) requirementValue.getCurrentValue();
                                requirementJson.addProperty("num_value", numberValue);
                            } else {
                                // A current value that is not a Number is sent as 0.
                                requirementJson.addProperty("num_value", 0);
                            }
                        } else {
                            List<Double> requirementNumValues = requirementValue.getTypeNumListValues();
                            if (requirementNumValues != null && !requirementNumValues.isEmpty()) {
                                numberValue = requirementNumValues.get(0);
                                requirementJson.addProperty("num_value", numberValue);
                            }
                        }
                        break;
                    case ENUM:

                        // ENUM values are sent as the number that getValueByName gives for the
                        // selected name.
                        numberValue = requirementValue.getValueByName();
                        requirementJson.addProperty("num_value", numberValue);
                        break;
                }

                requirementsJson.add(requirementJson);
            }
        }

        return requirementsJson;
    }

    /**
     * Wraps the bundle id held by SpecialTransportManager. Ids of zero or below count as unset and
     * give null, which cancelOrderBundle turns into an IllegalStateException.
     */
    private JsonObject buildOrderBundleJson() {

        long orderBundleId = SpecialTransportManager.getInstance().getOrderBundleId();

        if (orderBundleId <= 0) {
            return null;
        }

        JsonObject jsonRequestParams = new JsonObject();
        jsonRequestParams.addProperty("order_bundle_id", orderBundleId);

        return jsonRequestParams;
    }

    /**
     * Wraps the order id as {"order_id": id} for the client-and-driver connection request.
     */
    private JsonObject buildOrderJson(long orderId) {

        JsonObject jsonRequestParams = null;

        try {
            jsonRequestParams = new JsonObject();
            jsonRequestParams.addProperty("order_id", orderId);
        } catch (JsonSyntaxException e) {
            Logger.getInstance().logException(e);
            return null;
        }

        return jsonRequestParams;
    }

    /**
     * Serializes the draft and car selection through CreateOrderBundleRequest with a default Gson.
     * It then parses the text back into a tree so fields can be added, and attaches the
     * requirements. A parse failure is logged and gives null.
     */
    private JsonObject buildCreateOrderBundleJson(OrderDraft orderDraft, CarsForOrderBundleResult result) {

        CreateOrderBundleRequest request = new CreateOrderBundleRequest(orderDraft, result);
        String jsonRequestParams = new Gson().toJson(request);
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(jsonRequestParams);

            if (element != null) {
                return attachRequirements(element);
            }

        } catch (JsonParseException e) {
            Logger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * Cancels the bundle whose id is held in SpecialTransportManager, so that id must be set
     * first; orderId is passed to the client call unchanged. Returns true only when code is 0 and
     * the body maps to a ResponseBase that reports success. A non-zero code returns false, and a
     * null response or body throws IOException.
     */
    public boolean cancelOrderBundle(String token, String orderId)
            throws JsonParseException, IllegalStateException, IOException {

        JsonObject jsonParams = buildOrderBundleJson();
        if (jsonParams == null) {
            throw new IllegalStateException("incorrect bundle id");
        }

        Response<JsonObject> bundleResponse =
                TaxophoneApiClient.getInstance().cancelOrderBundle(token, orderId, jsonParams);
        boolean cancelOrderSuccess = false;

        if (bundleResponse != null && bundleResponse.body() != null) {
            JsonObject jsonBundle = bundleResponse.body();
            int errorCode = jsonBundle.get("code").getAsInt();
            if (errorCode == 0) {

                // Listing FINAL alongside TRANSIENT and STATIC means final fields of the response
                // classes are never filled from JSON.
                Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC).create();

                ResponseBase response = gson.fromJson(jsonBundle, ResponseBase.class);
                cancelOrderSuccess = response != null && response.isResultSuccess();
            }
        } else {
            throw new IOException("request body = null");
        }

        return cancelOrderSuccess;
    }

    /**
     * Asks the server to connect the client with the driver for the given order, using the stored
     * auth token. Returns normally only on code 0, and a non-zero code is reported through
     * OrderRequestException. A missing token, a null response or body, or a JsonParseException or
     * IllegalStateException while reading code ends in the plain IOException at the end.
     */
    public void submitBundleOrder(SpecialTransportOrder order) throws IOException, OrderRequestHelper.OrderRequestException {
        String token = AuthRepository.getInstance().getToken();
        if (token != null && !token.isEmpty()) {
            JsonObject jsonParams = buildOrderJson(order.getId());
            if (jsonParams != null) {
                Response<JsonObject> response = TaxophoneApiClient.getInstance().connectClientAndDriver(token, jsonParams);
                if (response != null && response.body() != null) {
                    JsonObject cancelOrderResult = response.body();
                    try {
                        int errorCode = cancelOrderResult.get("code").getAsInt();
                        if (errorCode != 0) {
                            // неуспешный ответ сервера
                            throw new OrderRequestHelper.OrderRequestException();
                        }
                        return;
                    } catch(JsonParseException | IllegalStateException e) {
                        // The read failure is only logged; control then falls through to the
                        // IOException below.
                        Logger.getInstance().logException(e);
                    }
                }
            } else {
                Logger.getInstance().debug(OrderStatusClient.class, "Не удается выполнить запрос соеденения с водителем, response или response.body null");
            }
        } else {
            Logger.getInstance().debug(OrderStatusClient.class, "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
        }

        throw new IOException();
    }

    /**
     * Creates a bundle from the draft and the chosen cars; the draft's guid becomes the request id
     * passed to the client. Code 0 maps the body to CreateOrderBundleResponse. The restricted and
     * unavailable codes, and any other non-zero code, throw IOException with distinct messages,
     * and a null response or body throws "request body = null".
     */
    public CreateOrderBundleResponse createOrderBundle(String token, OrderDraft orderDraft, CarsForOrderBundleResult result)
            throws JsonParseException, IllegalStateException, IOException {

        if (orderDraft == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }

        if (orderDraft.getGuid() == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }

        JsonObject jsonParams = buildCreateOrderBundleJson(orderDraft, result);
        if (jsonParams == null) {
            throw new IllegalStateException("Error creating request params");
        }

        String requestId = orderDraft.getGuid().toString();
        Response<JsonObject> bundleResponse =
                TaxophoneApiClient.getInstance().createOrderBundle(token, requestId, jsonParams);

        if (bundleResponse != null && bundleResponse.body() != null) {
            JsonObject bundleCreationResultJson = bundleResponse.body();
            int errorCode = bundleCreationResultJson.get("code").getAsInt();
            if (errorCode == 0) {

                try {
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();

                    return gson.fromJson(bundleCreationResultJson, CreateOrderBundleResponse.class);
                } catch (JsonSyntaxException e) {
                    Logger.getInstance().logException(e);
                    throw new IOException("response parsing error");
                }
            }

            if (errorCode == SPECIAL_TRANSPORT_RESTRICTED_ERROR_CODE) {
                throw new IOException("special transport restricted");
            }

            if (errorCode == SPECIAL_TRANSPORT_UNAVAILABLE_ERROR_CODE) {
                throw new IOException("special transport unavailable");
            }

            throw new IOException("unsuccessful request");
        }

        throw new IOException("request body = null");
    }

    /**
     * Fetches the bundles for the given guid and maps the body to OrderBundlesResponse, with
     * OrderBundleDeserializer handling each OrderBundle. A non-zero code or a malformed body
     * throws IOException. If Gson yields null, the call ends in the "request body = null"
     * IOException.
     */
    public List<OrderBundle> getOrderBundles(String token, String guid) throws JsonParseException, IOException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().getOrderBundles(token, guid);
        if (response != null && response.body() != null) {
            JsonObject jsonBundles = response.body();

            int errorCode = jsonBundles.get("code").getAsInt();
            if (errorCode == 0) {
                try {
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(OrderBundle.class, new OrderBundleDeserializer())
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC).create();

                    OrderBundlesResponse responseBundles =
                            gson.fromJson(jsonBundles, OrderBundlesResponse.class);

                    if (responseBundles != null) {
                        return responseBundles.getOrderBundles();
                    }
                } catch (JsonSyntaxException e) {
                    Logger.getInstance().logException(e);
                    throw new IOException("incorrect response");
                }

            } else {
                throw new IOException("unsuccessful request");
            }
        }

        throw new IOException("request body = null");
    }

    /**
     * Fetches one page of bundles and reads data.order_bundles directly as a list of OrderDetails
     * through OrderBundleDetailsDeserializer, with no response wrapper class.
     */
    public List<OrderDetails> getOrderBundleList(int page, String token, String guid) throws JsonParseException, IOException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().getOrderBundlesPage(page, token, guid);
        if (response != null && response.body() != null) {
            JsonObject jsonBundles = response.body();

            int errorCode = jsonBundles.get("code").getAsInt();
            if (errorCode == 0) {
                try {
                    JsonObject jsonObject = jsonBundles.get("data").getAsJsonObject();
                    JsonArray jsonArray = jsonObject.get("order_bundles").getAsJsonArray();
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(OrderDetails.class, new OrderBundleDetailsDeserializer())
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC).create();

                    return gson.fromJson(jsonArray, new TypeToken<ArrayList<OrderDetails>>(){}.getType());
                } catch (JsonSyntaxException e) {
                    // A malformed array is logged, and the call then ends in the "request body =
                    // null" IOException, the same as an empty reply.
                    Logger.getInstance().logException(e);
                }

            } else {
                throw new IOException("unsuccessful request");
            }
        }

        throw new IOException("request body = null");
    }

    /**
     * Fetches the bundle orders for orderId through SpecialTransportOrderResponse. As in
     * getOrderBundles, a malformed or null-mapped body falls through to the "request body = null"
     * IOException.
     */
    public List<SpecialTransportOrder> getOrders(long orderId, String token, String guid) throws JsonParseException, IOException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().getBundleOrders(orderId, token, guid);
        if (response != null && response.body() != null) {
            JsonObject jsonOrders = response.body();

            int errorCode = jsonOrders.get("code").getAsInt();
            if (errorCode == 0) {
                try {
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();

                    SpecialTransportOrderResponse ordersResponse =
                            gson.fromJson(jsonOrders, SpecialTransportOrderResponse.class);

                    if (ordersResponse != null) {
                        return ordersResponse.getOrders();
                    }
                } catch (JsonSyntaxException e) {
                    Logger.getInstance().logException(e);
                }
            } else {
                throw new IOException("unsuccessful request");
            }
        }

        throw new IOException("request body = null");
    }

}
