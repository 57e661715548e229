/*
 * Copies the settings of a past order back into the app's shared managers so a new order can start
 * from them: crew type, client group, payment method and options, requirements and route
 * addresses. The class keeps no state of its own. Each public restore method reads the history
 * item and writes into a singleton such as CrewTypeManager, ClientManager, PaymentManager,
 * RequirementRepository or the OrderManager's draft. restoreCrewType and restoreRequirements both
 * resolve the type through findCrewType, so the saved requirements belong to the type that gets
 * selected. restoreAddresses rebuilds the route either in its original direction or reversed.
 */
package ru.zenrenix.taxophone.history.logic;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.order.prefs.PrefFlags;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.NumericUtils;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;

//**********************************************************************************************************
public class OrderHistoryRestorer
//**********************************************************************************************************
{

    //------------------------------------------------------------------------------------------------------
    // Private methods
    //------------------------------------------------------------------------------------------------------

    // Ищет тип автомобиля, в том числе с учетом группы клиента, указанной в заказе.
    private CrewType findCrewType(OrdersHistoryItem orderStateHistory)
    {
        // DefaultCrewType marks that nothing has been chosen yet. It is returned as is when the
        // order has no group or no crew types are loaded, and after the loop it is replaced by the
        // first loaded type.
        CrewType currentCrewType = new DefaultCrewType();

        CrewType orderCrewType = orderStateHistory.getCrewGroup();
        if (orderCrewType == null) return currentCrewType;

        int orderGroupId = orderCrewType.getId();

        ClientManager clientManager = ClientManager.getInstance();
        ClientInfo currentClient = clientManager.getCurrentClient();

        // The filter applies only when a current client exists and enables it; without a client
        // the filter is off and the id list is empty.
        boolean useClientGroupFilter = currentClient != null && currentClient.isUseCrewGroupsFilter();

        List<Integer> clientGroupFilterIds = currentClient != null
                ? currentClient.getCrewGroupsFilter()
                : new ArrayList<>();

        CrewTypeManager crewTypesManager = CrewTypeManager.getInstance();
        CrewTypesResponse crewTypesResponse = crewTypesManager.getCurrent();
        if (crewTypesResponse == null) return currentCrewType;

        List<CrewType> crewTypes = Collections.unmodifiableList(crewTypesResponse.getCrewTypes());
        if (crewTypes.isEmpty()) return currentCrewType;

        for (CrewType item : crewTypes)
        {
            // orderGroupId is boxed for equals, so this compares id values, not references.
            if (!item.getId().equals(orderGroupId)) continue;

            // Если группа не должна фильтроваться, то выбираем автомобиль, совпавший с группой из заказа.
            if (!useClientGroupFilter)
            {
                currentCrewType = item;
                break;
            }

            // А если фильтр все же используется, то выбираем автомобиль, только если его группа есть в фильтре.
            if (clientGroupFilterIds != null && clientGroupFilterIds.contains(orderGroupId))
            {
                currentCrewType = item;
            }
        }

        // Если не нашли такой автомобиль или тот, что нашли нельзя использовать, то выбираем первый из списка.
        if ((currentCrewType instanceof DefaultCrewType) && !crewTypes.isEmpty())
        {
            currentCrewType = crewTypes.get(0);
        }
        return currentCrewType;
    }


    //------------------------------------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------------------------------------

    public boolean isRouteReversed()
    {
        OrderManager orderManager = OrderManager.getInstance();
        return orderManager.usesDepartureAddressRules()
                ? PrefFlags.isAnyDepartureAllowed()
                : PrefFlags.isAnyDestinationAllowed();
    }

    /**
     * Used for whichever address becomes the departure point, in either route direction.
     */
    public boolean isRouteAllowed()
    {
        return PrefFlags.isAnyDepartureAllowed();
    }

    /**
     * Builds a new list in which each non-acceleration requirement whose id matches an order entry
     * is copied and given the order's value, followed by the remaining originals. Null or empty
     * inputs return currentRequirements itself, unchanged. A requirement that matches several
     * order entries with the same id is copied once per match.
     */
    public List<Requirement> mergeRequirements(List<Requirement> currentRequirements, List<RequirementState> orderRequirements)
    {
        List<Requirement> requirements = currentRequirements;

        if (requirements == null || requirements.isEmpty()) return requirements;
        if (orderRequirements == null || orderRequirements.isEmpty()) return requirements;

        List<Requirement> newRequirements = new ArrayList<>(requirements.size());

        for (Requirement current : requirements)
        {
            for (RequirementState historyRequirement : orderRequirements)
            {
                if (current == null || historyRequirement == null) continue;

                // Acceleration requirements never take the order's value; they reach the result
                // only through the append loop below.
                if ((!current.isAcceleration()) && (current.getRequirementId() == historyRequirement.getRequirementId()))
                {
                    Requirement item = new Requirement(current);
                    Requirement.Value value = item.getValue();
                    // Without a value object the copy is dropped, and the original is left for the
                    // append loop.
                    if (value == null) continue;

                    switch (value.getValueType())
                    {
                        case STR:
                        {
                            if (historyRequirement.getStrValue() != null)
                            {
                                String valueStr = historyRequirement.getStrValue();
                                // The string is set only when it differs from the current one.
                                if (!valueStr.equals(value.getStringValue())) value.setCurrentValue(valueStr);
                            }
                            break;
                        }
                        case ENUM:
                        {
                            if (historyRequirement.getNumValue() != null)
                            {
                                // The order stores the chosen option as an index into the hint
                                // list. With hints [a, b, c], 2.0 selects c, while 3.0 is out of
                                // range and leaves the value as it was.
                                int enumIndex = historyRequirement.getNumValue() != null ? historyRequirement.getNumValue().intValue() : 0;
                                List<String> hints = value.getTypeStrListValues();

                                if ((hints != null) && (hints.size() > enumIndex))
                                {
                                    String hint = hints.get(enumIndex);
                                    value.setCurrentValue(hint);
                                }
                            }
                            break;
                        }
                        case NUM:
                        {
                            if (historyRequirement.getNumValue() != null)
                            {
                                double valueMin = value.getTypeNumMinValue();
                                double valueMax = value.getTypeNumMaxValue();
                                // A decimal value with more fraction digits than allowed is
                                // rounded with NumericUtils.roundTo; for a fraction length of 1,
                                // 2.35 has two decimals and is rounded to one place. The value is
                                // then set only if it lies within the min and max bounds and
                                // differs from the current one.
                                if (value.isDecimalValue())
                                {
                                    int decs = NumericUtils.countDecimals(historyRequirement.getNumValue().floatValue());
                                    int requiredDecs = value.getTypeNumFracLen();
                                    double num = historyRequirement.getNumValue();
                                    num = decs <= requiredDecs ? num : NumericUtils.roundTo(num, requiredDecs);
                                    if (value.getDecimalValue() != num && (num <= valueMax) && (num >= valueMin))
                                    {
                                        value.setCurrentValue(num);
                                    }
                                }
                                else
                                {
                                    // Whole-number requirements take the order value truncated by
                                    // longValue, so 3.7 becomes 3 before the range check.
                                    long num = historyRequirement.getNumValue().longValue();
                                    double numDouble = num;
                                    if (value.getNumberValue() != num && (numDouble <= valueMax) && (numDouble >= valueMin))
                                    {
                                        value.setCurrentValue(num);
                                    }
                                }
                            }
                            break;
                        }
                        case NUM_LIST:
                        {
                            if (historyRequirement.getNumValue() != null)
                            {
                                double orderValue = historyRequirement.getNumValue() != null ? historyRequirement.getNumValue() : 0;
                                List<Double> serverValue = value.getTypeNumListValues();

                                if (serverValue != null && !serverValue.isEmpty())
                                {
                                    for (Double valueItem : serverValue)
                                    {
                                        // The order value is accepted only when it exactly equals
                                        // one of the server's listed values, compared as unboxed
                                        // doubles; otherwise the current choice stays.
                                        if ((valueItem != null) && valueItem == orderValue)
                                        {
                                            value.setCurrentValue(orderValue);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case BOOL:
                        {
                            if (historyRequirement.getBoolValue() != null)
                            {
                                value.setCurrentValue(historyRequirement.getBoolValue());
                            }
                            break;
                        }
                    }
                    // The copy is added even when no case changed its value.
                    newRequirements.add(item);
                }
            }
        }

        // Appends each original that newRequirements.contains does not find, so unmatched
        // requirements keep their relative order after the matched copies. Whether a copy counts
        // as its original depends on Requirement.equals.
        for (Requirement item : requirements)
        {
            if (!newRequirements.contains(item))
            {
                newRequirements.add(item);
            }
        }

        requirements = newRequirements;
        return requirements;
    }

    /**
     * Returns null for a null item or an id of 0; otherwise it returns whatever
     * ClientManager.findClientById gives for that id.
     */
    public ClientInfo findCrewGroup(OrdersHistoryItem orderStateHistory)
    {
        ClientInfo ordersGroup = null;

        if (orderStateHistory != null)
        {
            // Details must be non-null for any non-null item. The order's client id is kept under
            // rating (see applyOrderDetails); 0 means no client.
            int crewGroupId = orderStateHistory.getHistoryItemDetails().getRating();
            if (crewGroupId != 0)
            {
                ClientManager clientManager = ClientManager.getInstance();
                ordersGroup = clientManager.findClientById(crewGroupId);
            }
        }
        return ordersGroup;
    }

    /**
     * Casts the entry stored under key in CrewTypeManager.getNames() to String.
     */
    public String getDictionaryValue(int key)
    {
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        return (String) crewTypeManager.getNames().get(key);
    }

    /**
     * Empties the draft's address list and refills it from the history item. With initialOrder the
     * route keeps its direction: departure, then stops in order, then the arrival as destination.
     * Otherwise the route is reversed: the old arrival becomes the departure, the stops are
     * reversed and the old departure becomes the destination with its entrance removed. Addresses
     * without a title are skipped, and those without coordinates are taken only when the matching
     * route flag allows it. The item's stop list must be non-null, since it is dereferenced
     * without a check.
     */
    public void restoreAddresses(OrdersHistoryItem orderState, boolean initialOrder)
    {
        if (orderState == null) return;

        OrderManager orderManager = OrderManager.getInstance();
        OrderDraft orderDraft = orderManager.getOrderDraft();
        List<AddressBeforeCreating> orderAddresses = orderDraft.getAddresses();
        if (orderAddresses != null)
        {
            // The draft's own list is cleared in place, so the stops added below land in the
            // draft.
            orderAddresses.clear();
        }
        else
        {
            orderAddresses = new ArrayList<>();
        }
        AddressAfterCreating addressDestination;

        if (initialOrder)
        {
            // Clears the selected address before the departure is reassigned.
            OrderManager.getInstance().setSelectedAddress(null);

            AddressAfterCreating addressStart = orderState.getDepartureAddress();
            if (addressStart != null && !TextUtils.isEmpty(addressStart.getTitle()))
            {
                // Reduces to "any departure allowed, or the address has coordinates".
                if (isRouteAllowed() || (!isRouteAllowed() && addressStart.hasCoordinates()))
                {
                    AddressBeforeCreating reverseStop = new AddressBeforeCreating(addressStart);
                    orderManager.setAddressFor(reverseStop);
                    // setCallback is called on ru.zenrenix.taxophone.orders.OrderManager, a
                    // different class from the imported order.OrderManager used elsewhere here.
                    ru.zenrenix.taxophone.orders.OrderManager.getInstance().setCallback(AddressSelectionType.DEPARTURE);
                }
            }

            List<AddressAfterCreating> stops = orderState.getStopsAddress();
            if (OrderManager.getInstance().isStopsEnabled() && !stops.isEmpty())
            {
                for (AddressAfterCreating item : stops)
                {
                    if (item != null && !TextUtils.isEmpty(item.getTitle()))
                    {
                        if (isRouteReversed() || (!isRouteReversed() && item.hasCoordinates()))
                        {
                            AddressBeforeCreating stop = new AddressBeforeCreating(item);
                            orderAddresses.add(stop);
                        }
                    }
                }
            }

            addressDestination = orderState.getArrivalAddress();
            if (OrderManager.getInstance().isDestinationEnabled() && addressDestination != null && !TextUtils.isEmpty(addressDestination.getTitle()))
            {
                if (isRouteReversed() || (!isRouteReversed() && addressDestination.hasCoordinates()))
                {
                    // removeNote acts on the history item's own address object before that object
                    // is copied.
                    addressDestination.removeNote();
                    AddressBeforeCreating destination = new AddressBeforeCreating(addressDestination);

                    // The branch follows whether the history has stops, not how many were added
                    // above. With no stops the destination fills the draft's destination field;
                    // otherwise it is appended as the last list entry.
                    if (stops.isEmpty())
                    {
                        orderDraft.setDestinationAddress(destination);
                    }
                    else
                    {
                        orderAddresses.add(destination);
                    }
                }
            }
        }
        else
        {
            OrderManager.getInstance().setSelectedAddress(null);

            addressDestination = orderState.getArrivalAddress();
            if (addressDestination != null && !TextUtils.isEmpty(addressDestination.getTitle()))
            {
                if (isRouteAllowed() || (!isRouteAllowed() && addressDestination.hasCoordinates()))
                {
                    addressDestination.removeNote();
                    AddressBeforeCreating reverseStop = new AddressBeforeCreating(addressDestination);
                    orderManager.setAddressFor(reverseStop);
                    ru.zenrenix.taxophone.orders.OrderManager.getInstance().setCallback(AddressSelectionType.DEPARTURE);
                }
            }

            // Copied so that Collections.reverse does not reorder the history item's own stop
            // list.
            List<AddressAfterCreating> stops = new ArrayList<>(orderState.getStopsAddress());
            if (OrderManager.getInstance().isStopsEnabled() && !stops.isEmpty())
            {
                Collections.reverse(stops);
                for (AddressAfterCreating item : stops)
                {
                    if (item != null && !TextUtils.isEmpty(item.getTitle()))
                    {
                        if (isRouteReversed() || (!isRouteReversed() && item.hasCoordinates()))
                        {
                            AddressBeforeCreating stop = new AddressBeforeCreating(item);
                            orderAddresses.add(stop);
                        }
                    }
                }
            }

            addressDestination = orderState.getDepartureAddress();
            if (OrderManager.getInstance().isDestinationEnabled() && addressDestination != null && !TextUtils.isEmpty(addressDestination.getTitle()))
            {
                // In the reversed route the old departure becomes the destination only if it has
                // coordinates, whatever the route flags say.
                if (addressDestination.hasCoordinates())
                {
                    if (isRouteReversed() || (!isRouteReversed() && addressDestination.hasCoordinates()))
                    {
                        AddressBeforeCreating destination = new AddressBeforeCreating(addressDestination);
                        destination.setEntrance(null);

                        if (stops.isEmpty())
                        {
                            orderDraft.setDestinationAddress(destination);
                        }
                        else
                        {
                            orderAddresses.add(destination);
                        }
                    }
                }
            }
        }
    }

    public void restorePaymentOptions(OrdersHistoryItem orderStateHistory)
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        // With a pre-authorised bonus and payment allowed, the card-save option is switched on.
        if (orderStateHistory.getPaymentOptions() != null)
        {
            // orderStateHistory must be non-null here. Any positive pre-authorised bonus, together
            // with payment being allowed, switches the bonus flag on; it is never switched off
            // here, so an earlier setting stays.
            boolean isPreAuthBonus = orderStateHistory.getPaymentOptions().getPreAuthBonus() > 0D;
            boolean isPaymentAllowed = paymentManager.isPaymentAllowed();

            if (isPreAuthBonus && isPaymentAllowed)
            {
                paymentOptions.setBonusApplied(true);
            }
        }
    }

    /**
     * Leaves the current client selected when findCrewGroup finds none.
     */
    public void restoreCrewGroup(OrdersHistoryItem orderStateHistory)
    {
        // Восстанавливаем группу.
        ClientInfo ordersGroup = findCrewGroup(orderStateHistory);
        if (ordersGroup != null)
        {
            ClientManager clientManager = ClientManager.getInstance();
            clientManager.selectClient(ordersGroup);
        }
    }

    /**
     * Always selects a type: the matched one, the first loaded one, or a new DefaultCrewType when
     * none are loaded.
     */
    public void restoreCrewType(OrdersHistoryItem orderStateHistory)
    {
        // Восстанавливаем тип автомобиля.
        CrewType crewType = findCrewType(orderStateHistory);
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        crewTypeManager.selectCrewType(crewType);
    }

    /**
     * Each case either returns, keeping the current selection, or breaks to the final selectCash.
     * The payment type must be non-null, since a switch on a null String throws
     * NullPointerException. Unknown types keep the current selection.
     */
    public void restorePaymentMethod(OrdersHistoryItem orderStateHistory)
    {
        if (orderStateHistory == null) return;
        if (orderStateHistory.getPaymentOptions() == null) return;

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        boolean isEntityCard = PaymentManager.getInstance().isEntityCardPayment();
        String payment = orderStateHistory.getPaymentOptions().getPaymentType();

        ClientManager clientManager = ClientManager.getInstance();
        ClientInfo clientInfo = clientManager.getCurrentClient();

        switch (payment)
        {
            case "cash":
            {
                if (isEntityCard) return;
                break;
            }
            case "cashless_n_cash":
            case "cashless":
            {
                // For a client with a minimum balance, cashless needs a positive cashless balance;
                // otherwise any current client is enough. Without a client it falls back to cash.
                boolean isMinBalance = clientInfo != null && clientInfo.isUseMinBalance();

                boolean canCashless = isMinBalance ? (paymentManager.getCashlessBalance() > 0D) : clientInfo != null;

                if (canCashless)
                {
                    paymentOptions.selectCashless();
                    return;
                }
                break;
            }
            case "card":
            {
                // Google Pay is restored only when payment is supported and test mode is on;
                // otherwise cash is chosen.
                if (orderStateHistory.isGooglePayUsed())
                {
                    if (paymentManager.isPaymentSupported() && paymentManager.isTestMode())
                    {
                        paymentOptions.selectGPay();
                        return;
                    }
                }
                else if (orderStateHistory.isApplePayUsed())
                {
                    // Apple Pay не восстанавливается, выбирается оплата наличными.
                }
                else if (isEntityCard)
                {
                    return;
                }
                else
                {
                    // Looks up the saved card by id and falls back to the first saved card; with
                    // saved cards [A, B] and an id that matches neither, A is selected. With no
                    // saved cards it falls back to cash. The card list and each card's id must be
                    // non-null.
                    String id = orderStateHistory.getPaymentOptions().getCardId();
                    SavedCard cardInfo = null;

                    List<SavedCard> cards = PaymentManager.getInstance().getPaymentResults();

                    for (SavedCard savedCard : cards)
                    {
                        if (savedCard.getId().equals(id))
                        {
                            cardInfo = savedCard;
                            break;
                        }
                    }

                    if (cardInfo == null && !cards.isEmpty())
                    {
                        cardInfo = cards.get(0);
                    }

                    if (cardInfo != null)
                    {
                        paymentOptions.selectCard(cardInfo.getId());
                        return;
                    }
                }
                break;
            }
            default:
                return;
        }

        paymentOptions.selectCash();
    }

    /**
     * orderStateHistory must be non-null. Requirements are read and saved for the crew type
     * findCrewType picks, which is the same type restoreCrewType selects. Nothing is saved when
     * either list is null or empty.
     */
    public void restoreRequirements(OrdersHistoryItem orderStateHistory)
    {
        List<RequirementState> historyRequirements = orderStateHistory.getRequirements();

        RequirementRepository repository = RequirementRepository.getInstance();

        CrewType crewType = findCrewType(orderStateHistory);
        List<Requirement> currentRequirements = repository.getRequirements(crewType);

        if (currentRequirements == null || currentRequirements.isEmpty()) return;
        if (historyRequirements == null || historyRequirements.isEmpty()) return;

        // Объединяем текущие требования с требованиями из заказа.
        List<Requirement> finalRequirements = mergeRequirements(currentRequirements, historyRequirements);
        if (finalRequirements == null) return;

        // Сохраняем итоговый список требований.
        repository.saveRequirements(crewType, finalRequirements);
    }

}
