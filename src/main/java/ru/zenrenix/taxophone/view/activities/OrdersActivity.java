/*
 * Shows special-transport bundles and regular orders as two tabs that share one RecyclerView,
 * ProgressBar and empty-state view. Which tabs exist, and which one is selected first, depends on
 * whether special transport is enabled, on the bundle count and on whether any crew types are
 * known. Each tab loads its list through an RxJava subscription that fills in details on an io
 * thread and updates the views on the main thread. Switching tabs disposes the other tab's
 * subscription. Picking an item, the footer button or back sets state on the order, crew, payment
 * and special-transport singletons, then starts the next activity and finishes this one. Where
 * back goes depends on the calling activity's simple class name passed in the intent.
 */
package ru.zenrenix.taxophone.view.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.core.details.OrderDetailsResolver;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleComparator;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.adapters.OrdersAdapter;
import ru.zenrenix.taxophone.view.adapters.SpecialTransportBundlesAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class OrdersActivity extends RestartActivity implements TabLayout.OnTabSelectedListener {

    /**
     * onTabSelected treats tab position 0 as the bundles tab and position 1 as the orders tab.
     */
    private enum OrdersTab {
        BUNDLES_ORDERS,
        ORDERS,
    }

    /** Таб-бар для вкладок со спец. заказами и наборами спец. заказов */
    private TabLayout tabLayout;

    /** Кнопка внизу экрана, позволяет перейти к созданию нового спец. заказа или нового набора спец. заказов,
     * в зависимости от текущей вкладки  */
    private FooterButtonView footerButton;

    /** Список элементов вкладок таб-бара */
    private final List<View> tabViews = new ArrayList<>();

    /** Список спец. заказов */
    private final List<OrderInfo> orders = new ArrayList<>();

    /** Список наборов спец. заказов */
    private final List<OrderBundle> bundles = new ArrayList<>();

    /** Список спец. заказов - ProgressBar */
    private ProgressBar progressBar;

    /** Список спец. заказов - пустое состояние */
    private TextView emptyView;

    /** Список спец. заказов */
    private RecyclerView recyclerView;

    /** Адаптер списка спец. заказов */
    private OrdersAdapter ordersAdapter;

    /** Адаптер списка наборов спец. заказов */
    private SpecialTransportBundlesAdapter bundlesAdapter;

    /** Разделитель элементов списков */
    private DividerItemDecoration dividerDecoration;

    /** Текущая выбранная вкладка таб-бара */
    private OrdersTab currentTab;

    /** Подписка на загрузку списка заказов */
    private io.reactivex.disposables.Disposable ordersDisposable;

    /** Подписка на загрузку списка наборов спец. заказов */
    private io.reactivex.disposables.Disposable bundlesDisposable;

    /** Подписка на загрузку детальной информации набора спец. заказов для перехода к текущему активному набору */
    private io.reactivex.disposables.Disposable selectBundleDisposable;

    /** Класс активности, из которой произошёл переход к списку спец. заказов */
    private String callerClassName;

    /**
     * The caller's simple class name goes under "class_name"; onOrdersLoaded uses it to decide
     * whether to append the stored draft, and onBackPressed uses it to choose where to return.
     */
    public static void start(Context context) {
        OrderManager.getInstance().setUnusedFlag(false);
        Intent intent = new Intent(context, OrdersActivity.class);
        intent.putExtra("class_name", context.getClass().getSimpleName());
        context.startActivity(intent);
    }

    /**
     * Fills the order's details in place through the activity and returns the same instance, so it
     * can serve as a map step.
     */
    public static Order prepareOrder(OrdersActivity activity, Order order) {
        activity.fillOrderDetails(order);
        return order;
    }

    /**
     * Same as prepareOrder for bundles: details are resolved only when the bundle has none, and
     * the same instance is returned.
     */
    public static OrderBundle prepareBundle(OrdersActivity activity, OrderBundle bundle) {
        activity.fillBundleDetails(bundle);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_orders);

        // The caller name is read first, and the views are bound before the tabs are built,
        // because updateCounters adds tabs to tabLayout.
        readCallerClassName();
        bindViews();

        // currentTab must be set before updateFooterButton and loadCurrentTab read it. The divider
        // is created before loading because setupOrdersList adds it to the list.
        selectInitialTab();
        updateCounters();
        setupTopBar();
        updateFooterButton();
        setupDivider();

        loadCurrentTab();
    }

    @Override
    protected void onDataUpdated() {
        if (currentTab == OrdersTab.ORDERS) {
            loadOrders();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The update subscription lives only while the activity is resumed and is paired with the
        // unsubscribe in onPause.
        subscribeToUpdates();
    }

    @Override
    protected void onPause() {
        unsubscribeFromUpdates();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // All three subscriptions and the adapter's own are disposed so no callback touches the
        // views after the activity is destroyed.
        if (ordersAdapter != null) {
            ordersAdapter.clearDisposables();
        }

        if (bundlesDisposable != null && !bundlesDisposable.isDisposed()) {
            bundlesDisposable.dispose();
        }

        if (ordersDisposable != null && !ordersDisposable.isDisposed()) {
            ordersDisposable.dispose();
        }

        if (selectBundleDisposable != null && !selectBundleDisposable.isDisposed()) {
            selectBundleDisposable.dispose();
        }

        super.onDestroy();
    }

    private void bindViews() {
        progressBar = findViewById(R.id.progress);
        emptyView = findViewById(R.id.orders_list_empty);
        recyclerView = findViewById(R.id.orders_recycler);
        tabLayout = findViewById(R.id.header_tab);
        footerButton = findViewById(R.id.new_order_button);
    }

    /**
     * callerClassName stays null when the intent has no extras; onBackPressed then simply starts
     * MainActivity.
     */
    private void readCallerClassName() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                callerClassName = bundle.getString("class_name");
            }
        }
    }

    /**
     * The bundles tab is added first so it takes position 0. addBundlesTab always selects its tab,
     * and the orders tab takes the selection only when there are no bundles. For example, with two
     * bundles both tabs appear with bundles selected; with zero bundles the orders tab ends up
     * selected and highlighted.
     */
    private void updateCounters() {
        int countBundles = SpecialTransportManager.getInstance().getBundleCount();
        int countOrders = OrderManager.getInstance().getOrderCount();

        if (isSpecialTransportEnabled()) {
            addBundlesTab(countBundles);
        }

        if (canCreateOrders()) {
            addOrdersTab(countOrders, countBundles == 0);
        }

        // The listener is registered after the tabs are added, so the select calls made during
        // setup do not trigger onTabSelected and a second load.
        tabLayout.addOnTabSelectedListener(this);
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onTopBarBackClicked);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
        // With special transport enabled the screen is titled for bundles even when the orders tab
        // is selected.
        topBarView.setTitle(getString(isSpecialTransportEnabled() ? R.string.bundles_title : R.string.orders_activity_title));
        topBarView.refreshView();
    }

    private void onTopBarBackClicked(View view) {
        onBackPressed();
    }

    /**
     * The bundles title is highlighted only when there is at least one bundle; the counter shows
     * the number given, including zero.
     */
    private void addBundlesTab(int number) {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_cutsom_tab_with_counter, null);

        TextView title = view.findViewById(R.id.tab_title);
        title.setText(R.string.orders_list_bundles_title);

        if (number > 0) {
            title.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.accent));
            title.setTypeface(null, Typeface.BOLD);
        }

        TextView countView = view.findViewById(R.id.order_counter);
        countView.setText(String.valueOf(number));

        // Selecting here happens before the listener is attached, so it only changes which tab is
        // marked.
        TabLayout.Tab tabItem = tabLayout.newTab();
        tabItem.setCustomView(view);
        tabLayout.addTab(tabItem);
        tabItem.select();

        tabViews.add(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addOrdersTab(int number, boolean selected) {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_cutsom_tab_with_counter, null);

        TextView title = view.findViewById(R.id.tab_title);
        title.setText(R.string.orders_list_orders_title);

        TextView countView = view.findViewById(R.id.order_counter);
        countView.setText(String.valueOf(number));

        TabLayout.Tab tabItem = tabLayout.newTab();
        tabItem.setCustomView(view);
        tabLayout.addTab(tabItem);

        tabViews.add(view);

        // A selected orders tab also gets a touch listener that consumes every touch on the tab
        // layout, so the user cannot switch tabs by touch after this.
        if (selected) {
            title.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.accent));
            title.setTypeface(null, Typeface.BOLD);
            tabLayout.setOnTouchListener((view1, motionEvent) -> true);
            tabItem.select();
        }
    }

    private void selectInitialTab() {
        // The bundles tab starts selected only when special transport is enabled and at least one
        // bundle exists; every other case starts on orders.
        currentTab =  1 <= SpecialTransportManager.getInstance().getBundleCount() && isSpecialTransportEnabled()
                ? OrdersTab.BUNDLES_ORDERS
                : OrdersTab.ORDERS;
    }

    /**
     * tabTitle1 is the bundles tab title and tabTitle2 the orders tab title. The orders
     * subscription is disposed and nulled so loadOrders later starts a fresh request instead of
     * returning early.
     */
    private void selectBundlesTab(TextView tabTitle1, TextView tabTitle2) {
        tabTitle1.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.accent));
        tabTitle1.setTypeface(null, Typeface.BOLD);

        tabTitle2.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.primary_text_color));
        tabTitle2.setTypeface(null, Typeface.NORMAL);

        footerButton.setText(R.string.orders_list_new_bundle);

        if (ordersDisposable != null && !ordersDisposable.isDisposed()) {
            ordersDisposable.dispose();
            ordersDisposable = null;
        }

        currentTab = OrdersTab.BUNDLES_ORDERS;
        // The empty view is hidden until the new tab's load decides whether its list is empty.
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Mirror of selectBundlesTab: highlights the orders title and drops the bundles subscription
     * so loadBundles can resubscribe.
     */
    private void selectOrdersTab(TextView tabTitle1, TextView tabTitle2) {
        tabTitle2.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.accent));
        tabTitle2.setTypeface(null, Typeface.BOLD);

        tabTitle1.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.primary_text_color));
        tabTitle1.setTypeface(null, Typeface.NORMAL);

        footerButton.setText(R.string.orders_list_new_order);

        if (bundlesDisposable != null && !bundlesDisposable.isDisposed()) {
            bundlesDisposable.dispose();
            bundlesDisposable = null;
        }

        currentTab = OrdersTab.ORDERS;
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tabHeader) {
        // Both tab views are read before the position checks, which reach position 0 or 1 only;
        // any other position switches no tab state.
        int tabPosition = tabHeader.getPosition();

        if (tabPosition <= tabViews.size()) {
            TextView tabTitle1 = tabViews.get(0).findViewById(R.id.tab_title);
            TextView tabTitle2 = tabViews.get(1).findViewById(R.id.tab_title);

            if (tabPosition == 0) {
                selectBundlesTab(tabTitle1, tabTitle2);
            } else if (tabPosition == 1) {
                selectOrdersTab(tabTitle1, tabTitle2);
            }

            // The new tab is loaded and the footer refreshed only after currentTab has been
            // switched.
            loadCurrentTab();
            updateFooterButton();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tabHeader) { }

    @Override
    public void onTabReselected(TabLayout.Tab tabHeader) { }

    private void setupDivider() {
        dividerDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_divider_accent));
    }

    /**
     * The adapter is created once and reused. It is attached, together with a layout manager and
     * the divider, only when not already attached, so repeated loads do not stack the divider
     * decoration.
     */
    private void setupOrdersList() {
        if (ordersAdapter == null) {
            ordersAdapter = new OrdersAdapter(this);
            ordersAdapter.setOnItemClickListener(this::onOrderSelected);
        }

        if (recyclerView.getAdapter() != ordersAdapter) {
            recyclerView.setAdapter(ordersAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(dividerDecoration);
        }
    }

    /**
     * Unlike the orders list, the adapter and a new layout manager are set on every call, and the
     * divider is removed so bundles show without it.
     */
    private void setupBundlesList() {
        if (bundlesAdapter == null) {
            bundlesAdapter = new SpecialTransportBundlesAdapter();
            bundlesAdapter.setOnItemClickListener(this::onBundleSelected);
        }

        recyclerView.setAdapter(bundlesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.removeItemDecoration(dividerDecoration);
    }

    private void loadOrders() {
        // The adapter and empty text are prepared before the guard, so they switch even when a
        // load is already running.
        updateEmptyState();

        // A subscription still in progress is left running instead of starting a second request.
        if (ordersDisposable != null && !ordersDisposable.isDisposed()) {
            return;
        }

        // History loads on an io thread. Each emitted list is passed through mapOrders, and the
        // results reach the views on the main thread.
        ordersDisposable = OrderManager.getInstance()
                .loadHistory()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                // A load that keeps failing gives up after three retries, so onOrdersError runs.
                .retry(3)
                .flatMap(this::mapOrders)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onOrdersLoaded, this::onOrdersError);
    }

    private void loadBundles() {
        if (!isSpecialTransportEnabled()) {
            return;
        }

        // Returns without any view change when special transport is off.
        updateEmptyState();

        if (bundlesDisposable != null && !bundlesDisposable.isDisposed()) {
            return;
        }

        SpecialTransportManager manager = SpecialTransportManager.getInstance();

        // Each emission of the bundle list triggers a fetch of the bundles, and each fetched list
        // is mapped through mapBundleOrders before reaching the main thread.
        bundlesDisposable = manager.observeBundleList()
                .toFlowable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(fromBundleId -> manager.observeBundles())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .retry(3)
                .flatMap(this::mapBundleOrders)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onBundlesLoaded, this::onBundlesError);
    }

    private void updateEmptyState() {
        // The orders tab falls back to the bundles adapter and text when orders cannot be created,
        // and does nothing when special transport is also off, leaving the list unconfigured.
        if (currentTab == OrdersTab.ORDERS) {
            if (!canCreateOrders()) {
                if (!isSpecialTransportEnabled()) {
                    return;
                }

                emptyView.setText(R.string.orders_activity_empty_bundles_list);
                setupBundlesList();
            } else {
                emptyView.setText(R.string.orders_activity_empty_list);
                setupOrdersList();
            }
        } else if (currentTab == OrdersTab.BUNDLES_ORDERS) {
            if (!isSpecialTransportEnabled()) {
                return;
            }

            emptyView.setText(R.string.orders_activity_empty_bundles_list);
            setupBundlesList();
        }
    }

    /**
     * Runs OrdersOrderApplyFunction on each order and gathers the results into one list, so one
     * input list yields one output list in the same order.
     */
    private org.reactivestreams.Publisher<List<Order>> mapOrders(List<Order> list) {
        return io.reactivex.Flowable.fromIterable(list)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new OrdersOrderApplyFunction(this))
                .toList()
                .toFlowable();
    }

    private void onOrdersLoaded(List<Order> orderList) throws Exception {
        // The counter is refreshed on every result, including an empty one.
        updateOrdersCounter();
        progressBar.setVisibility(View.GONE);

        // An empty result keeps the previous contents of the orders field; only the list and empty
        // views change.
        if (orderList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // Orders are sorted by their natural ordering before copying. The stored draft is
            // appended after sorting, so it always ends up last, and it is added only when the
            // screen was opened from SelectCrewActivity.
            Collections.sort(orderList);

            orders.clear();
            orders.addAll(orderList);

            OrderDraft orderDraft = OrderManager.getInstance().getStoredDraft();

            if (orderDraft != null && "SelectCrewActivity".equals(callerClassName)) {
                orders.add(orderDraft);
            }

            ordersAdapter.setOrders(orders);
            ordersAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * A failure after the retries shows the orders empty text; the orders field and adapter keep
     * their previous contents.
     */
    private void onOrdersError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);

        recyclerView.setVisibility(View.GONE);
        emptyView.setText(R.string.orders_activity_empty_list);
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void loadCurrentTab() {
        if (currentTab == OrdersTab.ORDERS) {
            loadOrders();
        } else if (currentTab == OrdersTab.BUNDLES_ORDERS) {
            loadBundles();
        }
    }

    /**
     * Details are resolved only when the bundle has none, so a bundle that already has details
     * keeps them.
     */
    private OrderBundle fillBundleDetails(OrderBundle bundle) {
        if (bundle.getDetails() == null) {
            bundle.setDetails(OrderDetailsResolver.getInstance().resolveBundleDetails(bundle));
        }
        return bundle;
    }

    /**
     * Resolution depends on the order's own isDetailsRequired flag; either way the same instance
     * is returned.
     */
    private Order fillOrderDetails(Order order) {
        if (order.isDetailsRequired()) {
            order.setDetails(OrderDetailsResolver.getInstance().resolveOrderDetails(order));
        }
        return order;
    }

    private void updateOrdersCounter() {
        // Picks the tab that holds the orders counter: index 0 when orders is the only tab,
        // otherwise 1. For example, with special transport disabled the index is 0; with it
        // enabled and two tabs it is 1.
        int tabViewId = (currentTab == OrdersTab.ORDERS && (!isSpecialTransportEnabled() || tabViews.size() <= 1))
                ? 0 : 1;
        TextView countView = tabViews.get(tabViewId).findViewById(R.id.order_counter);
        countView.setText(String.valueOf(OrderManager.getInstance().getOrderCount()));
    }


    private void onOrderSelected(int position) {
        // Guards against a click on a position past the orders list, such as after it shrank.
        if (position >= orders.size()) {
            return;
        }

        OrderInfo orderInfo = orders.get(position);

        switch (orderInfo.getType()) {
            // A created order is selected and order, payment and requirement state is reset. A
            // not-active order breaks to the shared tail and opens SelectCrewActivity, an active
            // one opens FinishOrderActivity, and one that is neither returns without navigating.
            case CREATED:
                OrderManager.getInstance().selectCrew(orderInfo.getOrderId());
                OrderManager.getInstance().clearState();
                OrderManager.getInstance().resetOrderService();
                PaymentManager.getInstance().resetPaymentOptions();

                CrewTypeManager.getInstance().setUserSelected(true);
                RequirementRepository.getInstance().clear();

                if (OrderManager.getInstance().isOrderNotActive()) {
                    break;
                }

                if (OrderManager.getInstance().isOrderActive()) {
                    SpecialTransportManager.getInstance().setActive(false);
                    CrewTypeManager.getInstance().refresh();
                    FinishOrderActivity.start(this);
                    finish();
                }
                return;

            // An uncreated order is restored from the store. A draft in state "new" returns to
            // MainActivity; any other state breaks to the shared tail.
            case UNCREATED:
                OrderManager.getInstance().restoreOrderFromStore();
                OrderManager.getInstance().clearOrders();

                CrewTypeManager.getInstance().setUserSelected(true);

                RequirementRepository.getInstance().clear();
                OrderManager.getInstance().resetOrderService();

                if ("new".equals(OrderManager.getInstance().getOrderDraft().getState())){
                    SpecialTransportManager.getInstance().setActive(false);
                    CrewTypeManager.getInstance().refresh();
                    MainActivity.start(this);
                    finish();
                    return;
                }

                break;
            // Other order types are ignored.
            default:
                return;
        }

        // Shared tail reached only by break: special transport is turned off, crew types refreshed
        // and the route marked as shown before SelectCrewActivity opens.
        SpecialTransportManager.getInstance().setActive(false);
        CrewTypeManager.getInstance().refresh();

        OrderManager.getInstance().setRouteShown(true);

        SelectCrewActivity.launch(this);
        finish();
    }

    /**
     * Same shape as mapOrders, applying OrdersBundleApplyFunction to each bundle.
     */
    private org.reactivestreams.Publisher<List<OrderBundle>> mapBundleOrders(List<OrderBundle> list) {
        return io.reactivex.Flowable.fromIterable(list)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new OrdersBundleApplyFunction(this))
                .toList()
                .toFlowable();
    }

    private void onBundlesLoaded(List<OrderBundle> bundleList) throws Exception {
        updateBundlesCounter();
        progressBar.setVisibility(View.GONE);

        // A null result is treated like an empty one.
        if (bundleList == null || bundleList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // The adapter receives the sorted bundleList itself, while the bundles field keeps a
            // copy of its items so onBundleSelected can look up a clicked position.
            Collections.sort(bundleList, new OrderBundleComparator());
            bundles.clear();
            bundles.addAll(bundleList);
            bundlesAdapter.setBundles(bundleList);
            bundlesAdapter.notifyDataSetChanged();

            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void onBundlesError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);

        recyclerView.setVisibility(View.GONE);
        emptyView.setText(R.string.orders_activity_empty_bundles_list);
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Index 0 holds the bundles counter because the bundles tab is always added first when it
     * exists.
     */
    private void updateBundlesCounter() {
        TextView textView = tabViews.get(0).findViewById(R.id.order_counter);
        textView.setText(String.valueOf(SpecialTransportManager.getInstance().getBundleCount()));
    }

    private void onBundleSelected(int position) {
        if (bundles.isEmpty() || (position < 0 || position >= bundles.size())) {
            return;
        }

        SpecialTransportManager manager = SpecialTransportManager.getInstance();
        OrderBundle bundle = bundles.get(position);

        // The bundle id and current bundle are stored before the address checks, so they stay set
        // even when the method returns early.
        manager.setBundleId(bundle.getBundleId());
        manager.setCurrentBundle(bundle);

        List<AddressAfterCreating> addressList = bundle.getAddresses();
        if (addressList == null || addressList.isEmpty()) {
            return;
        }

        // Only the first address is copied into a new address for the order manager; a bundle
        // without addresses or with a null first address stops here without opening its status.
        AddressAfterCreating address = addressList.get(0);
        if (address == null) {
            return;
        }

        OrderManager.getInstance().setAddressFor(new AddressBeforeCreating(address));

        // The subscription is kept so onDestroy can dispose it if the items are still loading.
        selectBundleDisposable = manager.observeBundleItemsById(bundle.getBundleId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(orderList -> openBundleStatus(manager, orderList), this::onBundleLoadError);
    }

    /**
     * Marks special transport active but not loaded before opening the status screen; the first
     * item, if any, becomes the bundle order, and an empty or null list opens the screen without
     * one.
     */
    private void openBundleStatus(SpecialTransportManager manager, List<SpecialTransportOrder> orders) throws Exception {
        manager.setActive(true);
        manager.setLoaded(false);

        if (orders != null && !orders.isEmpty()) {
            manager.setBundleOrder(orders.get(0));
        }

        SpecialTransportBundleStatusActivity.start(this);
        finish();
    }

    /**
     * The failure shows a short toast and is logged; the user stays on this screen.
     */
    private void onBundleLoadError(Throwable throwable) throws Exception {
        Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        Logger.getInstance().logException(throwable);
    }

    private void onFooterButtonClicked(View view) {
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        CrewType selectedCrewType = crewTypeManager.getSelectedType();
        // Choosing a delivery crew type turns on the crew manager's offline mode whichever tab is
        // selected.
        if (selectedCrewType != null && selectedCrewType.isDelivery()) {
            crewTypeManager.setOfflineMode(true);
        }

        AppDataSynchronizer.getInstance().reset();

        SpecialTransportManager manager = SpecialTransportManager.getInstance();
        // The special-transport loaded flag is set on both paths before the choice between a
        // regular order and a bundle.
        manager.setLoaded(true);

        // A new regular order turns special transport off and refreshes crew types only when the
        // selected type is special. Every other case, including the orders tab when orders cannot
        // be created, flushes crew types and starts a new bundle.
        if (currentTab == OrdersTab.ORDERS && canCreateOrders()) {
            manager.setActive(false);

            if (selectedCrewType != null && selectedCrewType.isSpecial()) {
                crewTypeManager.refresh();
            }
        } else {
            crewTypeManager.flush();
            manager.setActive(true);
        }

        RequirementRepository.getInstance().clear();
        MainActivity.start(this);
        CrewTypeManager.getInstance().setUserSelected(true);

        finish();
    }

    /**
     * True whenever special transport is disabled; otherwise at least one crew type must be known.
     */
    private boolean canCreateOrders() {
        List<CrewType> crewTypes = CrewTypeManager.getInstance().getAllTypes();
        return !isSpecialTransportEnabled() || !(crewTypes == null || crewTypes.isEmpty());
    }

    private void updateFooterButton() {
        // The text uses the same condition as the visibility check below, so the button offers a
        // bundle whenever regular orders cannot be created.
        footerButton.setText(currentTab == OrdersTab.ORDERS && canCreateOrders()
                ? R.string.orders_list_new_order
                : R.string.orders_list_new_bundle
        );

        footerButton.setClickListener(this::onFooterButtonClicked);

        if (currentTab == OrdersTab.ORDERS && canCreateOrders()) {
            OrderManager orderManager = OrderManager.getInstance();
            int orderCount = orderManager.getDraftSize();
            int crewLimit = orderManager.getCrewLimit();

            // With VIP loaded the button hides once the drafts reach the crew limit, for example
            // three drafts with a limit of three. Without VIP it hides as soon as any draft
            // exists.
            if (orderManager.isVipLoaded()) {
                footerButton.setVisibility(orderCount >= crewLimit
                        ? View.GONE : View.VISIBLE);
            } else {
                footerButton.setVisibility(orderCount != 0
                        ? View.GONE : View.VISIBLE);
            }
        } else {
            footerButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // The caller's class name maps to a code: 0 SelectCrewActivity, 1 bundle status, 2
        // MainActivity, 3 InitialActivity, -1 anything else. Codes 3 and -1, and code 1 without a
        // current bundle, fall through to starting MainActivity.
        if (!TextUtils.isEmpty(callerClassName)) {
            boolean setNewState = true;
            int checkParam;
            switch (callerClassName) {
                case "SelectCrewActivity":
                    checkParam = 0;
                    break;
                case "SpecialTransportBundleStatusActivity":
                    checkParam = 1;
                    break;
                case "MainActivity":
                    checkParam = 2;
                    break;
                case "InitialActivity":
                    checkParam = 3;
                    break;
                default:
                    checkParam = -1;
                    break;
            }

             if (checkParam == 0) {
                 Order order = OrderManager.getInstance().getOrder();
                 // Returning to SelectCrewActivity makes sense only for an unfinished order; a
                 // missing order, missing state or "finished" state goes to MainActivity instead.
                 if (order == null || order.getState() == null || order.getState().equals("finished")) {
                     setNewState = false;
                     MainActivity.start(this);
                 } else {
                     SpecialTransportManager.getInstance().setActive(false);
                     OrderManager.getInstance().setRouteShown(true);
                     SelectCrewActivity.launch(this);
                 }

                 // This branch finishes and returns without calling super.onBackPressed.
                 finish();
                 return;
             } else if (checkParam == 1) {
                 // The status screen is reopened only while a current bundle is stored.
                 if (SpecialTransportManager.getInstance().getCurrentBundle() != null) {
                     setNewState = false;
                     SpecialTransportManager.getInstance().setActive(true);
                     SpecialTransportBundleStatusActivity.start(this);
                 }
             } else if (checkParam == 2) {
                 setNewState = false;
                 MainActivity.start(this);
             }

            if (setNewState) {
                MainActivity.start(this);
            }

            finish();
        } else {
            MainActivity.start(this);
        }

        // Reached by every path except SelectCrewActivity's, after the next activity has been
        // started.
        super.onBackPressed();
    }
}
