/*
 * Builds the vehicle-search request for an order bundle from shared singletons and keeps the
 * cached map of bundles to their crew orders in step with fresh server data. buildCarsRequest
 * gathers the selected work type from SpecialTransportManager, the draft from OrderManager, the
 * local time zone and the current client. It then serializes a CarsForOrderBundleRequest into a
 * JsonObject. syncBundles and updateCrews take the bundle-to-orders map and return it updated;
 * updateCrews also reads the manager's current items. The remaining methods are lookups and
 * comparisons over the same models.
 */
package ru.zenrenix.taxophone.special_transport.json;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleRequest;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewSlot;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.RequestedGroup;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.utils.DateUtils;

public class OrderBundleUtils
{
    /**
     * Every missing input throws the same IllegalStateException message before the request is
     * built.
     */
    static JsonObject buildCarsRequest() throws IllegalStateException
    {
        final WorkType selectedBundle = SpecialTransportManager.getInstance().getSelectedBundle();
        if (selectedBundle == null)
            throw new IllegalStateException("required parameter not exists");

        final OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        if (draft == null)
            throw new IllegalStateException("required parameter not exists");

        final Date draftTime = draft.getTime();
        if (draftTime == null)
            throw new IllegalStateException("required parameter not exists");

        final List<AddressBeforeCreating> draftAddresses = draft.getAddresses();
        if (draftAddresses == null || draftAddresses.isEmpty())
            throw new IllegalStateException("required parameter not exists");

        final TimeZoneInfo timezone = PreOrderTime.getInstance().createLocalTimeZone();
        if (timezone == null)
            throw new IllegalStateException("required parameter not exists");

        final ClientInfo clientInfo = ClientManager.getInstance().getCurrentClient();
        // The client id is optional; with no current client it stays null, and Gson's default
        // settings omit null members from the JSON.
        final Integer clientId = clientInfo != null ? Integer.valueOf(clientInfo.getClientId()) : null;

        // Duration takes the work type's own value unless it is 0, in which case the default is
        // used: duration 0 with default 120 sends 120. Time ranges and requirements come from the
        // helpers below and may be null.
        final CarsForOrderBundleRequest request = new CarsForOrderBundleRequest(
                selectedBundle.getId(),
                DateUtils.formatIsoWithOffset(draftTime, timezone),
                selectedBundle.getDuration() != 0 ? selectedBundle.getDuration() : selectedBundle.getDefaultDuration(),
                toAddresses(draftAddresses),
                buildCarTimeRanges(),
                clientId,
                getRequirements()
        );

        // The request is serialized to a string and parsed back into the JsonObject that the API
        // client takes. A parse failure is logged and ends in IllegalStateException.
        final Gson gson = new Gson();
        final String requestJson = gson.toJson(request);

        try
        {
            final JsonParser parser = new JsonParser();
            return (JsonObject) parser.parse(requestJson);
        }
        catch (JsonParseException e)
        {
            Logger.getInstance().logException(e);
        }
        throw new IllegalStateException("required parameter not exists");
    }

    /**
     * Ids of 0 or below return null at once; otherwise a linear scan of CrewTypeManager's types
     * returns the first one with a matching id, or null.
     */
    public static CrewType findCrewType(final int couldBeTypeId)
    {
        if (couldBeTypeId <= 0)
            return null;
        final List<CrewType> allVehicleTypes = CrewTypeManager.getInstance().getTypes(false);
        if (allVehicleTypes == null)
            return null;
        for (final CrewType type : allVehicleTypes)
        {
            if (type == null)
                continue;
            if (type.getId() == couldBeTypeId)
                return type;
        }
        return null;
    }

    /**
     * Returns the requirement list of the currently selected work type, or null when none is
     * selected.
     */
    private static List<Requirement> getRequirements()
    {
        final WorkType selectedBundle = SpecialTransportManager.getInstance().getSelectedBundle();
        return selectedBundle != null ? selectedBundle.getRequirements() : null;
    }

    /**
     * Returns null when there is no current order or the manager is not busy, so the request then
     * carries no time ranges. An empty slot list gives an empty list instead.
     */
    private static List<RequestedGroup> buildCarTimeRanges()
    {
        final List<RequestedGroup> groups = new ArrayList<>();
        final SpecialTransportManager manager = SpecialTransportManager.getInstance();
        final CarsForOrderBundleResult order = manager.getCurrentOrder();
        if (order == null || !manager.isBusy())
            return null;

        final List<CrewSlot> crewSlots = order.getGroups();
        if (crewSlots.isEmpty())
            return new ArrayList<>();

        final TimeZoneInfo timezone = PreOrderTime.getInstance().createLocalTimeZone();
        if (timezone == null)
            throw new IllegalStateException("required parameter not exists");

        // Slots without a crew type are dropped, and a missing start or end date is sent as null.
        // Each kept slot becomes one RequestedGroup holding the crew type id and ISO times with
        // the local offset.
        for (final CrewSlot slot : crewSlots)
        {
            if (slot == null || slot.crewType == null)
                continue;
            String startTime = null;
            if (slot.startDate != null)
                startTime = DateUtils.formatIsoWithOffset(slot.startDate, timezone);
            String endTime = null;
            if (slot.endDate != null)
                endTime = DateUtils.formatIsoWithOffset(slot.endDate, timezone);
            groups.add(new RequestedGroup(slot.crewType.getId(), startTime, endTime));
        }
        return groups;
    }

