/*
 * Hosts up to two pages inside one container and switches between them with tabs: a requirements
 * list, shown when the requirement repository reports it is available, and a pre-order page, shown
 * when the order has an assigned driver. The pre-order tab's title depends on whether a bonus is
 * used. Construction builds the pages first, then the tabs, then the tab listener, and finally
 * shows the page at selectedTab, so the page list and the tab list line up index for index.
 * Selecting a tab records its position, bolds its label and swaps the matching page into the
 * container. Next, back and selection-change events from the child pages are forwarded to a single
 * RequirementsTabListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;

public class MenuRequirementsAndPreOrderTimeView extends DestroyableView implements MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderChangeListener {
    private TabLayout tabLayout;

    private RequirementsTabListener listener;
    /**
     * Index of the selected tab; it is 0 at construction and is only updated by onTabSelected.
     */
    private int selectedTab;

    /**
     * Pages in tab order: the requirements page first when present, then the pre-order page; each
     * is destroyed in destroy.
     */
    private List<DestroyableView> views = new ArrayList<>();

    public interface RequirementsTabListener {
        void onNextClicked();
        void onBackClicked();
        void onSelectionChanged();
    }

    public MenuRequirementsAndPreOrderTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public MenuRequirementsAndPreOrderTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuRequirementsAndPreOrderTimeView(Context context) {
        super(context);
        initViews();
    }

    @Override
    public void refresh() {
    }

    private void initViews() {
        // Inflated with attachToRoot set to true, so the returned view is this view and the
        // layout's children become its children.
        View parentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_requirements_view, this, true);
        tabLayout = parentView.findViewById(R.id.requirements_tabs);

        // Pages must exist before showPage runs, or the range check there finds an empty list and
        // nothing is shown.
        createPages();
        addTabs();
        setupTabListener();

        showPage(selectedTab);
    }

    private void updateTabTypeface(int selected) {
        // Expects the TabLayout's first child to be the strip of tab views, each holding a
        // TextView label; only the label at index selected is set to bold.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        final int childCount = tabStrip.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ViewGroup tabView = (ViewGroup) tabStrip.getChildAt(i);
            final int innerCount = tabView.getChildCount();
            for (int j = 0; j < innerCount; j++) {
                View v = tabView.getChildAt(j);
                if (v instanceof TextView) {
                    ((TextView) v).setTypeface(null, i == selected ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab.getPosition();
                // Moving to the tab at position 1 hides the keyboard via tabLayout.
                if (selectedTab == 1) {
                    hideKeyboard(tabLayout);
                }
                updateTabTypeface(selectedTab);
                showPage(selectedTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        // When a bonus is used, the two tabs get weights 1.0 and 1.5, so the second tab takes 1.5
        // / 2.5 = 60% of the strip width.
        if (OrderManager.getInstance().isAssignedDriver()) {
            if (OrderManager.getInstance().isBonusUsed()) {
                ViewGroup tabStrip = ((ViewGroup) tabLayout.getChildAt(0));
                setWeight(tabStrip.getChildAt(0), 1.0f);
                setWeight(tabStrip.getChildAt(1), 1.5f);
            }

            selectCurrentTab();
            // The first label is bolded directly so that the initial selection is shown in bold.
            updateTabTypeface(0);
        } else {
            // Without an assigned driver, this listener returns true for every touch event, so the
            // tab strip consumes taps and the tab cannot be changed by the user; the ripple is
            // removed as well.
            tabLayout.setOnTouchListener((v, event) -> true);
            tabLayout.setTabRippleColor(null);
        }
    }

    private void addTabs() {
        TabLayout.Tab tab = tabLayout.newTab();
        if (RequirementRepository.getInstance().isAvailable()) {
            tab.setText(R.string.requirements_views_list_title);
            tabLayout.addTab(tab);
        }

        if (OrderManager.getInstance().isAssignedDriver()) {
            // A fresh tab is created here, so the first tab object is never reused, even when the
            // requirements tab was not added.
            tab = tabLayout.newTab();
            if (OrderManager.getInstance().isBonusUsed()) {
                tab.setText(R.string.menu_select_flight_number_tab_title);
            } else {
                tab.setText(R.string.requirements_views_pre_order_time);
            }
            tabLayout.addTab(tab);
        }
    }

    private void createPages() {
        views.clear();

        boolean hasRequirements = RequirementRepository.getInstance().isAvailable();
        boolean isAssignedDriver = OrderManager.getInstance().isAssignedDriver();

        if (hasRequirements) {
            MenuSelectRequirementsListView vRequirements = new MenuSelectRequirementsListView(getContext());
            vRequirements.setListener(this);
            views.add(0, vRequirements);
        }

        if (isAssignedDriver) {
            MenuSelectPreOrderView vWhenToServe = new MenuSelectPreOrderView(getContext());
            vWhenToServe.setListener(this);
            // The pre-order page goes to index 1 after a requirements page and to index 0
            // otherwise, matching the tab order that addTabs builds.
            views.add(hasRequirements ? 1 : 0, vWhenToServe);
        }
    }

    private void selectCurrentTab() {
        TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);
        if (tab != null) {
            tab.select();
        }
    }

    private void setWeight(View view, float weight) {
        if (view != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.weight = weight;
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    private void showPage(int page) {
        // Out-of-range positions are ignored; for example, page 1 when only one page exists.
        if (page < 0 || page >= views.size()) {
            return;
        }

        // Position 1 maps to the second page and every other valid position maps to the first.
        final DestroyableView view = views.get(page == 1 ? 1 : 0);
        replaceView(R.id.requirements_container, view);
    }

    @Override
    public void onRequirementsChanged() {
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    @Override
    public void onPreOrderChanged() {
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    @Override
    public void destroy() {
        // Each non-null page is destroyed, but the list itself keeps its entries.
        if (views != null && !views.isEmpty()) {
            for (DestroyableView view : views) {
                if (view != null) {
                    view.destroy();
                }
            }
        }
    }

    @Override
    public void onNextClicked() {
        if (listener != null) {
            listener.onNextClicked();
        }
    }

    @Override
    public void onBackClicked() {
        if (listener != null) {
            listener.onBackClicked();
        }
    }

    public void setListener(RequirementsTabListener listener) {
        this.listener = listener;
    }

    public void selectFirstTab() {
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            tab.select();
        }
    }

    public void selectPreOrderTab() {
        // The pre-order tab sits at index 1 when a requirements tab comes before it and at index 0
        // otherwise, the same rule that createPages uses.
        int index = RequirementRepository.getInstance().isAvailable() ? 1 : 0;
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.select();
        }

        // Only the pre-order page gets the scheduled switch check; a requirements page at that
        // index is left alone.
        if (views.get(index) instanceof MenuSelectPreOrderView) {
            ((MenuSelectPreOrderView) views.get(index)).scheduleSwitchCheck();
        }
    }
}
