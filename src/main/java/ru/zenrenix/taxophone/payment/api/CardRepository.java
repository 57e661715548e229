/*
 * Static calls to the payment API for binding cards: starting an authorization, confirming it with
 * a code, listing saved cards and polling until the list grows. Request values come from app-wide
 * singletons (build flavor, selected group, auth phone) or from JSON:API-style bodies built here,
 * and each response is read through its "data" member. Shape errors (JsonParseException,
 * IllegalStateException, NullPointerException) are logged and turned into IOException. loadCards
 * also records in PaymentManager whether the cards loaded. createAuthorization returns either an
 * authorization that authorizeCard then finishes, or a card that is already saved.
 */
package ru.zenrenix.taxophone.payment.api;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentApi;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentModel;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

public class CardRepository {

    /**
     * Sends the authorization id and build flavor to the API's deleteCard endpoint and reports
     * only whether the HTTP call succeeded; a null response counts as failure.
     */
    public static boolean confirmAuthorization(String authorizationId) {
        String taximeterApp = AppDataSynchronizer.getInstance().getBuildFlavor();

        Response<JsonObject> response = PaymentApi.getInstance().deleteCard(taximeterApp, authorizationId);
        return response != null && response.isSuccessful();
    }

    /**
     * Finishes an authorization by sending the confirm code and parses the card from the
     * response's data object; a non-success response, an empty body or an unexpected shape all end
     * in IOException.
     */
    public static SavedCard authorizeCard(CardForGate card, String code) throws IOException {
        String authorizationId = card.getAuthorizationId();
        JsonObject confirmBody = buildConfirmBody(card, code);

        Response<JsonObject> response = PaymentApi.getInstance().finishAuthorizeCard(authorizationId, confirmBody);
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                if (body == null) {
                    // IOException is not among the caught types, so it leaves the method here
                    // without being logged.
                    throw new IOException();
                }
                JsonObject data = body.get("data").getAsJsonObject();
                return parseCard(data);
            } catch (JsonParseException | IllegalStateException | NullPointerException e) {
                Logger.getInstance().logException(e);
            }
        }
        // Reached after a non-success or null response, or after a logged shape error.
        throw new IOException();
    }

    /**
     * isRequired decides how a failure ends: when false it throws IOException, when true it
     * returns an empty list. The cards-loaded flag is set to true on success and to false on
     * failure, except that an empty body with isRequired true counts as a successful load.
     */
    public static List<SavedCard> loadCards(boolean isRequired) throws IOException {
        String taximeterApp = AppDataSynchronizer.getInstance().getBuildFlavor();
        String groupName = VtmGroupManager.getInstance().getCheckedGroupName();
        String authPhone = AuthRepository.getInstance().getPhone();
        // Only digits are sent, so "+7 (900) 000-00-00" becomes "79000000000"; the unstripped
        // phone is still used later as the card holder.
        String phone = authPhone.replaceAll("[^0-9]", "");

        Response<JsonObject> response = PaymentApi.getInstance().getCards(taximeterApp, groupName, phone);
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                if (body == null) {
                    // An empty body is treated as zero cards when isRequired is true; otherwise it
                    // marks the cards as not loaded and throws.
                    if (!isRequired) {
                        PaymentManager.getInstance().setCardsLoaded(false);
                        throw new IOException("card load error");
                    }
                    PaymentManager.getInstance().setCardsLoaded(true);
                    return new ArrayList<>();
                }
                JsonArray data = body.get("data").getAsJsonArray();
                // An empty data array is a successful load of no cards.
                if (data.size() == 0) {
                    PaymentManager.getInstance().setCardsLoaded(true);
                    return new ArrayList<>();
                }
                // The Gson instance is built per call with CardDeserializer, so every array
                // element goes through it.
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(SavedCard.class, new CardDeserializer())
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                // TypeToken keeps the generic ArrayList<SavedCard> type available to Gson at
                // runtime.
                Type dataType = new TypeToken<ArrayList<SavedCard>>() {}.getType();
                List<SavedCard> cards = gson.fromJson(data, dataType);

                PaymentManager.getInstance().setCardsLoaded(true);

                return applyAccountId(cards, authPhone);
            } catch (JsonParseException | IllegalStateException | NullPointerException e) {
                Logger.getInstance().logException(e);
            }
        }
        // Reached on a non-success or null response and after a logged shape error.
        PaymentManager.getInstance().setCardsLoaded(false);
        if (!isRequired) {
            throw new IOException("card load error");
        }
        return new ArrayList<>();
    }

    // Reloads the card list every 10 seconds until more than previousCount cards exist or the timeout is used up.
    public static Pair<List<SavedCard>, Boolean> waitForCards(final int previousCount, final long timeout) throws IOException {
        Boolean isCardAdded = Boolean.FALSE;
        List<SavedCard> newCards = loadCards(false);
        if (timeout <= 0L) {
            return Pair.create(newCards, isCardAdded);
        } else if (newCards.size() > previousCount) {
            isCardAdded = true;
            return Pair.create(newCards, isCardAdded);
        } else {
            long TIMEOUT_QUANTUM = 10000L;
            try {
                Thread.sleep(TIMEOUT_QUANTUM);
            } catch (InterruptedException ex) {
                return Pair.create(null, isCardAdded);
            }
            return waitForCards(previousCount, timeout - TIMEOUT_QUANTUM);
        }
    }

    /**
     * Builds {"data":{"type":"authorizations","id":<authorization
     * id>,"attributes":{"confirm_code":<code>}}}.
     */
    private static JsonObject buildConfirmBody(CardForGate card, String code) {
        JsonObject root = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        attributes.addProperty("confirm_code", code);

        data.addProperty("type", "authorizations");
        data.addProperty("id", card.getAuthorizationId());
        data.add("attributes", attributes);

        root.add("data", data);
        return root;
    }

    /**
     * The card's fields, minus any that are final, transient or static, are serialized by
     * reflection and re-parsed into a JsonElement that becomes the attributes of a "cards" data
     * object.
     */
    private static JsonObject buildCardBody(CardForGate card) throws IOException {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();
        JsonElement attributes;
        try {
            attributes = new JsonParser().parse(gson.toJson(card));
        } catch (JsonParseException ex) {
            Logger.getInstance().logException(ex);
            throw new IOException();
        }
        JsonObject root = new JsonObject();
        JsonObject data = new JsonObject();

        data.addProperty("type", "cards");
        data.add("attributes", attributes);

        root.add("data", data);
        return root;
    }

    /**
     * Parses a single card data object through CardDeserializer.
     */
    private static SavedCard parseCard(JsonObject data) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(SavedCard.class, new CardDeserializer())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();
        return gson.fromJson(data, SavedCard.class);
    }

    /**
     * Copies the id and the confirmation type into the card; authorization_path is read and stored
     * only when the confirmation is "web_form". A missing key throws NullPointerException, which
     * the caller also catches.
     */
    private static CardForGate applyAuthorization(JsonObject data, CardForGate card)
            throws JsonParseException, IllegalStateException {
        String authorizationId = data.get("id").getAsString();
        card.setAuthorizationId(authorizationId);

        JsonObject attributes = data.get("attributes").getAsJsonObject();
        String confirmation = attributes.get("confirmation").getAsString();
        card.setAuthorizationType(confirmation);
        if (confirmation.equals("web_form")) {
            String authorizationPath = attributes.get("authorization_path").getAsString();
            card.setAuthorizationPath(authorizationPath);
        }
        return card;
    }

    /**
     * Sets the holder on each card and returns the same list it was given.
     */
    private static List<SavedCard> applyAccountId(List<SavedCard> cards, String phone) {
        for (SavedCard card : cards) {
            card.setHolder(phone);
        }
        return cards;
    }

    /**
     * Starts binding the card. A response data type of "authorizations" returns the same
     * CardForGate with its authorization fields filled in; any other type is parsed as a
     * SavedCard.
     */
    public static PaymentModel createAuthorization(CardForGate card) throws IOException {
        JsonObject cardBody = buildCardBody(card);

        Response<JsonObject> response = PaymentApi.getInstance().startAuthorizeCard(cardBody);
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                if (body == null) {
                    throw new IOException();
                }
                JsonObject data = body.get("data").getAsJsonObject();
                String dataType = data.get("type").getAsString();
                if (dataType.equals("authorizations")) {
                    return applyAuthorization(data, card);
                } else {
                    return parseCard(data);
                }
            } catch (JsonParseException | IllegalStateException | NullPointerException e) {
                Logger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

}
