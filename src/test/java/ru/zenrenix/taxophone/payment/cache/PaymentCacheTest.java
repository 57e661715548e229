package ru.zenrenix.taxophone.payment.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/** The payment method chosen on the main screen, kept per taxi service in the app preferences. */
@RunWith(RobolectricTestRunner.class)
public class PaymentCacheTest {

    // Singletons outlive the test in this JVM: leave them as a fresh start would.
    @After
    public void tearDown() {
        // A null group means no active service, so the next test starts with none.
        VtmGroupManager.getInstance().saveGroupInfo(null);
    }

    @Test
    public void chosenPaymentMethodIsKeptForTheSelectedService() {
        // A single options object is used throughout; each change to it is read back through
        // PaymentCache.
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        // No taxi service chosen yet: nothing is kept and cash stays the method.
        options.selectCard("card-1");
        // With no service, selecting a card is not kept.
        assertEquals("cash", PaymentCache.getSelectedPaymentType());

        VtmGroupInfo info = new Gson().fromJson(
            "{\"title\":\"Taxi\",\"tm_keys\":[{\"title\":\"Springfield\",\"tm_key\":\"spr\"}]}", VtmGroupInfo.class);
        VtmGroupManager.getInstance().saveGroupInfo(info);
        // Activated after saving, so that the service exists when it is made active.
        info.getCompanies().get(0).setActive(true);

        options.selectCard("card-1");
        assertTrue(options.isCardPayment());
        assertEquals("card-1", PaymentCache.getSelectedCardId());

        // The bonus flag is kept apart from the payment method.
        options.setBonusApplied(true);
        assertTrue(PaymentCache.isBonusesSelected());

        options.selectCashless();
        assertEquals("cashless", PaymentCache.getSelectedPaymentType());
        options.selectCash();
        assertTrue(options.isCashPayment());

        // Clearing the selection falls back to cash and drops the bonuses.
        options.selectCard("card-2");
        // clearSelection resets the method to cash and turns bonuses off, even after they were
        // switched on above.
        options.clearSelection();
        assertEquals("cash", PaymentCache.getSelectedPaymentType());
        assertFalse(PaymentCache.isBonusesSelected());
    }
}
