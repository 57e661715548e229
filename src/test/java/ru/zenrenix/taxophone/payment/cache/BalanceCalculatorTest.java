package ru.zenrenix.taxophone.payment.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.zenrenix.taxophone.client.LoadedClients;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.preferences.AppPreferences;

/** The payment split rules of FinishOrderActivity, worked out from the selected client's balances. */
@RunWith(RobolectricTestRunner.class)
public class BalanceCalculatorTest {

    /**
     * Client 11: balance 80, credit limit 50, cashless and bonus thresholds of 100, bonus balance
     * 100. Client 12: balance 30, credit limit 50, no thresholds, no bonuses.
     */
    private static final String CLIENTS = "["
            + "{\"id\":11,\"client_type\":\"entity\",\"balance\":80,\"use_min_balance\":true,\"min_balance\":50,"
            + "\"use_cashless\":true,\"use_min_balance_for_use_cashless\":true,\"min_balance_for_use_cashless\":100,"
            + "\"can_use_bonus\":true,\"bonus_balance\":100,\"use_min_balance_for_use_bonus\":true,\"min_balance_for_use_bonus\":100},"
            + "{\"id\":12,\"client_type\":\"entity\",\"balance\":30,\"use_min_balance\":true,\"min_balance\":50,"
            + "\"use_cashless\":true,\"can_use_bonus\":true,\"bonus_balance\":0}]";

    // ClientManager keeps the list it got from getClientInfo (read with ClientFetcher's parser).
    static void setClients(String json) throws Exception {
        // Replaces the whole loaded client list.
        LoadedClients.set(json);
    }

    @Test
    public void paymentRulesFollowTheSelectedClient() throws Exception {
        setClients(CLIENTS);
        // An empty token counts as signed out.
        AuthPrefs.setAuthToken("");
        // Not signed in: no client is selectable, every amount is 0 and every flag false.
        assertEquals(0d, BalanceCalculator.getBalanceDue(), 0.001);
        assertFalse(BalanceCalculator.hasPaymentRequired());

        AuthPrefs.setAuthToken("token");
        // The preference key "client_id" selects client 11 from the list.
        AppPreferences.putInt("client_id", 11);
        // Debt 100 reaches the limit 100, so payment is required; 80 paid against credit 50.
        assertTrue(BalanceCalculator.hasPaymentRequired());
        assertEquals(30d, BalanceCalculator.getBalanceDue(), 0.001);
        assertTrue(BalanceCalculator.isOverpaid());
        assertTrue(BalanceCalculator.hasUnderpayment());
        assertFalse(BalanceCalculator.isPayAvailable());
        assertFalse(BalanceCalculator.hasCreditDiscrepancy());

        // Switching the id alone changes every rule below, with no reload of the list.
        AppPreferences.putInt("client_id", 12);
        // No debt without a limit needs no payment; 30 paid against credit 50 is clamped at 0.
        assertFalse(BalanceCalculator.hasPaymentRequired());
        assertEquals(0d, BalanceCalculator.getBalanceDue(), 0.001);
        assertFalse(BalanceCalculator.isOverpaid());
        assertFalse(BalanceCalculator.hasUnderpayment());
        // Client 12 still counts as having a payment even though nothing is due.
        assertTrue(BalanceCalculator.hasAnyPayment());
    }
}
