/*
 * Maps order-bundle details JSON into OrderDetails and resolves the bundle type id against the
 * work types held by SpecialTransportManager. Addresses and requirements go through
 * OrderBundleDeserializer.parseAddresses and RequirementsParser. A failure in any member is logged
 * and yields null instead of a partial object.
 */
package ru.zenrenix.taxophone.special_transport.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderDetails;

public class OrderBundleDetailsDeserializer implements JsonDeserializer<OrderDetails>
{
    /**
     * Scans the manager's cached work types one by one. It returns null when none are loaded or
     * none has this id, so details can carry a null work type.
     */
    private WorkType findOrderBundleType(final int couldBeTypeId)
    {
        final List<WorkType> bundleTypes = SpecialTransportManager.getInstance().getBundles();
        if (bundleTypes == null || bundleTypes.isEmpty())
            return null;
        for (final WorkType type : bundleTypes)
        {
            if (type != null && type.getId() == couldBeTypeId)
                return type;
        }
        return null;
    }

    @Override
    public OrderDetails deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        OrderDetails details = new OrderDetails();
        JsonObject bundleDetailsJsonObject = json.getAsJsonObject();
        if (bundleDetailsJsonObject == null)
        {
            return details;
        }
        try
        {
            // getAsLong on a non-numeric string throws NumberFormatException, which the catch
            // below also handles.
            details.setId(bundleDetailsJsonObject.get("id").getAsLong());
            details.setWorkType(findOrderBundleType(bundleDetailsJsonObject.get("order_bundle_type_id").getAsInt()));
            // Both times are required here: a JSON null makes getAsString throw
            // UnsupportedOperationException, which is caught below.
            details.setStartTimeIso(bundleDetailsJsonObject.get("start_time_iso8601").getAsString());
            details.setFinishTimeIso(bundleDetailsJsonObject.get("finish_time_iso8601").getAsString());
            details.setDuration(bundleDetailsJsonObject.get("duration").getAsInt());
            details.setNote(bundleDetailsJsonObject.get("comment").isJsonNull() ? null : bundleDetailsJsonObject.get("comment").getAsString());
            details.setItems(OrderBundleDeserializer.parseAddresses(bundleDetailsJsonObject.get("addresses")));

            JsonElement requirementsField = bundleDetailsJsonObject.get("requirements");
            details.setRequirements(RequirementsParser.parseRequirements(requirementsField));
        }
        catch (JsonParseException | NullPointerException | UnsupportedOperationException | NumberFormatException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
        return details;
    }
}
