/*
 * Builds the JSON bodies for the order endpoints, sends them through TaxophoneApiClient with the
 * token from AuthRepository, and turns the replies into model objects, status tags or exceptions.
 * Most request data is not passed in but read from shared singletons: OrderManager,
 * PaymentManager, CrewTypeManager, IntegrationManager and RequirementRepository, so each result
 * depends on their state at the moment of the call. Order creation serializes an
 * OrderForCreatingRequest, reparses it into a JsonObject and appends the selected crew type's
 * requirements as an array. Order-state updates do the same with an Order2 and a requirements
 * array that can mark untouched values as null. Most replies are judged by their integer "code"
 * field, with 0 handled as success. Smaller helpers keep per-order acceleration strings in
 * AppPreferences and check the draft's address list for missing coordinates or titles.
 */
package ru.zenrenix.taxophone.order2;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.cancelreason.model.OrderCancelReason;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.location.cache.DumbLocationStore;
import ru.zenrenix.taxophone.location.cache.NavigationState;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.order.prefs.PrefFlags;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.preferences.AppPreferences;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement.Value;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import ru.zenrenix.taxophone.utils.NumericUtils;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

public class OrderRequestHelper {
    /**
     * Unchecked, so callers are not forced to catch it. requestDriverConnection throws it when the
     * server answers with a non-zero code, apart from the IOException it uses for transport or
     * parsing trouble.
     */
    public static class OrderRequestException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    /**
     * Проверка наличия карты в списке сохраненных
     *
     * @param paymentId - ID карты для проверки
     * @return true если карта есть, false если нет
     */
    private boolean hasCard(final String paymentId) {
        // Looks the id up among PaymentManager's saved cards by exact string match. An empty or
        // null id, an empty card list or no match all give false, and null entries are skipped.
        // applyPayment relies on this so that a stored card id that matches no saved card does not
        // switch on card payment.
        if (TextUtils.isEmpty(paymentId)) {
            return false;
        } else {
            List<SavedCard> cards = Collections.unmodifiableList(PaymentManager.getInstance().getPaymentResults());
            if (cards.isEmpty()) {
                return false;
            } else {
                for (SavedCard card : cards) {
                    if (card != null && card.getId().equals(paymentId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Builds the cancel body from the reason held by order.getTariff(). A positive reason id wins:
     * id 5 with a comment sends only order_cancel_reason_id 5, while id 0 with comment "late"
     * sends client_comment "late". With no reason, or id 0 and an empty comment, only order_id is
     * sent. cancelOrder logs a null result and throws IOException.
     */
    private JsonObject buildOrderCancelJson(final Order order) {
        try {
            JsonObject root = new JsonObject();

            OrderCancelReason cancelReason = order.getTariff();

            root.addProperty("order_id", order.getId());
            if (cancelReason != null) {
                if (cancelReason.getId() > 0) {
                    root.addProperty("order_cancel_reason_id", cancelReason.getId());
                } else if (!TextUtils.isEmpty(cancelReason.getComment())) {
                    root.addProperty("client_comment", cancelReason.getComment());
                }
            }

            return root;
        } catch (JsonSyntaxException e) {
            Logger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * Body of the form {"order_id": id}, shared by notifyDriver and requestDriverConnection. Both
     * treat a null result as an IOException.
     */
    private JsonObject buildOrderIdJson(long orderId) {
        try {
            JsonObject root = new JsonObject();
            root.addProperty("order_id", orderId);

            return root;
        } catch (JsonSyntaxException e) {
            Logger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * Create-order body. The draft is wrapped in an OrderForCreatingRequest, and each apply step
     * fills one group of fields from the singletons. The result is serialized with a default Gson,
     * which leaves out null fields.
     */
    private JsonObject buildCreateOrderJson(final OrderDraft order) {
        // Runs before the request is constructed, so that a draft with no addresses first has a
        // placeholder address registered with OrderManager.
        ensureAddresses(order);

        OrderForCreatingRequest orderRequest = new OrderForCreatingRequest(order);

        // set optional data
        orderRequest = applyReferralAndPromo(orderRequest);
        // Each apply step returns the same object it receives. None of the four set the same
        // field, so their order does not change the result.
        orderRequest = applyCrewInfo(order, orderRequest);
        orderRequest = applyPhoneToDial(orderRequest);
        orderRequest = applyPayment(orderRequest);

        // collect
        String orderJson = new Gson().toJson(orderRequest);
        try {
            JsonParser parser = new JsonParser();
            // The JSON is reparsed into a tree so that a requirements array can be appended to it
            // as an extra member.
            JsonElement root = parser.parse(orderJson);
            if (root != null) {
                // Attaches the selected crew type's default requirements under attribute_values,
                // with full values (forStateOnly false) and no order attributes. If that list is
                // empty, or any entry lacks a value or a type, the key is left out.
                root = attachRequirements(root, getDefaultRequirements(), "attribute_values", null, false);
                // attachRequirements returns null only for a null root, which is excluded here. A
                // parse failure is logged and yields null, which createOrder turns into an
                // IllegalStateException.
                return (JsonObject) root;
            }
        } catch (JsonParseException e) {
            Logger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * A null draft is ignored. With a null or empty address list, an AddressBeforeCreating is
     * built from an empty SuggestedAddress with source "map" and handed to
     * OrderManager.setAddressFor. A non-empty list is left as it is.
     */
    private void ensureAddresses(@Nullable OrderDraft orderDraft) {
        if (orderDraft == null) {
            return;
        }

        List<AddressBeforeCreating> addressList = orderDraft.getAddresses();

        if (addressList == null || addressList.size() == 0) {
            SuggestedAddress address = new SuggestedAddress("");
            AddressBeforeCreating initialAddress =
                    new AddressBeforeCreating(address, "map");

            OrderManager.getInstance().setAddressFor(initialAddress);
        }
    }

    /**
     * The crew group comes from the globally selected crew type and is left unset when none is
     * selected. An active draft forces crew id 0 even if getCrew2() holds a crew. Otherwise the
     * crew id is copied only when getCrew2() is non-null.
     */
    private OrderForCreatingRequest applyCrewInfo(@NonNull final OrderDraft orderDraft,
                                               @NonNull final OrderForCreatingRequest orderForCreatingRequest) {
        final CrewType crewType = CrewTypeManager.getInstance().getSelectedType();
        if (crewType != null) {
            orderForCreatingRequest.setCrewGroup(crewType.getId());
        }

        if (orderDraft.isActive()) {
            orderForCreatingRequest.setCrewId(0);
        } else if (orderDraft.getCrew2() != null) {
            orderForCreatingRequest.setCrewId(orderDraft.getCrew2().getId());
        }

        return orderForCreatingRequest;
    }

    private OrderForCreatingRequest applyPayment(final OrderForCreatingRequest orderForCreatingRequest) {
        final PaymentManager paymentManager = PaymentManager.getInstance();

        orderForCreatingRequest.setCashless(paymentManager.getPaymentOptions().isCashless());
        orderForCreatingRequest.setClientUseBonus(paymentManager.getPaymentOptions().isBonusEnabled());

        final String savedCardId = paymentManager.getPaymentOptions().getCardId();
        // Bank card use is requested in either of two cases: a stored card is allowed, named and
        // still among the saved cards, or generic bank-card payment is allowed and supported.
        // Example: isCardAllowed true, an id that matches no saved card, and bank cards not
        // allowed gives false.
        final boolean savedCardAllowed = paymentManager.getPaymentOptions().isCardAllowed()
                && !TextUtils.isEmpty(savedCardId) && hasCard(savedCardId);
        final boolean bcAllowed = paymentManager.getPaymentOptions().isBankCardAllowed() && paymentManager.isPaymentSupported();
        orderForCreatingRequest.setClientUseBankCard(savedCardAllowed || bcAllowed);

        @Nullable OrderForCreatingRequest.AutoPaymentForCreating autoPayment = null;

        // Deferred card payment takes precedence: a non-empty saved card id gives an auto payment
        // of kind "card", and the Google Pay branch is not consulted. Only otherwise, when cash is
        // required and the Google Pay transaction has a card id, is kind "gpay" used.
        if (paymentManager.isCardPaymentDeferred() && !TextUtils.isEmpty(savedCardId)) {
            autoPayment = new OrderForCreatingRequest.AutoPaymentForCreating(
                    savedCardId,
                    paymentManager.getCurrency(),
                    "card");
        } else if (paymentManager.isCashRequired()) {
            final GpayTransaction transaction = paymentManager.getPaymentOptions().getGpayTransaction();
            if (transaction != null && !TextUtils.isEmpty(transaction.getCardId())) {
                autoPayment = new OrderForCreatingRequest.AutoPaymentForCreating(
                        transaction.getCardId(),
                        paymentManager.getCurrency(),
                        "gpay");
            }
        }

        // If neither case matched, setAutoPayment is not called, and that field stays as the
        // request already had it.
        if (autoPayment != null) {
            orderForCreatingRequest.setAutoPayment(autoPayment);
        }

        return orderForCreatingRequest;
    }

    /**
     * Adds OrderManager's phone to dial only when it is non-empty and AuthRepository.isCodeValid
     * accepts it. Otherwise the field is left untouched, and the same request object is returned
     * in both cases.
     */
    @Nullable
    private OrderForCreatingRequest applyPhoneToDial(@Nullable final OrderForCreatingRequest orderForCreatingRequest) {
        @Nullable String phoneToDial = OrderManager.getInstance().getPhoneToDial();
        if (!TextUtils.isEmpty(phoneToDial) && AuthRepository.getInstance().isCodeValid(phoneToDial)) {
            orderForCreatingRequest.setPhoneToDial(phoneToDial);
        }

        return orderForCreatingRequest;
    }

    /**
     * The referral code comes from getLastRoute() and the promo code from getPromoCode(); both are
     * set on every call.
     */
    private OrderForCreatingRequest applyReferralAndPromo(final OrderForCreatingRequest orderForCreatingRequest) {

        orderForCreatingRequest.setReferralCode(IntegrationManager.getInstance().getLastRoute());
        orderForCreatingRequest.setPromoCode(IntegrationManager.getInstance().getPromoCode());

        if (IntegrationManager.getInstance().isNavigating()) {
            final NavigationState state = IntegrationManager.getInstance().getNavigationState();

            orderForCreatingRequest.setPartnerId(state.getPartnerId());
            orderForCreatingRequest.setPartnerInternalCode(state.getPartnerInternalCode());
        }

        // Checked after the navigation block. When isNavigating() and isOnline() are both true,
        // the order session's provider and name replace the navigation partner id and code.
        if (IntegrationManager.getInstance().isOnline()) {
            final DumbLocationStore state = IntegrationManager.getInstance().getOrderSession();

            orderForCreatingRequest.setPartnerId(state.getProvider());
            orderForCreatingRequest.setPartnerInternalCode(state.getName());
        }

        return orderForCreatingRequest;
    }

    /**
     * Формируем запрос для предварительных расчётов стоимости заказа
     * <pre>
     * данные для запроса берутся из двух источников :
     *  - активного заказа
     *  - черновика заказа
     * </pre>
     * @return запрос для расчёта стоимости заказа
     */
    @NonNull
    private OrderPreliminaryCostRequest buildPreliminaryCostRequest() {
        // An active order takes precedence over the draft: when getOrder() is non-null the draft
        // is not read at all, even if the order has no options.
        final OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest();
        final Order activeOrder = OrderManager.getInstance().getOrder();
        final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();

        if (activeOrder != null) {
            List<AddressAfterCreating> optionsList = activeOrder.getOptions();
            // For an active order nothing is set unless it has options. The request is then left
            // without addresses, and fetchPreliminaryInfo rejects it.
            if (optionsList != null && !optionsList.isEmpty()) {
                List<AddressBeforeCreating> addresses = new ArrayList<>();
                for (AddressAfterCreating destination : optionsList) {
                    if (destination != null) {
                        // Each non-null option is converted into an AddressBeforeCreating and null
                        // options are skipped, so three options with one null give two addresses.
                        addresses.add(new AddressBeforeCreating(destination));
                    }
                }

                // An empty converted list is not set, so the request keeps the addresses it was
                // constructed with instead of getting an empty list.
                if (!addresses.isEmpty()){
                    request.setAddresses(addresses);
                }
                request.setNeedRoute(true);
                // The now flag is the inverse of isScheduled() and is paired with the order's own
                // time string.
                request.setSourceTimeIsNow(!activeOrder.isScheduled());
                request.setOrderTime(activeOrder.getOrderTime());
            }
        } else if (orderDraft != null) {
            // For a draft, the route flag and the time fields are set even when it has no
            // addresses. The address list itself is set only when non-empty.
            List<AddressBeforeCreating> addresses = orderDraft.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                request.setAddresses(addresses);
            }
            request.setNeedRoute(true);
            request.setOrderTime(orderDraft.getFormattedTime());
            request.setSourceTimeIsNow(!orderDraft.isScheduled());
        }

        return request;
    }

    /**
     * The preference key is a plain concatenation with no separator: order "12" and service "7"
     * give "current_acceleration127". saveAcceleration, getAcceleration and removeAcceleration all
     * use it, so they must receive the same id strings to reach the same entry.
     */
    private String buildAccelerationKey(String orderId, String serviceId) {
        StringBuilder key = new StringBuilder();

        key.append("current_acceleration");
        key.append(orderId);
        key.append(serviceId);

        return key.toString();
    }

    /**
     * Requirements for the currently selected crew type, which is null when nothing is selected.
     * The two false flags are passed through to RequirementRepository unchanged. A new order sends
     * this list as its attribute_values.
     */
    public static List<Requirement> getDefaultRequirements() {
        final CrewType type = CrewTypeManager.getInstance().getSelectedType();
        return RequirementRepository.getInstance().getRequirementsForCrew(type, false, false);
    }

    /**
     * Rebuilds an order's requirement list. The order's states take their values from matching
     * added states, new additions are appended and removals are dropped. Each remaining state is
     * then matched against the crew type's requirements plus extras, giving copies that carry the
     * state's value. Returns null for a null order or when no states remain, and an empty list
     * when states exist but none match.
     */
    public static List<Requirement> collectRequirements(final Order2 order) {
        // Пустой заказ
        if (order == null) return null;

        final CrewType type = order.getCrewType();

        // Список требований из заказа
        List<RequirementState> orderRequirements = order.getRequirements();

        // Список добавленных требований
        List<RequirementState> addedRequirements = order.getAddedRequirements();

        // Список удаленных требований
        List<RequirementState> removedRequirements = order.getRemovedRequirements();

        // Added states overwrite the values of order states with the same requirement id. The
        // order's entry therefore carries the added value whether or not the added entry is
        // appended below. This runs only when both lists are non-empty.
        if (orderRequirements != null && !orderRequirements.isEmpty() &&
            addedRequirements != null && !addedRequirements.isEmpty()) {
            for (RequirementState boundRequirement : orderRequirements) {
                for (RequirementState overridingRequirement : addedRequirements) {
                    if (boundRequirement.getRequirementId() == overridingRequirement.getRequirementId()) {
                        boundRequirement.setBoolValue(overridingRequirement.getBoolValue());
                        boundRequirement.setNumValue(overridingRequirement.getNumValue());
                        boundRequirement.setStrValue(overridingRequirement.getStrValue());
                    }
                }
            }
        }

        // Type requirements and extra requirements are merged into one lookup list. With no type
        // list the extras alone are used. With neither, the list stays null and no requirement is
        // produced.
        List<Requirement> requirementsList = RequirementRepository.getInstance().getTypeRequirements(type);
        List<Requirement> extraRequirements = RequirementRepository.getInstance().getExtraRequirements(type);
        if (requirementsList != null) {
            if (extraRequirements != null && !extraRequirements.isEmpty()) {
                requirementsList.addAll(extraRequirements);
            }
        } else {
            if (extraRequirements != null && !extraRequirements.isEmpty()) {
                requirementsList = extraRequirements;
            }
        }

        List<Requirement> out = new ArrayList<>();

        // A missing order list is replaced by an empty one only when there is something to add or
        // remove. The add and remove loops below can then use it without a null check.
        if (orderRequirements == null &&
                ((addedRequirements != null && !addedRequirements.isEmpty()) ||
                 (removedRequirements != null && !removedRequirements.isEmpty()))) {
            orderRequirements = new ArrayList<>();
        }

        // Добавляем новые поля, которых нет в заказе, если список с добавленными полями не пуст
        if (addedRequirements != null && !addedRequirements.isEmpty()) {
            for (RequirementState requirementState : addedRequirements) {
                // Membership uses RequirementState equality and null additions are ignored, so an
                // addition already present is not appended a second time.
                if (requirementState != null && !orderRequirements.contains(requirementState)) {
                    orderRequirements.add(requirementState);
                }
            }
        }

        // Удаляем поля, которые есть в списке с удаленными требованиями
        if (removedRequirements != null && !removedRequirements.isEmpty()) {
            for (RequirementState requirementState : removedRequirements) {
                if (requirementState != null) {
                    // Removal also uses RequirementState equality, and List.remove drops only the
                    // first equal entry.
                    orderRequirements.remove(requirementState);
                }
            }
        }

        if (orderRequirements != null && !orderRequirements.isEmpty()) {
            // Берем идентификатор каждого поля
            for (RequirementState requirementState : orderRequirements) {

                // Null states are skipped and add nothing to the output.
                if (requirementState == null)
                    continue;

                // Если список требований не пуст начинаем поиск значений требований.
                if (requirementsList != null && !requirementsList.isEmpty()) {
                    // перебираем список требования запроса, полученный из приложения
                    for (Requirement requirement : requirementsList) {
                        if (requirement == null)
                            continue;

                        // если идентификаторы требования совпадают
                        if (requirementState.matchesRequirement(requirement)) {
                            // Копируем исходное требование во временную переменную
                            Requirement newRequirement = new Requirement(requirement);

                            // Вытаскиваем значение поля объекта требования
                            Value value = newRequirement.getValue();
                            if (value != null) {
                                // В зависимости от типа значения требуемого поля ...
                                switch (value.getValueType()) {
                                    case BOOL: {
                                        // .. записываем его в поле результирующего требования
                                        value.setCurrentValue(requirementState.getBoolValue());
                                        break;
                                    }
                                    // Plain numbers and number-list entries both take the state's
                                    // numeric value as it is.
                                    case NUM:
                                    case NUM_LIST: {
                                        // .. записываем его в поле результирующего требования
                                        value.setCurrentValue(requirementState.getNumValue());
                                        break;
                                    }
                                    case STR: {
                                        // .. записываем его в поле результирующего требования
                                        value.setCurrentValue(requirementState.getStrValue());
                                        break;
                                    }
                                    case ENUM: {
                                        // .. записываем его в поле результирующего требования
                                        List<Requirement.EnumValue> enumValues = value.getTypeEnumValues();
                                        if (enumValues != null && !enumValues.isEmpty()) {
                                            // An enum state stores a position in the enum list:
                                            // numValue 2.0 with three entries selects the third
                                            // entry's first. A null numValue selects index 0, and
                                            // an index at or past the end leaves the current value
                                            // unset.
                                            int index = (requirementState.getNumValue() != null) ?
                                                            requirementState.getNumValue().intValue() : 0;

                                            if (index < enumValues.size()) {
                                                value.setCurrentValue(enumValues.get(index).first);
                                            }
                                        }

                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }

                            // Добавляем полученный новый объект в выходной список
                            out.add(newRequirement);
                        }
                    }
                }
            }

            // Returned even when empty, which happens when no state matched any requirement or the
            // lookup list was empty.
            return out;

        }

        return null;
    }

    /**
     * Adds the requirements array under nodeName to root, which must be a JsonObject. root is
     * returned even when no array is produced, because the list is empty or an entry lacks a value
     * or type; nodeName is then simply absent. forStateOnly selects the order-update encoding in
     * buildRequirementsArray. addedAttributes lets order attributes that are missing from the list
     * be sent as null values.
     */
    public static JsonObject attachRequirements(JsonElement root, List<Requirement> requirementsList,
                                          final String nodeName,
                                          final List<RequirementState> addedAttributes,
                                          final boolean forStateOnly) {
        JsonObject json = null;
        if (root != null) {
            json = (JsonObject)root;
        } else {
            return null;
        }

        JsonArray sendReq = buildRequirementsArray(requirementsList, addedAttributes, forStateOnly);
        if (sendReq != null) json.add(nodeName, sendReq);

        return json;
    }

    /**
     * Encodes each requirement as {id, bool_value, num_value or str_value}. With forStateOnly
     * false every value is sent as held. With it true, values the user has not changed, and false
     * booleans, are sent as CreateOrderBundleRequest.NULL_VALUE instead. Returns null for a null
     * or empty list.
     */
    private static JsonArray buildRequirementsArray(List<Requirement> requirementsList,
                                                    final List<RequirementState> orderAttributes,
                                                    final boolean forStateOnly) {
        if (requirementsList == null || requirementsList.isEmpty()) {
            return null;
        }

        JsonArray requirementsArray = new JsonArray();

        for (Requirement requirement : requirementsList) {
            if (requirement == null) {
                continue;
            }

            JsonObject requirementObject = new JsonObject();
            requirementObject.addProperty("id",requirement.getRequirementId());

            Value value = requirement.getValue();
            // A single requirement without a Value, or further down without a value type, discards
            // the whole array. null is returned and attachRequirements adds no node.
            if (value == null) {
                return null;
            }

            if (value.getValueType() != null) {
                switch (value.getValueType()) {
                    case BOOL:
                        // In state mode a false flag is sent as NULL_VALUE rather than false,
                        // whether or not it was changed, while true is sent as true.
                        if (forStateOnly && (!value.getBooleanValue())) {
                            requirementObject.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                        } else {
                            requirementObject.addProperty("bool_value", value.getBooleanValue());
                        }
                        break;
                    case NUM:
                        if (forStateOnly) {
                            if (value.isValueChanged()) {
                                // The decimal value wins when it is non-zero; otherwise the
                                // integer number value is sent, and 0 is written as a literal.
                                // Examples: decimal 2.5 sends 2.5, decimal 0 with number 4 sends
                                // 4, and both 0 sends 0.
                                if (value.getDecimalValue() != 0) {
                                    requirementObject.addProperty("num_value",value.getDecimalValue());
                                } else if(value.getNumberValue() == 0){
                                    requirementObject.addProperty("num_value", 0);
                                } else {
                                    requirementObject.addProperty("num_value",value.getNumberValue());
                                }
                            } else {
                                // In state mode an unchanged number is sent as NULL_VALUE instead
                                // of its stored value.
                                requirementObject.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                            }
                        } else {
                            if (value.getDecimalValue() != 0) {
                                requirementObject.addProperty("num_value", value.getDecimalValue());
                            } else if(value.getNumberValue() == 0){
                                requirementObject.addProperty("num_value", 0);
                            } else {
                                requirementObject.addProperty("num_value", value.getNumberValue());
                            }
                        }
                        break;
                    case NUM_LIST : {
                        if (forStateOnly) {
                            if (value.isValueChanged()) {
                                // проверяем десятичная часть или дробная - для бэка
                                if (NumericUtils.countDecimals((float)value.getDecimalValue()) != 0) {
                                    requirementObject.addProperty("num_value", value.getDecimalValue());
                                } else {
                                    requirementObject.addProperty("num_value", (int)value.getDecimalValue());
                                }
                                // The writes below use the same key, and JsonObject.addProperty
                                // replaces an existing member, so the last write wins. A Number
                                // current value overrides the decimal written above, a null
                                // current value falls back to the first list entry, and any other
                                // type gives 0. With a null current value and an empty list, the
                                // decimal-derived value stays.
                                if (value.getCurrentValue() == null) {
                                    //Если не выбранное значение, то берем первое из списка
                                    final List<Double> values = value.getTypeNumListValues();
                                    if (values != null && !values.isEmpty()) {
                                        requirementObject.addProperty("num_value", values.get(0));
                                    }
                                } else if (value.getCurrentValue() instanceof Number) {
                                    requirementObject.addProperty("num_value", (Number) value.getCurrentValue());
                                } else {
                                    requirementObject.addProperty("num_value", 0);
                                }
                            } else {
                                // In state mode an unchanged number list is sent as NULL_VALUE,
                                // and the checks above are skipped.
                                requirementObject.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                            }
                        } else {
                            // проверяем десятичная часть или дробная - для бэка
                            if (NumericUtils.countDecimals((float)value.getDecimalValue()) != 0){
                                requirementObject.addProperty("num_value", value.getDecimalValue());
                            } else {
                                requirementObject.addProperty("num_value", (int)value.getDecimalValue());
                            }

                            // Same override order as in the state branch: the current value, else
                            // the first list entry, else 0 for a current value that is not a
                            // number.
                            if (value.getCurrentValue() == null) {
                                //Если не выбранное значение, то берем первое из списка
                                final List<Double> values = value.getTypeNumListValues();
                                if (values != null && !values.isEmpty()) {
                                    requirementObject.addProperty("num_value", values.get(0));
                                }
                            } else if (value.getCurrentValue() instanceof Number) {
                                requirementObject.addProperty("num_value", (Number) value.getCurrentValue());
                            } else {
                                requirementObject.addProperty("num_value", 0);
                            }
                        }

                        break;
                    }
                    case ENUM:
                        if (forStateOnly) {
                            if (value.isValueChanged()) {
                                // Enums are sent in num_value through getValueByName(). In state
                                // mode this happens only when the value changed; otherwise
                                // NULL_VALUE is sent.
                                requirementObject.addProperty("num_value", value.getValueByName());
                            } else {
                                requirementObject.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                            }
                        } else {
                            requirementObject.addProperty("num_value", value.getValueByName());
                        }
                        break;
                    case STR:
                        // In state mode a string is sent as NULL_VALUE unless it changed.
                        // Otherwise getStringValue() is sent as it is.
                        if (forStateOnly && (!value.isValueChanged())) {
                            requirementObject.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                        } else {
                            requirementObject.addProperty("str_value", value.getStringValue());
                        }
                        break;
                    // Any other value type still adds an entry holding only its id.
                    default:
                        break;
                }
            } else {
                return null;
            }
            requirementsArray.add(requirementObject);
        }

        // Second pass over the order attributes. Each attribute that matches no entry of
        // requirementsList is looked up in the repository's requirements group and sent with
        // NULL_VALUE in the field for its type. Attributes that do match were already encoded
        // above. Attributes not found in the group, or lacking a value or a type, are skipped.
        if (orderAttributes != null && !orderAttributes.isEmpty()) {
            final int attributesSz = requirementsList.size();
            for (RequirementState attribute : orderAttributes) {
                boolean enabled = false;
                for (int i = 0 ; i < attributesSz; i++) {
                    Requirement requirement = requirementsList.get(i);
                    if (requirement == null)
                        continue;

                    if (attribute.matchesRequirement(requirement)) {
                        enabled = true;
                        break;
                    }
                }

                if (!enabled) {
                    // The group is fetched for each unmatched attribute, and a null group skips
                    // only that attribute.
                    RequirementsGroup group = RequirementRepository.getInstance().getRequirementsGroup();
                    if (group == null)
                        continue;

                    Requirement requirement = attribute.findRequirement(group.getRequirements());
                    if (requirement == null) {
                        continue;
                    }

                    Value value = requirement.getValue();
                    if (value == null) {
                        continue;
                    }

                    if (value.getValueType() == null) {
                        continue;
                    }

                    JsonObject requirementObject = new JsonObject();
                    requirementObject.addProperty("id",requirement.getRequirementId());

                    switch (value.getValueType()) {
                        case BOOL:
                            requirementObject.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                            break;
                        case NUM:
                        case NUM_LIST:
                        case ENUM: {
                            requirementObject.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                            break;
                        }
                        case STR:
                            requirementObject.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                            break;
                        // Other types still add an object holding only the id, whereas
                        // buildNullRequirementsArray skips them.
                        default:
                            break;
                    }

                    requirementsArray.add(requirementObject);
                }
            }
        }

        return requirementsArray;
    }

    /**
     * Works like attachRequirements, but every value is NULL_VALUE. getOrderStateJson uses it when
     * no requirement list is available. root must be a JsonObject, and when no array results,
     * nodeName is not added.
     */
    public static JsonObject attachNullRequirements(final JsonElement root, final String nodeName) {
        JsonObject json = null;
        if (root != null) {
            json = (JsonObject)root;
        } else {
            return null;
        }

        JsonArray sendReq = buildNullRequirementsArray();
        if (sendReq != null) json.add(nodeName, sendReq);

        return json;
    }

    /**
     * Sends NULL_VALUE for each requirement that is both held by the current order state and known
     * to the repository group. Returns null when the group, its requirements, the current state or
     * its requirement list is missing or empty, or when nothing matched.
     */
    private static JsonArray buildNullRequirementsArray() {
        RequirementsGroup group = RequirementRepository.getInstance().getRequirementsGroup();
        if (group == null)
            return null;

        List<Requirement> requirements = group.getRequirements();
        if (requirements == null || requirements.isEmpty())
            return null;

        Order2 order = OrderManager.getInstance().getCurrentState();
        if (order == null)
            return null;

        List<RequirementState> attributes = order.getRequirements();
        if (attributes == null || attributes.isEmpty())
            return null;

        List<Requirement> accessibleRequirements = new ArrayList<>();
        for (RequirementState attribute : attributes) {
            // Each attribute takes only the first group requirement it matches, because of the
            // break, so it contributes at most one entry. Two attributes that match the same
            // requirement both contribute it.
            for (Requirement requirement : requirements) {
                if (attribute.matchesRequirement(requirement)) {
                    Requirement copy = new Requirement(requirement);
                    accessibleRequirements.add(copy);
                    break;
                }
            }
        }

        if (accessibleRequirements.isEmpty()) return null;

        JsonArray out = new JsonArray();

        for (Requirement requirement : accessibleRequirements) {
            Value value = requirement.getValue();
            if (value == null) {
                continue;
            }

            if (value.getValueType() == null) {
                continue;
            }

            JsonObject requirementObject = new JsonObject();
            requirementObject.addProperty("id",requirement.getRequirementId());

            switch (value.getValueType()) {
                case BOOL:
                    requirementObject.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                    break;
                case NUM:
                case NUM_LIST:
                case ENUM: {
                    requirementObject.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                    break;
                }
                case STR:
                    requirementObject.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                    break;
                // Here unknown types are skipped entirely with continue, so no id-only object is
                // added.
                default:
                    continue;
            }

            out.add(requirementObject);
        }

        // An array with no entries is returned as null, so the caller leaves the node out.
        if (out.size() > 0) {
            return out;
        }

        return null;
    }

    /**
     * Standard mode is the inverse of OrderManager.isCallAllowed(). getOrderStateJson relies on
     * this when it picks the requirement source.
     */
    private boolean isStandardMode() {
        return !OrderManager.getInstance().isCallAllowed();
    }

    /**
     * True when the active order's state id is among Order.getCrewAssignedStates(); false when
     * there is no active order.
     */
    private boolean isSpecialOrder() {
        final Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            return Order.getCrewAssignedStates().contains(order.getStateId());
        }

        return false;
    }

    /**
     * Метод формирования тела запроса об изменении состояния заказа
     *
     * @param orderId - идентификатор заказа для изменений
     * @return JsonObject
     */
    public JsonObject getOrderStateJson(long orderId) {
        // A non-positive id gives null without reading OrderManager. With no current state, a bare
        // Order2 for the id is serialized instead.
        if (orderId <= 0) return null;
        // Constant FALSE passed as the hidden argument to both RequirementRepository lookups
        // below.
        final Boolean hidden = Boolean.FALSE;

        Order2 currentOrder = OrderManager.getInstance().getCurrentState();

        if (currentOrder == null) currentOrder = new Order2(orderId);

        final boolean isSpecial = isSpecialOrder();
        final boolean isStandard = isStandardMode();

        // In special or standard mode, the state is replaced by new Order2(currentOrder,
        // isStandard) before it is serialized.
        if (isSpecial || isStandard) {
            currentOrder = new Order2(currentOrder, isStandard);
        }

        // Only @Expose fields are written. Nulls are written explicitly only in plain mode, where
        // the order is neither special nor standard; the other modes leave null fields out.
        GsonBuilder builder = (new GsonBuilder())
                .excludeFieldsWithoutExposeAnnotation();
        if (!isSpecial && !isStandard) {
            builder.serializeNulls();
        }
        Gson gson = builder.create();
        String json = gson.toJson(currentOrder);
        JsonParser parser = new JsonParser();

        JsonElement root;
        JsonObject orderJson = null;

        try {
            root = parser.parse(json);
            if (root != null) {
                // A special order is sent without any requirements array.
                if (isSpecial) {
                    orderJson = root.isJsonObject() ? (JsonObject)root : null;
                } else {

                    List<Requirement> requirements = null;
                    // isCallAllowed() is the inverse of isStandardMode(). This branch therefore
                    // covers plain mode and uses the crew type's order requirements, while
                    // standard mode sends all requirements.
                    if (OrderManager.getInstance().isCallAllowed()) {
                        requirements = RequirementRepository.getInstance().getRequirementsForOrder(
                                currentOrder.getCrewType(), hidden
                        );
                    } else {
                        requirements = RequirementRepository.getInstance().getAllRequirements(hidden);
                    }

                    // The order's own requirement states are passed as added attributes in state
                    // mode. Unchanged values, and attributes outside the list, are therefore sent
                    // as NULL_VALUE. With no list at all, every attribute of the current state is
                    // sent as null instead.
                    if (requirements != null && !requirements.isEmpty()) {
                        // Устанавливаем параметр "нулевые значения"
                        root = attachRequirements(root, requirements,
                                "requirements", currentOrder.getRequirements(),
                                true);

                    } else {
                        root = attachNullRequirements(root, "requirements");
                    }

                    // A parse error skips this assignment, so the caller receives null.
                    orderJson = (JsonObject) root;
                }
            }
        } catch (JsonParseException e) {
            Logger.getInstance().logException(e);
        }

        return orderJson;
    }

    /**
     * True if any of the live-payment, assigned-driver, promo or car-payment flags is set, or if
     * the selected crew type has a non-empty requirement list. With no selected crew type, only
     * the four flags count.
     */
    public boolean hasAnyRequirement() {
        final boolean accessLevel = PaymentManager.getInstance().isLiveMode();
        final boolean autoOption = OrderManager.getInstance().isAssignedDriver();
        final boolean promOption = OrderManager.getInstance().isPromoValid();
        final boolean carOption = OrderManager.getInstance().isCarPaymentAllowed();

        boolean crewExtras = false;
        CrewType type = CrewTypeManager.getInstance().getSelectedType();
        if (type != null) {
            List<Requirement> requirements = RequirementRepository.getInstance().getTypeRequirements(type);
            if (requirements != null && !requirements.isEmpty()) {
                crewExtras = true;
            }
        }

        return accessLevel || autoOption || promOption || carOption || crewExtras;
    }

    /**
     * Removes the stored value only when both ids are non-empty; otherwise it does nothing.
     */
    public void removeAcceleration(String orderId, String serviceId) {
        if (orderId != null && !orderId.isEmpty() &&
            serviceId != null && !serviceId.isEmpty()) {
            final String key = buildAccelerationKey(orderId, serviceId);
            AppPreferences.remove(key);
        }

    }

    /**
     * Загружаем предварительную предфактурную стоимость заказа
     *
     *
     * @return OrderPreliminaryInfo
     */
    public OrderPreliminaryInfo fetchPreliminaryInfo(final String authToken, final String vtmKey) throws IllegalStateException, IOException {
        // The request is built from OrderManager before the arguments are checked. It must then
        // have non-empty addresses, a non-empty order time and needRoute set; otherwise
        // IllegalStateException is thrown.
        final OrderPreliminaryCostRequest request = buildPreliminaryCostRequest();

        if (authToken == null || authToken.isEmpty()) throw new IllegalStateException("authToken cannot be null");
        if (vtmKey == null || vtmKey.isEmpty()) throw new IllegalStateException("VtmKey cannot be null");

        // контракт запроса не выполнен
        if (request == null ||
                request.getAddresses() == null ||
                request.getAddresses().isEmpty() ||
                request.getOrderTime() == null || request.getOrderTime().isEmpty() ||
                !request.isNeedRoute()) {
            throw new IllegalStateException("request param error");
        }

        // Transient, final and static fields are left out. The same Gson is reused to read the
        // reply, so the same exclusions apply there.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL, Modifier.STATIC).create();

        String json = gson.toJson(request);
        JsonParser parser = new JsonParser();

        JsonObject requestParams = (JsonObject) parser.parse(json);
        Response<JsonObject> response =
                TaxophoneApiClient.getInstance().calculateOrderCost(authToken, requestParams);
        if (response != null && response.body() != null) {
            JsonObject responseParams = response.body();
            try {
                // Only code 0 returns a result. Any other code, a missing body, or a
                // JsonParseException or IllegalStateException while reading the reply ends in
                // IOException; read failures are logged first.
                int code = responseParams.get("code").getAsInt();

                if (code == 0) {
                    JsonElement array = responseParams.get("data");
                    // data must be a JSON object. getAsJsonObject throws IllegalStateException
                    // otherwise, which is logged and leads to the IOException below.
                    JsonElement jsonElement = array.getAsJsonObject();
                    OrderPreliminaryInfo answer = gson.fromJson(jsonElement,
                            OrderPreliminaryInfo.class);
                    return answer;
                }

            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }

        throw new IOException("request unsuccessful");
    }

    /**
     * The ids are not checked here. StringBuilder writes a null id into the key as the text
     * "null".
     */
    public void saveAcceleration(String acceleration, String orderId, String serviceId) {
        final String key = buildAccelerationKey(orderId, serviceId);
        AppPreferences.putString(key, acceleration);
    }

    /**
     * Tells the server that the client is coming to the order. The method returns normally only on
     * code 0. A missing token, a null body, a non-zero code or an unreadable reply all end in
     * IOException, and the first two are also logged as debug messages.
     */
    public void notifyDriver(final Order order) throws IOException {
        String token = AuthRepository.getInstance().getToken();
        if (token != null && !token.isEmpty()) {
            JsonObject orderJson = buildOrderIdJson(order.getId());
            if (orderJson == null) {
                throw new IOException();
            }

            Response<JsonObject> response =
                    TaxophoneApiClient.getInstance().setClientIsComing(token, orderJson);
            if (response != null && response.body() != null) {
                JsonObject responseJson = response.body();
                try {
                    int code = responseJson.get("code").getAsInt();
                    // IOException is not one of the caught types, so this one leaves the method
                    // directly.
                    if (code != 0) {
                        throw new IOException();
                    }

                    return;
                } catch (JsonParseException | IllegalStateException e) {
                    Logger.getInstance().logException(e);
                }
            } else {
                Logger.getInstance().debug(OrderStatusClient.class, "Не удается выполнить запрос оповещения водителя, response или response.body null");
            }

        } else {
            Logger.getInstance().debug(OrderStatusClient.class, "Не удается выполнить запрос оповещения водителя, отсутсвуют необходимые параметры");
        }

        throw new IOException();
    }

    /**
     * Sends an order-update body, such as one from getOrderStateJson, and reports the outcome as
     * an OrderTag rather than by exception. The tag holds the server's code and, when the code is
     * non-zero, data.message as its label. Only a null json or a missing token throws.
     */
    public Order2.OrderTag updateOrder(final JsonObject json) throws IllegalStateException {
        if (json == null) {
            throw new IllegalStateException("order update param cannot be null");
        }

        final String token = AuthRepository.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            throw new IllegalStateException("auth token cannot be null");
        }

        final Response<JsonObject> answer = TaxophoneApiClient.getInstance().updateOrder(token, json);

        if (answer != null && answer.body() != null) {
            final JsonObject bodyJson = answer.body();
            try {
                int code = bodyJson.get("code").getAsInt();

                Order2.OrderTag success = new Order2.OrderTag();
                success.code = code;
                // On error the label is taken from data.message only when data is an object;
                // otherwise the label keeps OrderTag's default.
                if (code != 0) {
                    JsonElement errorHandler = bodyJson.get("data");

                    if (errorHandler != null && errorHandler.isJsonObject()) {
                        JsonObject data = errorHandler.getAsJsonObject();

                        if (data != null) {
                            JsonElement label = data.get("message");
                            if (label != null) success.label = label.getAsString();
                        }
                    }
                }

                return success;
            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }

        // Reached when the body is missing or reading its code failed; the same debug text is
        // logged in both cases.
        Logger.getInstance().debug(OrderRequestHelper.class, "Не удалось выполнить метод обновления заказа, response или response.body null");
        // The fallback tag carries code Order2.sharedValue and an empty label.
        Order2.OrderTag fail = new Order2.OrderTag();
        fail.code = Order2.sharedValue;
        fail.label = "";

        return fail;
    }

    /**
     * Sends the cancel body from buildOrderCancelJson. Only code 0 returns. A missing token, a
     * null body, a non-zero code or an unreadable reply all end in IOException, and with an empty
     * token nothing is logged first.
     */
    public void cancelOrder(final Order order) throws IOException {
        String token = AuthRepository.getInstance().getToken();
        if (token != null && !token.isEmpty()) {
            JsonObject orderJson = buildOrderCancelJson(order);
            if (orderJson != null) {
                Response<JsonObject> response =
                        TaxophoneApiClient.getInstance().cancelOrder(token, orderJson);
                if (response != null && response.body() != null) {
                    JsonObject responseJson = response.body();
                    try {

                        int code = responseJson.get("code").getAsInt();
                        // Not covered by the multi-catch, so a non-zero code propagates as this
                        // IOException without a message.
                        if (code != 0) {
                            throw new IOException();
                        }

                        return;
                    } catch (JsonParseException | IllegalStateException e) {
                        Logger.getInstance().logException(e);
                    }
                } else {
                    Logger.getInstance().debug(OrderStatusClient.class, "Не удается выполнить метод отмены заказа, response или response.body null");
                }
            } else {
                Logger.getInstance().debug(OrderStatusClient.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
            }

        }

        throw new IOException("request param error");
    }

    /**
     * Asks the server to connect the client and the driver for the order. A non-zero code throws
     * OrderRequestException, while token, body and parsing problems throw IOException, so a
     * refusal and a failed request surface as different exceptions.
     */
    public void requestDriverConnection(final Order order) throws IOException, OrderRequestException {
        String token = AuthRepository.getInstance().getToken();
        if (token != null && !token.isEmpty()) {
            JsonObject orderJson = buildOrderIdJson(order.getId());
            if (orderJson == null) {
                throw new IOException();
            }

            Response<JsonObject> response =
                    TaxophoneApiClient.getInstance().connectClientAndDriver(token, orderJson);
            if (response != null && response.body() != null) {
                JsonObject responseJson = response.body();
                try {
                    int code = responseJson.get("code").getAsInt();
                    if (code != 0) {
                        throw new OrderRequestException();
                    }

                    return;
                } catch (JsonParseException | IllegalStateException e) {
                    Logger.getInstance().logException(e);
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
     * Checks the token, the draft and its uuid, builds the body, and posts it with the uuid string
     * as a separate argument. The reply body is mapped straight onto OrderForCreatingResponse
     * without checking its code. A null body or a syntax error gives a response with code -1.
     */
    public OrderForCreatingResponse createOrder(final String authToken, final OrderDraft order) throws JsonParseException, IllegalStateException {
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }

        if (order == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }

        if (order.getUuid() == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }

        JsonObject orderJson = buildCreateOrderJson(order);
        if (orderJson == null) {
            throw new IllegalStateException("request param error");
        }

        final Response<JsonObject> answer = TaxophoneApiClient.getInstance().createOrder(authToken, order.getUuid().toString(), orderJson);
        if (answer != null && answer.body() != null) {
            JsonObject bodyJson = answer.body();

            try {
                Gson orderCreateParser = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL, Modifier.STATIC).create();
                OrderForCreatingResponse success = orderCreateParser.fromJson(bodyJson, OrderForCreatingResponse.class);

                return success;
            } catch (JsonSyntaxException e) {
                // Syntax errors are printed rather than sent to Logger, then fall through to the
                // code -1 result.
                e.printStackTrace();
            }
        }

        Logger.getInstance().debug(OrderRequestHelper.class, "Не удалось выполнить метод создания заказа, response или response.body null");

        OrderForCreatingResponse fail = new OrderForCreatingResponse();
        fail.setCode(-1);

        return fail;
    }

    /**
     * Returns null when either id is empty. Otherwise it returns what AppPreferences.getString2
     * yields for the key built by buildAccelerationKey.
     */
    public String getAcceleration(String orderId, String serviceId) {
        if (orderId == null || orderId.isEmpty() ||
            serviceId == null || serviceId.isEmpty()) return null;

        final String key = buildAccelerationKey(orderId, serviceId);
        return AppPreferences.getString2(key);
    }

    /**
     * Загружает информацию о маршруте заказа
     *
     * @return возвращает список гео-координат, точки маршрута
     */
    public List<MapGeoPosition> fetchRoute(long orderId) throws IOException, IllegalArgumentException {
        // The token is read before the id check, but the id is validated first: a non-positive id,
        // and then an empty token, give IllegalArgumentException. The checked VTM group name is
        // sent along with the request.
        String token = AuthRepository.getInstance().getToken();
        if (orderId <= 0) {
            throw new IllegalArgumentException("order id cannot be empty");
        }

        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("unauthorized access");
        }

        String vtmGroup = VtmGroupManager.getInstance().getCheckedGroupName();

        Response<JsonObject> response =
                TaxophoneApiClient.getInstance().getFactOrderRoute(orderId, token, vtmGroup);
        if (response != null && response.body() != null) {
            JsonObject out = response.body();

            try {
                int code = out.get("code").getAsInt();

                // Code 0 gives the parsed route and code 116 gives an empty list rather than an
                // error. Any other code gives an IOException, which is not a listed type and so
                // escapes the catch below.
                switch (code) {
                    case 0: {
                        JsonObject jsonData =
                                out.get("data").getAsJsonObject();
                        // The route must be at data.route as a JSON array. A different shape
                        // raises IllegalStateException, which is logged and ends in the final
                        // IOException.
                        JsonArray jList = jsonData.get("route").getAsJsonArray();

                        Gson gson = new GsonBuilder()
                                .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL, Modifier.STATIC).create();
                        // The TypeToken keeps the ArrayList<MapGeoPosition> element type, which
                        // Gson needs in order to build MapGeoPosition objects instead of generic
                        // maps.
                        Type listType = new TypeToken<ArrayList<MapGeoPosition>>() {}.getType();

                        ArrayList<MapGeoPosition> positionList = gson.fromJson(jList, listType);

                        return positionList;
                    }
                    case 116: {
                        return new ArrayList<>();
                    }
                    default: {
                        throw new IOException("unsuccessful request");
                    }
                }

            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }

        throw new IOException("request body = null");
    }

    /**
     * Looks only at the stops between the first and last draft address, and returns true when one
     * of them has an empty title. With two or fewer addresses there are no such stops; with four,
     * indices 1 and 2 are checked. Null entries are ignored. Requires OrderManager to hold a
     * draft.
     */
    public boolean hasFilledIntermediateStop() {
        final List<AddressBeforeCreating> options = Collections.unmodifiableList(
                OrderManager.getInstance().getOrderDraft().getAddresses());
        final int size = options.size();

        if (size <= 2) return false;

        for (int i = 1 ; i < (size - 1); i++) {
            final AddressBeforeCreating destination = options.get(i);
            if (destination != null && destination.isTitleEmpty()) {
                return true;
            }
        }

        return false;

    }

    /** Признак фиксированной стоимости заказа для выбранного типа экипажа
     * */
    public boolean isStandardCrew() {
        // A selected crew type that is not a DefaultCrewType answers with its own
        // isEstimateIsFinal(). No selection, or a DefaultCrewType, falls back to
        // PrefFlags.isEstimateFinal().
        final CrewType crew = CrewTypeManager.getInstance().getSelectedType();
        if (crew != null && !(crew instanceof DefaultCrewType)) {
            return crew.isEstimateIsFinal();
        } else {
            return PrefFlags.isEstimateFinal();
        }
    }

    /**
     * Same rule as isStandardCrew, applied to a crew type given by the caller instead of the
     * selected one.
     */
    public boolean isStandardCrewType(final CrewType crew) {
        if (crew != null && !(crew instanceof DefaultCrewType)) {
            return crew.isEstimateIsFinal();
        } else {
            return PrefFlags.isEstimateFinal();
        }
    }

    /**
     * Возможность оплаты банковской картой
     *
     * @return true - возможность подключения кассы есть
     */
    public boolean canRequestCashless(){

        // All four must hold: bank cards allowed, bonus not in use, not cash-only, and
        // OrderManager.isBusyNow(). Turning bonuses on by itself makes this false.
        final PaymentManager manager = PaymentManager.getInstance();
        return manager.getPaymentOptions().isBankCardAllowed() &&
                !manager.getPaymentOptions().isBonusEnabled() &&
                !manager.isCashOnly() &&
                OrderManager.getInstance().isBusyNow();
    }


    /**
     * Проверка наличия корректной пары адресов маршрута заказа
     *
     * @return true - если начальный и конечный адреса маршрута указаны корректно, иначе false
     */
    public boolean hasValidEndpoints() {
        // Only the first and last draft addresses are checked; both must exist and have
        // coordinates. A missing draft gives false. hasInvalidIntermediateAddress checks the stops
        // in between.
        if (OrderManager.getInstance().getOrderDraft() == null) return false;

        //На этот момент первый и последний адреса должны быть выбраны
        final AddressBeforeCreating first = OrderManager.getInstance().getOrderDraft().getFirstOption();
        final AddressBeforeCreating last = OrderManager.getInstance().getOrderDraft().getLastOption();

        if (first != null && last != null && (first.hasCoordinates() && last.hasCoordinates())) {
            return true;
        }

        return false;
    }

    /**
     * Проверяет наличие пустых пунктов назначения
     *
     * @return true если присутствуют пустые пункты, иначе false
     */
    public boolean hasUnfixedAddress() {
        // Scans every draft address, endpoints included, for one without coordinates; null entries
        // do not count. Requires OrderManager to hold a draft.
        List<AddressBeforeCreating> destinations =
                Collections.unmodifiableList(OrderManager.getInstance().
                        getOrderDraft().getAddresses());
        final int size = destinations.size();
        for (int i = 0 ; i < size; i++) {
            AddressBeforeCreating destination = destinations.get(i);
            if (destination != null && !destination.hasCoordinates()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Проверка наличия размещенных адресов промежуточных остановок
     *
     * @return - true если есть не размещенные адреса промежуточных остановок, иначе false
     */
    public boolean hasInvalidIntermediateAddress() {
        // Like hasUnfixedAddress, but limited to the stops between the first and last address.
        // lastElementIndex above 1 means at least three addresses; with three, only index 1 is
        // checked. Requires OrderManager to hold a draft.
        final List <AddressBeforeCreating> destinations = Collections.unmodifiableList(
                OrderManager.getInstance().getOrderDraft().getAddresses());
        final int lastElementIndex = destinations.size() - 1;
        // Промежуточный адрес доступен для заполнения только для размещенных адресов
        if (lastElementIndex > 1) {
            for (int i = 1; i < lastElementIndex; i++) {
                final AddressBeforeCreating destination = destinations.get(i);

                //Адреса  промежуточных остановок должны быть размещенны
                //на карте для ознакомления
                if (destination != null && !destination.hasCoordinates()) {
                    return true;
                }
            }
        }

        return false;
    }
}
