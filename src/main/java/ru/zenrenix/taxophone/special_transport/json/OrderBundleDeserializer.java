/*
 * Maps order-bundle JSON from the server into OrderBundle models, with static helpers for the
 * addresses and state members that the details deserializer also uses. deserialize reads each
 * member in turn and hands addresses to parseAddresses, state to parseState and requirements to
 * RequirementsParser. A missing required member makes the whole bundle null after logging. The
 * helpers fail differently: parseAddresses logs and returns an empty list, while parseState
 * returns null for values it does not know.
 */
package ru.zenrenix.taxophone.special_transport.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

public class OrderBundleDeserializer implements JsonDeserializer<OrderBundle>
{
    // only the first entry of the addresses array is taken
    public static List<AddressAfterCreating> parseAddresses(JsonElement jsonAddressesField)
    {
        // The result is never null: an absent field, an empty array or a parse failure all give an
        // empty list. For an array of two address objects the list holds one entry, built from the
        // first object.
        List<AddressAfterCreating> result = new ArrayList<>();
        if (jsonAddressesField != null)
        {
            try
            {
                // getAsJsonArray throws IllegalStateException on a non-array, which the catch
                // below logs.
                JsonArray addressesFieldArray = jsonAddressesField.getAsJsonArray();
                if (addressesFieldArray != null && addressesFieldArray.size() > 0)
                {
                    JsonElement addressField = addressesFieldArray.get(0);
                    if (addressField != null)
                    {
                        JsonObject address = addressField.getAsJsonObject();
                        AddressAfterCreating addressAfterCreating = new AddressAfterCreating();
                        // Every member is read before the add, so a missing lat or lon throws
                        // NullPointerException into the catch and nothing is added.
                        addressAfterCreating.setAddress(address.get("address").getAsString());
                        addressAfterCreating.setLatitude(address.get("lat").getAsDouble());
                        addressAfterCreating.setLongitude(address.get("lon").getAsDouble());
                        result.add(addressAfterCreating);
                    }
                }
            }
            catch (JsonParseException | NullPointerException | IllegalStateException e)
            {
                Logger.getInstance().logException(e);
            }
        }
        return result;
    }

    /**
     * Matching is exact and case-sensitive: "confirmed" gives CONFIRMED, while "Confirmed",
     * "cancelled", an empty string or a JSON null give null.
     */
    public static OrderBundle.State parseState(JsonElement jsonStateField)
    {
        if (jsonStateField != null && !jsonStateField.isJsonNull())
        {
            // A non-primitive element throws here, uncaught, out of this method.
            String stateAsString = jsonStateField.getAsString();
            if (stateAsString != null && !stateAsString.isEmpty())
            {
                switch (stateAsString)
                {
                    case "new":         return OrderBundle.State.NEW;
                    case "confirmed":   return OrderBundle.State.CONFIRMED;
                    case "completed":   return OrderBundle.State.COMPLETED;
                }
            }
        }
        return null;
    }

    @Override
    public OrderBundle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        OrderBundle bundle = new OrderBundle();
        JsonObject bundleJsonObject = json.getAsJsonObject();
        if (bundleJsonObject == null)
        {
            return bundle;
        }
        try
        {
            // id, order_bundle_type_id, duration and comment must be present; a missing one makes
            // get return null, and the resulting NullPointerException is caught below.
            bundle.setBundleId(bundleJsonObject.get("id").getAsInt());
            bundle.setWorkTypeId(bundleJsonObject.get("order_bundle_type_id").getAsInt());
            // The start time is optional; when it is absent or JSON null, the bundle's start time
            // is left unset.
            if (bundleJsonObject.get("start_time_iso8601") != null && !bundleJsonObject.get("start_time_iso8601").isJsonNull())
                bundle.setStartTime(bundleJsonObject.get("start_time_iso8601").getAsString());
            bundle.setDuration(bundleJsonObject.get("duration").getAsInt());
            bundle.setAddresses(parseAddresses(bundleJsonObject.get("addresses")));
            // A JSON null comment is stored as null rather than passed to getAsString, which
            // throws on JsonNull.
            bundle.setUnusedString(bundleJsonObject.get("comment").isJsonNull() ? null : bundleJsonObject.get("comment").getAsString());
            bundle.setState(parseState(bundleJsonObject.get("state")));

            JsonElement requirementsField = bundleJsonObject.get("requirements");
            bundle.setRequirements(RequirementsParser.parseRequirements(requirementsField));
        }
        catch (JsonParseException | NullPointerException e)
        {
            Logger.getInstance().logException(e);
            // Returning null from a Gson deserializer yields a null value, so a list parsed with
            // this adapter can contain null entries.
            return null;
        }
        return bundle;
    }
}