    /**
     * Returns false when any argument is null. Otherwise it reports a change when the stored
     * duration is non-zero and differs from the work type's effective duration. It also reports a
     * change when the stored start time differs from the draft time at minute precision.
     */
    public static boolean isOrderChanged(CarsForOrderBundleResult srcOrder, OrderDraft currentDraft, WorkType currentWorkType)
    {
        if (srcOrder == null || currentDraft == null || currentWorkType == null)
            return false;

        final Calendar draftCalendar = Calendar.getInstance();
        draftCalendar.setTime(currentDraft.getTime());
        // Seconds and milliseconds are cleared on both sides, so a draft at 10:30:45 still matches
        // a stored 10:30:00.
        draftCalendar.set(Calendar.SECOND, 0);
        draftCalendar.set(Calendar.MILLISECOND, 0);

        final int draftDuration = currentWorkType.getDuration() != 0 ? currentWorkType.getDuration() : currentWorkType.getDefaultDuration();
        final Calendar resultCalendar = srcOrder.getStartTime() != null ? DateUtils.parseIsoCalendar(srcOrder.getStartTime()) : null;
        if (resultCalendar != null)
        {
            resultCalendar.set(Calendar.SECOND, 0);
            resultCalendar.set(Calendar.MILLISECOND, 0);
        }

        // A stored duration of 0 never counts as a change. Stored 0 with an effective 60 is
        // unchanged, while stored 90 with a work type of 0 and default 60 is changed.
        // Calendar.equals also compares calendar settings such as the time zone, not only the
        // instant.
        return (srcOrder.getDuration() != 0 && draftDuration != srcOrder.getDuration()) ||
                (resultCalendar != null && !resultCalendar.equals(draftCalendar));
    }

    /**
     * Walks every requirement of every work type and restores the default value only where the
     * value reports a change; null entries at either level are skipped.
     */
    public static void resetRequirementValues(List<WorkType> workTypes)
    {
        if (workTypes == null || workTypes.isEmpty())
            return;

        for (WorkType item : workTypes)
        {
            if (item == null)
                continue;

            List<Requirement> requirements = item.getRequirements();
            if (requirements == null || requirements.isEmpty())
                continue;

            for (Requirement requirement : requirements)
            {
                if (requirement == null)
                    continue;

                final Requirement.Value value = requirement.getValue();
                if (value == null || !value.isValueChanged())
                    continue;

                value.setCurrentValue(value.getDefaultValue());
            }
        }
    }

    /**
     * Scans the map's keys for a matching bundle id. A null map or an id of 0 or below gives null
     * without scanning.
     */
    public static OrderBundle findBundleById(long id, Map<OrderBundle, List<SpecialTransportOrder>> orderBundleListMap)
    {
        if (orderBundleListMap == null || id <= 0)
            return null;
        Set<OrderBundle> bundles = orderBundleListMap.keySet();
        if (bundles.isEmpty())
            return null;
        for (OrderBundle bundle : bundles)
        {
            if (bundle != null && bundle.getBundleId() == id)
                return bundle;
        }
        return null;
    }

    /**
     * Wraps each draft address in an AddressAfterCreating; buildCarsRequest has already checked
     * that the list is non-empty.
     */
    private static List<AddressAfterCreating> toAddresses(final List<AddressBeforeCreating> before)
    {
        List<AddressAfterCreating> after = new ArrayList<>();
        for (final AddressBeforeCreating item : before)
            after.add(new AddressAfterCreating(item));
        return after;
    }

