/*
 * Builds the short main-menu pager from an optional payment options page and a combined
 * requirements and pre-order time page, and maps pager positions onto them. computePositions from
 * the base adapter runs before any insert, so paymentPosition and currentPosition are set when
 * pages are placed and later looked up. onShow and onHide switch the combined page to its first
 * tab or to its pre-order tab.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuRequirementsAndPreOrderTimeView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPaymentOptionsView;

public class FastMenuPagerAdapter extends MenuPagerAdapter {

    public FastMenuPagerAdapter(Context context,
        MenuSelectPaymentOptionsView.PaymentOptionsListener paymentListener,
        MenuRequirementsAndPreOrderTimeView.RequirementsTabListener tabListener) {

        // Pages are added only to an empty list, so pages already present are left as they are.
        if (pages.isEmpty()) {

            computePositions();

            // The payment page exists only in live payment mode and always goes first.
            if (PaymentManager.getInstance().isLiveMode()) {
                MenuSelectPaymentOptionsView paymentOptionsView = new MenuSelectPaymentOptionsView(context);
                paymentOptionsView.setListener(paymentListener);
                pages.add(0, paymentOptionsView);
            }

            MenuRequirementsAndPreOrderTimeView requirementsTabView = new MenuRequirementsAndPreOrderTimeView(context);
            requirementsTabView.setListener(tabListener);

            // The combined page is inserted at paymentPosition. In live mode the payment page
            // already sits at index 0, so with paymentPosition 1 the list becomes payment,
            // combined; with 0 the combined page comes first.
            pages.add(paymentPosition, requirementsTabView);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        BaseView view;

        // Any position other than currentPosition or paymentPosition falls back to the page at
        // currentPosition, so each call returns one of those two pages.
        if (position == currentPosition) {
            view = pages.get(currentPosition);
        } else if (position == paymentPosition) {
            view = pages.get(paymentPosition);
        } else {
            view = pages.get(currentPosition);
        }

        collection.addView(view);

        return view;
    }

    @Override
    public void onShow() {
        if (!pages.isEmpty()) {

            View view;

            // The combined page is looked for at index 1 of a two-page list and at index 0 of a
            // one-page list. Any other size or page type leaves the tabs untouched.
            if (pages.size() == 2) {

                if (!(pages.get(1) instanceof MenuRequirementsAndPreOrderTimeView)) {
                    return;
                }

                view = pages.get(1);
            } else {

                if (pages.size() != 1 || !(pages.get(0) instanceof MenuRequirementsAndPreOrderTimeView)) {
                    return;
                }

                view = pages.get(0);
            }

            MenuRequirementsAndPreOrderTimeView requirementsTabView = (MenuRequirementsAndPreOrderTimeView) view;

            requirementsTabView.selectFirstTab();
        }
    }

    @Override
    public void onHide() {
        if (!pages.isEmpty()) {

            View view;

            // Same lookup as onShow, but it selects the pre-order tab.
            if (pages.size() == 2) {

                if (!(pages.get(1) instanceof MenuRequirementsAndPreOrderTimeView)) {
                    return;
                }

                view = pages.get(1);
            } else {

                if (pages.size() != 1 || !(pages.get(0) instanceof MenuRequirementsAndPreOrderTimeView)) {
                    return;
                }

                view = pages.get(0);
            }

            MenuRequirementsAndPreOrderTimeView requirementsTabView = (MenuRequirementsAndPreOrderTimeView) view;

            requirementsTabView.selectPreOrderTab();
        }
    }
}
