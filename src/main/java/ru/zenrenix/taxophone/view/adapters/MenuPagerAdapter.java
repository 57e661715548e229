/*
 * Base for the main menu's ViewPager adapter: it owns the DestroyableView pages and the index
 * fields set by computePositions, and forwards pause, resume, update and destroy calls to the
 * pages. The page views serve as the pager's item objects, so isViewFromObject compares identity
 * and destroyItem removes the view from its container. Pause and resume act only when the page at
 * currentPosition is a MenuSelectPaymentOptionsView, and resume also requires live mode.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.DestroyableView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPaymentOptionsView;

/**
 * Адаптер для ViewPager в главном меню.
 */

public abstract class MenuPagerAdapter extends PagerAdapter {

    /**
     * Entries may be null; destroyViews and updatePages skip them. currentPosition must be a valid
     * index into this list before pauseCurrentPage or resumeCurrentPage is called.
     */
    protected List<DestroyableView> pages = new ArrayList<>();
    public int paymentPosition;
    public int currentPosition;
    public int pageCount;
    /** Index of the requirements page, the current page. */
    public int requirementPosition;
    /** Index of the pre-order page, which follows the payment and requirements pages. */
    public int preOrderPosition;

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    public void pauseCurrentPage() {
        if (pages == null || pages.isEmpty()) return;
        // On pause, the payment options page is asked to refresh its options rather than to pause.
        BaseView view = pages.get(currentPosition);
        if (view instanceof MenuSelectPaymentOptionsView) {
            ((MenuSelectPaymentOptionsView) view).refreshPaymentOptions();
        }
    }

    public void resumeCurrentPage() {
        if (pages == null || pages.isEmpty() || !PaymentManager.getInstance().isLiveMode()) return;
        BaseView view = pages.get(currentPosition);
        if (view instanceof MenuSelectPaymentOptionsView) {
            ((MenuSelectPaymentOptionsView) view).onResume();
        }
    }

    public void destroyViews() {
        if (pages != null && !pages.isEmpty()) {
            for (DestroyableView page : pages) {
                if (page != null) {
                    page.destroy();
                }
            }
        }
    }

    public abstract void onShow();
    public abstract void onHide();

    /**
     * With isSoundOn, payment sits at 0 and the current page is 1 when RequirementRepository is
     * available; otherwise the current page is 0 and payment is at 1 in live mode. pageCount is
     * the number of true flags among live mode and availability: both true gives 2, one gives 1,
     * neither gives 0.
     */
    void computePositions() {
        boolean isLiveModeState = PaymentManager.getInstance().isLiveMode();
        boolean isChatAvailable = RequirementRepository.getInstance().isAvailable();

        boolean isSafeRide = OrderManager.getInstance().isSoundOn();
        if (isSafeRide) {
            paymentPosition = 0;
            currentPosition = isChatAvailable ? 1 : 0;
            pageCount = isLiveModeState ? (isChatAvailable ? 2 : 1) : (isChatAvailable ? 1 : 0);
        } else {
            currentPosition = 0;
            paymentPosition = isLiveModeState ? 1 : 0;
            pageCount = isLiveModeState ? (isChatAvailable ? 2 : 1) : (isChatAvailable ? 1 : 0);
        }
        requirementPosition = currentPosition;
        // preOrderPosition equals pageCount, the index just past the counted pages; for example,
        // live mode with requirements gives 2.
        preOrderPosition = pageCount;
    }

    /**
     * Brings every page up to date.
     */
    public void updatePages() {
        for (DestroyableView page : pages) {
            if (page != null) {
                page.updateView();
            }
        }
    }
}
