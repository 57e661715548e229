package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import io.reactivex.Single;
import io.reactivex.internal.operators.single.SingleError;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.LoadedClients;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;

/** The bundle screen: its poll's retries; its "cancel": when the close warning is asked first, and when the bundle is closed at once. */
@RunWith(RobolectricTestRunner.class)
public class SpecialTransportBundleStatusActivityTest {

    /** Opens the bundle as OrdersActivity.onBundleSelected does, taps cancel; true when the warning shows. */
    private static boolean warns(SpecialTransportBundleStatusActivity activity, OrderBundle.State state, String... orderStates) {
        OrderBundle bundle = new OrderBundle();
        bundle.setBundleId(7);
        bundle.setState(state);
        List<SpecialTransportOrder> orders = new ArrayList<>();
        for (String orderState : orderStates) {
            SpecialTransportOrder order = new SpecialTransportOrder();
            order.setState(orderState);
            orders.add(order);
        }
        SpecialTransportManager manager = SpecialTransportManager.getInstance();
        manager.getBundleMap().clear();
        manager.getBundleMap().put(bundle, orders);
        manager.setBundleId(bundle.getBundleId());
        manager.setCurrentBundle(bundle);

        activity.onCancel();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CANCEL_BUNDLE_CONFIRMATION_DIALOG_TAG");
        if (warning != null) warning.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return warning != null;
    }

    @Test
    public void aBundlePollThatKeepsFailingStopsRetrying() throws Exception {
        // A client with the special-transport right, signed out: the bundle list fails each time; it is tried four
        // times in all (a stand-in stops an endless retry).
        ClientManager.getInstance().selectClient(LoadedClients.set("[{\"id\":5,\"can_use_special_transport\":true}]").get(0));
        int[] loads = {0};
        RxJavaPlugins.setOnSingleAssembly(s -> s instanceof SingleError ? Single.defer(() -> ++loads[0] < 50 ? s : Single.never()) : s);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            Robolectric.buildActivity(SpecialTransportBundleStatusActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, loads[0]);
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void warningIsAskedForNewOrUnfinishedBundlesOnly() {
        SpecialTransportBundleStatusActivity activity =
                Robolectric.buildActivity(SpecialTransportBundleStatusActivity.class).setup().get();

        // A bundle the server has not confirmed yet, even without orders.
        assertTrue(warns(activity, OrderBundle.State.NEW));
        // A confirmed bundle with an order still under way.
        assertTrue(warns(activity, OrderBundle.State.CONFIRMED, "finished", "crew_assigned"));
        assertNotNull(SpecialTransportManager.getInstance().getCurrentBundle());

        // Every order finished or aborted: no warning, the bundle is closed at once.
        assertFalse(warns(activity, OrderBundle.State.CONFIRMED, "finished", "aborted"));
        assertNull(SpecialTransportManager.getInstance().getCurrentBundle());
    }
}
