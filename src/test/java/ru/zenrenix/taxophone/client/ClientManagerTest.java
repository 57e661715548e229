/*
 * Builds three client accounts from a parsed server answer and puts them into the ClientManager
 * singleton's private clients field by reflection. It then sets an auth token and checks lookups,
 * account selection and the balances that PaymentManager reports for whichever account is
 * selected. Selecting an account changes what PaymentManager returns, so the assertions rely on
 * the order of the selectClient calls, on the token being set first and on it being cleared only
 * at the end.
 */
package ru.zenrenix.taxophone.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.payment.PaymentManager;

/** BalanceActivity's job: balances and limits of the client accounts from the getClientInfo answer. */
@RunWith(RobolectricTestRunner.class)
public class ClientManagerTest {

    @Test
    public void clientAccountsAreReadAndSelected() throws Exception {
        // Account 0 carries a bonus balance and a bonus cap, account 21 is cashless with a minimum
        // balance, and account 33 has no client_type, which the type assertion below relies on.
        JsonObject answer = new JsonParser().parse("{\"code\":0,\"data\":{\"clients\":["
                + "{\"id\":0,\"client_type\":\"individual\",\"balance\":0,\"bonus_balance\":120.5,\"can_use_bonus\":true,"
                + "\"use_max_bonus_sum\":true,\"max_bonus_sum\":300},"
                + "{\"id\":21,\"client_type\":\"entity\",\"name\":\"Acme\",\"balance\":1500,\"use_cashless\":true,"
                + "\"use_min_balance\":true,\"min_balance\":-200,\"taxophone_can_view_balance\":true},"
                + "{\"id\":33,\"name\":\"No type\",\"balance\":0}]}}").getAsJsonObject();
        // The same parser set-up as ClientFetcher.fetchClients.
        List<ClientInfo> clients = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
                .fromJson(answer.get("data").getAsJsonObject().get("clients"), new TypeToken<ArrayList<ClientInfo>>() { }.getType());
        // The parsed list replaces the manager's clients directly, so nothing is fetched; the name
        // must match ClientManager's private field or getDeclaredField throws
        // NoSuchFieldException.
        Field field = ClientManager.class.getDeclaredField("clients");
        field.setAccessible(true);
        field.set(ClientManager.getInstance(), clients);
        // The token is set before any selection; the closing assertions expect that with no token
        // no account is selectable.
        AuthPrefs.setAuthToken("token");
        ClientManager manager = ClientManager.getInstance();

        // Three parsed accounts make hasMultipleClients true.
        assertTrue(manager.hasMultipleClients());
        assertEquals(ClientInfo.ClientType.ENTITY, manager.findClientById(21).getClientType());
        // An account the answer gives no type counts as an individual's.
        assertEquals(ClientInfo.ClientType.INDIVIDUAL, manager.findClientById(33).getClientType());

        manager.selectClient(manager.findClientById(21));
        assertEquals(21, manager.getCurrentClient().getClientId());
        // With account 21 selected, the cashless balance reads its balance of 1500 and cashless is
        // on, matching its use_cashless flag.
        assertEquals(1500d, PaymentManager.getInstance().getCashlessBalance(), 0.001);
        assertTrue(PaymentManager.getInstance().isCashlessEnabled());

        manager.selectClient(manager.findClientById(0));
        assertEquals(0, manager.getCurrentClient().getClientId());
        // Selecting account 0 afterwards reports its bonus_balance of 120.5 as the fee amount and
        // its max_bonus_sum of 300, and cashless reads off again.
        assertEquals(120.5d, PaymentManager.getInstance().getFeeAmount(), 0.001);
        assertEquals(300d, manager.getCurrentClient().getMaxBonusSum(), 0.001);
        assertFalse(PaymentManager.getInstance().isCashlessEnabled());

        // Signed out, no account is selectable and the balances read 0.
        AuthPrefs.setAuthToken(null);
        // The same manager and selection are used after the token is cleared, so only the missing
        // token differs from the checks above.
        assertFalse(manager.isClientSelectable());
        assertEquals(0d, PaymentManager.getInstance().getCashlessBalance(), 0.001);
    }
}
