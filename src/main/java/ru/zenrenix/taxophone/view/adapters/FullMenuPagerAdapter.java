/*
 * Builds the full main-menu pager from up to three pages, each added only when its feature is on.
 * The requirements page needs the requirement repository enabled, the payment options page needs
 * live payment mode, and the pre-order page needs the order manager to report an assigned driver.
 * computePositions runs before the inserts, and instantiateItem maps pager positions back onto the
 * list. onHide asks the pre-order page to schedule its switch check.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.DestroyableView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPaymentOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

public class FullMenuPagerAdapter extends MenuPagerAdapter {
    public FullMenuPagerAdapter(Context context,
                             MenuSelectPaymentOptionsView.PaymentOptionsListener paymentOptionsListenerParam,
                             MenuSelectRequirementsListView.RequirementsListener requirementsListenerParam,
                             MenuSelectPreOrderView.PreOrderChangeListener preOrderChangeListenerParam) {
        if (pages.isEmpty()) {
            computePositions();

            boolean paymentEnabled = PaymentManager.getInstance().isLiveMode();
            boolean requirementsEnabled = RequirementRepository.getInstance().isEnabled();
            boolean preordersEnabled = OrderManager.getInstance().isAssignedDriver();

            // Requirements always go to index 0 and the others to their computed positions, in
            // this order; an insert shifts the pages at and after its index. With all three on,
            // paymentPosition 1 and preOrderPosition 2, the list becomes requirements, payment,
            // pre-order.
            if (requirementsEnabled) {
                MenuSelectRequirementsListView requirementsListView = new MenuSelectRequirementsListView(context);
                requirementsListView.setListener(requirementsListenerParam);
                pages.add(0, requirementsListView);
            }
            if (paymentEnabled) {
                MenuSelectPaymentOptionsView paymentOptionsView = new MenuSelectPaymentOptionsView(context);
                paymentOptionsView.setListener(paymentOptionsListenerParam);
                pages.add(paymentPosition, paymentOptionsView);
            }
            if (preordersEnabled) {
                MenuSelectPreOrderView preOrderView = new MenuSelectPreOrderView(context);
                preOrderView.setListener(preOrderChangeListenerParam);
                pages.add(preOrderPosition, preOrderView);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseView pageView;

        // Each known position returns the page stored at that index; any other position falls back
        // to the page at paymentPosition.
        if (position == paymentPosition) {
            pageView = (BaseView) pages.get(paymentPosition);
        } else if (position == requirementPosition) {
            pageView = (BaseView) pages.get(requirementPosition);
        } else if (position == preOrderPosition) {
            pageView = (BaseView) pages.get(preOrderPosition);
        } else {
            pageView = (BaseView) pages.get(paymentPosition);
        }

        container.addView(pageView);

        return pageView;
    }

    @Override
    public void onHide() {
        // With no pages there is no pre-order page to notify.
        if (pages == null || pages.isEmpty()) {
            return;
        }

        // Only the first pre-order page is notified
        for (DestroyableView view : pages) {
            if (view instanceof MenuSelectPreOrderView) {
                ((MenuSelectPreOrderView) view).scheduleSwitchCheck();
                return;
            }
        }
    }

    /**
     * Showing the pager needs no page update here.
     */
    @Override
    public void onShow() {
    }
}
