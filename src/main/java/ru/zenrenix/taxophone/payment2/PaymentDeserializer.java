/*
 * Turns a payment response shaped as {"data":{"id":...,"attributes":{...}},"meta":{...}} into a
 * CardPayment, one field at a time. Each JSON null becomes a Java null, and each attribute goes to
 * the setter named beside it. The meta object is read only when the status is "waiting_confirm".
 */
package ru.zenrenix.taxophone.payment2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;

class PaymentDeserializer implements JsonDeserializer<CardPayment> {

    @Override
    public CardPayment deserialize(JsonElement json,
                                   Type typeOfT,
                                   JsonDeserializationContext context) throws JsonParseException {

        CardPayment payment = new CardPayment();

        // The root must be a JSON object, or getAsJsonObject throws IllegalStateException, which
        // PaymentApi catches and logs.
        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject data = jsonObject.getAsJsonObject("data");

        // Every key read here must be present: JsonObject.get returns null for an absent key, and
        // calling isJsonNull on that null throws NullPointerException.
        JsonElement jsonId = data.get("id");
        payment.setId(jsonId.isJsonNull() ? null : jsonId.getAsString());

        JsonObject attributes = data.getAsJsonObject("attributes");

        JsonElement jsonAmount = attributes.get("amount");
        payment.setAmount(jsonAmount.isJsonNull() ? null : jsonAmount.getAsString());

        JsonElement jsonCardId = attributes.get("card_id");
        payment.setFinished(jsonCardId.isJsonNull() ? null : jsonCardId.getAsString());

        JsonElement jsonCommission = attributes.get("comission");
        payment.setCommission(jsonCommission.isJsonNull() ? null : jsonCommission.getAsString());

        JsonElement jsonCurrency = attributes.get("currency");
        payment.setCurrency(jsonCurrency.isJsonNull() ? null : jsonCurrency.getAsString());

        JsonElement jsonSystems = attributes.get("description");
        payment.setPaymentSystems(jsonSystems.isJsonNull() ? null : jsonSystems.getAsString());

        JsonElement jsonOrderId = attributes.get("order_id");
        payment.setOrderId(jsonOrderId.isJsonNull() ? null : jsonOrderId.getAsString());

        JsonElement jsonStatus = attributes.get("status");
        // The status is kept in a local variable because it also decides whether meta is read.
        String status = jsonStatus.isJsonNull() ? null : jsonStatus.getAsString();
        payment.setStatus(status);

        JsonElement jsonDescription = attributes.get("failed_reason");
        payment.setDescription(jsonDescription.isJsonNull() ? null : jsonDescription.getAsString());

        JsonElement jsonExpiry = attributes.get("created");
        payment.setExpiry(jsonExpiry.isJsonNull() ? null : jsonExpiry.getAsString());

        JsonElement jsonCreated = attributes.get("finished");
        payment.setCreated(jsonCreated.isJsonNull() ? null : jsonCreated.getAsString());

        // Only a "waiting_confirm" payment reads meta, whose confirmation and confirmation_path go
        // to setCardNumber and setCardBrand; for this status, meta and both keys must be present.
        if (status != null && status.equals("waiting_confirm")) {
            JsonObject meta = jsonObject.getAsJsonObject("meta");
            JsonElement jsonCardNumber = meta.get("confirmation");
            payment.setCardNumber(jsonCardNumber.isJsonNull() ? null : jsonCardNumber.getAsString());

            JsonElement jsonCardBrand = meta.get("confirmation_path");
            payment.setCardBrand(jsonCardBrand.isJsonNull() ? null : jsonCardBrand.getAsString());
        }

        return payment;
    }
}
