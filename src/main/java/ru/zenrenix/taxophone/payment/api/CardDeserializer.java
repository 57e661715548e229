/*
 * Converts one card entry of a JSON:API-style response, an id plus an attributes object, into a
 * SavedCard; CardRepository registers it with Gson both for card lists and for single cards.
 */
package ru.zenrenix.taxophone.payment.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;

class CardDeserializer implements JsonDeserializer<SavedCard> {
    @Override
    public SavedCard deserialize(JsonElement jsonElement, Type type,
                                 JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = jsonElement.getAsJsonObject();
        SavedCard savedCard = new SavedCard();
        // A missing key makes get return null and the following getAs call throw
        // NullPointerException, while a non-object attributes value throws IllegalStateException;
        // the callers in CardRepository catch both and log them.
        savedCard.setId(object.get("id").getAsString());
        JsonObject attributes = object.get("attributes").getAsJsonObject();
        // Each masking 'X' becomes '*', so "4276XXXXXXXX1234" is stored as "4276********1234".
        savedCard.setNumber(attributes.get("number").getAsString().replace('X', '*'));
        savedCard.setBrand(attributes.get("brand").getAsString());
        // The "authorized" flag fills the primary property, and the "payment_system" string fills
        // the expiry property.
        savedCard.setPrimary(attributes.get("authorized").getAsBoolean());
        savedCard.setExpiry(attributes.get("payment_system").getAsString());
        return savedCard;
    }
}
