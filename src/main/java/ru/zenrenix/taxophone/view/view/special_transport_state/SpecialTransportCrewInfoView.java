/*
 * Shows a status line above a pager with one page per special-transport order, and tab dots below
 * it. setOrders gives the list to the adapter and sizes the pager to its content, or to zero
 * height when there are no orders. setupPager rebuilds the adapter's fragments, links the tabs and
 * installs one page listener, which reports the selected order's id to the listener. The adapter
 * is created only when the view's context is an Activity, and refreshContent and setOrders use it
 * without a null check.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.fragments.SelectedCrewInfoFragment;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.adapters.SpecialTransportPagerAdapter;
import ru.zenrenix.taxophone.view.view.SmoothScrollableViewPager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SpecialTransportCrewInfoView extends BaseView {

    private TextView statusView;
    private SmoothScrollableViewPager pager;
    private TabLayout tabs;
    private SpecialTransportPagerAdapter pagerAdapter;
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * The list the caller handed in, kept as given. The page listener reads this field when a page
     * is selected, so it always sees the latest list.
     */
    private List<SpecialTransportOrder> orders;

    private OrderSelectListener listener;

    public SpecialTransportCrewInfoView(Context context) {
        super(context);
        init();
    }

    public SpecialTransportCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpecialTransportCrewInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A zero height collapses the pager when there are no orders.
     */
    private void resetPagerHeight() {
        ViewGroup.LayoutParams params = pager.getLayoutParams();
        params.height = 0;
        pager.setLayoutParams(params);
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_crew_info_view, this, true);
        bindViews(view);
    }

    private void animateLayoutChange() {
        // Fades only when the view is on screen, so changes made while hidden apply at once.
        if (isShown()) {
            Transition fadeTransition = new Fade();
            ViewGroup root = findViewById(R.id.root_view);
            TransitionManager.beginDelayedTransition(root, fadeTransition);
        }
    }

    private void bindViews(View view) {
        statusView = view.findViewById(R.id.status);
        pager = view.findViewById(R.id.pager);
        tabs = view.findViewById(R.id.indicator);

        if (getContext() instanceof Activity) {
            // The context is cast to AppCompatActivity, so an Activity of another type fails here.
            // The adapter's fragments live in that activity's support fragment manager.
            FragmentActivity activity = (AppCompatActivity) getContext();
            pagerAdapter = new SpecialTransportPagerAdapter(activity.getSupportFragmentManager());
        }
    }

    @Override
    public void refreshContent() {
        // Asks each page fragment that the adapter still holds to refresh itself. Null entries are
        // skipped.
        for (SelectedCrewInfoFragment fragment : pagerAdapter.getFragments()) {
            if (fragment != null) {
                fragment.refresh();
            }
        }
    }

    public void selectOrder(long orderId) {
        // Ids of 0 or less are ignored. The first order with a matching id becomes the current
        // page, and if none matches the page stays the same.
        if (orderId > 0 && orders != null && !orders.isEmpty()) {
            int count = orders.size();
            for (int i = 0; i < count; i++) {
                SpecialTransportOrder order = orders.get(i);
                if (order != null && order.getOrderId() == orderId) {
                    pager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    public void setupPager() {
        if (pagerAdapter != null && orders != null) {
            pagerAdapter.clearFragments();
            pagerAdapter.setModels(orders);
            // With autoRefresh set to true, the tabs follow the adapter that the lines below set
            // on the pager.
            tabs.setupWithViewPager(pager, true);

            // The old listener is removed before a new one is added, so each page change is
            // reported once.
            if (pageChangeListener != null) {
                pager.removeOnPageChangeListener(pageChangeListener);
            }
            pager.setAdapter(pagerAdapter);

            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The bound check skips positions past the end of a list that has shrunk since
                    // the pages were built.
                    if (listener != null && position < orders.size()) {
                        listener.onOrderSelected(orders.get(position).getOrderId());
                    }
                }
            };

            pager.addOnPageChangeListener(pageChangeListener);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public void setCrewVisible(boolean visible) {
        animateLayoutChange();
        int defaultMargin = (int) getResources().getDimension(R.dimen.small_margin);
        // With the tabs hidden, the status text gets bottom padding as well, so it keeps a margin
        // below it.
        if (visible) {
            tabs.setVisibility(View.VISIBLE);
            statusView.setPadding(0, defaultMargin, 0, 0);
        } else {
            statusView.setPadding(0, defaultMargin, 0, defaultMargin);
            tabs.setVisibility(GONE);
        }
    }

    public void setListener(OrderSelectListener listener) {
        this.listener = listener;
    }

    public void setOrders(List<SpecialTransportOrder> orders) {
        this.orders = orders;
        pagerAdapter.setModels(orders);
        if (orders != null && !orders.isEmpty()) {
            ViewAnimations.setWrapContentHeight(pager);
            pager.requestLayout();
        } else {
            resetPagerHeight();
        }
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * In single-line mode the status is limited to one line. Otherwise it always takes exactly two
     * lines of space.
     */
    public void setSingleLine(boolean singleLine) {
        if (singleLine) {
            statusView.setLines(1);
            statusView.setMaxLines(1);
        } else {
            statusView.setLines(2);
            statusView.setMaxLines(2);
        }
        statusView.setSingleLine(singleLine);
    }

    public void setStatusText(String statusText){
        animateLayoutChange();
        statusView.setText(statusText);
    }

    public interface OrderSelectListener {
        void onOrderSelected(long orderId);
    }
}