    /**
     * Finds the bundle with expectBundleId and replaces its crew orders with the new list,
     * carrying over local crew data that the new list lacks. With an empty map or no matching
     * bundle, the map is returned unchanged and the new list is not stored.
     */
    public static ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> updateCrews(List<SpecialTransportOrder> newCrewGroupList, ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> orderBundleListMap, long expectBundleId)
    {
        if (orderBundleListMap == null || orderBundleListMap.isEmpty())
            return orderBundleListMap;

        Set<OrderBundle> stored = orderBundleListMap.keySet();
        OrderBundle selectedBundle = null;
        for (OrderBundle bundle : stored)
        {
            if (bundle.getBundleId() == expectBundleId)
            {
                selectedBundle = bundle;
                break;
            }
        }

        if (selectedBundle == null)
            return orderBundleListMap;

        if (newCrewGroupList != null && !newCrewGroupList.isEmpty())
        {
            List<SpecialTransportOrder> currentCrewGroups = SpecialTransportManager.getInstance().getCurrentItems();

            final int currentItemsLen = currentCrewGroups.size();

            // Items are paired by position against the manager's current items, not by search. A
            // pair is merged only when both items sit at the same index and share an order id.
            for (int currentIdx = 0; currentIdx < currentItemsLen; ++currentIdx)
            {
                try
                {
                    SpecialTransportOrder currentItem = currentCrewGroups.get(currentIdx);
                    SpecialTransportOrder nextItem = newCrewGroupList.get(currentIdx);

                    if (currentItem == null || nextItem == null)
                        continue;

                    if (currentItem.getOrderId() != nextItem.getOrderId())
                        continue;

                    final Crew currentCrew = currentItem.getCrewInfo();
                    Crew nextCrew = nextItem.getCrewInfo();
                    if (currentCrew == null || nextCrew == null)
                        continue;

                    // The same car keeps the locally known address, and the same driver keeps the
                    // session key. Both values are copied into the new crew objects, which are the
                    // ones that get stored.
                    if (currentCrew.getCarId() == nextCrew.getCarId())
                        nextCrew.setAddress(currentCrew.getAddress());

                    if (currentCrew.getDriverId() == nextCrew.getDriverId())
                        nextCrew.setSessionKey(currentCrew.getSessionKey());
                }
                catch (IndexOutOfBoundsException | NullPointerException e)
                {
                    // positions missing in the new list or incomplete crew data are skipped
                }
            }
        }
        // Stores the new list even when it is empty, replacing the old crews; a null list is stored as an empty list.
        orderBundleListMap.put(selectedBundle, newCrewGroupList != null ? newCrewGroupList : new ArrayList<SpecialTransportOrder>());
        return orderBundleListMap;
    }

    /**
     * A null or empty list clears the given map in place and returns it. Otherwise a copy of the
     * map is returned, so callers must use the return value.
     */
    public static ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> syncBundles(List<OrderBundle> orderBundleList, ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> orderBundleListMap)
    {
        if (orderBundleList == null || orderBundleList.isEmpty())
        {
            orderBundleListMap.clear();
            return orderBundleListMap;
        }

        // The copy holds the same OrderBundle key objects as the original, so the field updates
        // below show through both maps.
        ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> out = new ConcurrentHashMap<>(orderBundleListMap);

        for (OrderBundle orderBundle : orderBundleList)
        {
            // New bundles start with an empty crew list; existing ones keep theirs.
            if (orderBundle != null && out.get(orderBundle) == null)
                out.put(orderBundle, new ArrayList<>());
        }

        // Drops bundles that are no longer in the server list; ConcurrentHashMap's weakly
        // consistent iterator allows removal during iteration.
        for (OrderBundle orderBundle : out.keySet())
            if (orderBundle != null && !orderBundleList.contains(orderBundle))
                out.remove(orderBundle);

        // Iterates a snapshot of the original keys and copies server fields onto each matching
        // stored bundle, which keeps the key object and its crew list.
        for (OrderBundle oldOne : new ArrayList<>(orderBundleListMap.keySet()))
        {
            for (OrderBundle newOne : orderBundleList)
            {
                if (oldOne == null || !oldOne.equals(newOne))
                    continue;

                oldOne.setState(newOne.getState());
                oldOne.setDuration(newOne.getDuration());
                oldOne.setStartTime(newOne.getStartTime());
                oldOne.setAddresses(newOne.getAddresses());
                oldOne.setWorkTypeId(newOne.getWorkTypeId());
                oldOne.setRequirements(newOne.getRequirements());
                break;
            }
        }
        return out;
    }

    /**
     * With no map or no selected bundle, the given slot is returned as is, and a bundle with no
     * crew list gives null. Otherwise the entry in the bundle's list with the same order id is
     * returned in place of the slot. With no match, the given slot is returned.
     */
    public static SpecialTransportOrder findCrewInBundle(final Map<OrderBundle, List<SpecialTransportOrder>> orderBundleListMap, final OrderBundle selectedBundle, final SpecialTransportOrder selectedSlot)
    {
        if (orderBundleListMap == null || orderBundleListMap.isEmpty())
            return selectedSlot;
        if (selectedBundle == null)
            return selectedSlot;
        final List<SpecialTransportOrder> slots = orderBundleListMap.get(selectedBundle);
        if (slots == null || slots.isEmpty())
            return null;
        if (selectedSlot != null)
        {
            List<SpecialTransportOrder> groups = orderBundleListMap.get(selectedBundle);
            if (groups != null)
            {
                for (SpecialTransportOrder potentialSelection : groups)
                    if (potentialSelection.getOrderId() == selectedSlot.getOrderId())
                        return potentialSelection;
            }
        }
        return selectedSlot;
    }
}
