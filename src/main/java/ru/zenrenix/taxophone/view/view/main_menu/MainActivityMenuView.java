/*
 * Runs the main screen's order menu as a state machine over OrderSelectionState. Each
 * setDisplayingType call records the earlier state and re-points the address mode, the tab bar and
 * the top-bar back handler. updateView then swaps the matching child view into the main container,
 * either animated through ViewAnimations or replaced at once. Child views report back through the
 * listener interfaces this class implements, and most callbacks funnel into selectTab,
 * setDisplayingType or restoreDisplayingType followed by updateView. Events going out reach one
 * MenuListener, and Rx subscriptions held in one CompositeDisposable reload pager pages when
 * settings, sync, client or crew-group data change.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.validation.ValidatableItem;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.dialogs.CancelOrderDialog;
import ru.zenrenix.taxophone.dialogs.CannotCancelOrderDialog;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewSlot;
import ru.zenrenix.taxophone.utils.animation.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter3;
import ru.zenrenix.taxophone.view.view.base.BaseCrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionMode;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.order.model.OrderEditStep;
import ru.zenrenix.taxophone.view.view.order.model.OrderSelectionState;
import ru.zenrenix.taxophone.view.view.order.model.TextScale;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuAddSpecTransportTypeView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportAttrsListView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportListView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportSetTime;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportWorkTypesListView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.TaxophoneWebView;

/**
 * Implements every child-view listener itself, so all children report to the one object that owns
 * displayingType and decides which view occupies each container.
 */
public class MainActivityMenuView extends BaseView
        implements MenuSelectAddressesView.AddressesListener, MenuTabsAndButtonView.MenuTabsListener,
        MenuSelectCrewGroupsView.CrewGroupsListener, MenuSelectPaymentOptionsView.PaymentOptionsListener,
        MenuRequirementsAndPreOrderTimeView.RequirementsTabListener, SuggestedAddressesView.SelectionListener,
        MenuSpecTransportRequestView.RequestListener, MenuSpecTransportListView.Listener,
        MenuSpecTransportWorkTypesListView.MenuActionListener, BaseCrewGroupDetailInfoPagerView.PagerListener,
        MainMenuPagerView.PagerListener, MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderChangeListener, MenuFullTabsAndButtonView.TabListener, MenuRequirementAdditionalView.Listener, MenuCommentView.CommentListener, MenuTrackListView.TrackListListener, CancelOrderDialog.CancelOrderListener, PhoneToDialView.DoneListener, MenuSpecTransportAttrsListView.Listener, CrewGroupListView.CrewGroupListListener, TaxophoneWebView.OnMenuBackListener,
        MenuSpecTransportSetTime.MenuActionListener, MenuSelectCrewListView.CrewSelectListener {
    /**
     * Holds every subscription made in subscribeToStreams and subscribeToOrderInfo;
     * releaseResources clears it, which disposes them all so no stream callback reaches this view
     * afterwards.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Replays the latest summed menu height to each new subscriber; notifyHeight pushes a value
     * only after all three part heights are known, so a subscriber sees nothing before then.
     */
    private final io.reactivex.subjects.BehaviorSubject<Integer> heightSubject = io.reactivex.subjects.BehaviorSubject.create();

    /**
     * When true, the addresses selection will be finished after sliding animation.
     */
    private boolean addressSelectionPending;
    /**
     * When true, the suggested addresses step matching the last address step is restored
     * after sliding animation.
     */
    private boolean restoreByBackPress;

    /**
     * Flag indicating if the measure of the child views is required.
     */
    private boolean needToMeasureView;
    /**
     * When true, view replacements are not animated and the end of the sliding animation
     * returns to editing all addresses.
     */
    private boolean animationsDisabled;
    /**
     * Indicates that user clicked on a suggested address.
     */
    private boolean suggestedAddressClicked;

    /**
     * -1 marks a height as not yet measured; notifyHeight compares against -1, so a measured
     * height of 0 still counts as known.
     */
    private int selectAddressesHeight = -1;
    private int tabsHeight = -1;
    private int crewGroupsHeight = -1;
    /**
     * Set only through setCrewTypesEnabled; while false, onCrewTypeChosen ignores the tap and the
     * crew-type step cannot be opened from the strip.
     */
    private boolean crewTypeSelectable = true;

    /**
     * Set in showSelectCrewType when the crew list was on screen just before the crew-type detail,
     * and cleared in showSelectCrewView; onBackRequested reads it to return to the crew list
     * instead of restoring the saved state.
     */
    private boolean crewListOnTop;

    private MenuListener listener;
    /**
     * Built on the first pre-draw pass; until then hideMainPagerAnimated and showMainPagerAnimated
     * do nothing.
     */
    private PropertyAnimator slideAnimation;

    /**
     * Current state; previousDisplayingType changes only on a move from an address step to an
     * options step and is where restoreDisplayingType returns; lastDisplayingType is the state
     * current before the latest setDisplayingType, and several animations and back paths branch on
     * it.
     */
    private OrderSelectionState displayingType;
    private OrderSelectionState previousDisplayingType;
    private OrderSelectionState lastDisplayingType;

    /**
     * Containers from the inflated layout; the children built in initViews are moved in and out of
     * them by replaceView and clearContainer, which address them by the same layout ids.
     */
    private ViewGroup mainContainer;
    private ViewGroup tabsAndButtonContainer;
    private ViewGroup topBarContainer;

    private TopBarView topBarView;
    private MenuSelectAddressesView selectAddressesView;

    private SuggestedAddressesView suggestedAddressesView;

    /**
     * Shows the crew-groups strip on address steps and the full-mode tabs strip on option steps;
     * it is passed to every ViewAnimations transition.
     */
    private View crewTypesContainer;

    private MenuTabsAndButtonView tabsAndButtonView;

    private MenuSelectCrewListView selectCrewListView;
    private MenuSelectCrewGroupsView selectCrewGroupsView;
    private MenuFullTabsAndButtonView fullTabsAndButtonView;
    private CrewGroupListView crewGroupListView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPagerView;
    private MainMenuPagerView mainMenuPagerView;

    private MenuSpecTransportRequestView specTransportRequestView;
    private MenuSpecTransportListView specTransportListView;
    private MenuSpecTransportWorkTypesListView specTransportWorkTypesView;
    private MenuSpecTransportAttrsListView specTransportAttrsView;
    private MenuAddSpecTransportTypeView addSpecTransportTypeView;
    private MenuSpecTransportSetTime specTransportSetTimeView;
    
    private View addressBlockTopShadow;

    private MenuRequirementAdditionalView requirementAdditionalView;
    private MenuCommentView commentView;
    private MenuTrackListView trackListView;
    private PhoneToDialView phoneToDialView;

    private TaxophoneWebView taxophoneWebView;

    /**
     * Every constructor ends in initViews, so all child views exist and are wired before any
     * public method can run.
     */
    public MainActivityMenuView(Context context) {
        super(context);
        initViews();
    }

    public MainActivityMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MainActivityMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The margin is cast to int, so fractions are dropped toward zero (12.7 becomes 12); the
     * layout params are cast to FrameLayout.LayoutParams, so the view must sit in a FrameLayout
     * parent.
     */
    public void setBottomMargin(float pixels) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.bottomMargin = (int) pixels;
        setLayoutParams(layoutParams);
        requestLayout();
        invalidate();
    }

    /**
     * Handles a change of client type by rebuilding the pager and the full tabs, refreshing the
     * visible views and reporting an order reset. It then leaves any step that does not suit the
     * new type: special-transport mode and a delivery or partner crew type each send the menu back
     * to the root unless an address step is already showing.
     */
    @Override
    public void onClientTypeChanged() {
        // Fresh instances replace the old ones; they enter a container only when a later layout
        // pass or animation end callback places them there.
        createMainPager();
        createFullTabs();
        if (tabsAndButtonView != null) {
            tabsAndButtonView.setUseAnimation(true);
            tabsAndButtonView.updateView();
        }
        if (topBarView != null) {
            topBarView.updateView();
        }

        if (selectAddressesView != null) {
            selectAddressesView.refresh();
        }

        if (listener != null) {
            listener.onOrderReset();
        }
        if (mainMenuPagerView != null) {
            mainMenuPagerView.reloadPages();
        }

        SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

        if (specialTransportManager.isSpecialTransportMode()) {
            // The special-transport request is reset before any navigation so a restored step does
            // not show its earlier entries.
            specTransportRequestView.reset();

            // Address steps already are the root, so the restore and its listener call are skipped
            // there.
            if ((displayingType != OrderSelectionState.SELECTING_DEPARTURE_ADDRESS) &&
                    (displayingType != OrderSelectionState.SELECTING_ARRIVAL_ADDRESS)) {
                onBackToRoot();
            }
        }

        CrewType crewType = crewTypeManager.getSelectedCrewType();
        if (crewType != null && (crewType.isDelivery() || crewType.isPartner())) {
            if ((displayingType != OrderSelectionState.SELECTING_DEPARTURE_ADDRESS) &&
                    (displayingType != OrderSelectionState.SELECTING_ARRIVAL_ADDRESS)) {
                onBackToRoot();
            }
        }

        // Only ordinary crew types get a super group; in full mode outside special transport, a
        // super group with sub groups opens the crew-type step at once. From here on crewType
        // holds the super group, and the partner check below tests that value.
        if (crewGroupListView != null && crewType != null && !crewType.isPartner() && !crewType.isDelivery()) {
            crewType = crewTypeManager.getSuperGroup(crewType);
            crewGroupListView.setSuperGroup(crewType);
            if (orderManager.isFullMode() && !specialTransportManager.isSpecialTransportMode() && crewType != null &&
                    !crewTypeManager.getSubGroups(crewType).isEmpty()) {
                selectTab(OrderEditStep.SELECTING_CREW_TYPE);
            }
        }
        if (selectCrewListView != null) {
            // The crew list is made non-selectable and reloaded; only showSelectCrewView later
            // makes the crew-group strip partly selectable again.
            selectCrewListView.setSelectable(false);
            selectCrewListView.refresh();
        }
        // Both branches refresh the address view; the partner branch first hands the crew type to
        // the web view.
        if (taxophoneWebView != null && crewType != null && crewType.isPartner()) {
            taxophoneWebView.setCrewType(crewType);
            if (selectAddressesView != null) {
                selectAddressesView.refresh();
            }
        } else {
            if (selectAddressesView != null) {
                selectAddressesView.refresh();
            }
        }
    }

    /**
     * Inflates the layout, builds each child in code, wires this as its listener and sets the
     * starting state. The order matters: topBarView must exist before the pager views take its
     * indicator, every child must exist before setDisplayingType touches them, and
     * measureMenuViews posts onto views that must already be built.
     */
    private void initViews() {
        Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);

        mainContainer = (ViewGroup) findViewById(R.id.menu_view_container);
        tabsAndButtonContainer = (ViewGroup) findViewById(R.id.menu_tabs_and_button_view_container);
        topBarContainer = (ViewGroup) findViewById(R.id.top_bar_container);
        topBarView = new TopBarView(context);
        topBarView.setTopBarHeightType(TextScale.INCREASED);
        suggestedAddressesView = new SuggestedAddressesView(context);
        suggestedAddressesView.setListener(this);
        suggestedAddressesView.setEditable(true);
        selectAddressesView = new MenuSelectAddressesView(context);
        selectAddressesView.setListener(this);

        crewTypesContainer = findViewById(R.id.crew_types_view_container);
        selectCrewGroupsView = new MenuSelectCrewGroupsView(context);
        selectCrewGroupsView.setListener(this);
        selectCrewGroupsView.updateView();
        crewGroupDetailPagerView = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailPagerView.setListener(this);
        // The detail pager and the add-special-transport view both use the top bar's page
        // indicator, so whichever is shown drives the same dots.
        crewGroupDetailPagerView.setIndicator(topBarView.getPagerIndicator());
        crewGroupDetailPagerView.updateView();
        crewGroupListView = new CrewGroupListView(context);
        crewGroupListView.setListener(this);
        taxophoneWebView = new TaxophoneWebView(context);
        taxophoneWebView.setListener(this);

        createMainPager();
        createFullTabs();
        tabsAndButtonView = new MenuTabsAndButtonView(context);
        tabsAndButtonView.setListener(this);
        selectCrewListView = new MenuSelectCrewListView(context);
        selectCrewListView.setListener(this);
        specTransportRequestView = new MenuSpecTransportRequestView(context);
        specTransportRequestView.setListener(this);
        specTransportListView = new MenuSpecTransportListView(context);
        specTransportListView.setListener(this);
        specTransportWorkTypesView = new MenuSpecTransportWorkTypesListView(context);
        specTransportWorkTypesView.setListener(this);
        specTransportAttrsView = new MenuSpecTransportAttrsListView(context);
        // The attribute list reuses the requirements adapter in its PARAMS mode.
        specTransportAttrsView.setDisplayMode(RequirementsAdapter3.Mode.PARAMS);
        specTransportAttrsView.setListener(this);
        addSpecTransportTypeView = new MenuAddSpecTransportTypeView(context);
        addSpecTransportTypeView.setListener(this);
        addSpecTransportTypeView.setIndicator(topBarView.getPagerIndicator());
        addSpecTransportTypeView.updateView();
        specTransportSetTimeView = new MenuSpecTransportSetTime(context);
        specTransportSetTimeView.setListener(this);
        
        addressBlockTopShadow = findViewById(R.id.address_block_top_shadow);

        requirementAdditionalView = new MenuRequirementAdditionalView(context);
        requirementAdditionalView.setListener(this);
        commentView = new MenuCommentView(context);
        commentView.setListener(this);
        trackListView = new MenuTrackListView(context);
        trackListView.setDisplayType(MenuTrackListView.TrackListDisplayType.UNCREATED_ORDER);
        trackListView.setListener(this);
        phoneToDialView = new PhoneToDialView(context);
        phoneToDialView.setListener(this);
        // The form starts at the pickup step.
        setDisplayingType(OrderSelectionState.SELECTING_DEPARTURE_ADDRESS);

        // The pre-draw listener builds the slide animator lazily, once the view is attached and
        // about to draw.
        addPreDrawListener();

        subscribeToStreams();
        measureMenuViews();
        subscribeToOrderInfo();
    }

    /**
     * Creates a new pager on every call, so all its listeners and the scroll lock are set again
     * each time; initViews, onClientTypeChanged and clearOrder call it.
     */
    private void createMainPager() {
        mainMenuPagerView = new MainMenuPagerView(getContext());
        updateMainPagerMode();
        mainMenuPagerView.setListener(this);
        mainMenuPagerView.setPaymentOptionsListener(this);
        mainMenuPagerView.setRequirementsListListener(this);
        mainMenuPagerView.setRequirementsPreOrderListener(this);
        mainMenuPagerView.setRequirementsListener(this);
        mainMenuPagerView.setPreOrderListener(this);
        // Swiping between pages starts off; setPagerState, enableScroll and disableScroll change
        // it later.
        mainMenuPagerView.setScrollable(false);
        mainMenuPagerView.updateView();
    }

    private void createFullTabs() {
        fullTabsAndButtonView = new MenuFullTabsAndButtonView(getContext());
        fullTabsAndButtonView.setListener(this);
    }

    /**
     * Fast mode is checked first, so it wins if both flags are true; if neither is true the pager
     * keeps its earlier mode.
     */
    private void updateMainPagerMode() {
        if (OrderManager.getInstance().isFastMode()) {
            mainMenuPagerView.setWorkMode(MainMenuPagerView.WorkMode.FAST);
        } else if (OrderManager.getInstance().isFullMode()) {
            mainMenuPagerView.setWorkMode(MainMenuPagerView.WorkMode.FULL);
        }
    }

    @Override
    public void updateView() {
        // Nothing happens until isViewReady is true. Layout runs first so the right child is in
        // the main container, then the top-bar dots, top bar and tab bar follow, and the children
        // refresh last; a one-shot height request set by setNeedToMeasureView is reported after
        // the next global layout.
        if (isViewReady()) {
            if (tabsAndButtonView != null) {
                tabsAndButtonView.setFooterVisible(true);
            }
            updateLayout();
            updateTopBarPagerVisibility();
            updateTopBarVisibility();
            updateTabsVisibility();
            refreshChildViews();
            if (needToMeasureView) {
                needToMeasureView = false;
                notifyHeightOnLayout();
            }
        }
    }

    /**
     * The listener removes itself on its first call, so each request yields one height report,
     * made after layout has given the children real sizes.
     */
    private void notifyHeightOnLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (listener != null) {
                    listener.onMenuHeightChanged(getMenuHeight());
                }
            }
        });
    }

    /**
     * Each existing child refreshes on every pass except the track list, which refreshes only
     * while it is shown.
     */
    private void refreshChildViews() {
        if (selectAddressesView != null) selectAddressesView.updateView();
        if (tabsAndButtonView != null) tabsAndButtonView.updateView();
        if (suggestedAddressesView != null) suggestedAddressesView.updateView();
        if (topBarView != null) topBarView.updateView();
        if (selectCrewGroupsView != null) selectCrewGroupsView.updateView();
        if (mainMenuPagerView != null) mainMenuPagerView.updateView();
        if (fullTabsAndButtonView != null) fullTabsAndButtonView.updateView();
        if (trackListView != null && trackListView.isShown()) {
            trackListView.updateView();
        }
    }

    /**
     * Puts the view for displayingType into the main container. Each case returns early when its
     * view is already there, so repeated updateView calls do not restart a transition. With
     * animations on, ViewAnimations moves the old content out and an end callback inserts the new
     * view; otherwise replaceView swaps it at once.
     */
    private void updateLayout() {
        Logger.getInstance().debug(MainActivityMenuView.class, displayingType.name());

        // Full mode is passed as the readiness flag to hasTypes; isCrewTypeWithSpecTransport,
        // shouldShowCrewDetail and onMainContainerCollapsed pass the same flag.
        final boolean isCrewTypeReady = OrderManager.getInstance().isFullMode();
        if (CrewTypeManager.getInstance().hasTypes(isCrewTypeReady)
                && (displayingType == OrderSelectionState.SELECTING_DEPARTURE_ADDRESS
                || displayingType == OrderSelectionState.SELECTING_ARRIVAL_ADDRESS)) {
            // The crew-groups strip is added only on the two address steps when crew types exist,
            // and removed only on those steps when they do not; on other steps the container is
            // left to the option views.
            if (!isViewInContainer(R.id.crew_types_view_container, selectCrewGroupsView)) {
                replaceView(R.id.crew_types_view_container, selectCrewGroupsView);
            }
        } else {
            if (isViewInContainer(R.id.crew_types_view_container, selectCrewGroupsView)) {
                if (displayingType == OrderSelectionState.SELECTING_DEPARTURE_ADDRESS
                        || displayingType == OrderSelectionState.SELECTING_ARRIVAL_ADDRESS) {
                    clearContainer(R.id.crew_types_view_container);
                }
            }
        }
        // The listener gets a freshly measured menu height on every layout pass, before the view
        // swap below.
        if (listener != null) {
            listener.onMenuHeightChanged(getMenuHeight());
        }
        if (selectCrewGroupsView != null) {
            // Partial selection of the strip is switched off on every pass and on again only in
            // showSelectCrewView, so it holds only from the crew list's appearance until the next
            // layout pass.
            selectCrewGroupsView.setPartialSelectable(false);
        }

        CarsForOrderBundleResult specCars = SpecialTransportManager.getInstance().getCarsForOrder();

        switch (displayingType) {
            // Suggested-address steps. The animated path inserts the suggested view through
            // getAddressesViewShowEndListener, which also expands it after a delay; the direct
            // path hides the tab container and swaps the view at once.
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                if (isViewInContainer(R.id.menu_view_container, suggestedAddressesView)) {
                    return;
                }
                suggestedAddressesView.setViewExpanded(true);
                if (shouldUseAnimations()) {
                    ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesContainer, getAddressesViewShowEndListener(), false,
                            false, OrderManager.getInstance().isFastMode(), false, false, false,
                            SpecialTransportManager.getInstance().isSpecialTransportMode(), false, true);
                } else {
                    // Alpha is reset to 1 so the view is fully visible when it is inserted without
                    // an animation.
                    if (suggestedAddressesView.getAlpha() != 1f) {
                        suggestedAddressesView.setAlpha(1f);
                    }
                    ViewAnimations.animateWithDefaultDuration(mainContainer, topBarView, tabsAndButtonContainer, false);
                    if (tabsAndButtonContainer.getVisibility() != View.GONE) {
                        tabsAndButtonContainer.setVisibility(View.GONE);
                    }
                    replaceView(R.id.menu_view_container, suggestedAddressesView);
                }
                break;
            // Address steps. The keyboard is hidden and the tab container made visible before the
            // swap. The collapse animation keeps or hides the crew-groups strip by
            // shouldKeepCrewGroups and shouldShowCrewDetail, and collapses the suggested list
            // midway; onMainContainerCollapsed then inserts the address view and reports whether
            // the selection finished or was cancelled.
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                if (isViewInContainer(R.id.menu_view_container, selectAddressesView)) {
                    return;
                }
                suggestedAddressesView.setViewExpanded(false);
                hideKeyboard(this);

                if (tabsAndButtonContainer.getVisibility() != View.VISIBLE) {
                    tabsAndButtonContainer.setVisibility(View.VISIBLE);
                }
                if (shouldUseAnimations()) {
                    // The crew-groups strip height is fixed before the collapse animation measures
                    // it.
                    selectCrewGroupsView.adjustRootHeight();
                    ViewAnimations.animateCrewGroupsMenu(mainContainer, selectAddressesView,
                            mainContainer.getChildAt(0), selectCrewGroupsView,
                            addressBlockTopShadow, tabsAndButtonContainer, crewTypesContainer,
                            getMainContainerCollapseEndListener(), () -> hideSuggestedAddresses(),
                            shouldKeepCrewGroups(), shouldShowCrewDetail());
                } else {
                    replaceView(R.id.menu_view_container, selectAddressesView);
                    hideKeyboard(this);
                }
                break;
            // Pager-backed steps (requirements, payment, pre-order) share one pager; if it is
            // already shown only the page changes and no animation runs.
            case SELECTING_REQUIREMENTS:
                if (isViewInContainer(R.id.menu_view_container, mainMenuPagerView)) {
                    if (mainMenuPagerView != null) {
                        mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().requirementPosition);
                    }
                    return;
                }
                if (shouldUseAnimations()) {
                    // Fixes the full tabs height to the crew-groups strip height before the
                    // animation swaps one for the other.
                    updateCrewGroupsHeight();
                    // The full tabs strip is passed only when hasMultipleOrderOptions is true,
                    // otherwise null; two flags depend on fast or full mode combined with whether
                    // the menu came from the comment or phone step.
                    ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, hasMultipleOrderOptions() ? fullTabsAndButtonView : null, crewTypesContainer, getRequirementViewShowEndListener(), true,
                            false, isFastOrderMode() || fullTabsAndButtonView.isEmpty(),
                            OrderManager.getInstance().isFullMode() && (lastDisplayingType == OrderSelectionState.ADDING_COMMENT || lastDisplayingType == OrderSelectionState.ADDING_PHONE),
                            OrderManager.getInstance().isFastMode() && (lastDisplayingType == OrderSelectionState.ADDING_COMMENT || lastDisplayingType == OrderSelectionState.ADDING_PHONE),
                            false, SpecialTransportManager.getInstance().isSpecialTransportMode(), false, true);
                } else {
                    replaceView(R.id.menu_view_container, mainMenuPagerView);
                }
                break;
            // Crew-type step. getCrewGroupDetailView picks the crew-group list in full mode
            // without detail info and the detail pager otherwise; the top-bar dots follow the same
            // choice on the direct path.
            case SELECTING_CREW_TYPE:
                if (isViewInContainer(R.id.menu_view_container, getCrewGroupDetailView())) {
                    return;
                }
                if (shouldUseAnimations()) {
                    ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesContainer, getSelectCrewTypeShowEndListener(), true,
                            OrderManager.getInstance().isFastMode() && OrderManager.getInstance().isRouteSet(), true, false, false, false,
                            SpecialTransportManager.getInstance().isSpecialTransportMode(), false, true);
                } else {
                    replaceView(R.id.menu_view_container, getCrewGroupDetailView());
                    if (OrderManager.getInstance().isFullMode() && !CrewTypeManager.getInstance().hasDetailInfo()) {
                        topBarView.setPagerVisibility(View.GONE);
                    } else {
                        topBarView.setPagerVisibility(View.VISIBLE);
                    }
                }
                break;
            case SELECTING_PAYMENT_OPTIONS:
                if (isViewInContainer(R.id.menu_view_container, mainMenuPagerView)) {
                    if (mainMenuPagerView != null) {
                        mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().paymentPosition);
                    }
                    return;
                }
                if (shouldUseAnimations()) {
                    updateCrewGroupsHeight();
                    ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesContainer, getPaymentOptionsViewShowEndListener(), true,
                            false, OrderManager.getInstance().isFastMode() || fullTabsAndButtonView.isEmpty(), false, false,
                            false, SpecialTransportManager.getInstance().isSpecialTransportMode(), false, true);
                } else {
                    replaceView(R.id.menu_view_container, mainMenuPagerView);
                }
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                if (isViewInContainer(R.id.menu_view_container, commentView)) {
                    return;
                }
                // Special-transport comment: shown directly in commentView, not in
                // requirementAdditionalView as the ordinary comment step is.
                if (shouldUseAnimations()) {
                    ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesContainer, () -> showComment(), true, false, true, false,
                            false, true, SpecialTransportManager.getInstance().isSpecialTransportMode(), true, true);
                } else {
                    replaceView(R.id.menu_view_container, commentView);
                }
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                if (isViewInContainer(R.id.menu_view_container, specTransportRequestView)) {
                    return;
                }
                if (shouldUseAnimations()) {
                    // One animation flag is set only when the menu came from the
                    // available-transport list and the cars bundle has cars.
                    ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesContainer, () -> showSpecTransportRequest(), true,
                            lastDisplayingType == OrderSelectionState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT && specCars != null && specCars.hasCars(), true, false, false,
                            false, SpecialTransportManager.getInstance().isSpecialTransportMode(), false, true);
                } else {
                    replaceView(R.id.menu_view_container, specTransportRequestView);
                }
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                if (isViewInContainer(R.id.menu_view_container, specTransportListView)) {
                    return;
                }
                if (shouldUseAnimations()) {
                    // One animation flag follows whether the current cars bundle has any cars; a
                    // null bundle counts as none.
                    ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesContainer, () -> showSpecTransportList(), true, false, true, false, false,
                            specCars != null && specCars.hasCars(), SpecialTransportManager.getInstance().isSpecialTransportMode(), false,
                            true);
                } else {
                    replaceView(R.id.menu_view_container, specTransportListView);
                    topBarView.setPagerVisibility(View.GONE);
                }
                break;
            case ADDING_SPECIAL_TRANSPORT:
                if (isViewInContainer(R.id.menu_view_container, addSpecTransportTypeView)) {
                    return;
                }
                if (shouldUseAnimations()) {
                    ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesContainer, () -> showAddSpecTransportType(), true, false, true,
                            false, false, false, SpecialTransportManager.getInstance().isSpecialTransportMode(), false,
                            true);
                } else {
                    replaceView(R.id.menu_view_container, addSpecTransportTypeView);
                    topBarView.setPagerVisibility(View.VISIBLE);
                }
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                if (isViewInContainer(R.id.menu_view_container, specTransportWorkTypesView)) {
                    return;
                }
                if (shouldUseAnimations()) {
                    ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesContainer, () -> showWorkTypes(), true, false, true, false, false, true,
                            SpecialTransportManager.getInstance().isSpecialTransportMode(), true, true);
                } else {
                    replaceView(R.id.menu_view_container, specTransportWorkTypesView);
                }
                break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                if (isViewInContainer(R.id.menu_view_container, specTransportAttrsView)) {
                    return;
                }
                if (shouldUseAnimations()) {
                    ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesContainer, () -> showSpecTransportAttrs(), true, false, true, false, false, true,
                            SpecialTransportManager.getInstance().isSpecialTransportMode(), true, true);
                } else {
                    // The attributes are refreshed only on the direct path; the animated path's
                    // showSpecTransportAttrs inserts the view without refreshing it.
                    specTransportAttrsView.refresh();
                    replaceView(R.id.menu_view_container, specTransportAttrsView);
                }
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                if (isViewInContainer(R.id.menu_view_container, specTransportSetTimeView)) {
                    return;
                }
                if (shouldUseAnimations()) {
                    ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesContainer, () -> showSpecTransportSetTime(), true, false, true,
                            false, false, false, SpecialTransportManager.getInstance().isSpecialTransportMode(), false,
                            true);
                } else {
                    replaceView(R.id.menu_view_container, specTransportSetTimeView);
                }
                break;
            case SELECTING_PRE_ORDER_TIME:
                if (isViewInContainer(R.id.menu_view_container, mainMenuPagerView)) {
                    if (mainMenuPagerView != null) {
                        mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().preOrderPosition);
                    }
                    return;
                }
                if (shouldUseAnimations()) {
                    // The full tabs strip gets the original crew-groups height so it takes the
                    // same space during the swap.
                    fullTabsAndButtonView.setHeight(selectCrewGroupsView.getViewOriginalHeight());
                    ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesContainer, getPreOrderTimesViewShowEndListener(), true,
                            false, OrderManager.getInstance().isFastMode() || fullTabsAndButtonView.isEmpty(), false, false, false,
                            SpecialTransportManager.getInstance().isSpecialTransportMode(), false, true);
                } else {
                    replaceView(R.id.menu_view_container, mainMenuPagerView);
                }
                break;
            case ADDING_COMMENT:
                // Comment and phone steps share requirementAdditionalView; its content is set each
                // time, even when it is already shown, so moving between the two needs no
                // animation.
                requirementAdditionalView.setView(commentView);
                if (!isViewInContainer(R.id.menu_view_container, requirementAdditionalView)) {
                    if (shouldUseAnimations()) {
                        fullTabsAndButtonView.setHeight(selectCrewGroupsView.getViewOriginalHeight());
                        ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0),
                                tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView,
                                addressBlockTopShadow, hasMultipleOrderOptions() ?
                                        fullTabsAndButtonView : null, crewTypesContainer, () -> showAdditionalForComment(), true,
                                OrderManager.getInstance().isFastMode(), true, false,
                                false, false, SpecialTransportManager.getInstance().isSpecialTransportMode(),
                                false, true);
                    } else {
                        replaceView(R.id.menu_view_container, requirementAdditionalView);
                    }
                }
                break;
            case ADDING_PHONE:
                requirementAdditionalView.setView(phoneToDialView);
                if (!isViewInContainer(R.id.menu_view_container, requirementAdditionalView)) {
                    if (shouldUseAnimations()) {
                        fullTabsAndButtonView.setHeight(selectCrewGroupsView.getViewOriginalHeight());
                        ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0),
                                tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView,
                                addressBlockTopShadow, hasMultipleOrderOptions() ?
                                        fullTabsAndButtonView : null, crewTypesContainer, () -> showAdditionalForPhone(), true,
                                OrderManager.getInstance().isFastMode(), true, false,
                                false, false, SpecialTransportManager.getInstance().isSpecialTransportMode(),
                                false, true);
                    } else {
                        replaceView(R.id.menu_view_container, requirementAdditionalView);
                    }
                }
                break;
            // Editing all addresses; both paths clear animationsDisabled and report the track list
            // as shown, the animated one inside showTrackList.
            case EDITING_ALL_ADDRESS:
                if (isViewInContainer(R.id.menu_view_container, trackListView)) {
                    return;
                }
                hideKeyboard(this);
                if (shouldUseAnimations()) {
                    ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesContainer, getSelectTackListShowEndListener(), true, false, true, false,
                            false, OrderManager.getInstance().isFullMode() || (OrderManager.getInstance().isFastMode() && !OrderManager.getInstance().isRouteSet()), false,
                            OrderManager.getInstance().isFullMode() && !OrderManager.getInstance().isRouteSet(),
                            true);
                } else {
                    if (tabsAndButtonContainer.getVisibility() != View.VISIBLE) {
                        tabsAndButtonContainer.setVisibility(View.VISIBLE);
                    }
                    ViewAnimations.animateWithDefaultDuration(mainContainer, topBarView, tabsAndButtonContainer, true);
                    replaceView(R.id.menu_view_container, trackListView);
                    // Cleared here so later swaps use animations again once the track list is on
                    // screen.
                    animationsDisabled = false;
                    TrackingFacade.getInstance().trackTrackListShown();
                }
                break;
            case PARTNER:
                if (isViewInContainer(R.id.menu_view_container, taxophoneWebView)) {
                    return;
                }
                if (shouldUseAnimations()) {
                    ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesContainer, () -> showTaxophoneWeb(), true,
                            OrderManager.getInstance().isFastMode() && OrderManager.getInstance().isRouteSet(),
                            true, false, false, false, SpecialTransportManager.getInstance().isSpecialTransportMode(), false,
                            false);
                } else {
                    replaceView(R.id.menu_view_container, taxophoneWebView);
                }
                break;
            // The crew list step runs its animation without checking shouldUseAnimations, so it
            // animates even when view-swap animation is off.
            case SELECTING_CREW:
                if (isViewInContainer(R.id.menu_view_container, selectCrewListView)) {
                    return;
                }
                updateCrewGroupsHeight();
                ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesContainer, getSelectCrewViewShowEndListener(),
                        true, OrderManager.getInstance().isFastMode(), isCrewTypeWithSpecTransport(),
                        OrderManager.getInstance().isFullMode() && (lastDisplayingType == OrderSelectionState.ADDING_COMMENT || lastDisplayingType == OrderSelectionState.ADDING_PHONE),
                        OrderManager.getInstance().isFastMode() && (lastDisplayingType == OrderSelectionState.ADDING_COMMENT || lastDisplayingType == OrderSelectionState.ADDING_PHONE),
                        false, SpecialTransportManager.getInstance().isSpecialTransportMode(), false,
                        true);
                break;
            case FRAME_PARTNER:
                if (isViewInContainer(R.id.menu_view_container, taxophoneWebView)) {
                    return;
                }
                if (shouldUseAnimations()) {
                    // The tab container returns to wrap-content height before the partner frame
                    // animation measures it.
                    ViewAnimations.setWrapContentHeight(tabsAndButtonContainer);
                    ViewAnimations.animateSelectCrewFull(mainContainer, mainContainer.getChildAt(0), tabsAndButtonContainer, tabsAndButtonView, topBarView, selectCrewGroupsView, addressBlockTopShadow, null, crewTypesContainer, () -> showTaxophoneWebFrame(),
                            false, false, OrderManager.getInstance().isFastMode(), false, false, false,
                            SpecialTransportManager.getInstance().isSpecialTransportMode(), false, false);
                } else {
                    replaceView(R.id.menu_view_container, taxophoneWebView);
                }
                break;
            default:
                break;
        }
    }

    /**
     * End callback of the tab bar's exit animation; it removes the bar once the animation
     * finishes.
     */
    private void hideTabs() {
        clearContainer(R.id.menu_tabs_and_button_view_container);
    }

    /**
     * The tab bar is removed on suggested-address steps and present on every other step; animated
     * paths change the container only in the animation's end callback.
     */
    private void updateTabsVisibility() {
        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                if (isViewInContainer(R.id.menu_tabs_and_button_view_container, tabsAndButtonView)) {
                    if (shouldUseAnimations()) {
                        ViewAnimations.animateEntrance(tabsAndButtonContainer, tabsAndButtonView, () -> hideTabs());
                    } else {
                        clearContainer(R.id.menu_tabs_and_button_view_container);
                    }
                }
                break;
            default:
                if (!isViewInContainer(R.id.menu_tabs_and_button_view_container, tabsAndButtonView)) {
                    if (shouldUseAnimations()) {
                        ViewAnimations.animateFadeOut(tabsAndButtonContainer, tabsAndButtonView, () -> showTabs());
                    } else {
                        replaceView(R.id.menu_tabs_and_button_view_container, tabsAndButtonView);
                    }
                }
                break;
        }
    }

    private void showTabs() {
        replaceView(R.id.menu_tabs_and_button_view_container, tabsAndButtonView);
    }

    private void hideTopBar() {
        clearContainer(R.id.top_bar_container);
    }

    /**
     * The top bar is removed on address steps, left as it is on the two partner steps, and shown
     * on every other step.
     */
    private void updateTopBarVisibility() {
        switch (displayingType) {
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                if (isViewInContainer(R.id.top_bar_container, topBarView)) {
                    if (shouldUseAnimations()) {
                        ViewAnimations.animateExit(topBarContainer, topBarView, () -> hideTopBar());
                    } else {
                        clearContainer(R.id.top_bar_container);
                    }
                }
                break;
            case PARTNER:
            case FRAME_PARTNER:
                break;
            default:
                if (!isViewInContainer(R.id.top_bar_container, topBarView)) {
                    if (shouldUseAnimations()) {
                        ViewAnimations.animateSlideIn(topBarContainer, topBarView, () -> showTopBar());
                    } else {
                        replaceView(R.id.top_bar_container, topBarView);
                    }
                }
                break;
        }
    }

    private void showTopBar() {
        replaceView(R.id.top_bar_container, topBarView);
    }

    /**
     * Top-bar dots appear only on the crew-type step: visible in fast mode, INVISIBLE (space kept)
     * otherwise, and GONE in all other states. This runs after updateLayout, so it overrides the
     * dots set by a direct path in the same pass; animation end callbacks run later and may set
     * them again.
     */
    private void updateTopBarPagerVisibility() {
        int visibility;
        switch (displayingType) {
            case SELECTING_CREW_TYPE:
                if (OrderManager.getInstance().isFastMode()) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                break;
            default:
                visibility = View.GONE;
                break;
        }
        topBarView.setPagerVisibility(visibility);
    }

    /**
     * Runs when the client state stream completes, since ignoreElements turns the stream into a
     * completion signal; the throws clause only matches the Rx Action signature.
     */
    private void resetChildViews() throws Exception {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.releasePages();
        }
        if (tabsAndButtonView != null) {
            tabsAndButtonView.updateView();
        }
        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.updateView();
        }
        if (fullTabsAndButtonView != null) {
            fullTabsAndButtonView.updateView();
        }
    }

    /**
     * Called when the menu is torn down; clearing the disposables stops every stream callback from
     * reaching this view.
     */
    public void releaseResources() {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.release();
        }
        if (selectAddressesView != null) {
            suggestedAddressesView.release();
        }
        if (mainMenuPagerView != null) {
            mainMenuPagerView.release();
        }
        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.release();
        }
        disposables.clear();
    }

    /**
     * The first pre-draw builds a 150 ms animator that moves the bottom margin from 0 to -1000 px
     * with acceleration; every later pass returns at once because slideAnimation is set. It
     * returns true so drawing always goes on.
     */
    private boolean onPreDrawAnimate() {
        if (slideAnimation != null) {
            return true;
        }
        int duration = 150;
        slideAnimation = ViewAnimations.createViewAnimator(MainActivityMenuView.this,
                ViewAnimations.AnimatedProperty.MARGIN_BOTTOM, 0, -1000, duration);
        slideAnimation.setInterpolator(new AccelerateInterpolator());
        slideAnimation.setEndCallback(() -> {
            onSlideAnimationEnd();
        });
        return true;
    }

    /**
     * Each measurement is posted to its view so it runs after the current message; each result
     * calls notifyHeight, and only the last of the three completes the sum.
     */
    private void measureMenuViews() {
        selectCrewGroupsView.post(() -> {
            measureSelectCrewGroups();
        });
        selectAddressesView.post(() -> {
            measureSelectAddresses();
        });
        tabsAndButtonView.post(() -> {
            measureTabs();
        });
    }

    private void measureSelectAddresses() {
        // measure(0, 0) passes UNSPECIFIED on both axes, so the stored height is the view's
        // natural height with no parent limit.
        selectAddressesView.measure(0, 0);
        selectAddressesHeight = selectAddressesView.getMeasuredHeight();
        notifyHeight();
    }

    private void measureTabs() {
        tabsAndButtonView.measure(0, 0);
        tabsHeight = tabsAndButtonView.getMeasuredHeight();
        notifyHeight();
    }

    private void measureSelectCrewGroups() {
        selectCrewGroupsView.measure(0, 0);
        crewGroupsHeight = selectCrewGroupsView.getMeasuredHeight();
        notifyHeight();
    }

    /**
     * Emits only when all three heights are known; for example 120 + 56 + 80 gives 256. A height
     * measured again later emits a new sum.
     */
    private void notifyHeight() {
        if (selectAddressesHeight != -1 && tabsHeight != -1 && crewGroupsHeight != -1) {
            int menuHeight = selectAddressesHeight + tabsHeight + crewGroupsHeight;
            heightSubject.onNext(menuHeight);
        }
    }

    private void addPreDrawListener() {
        getViewTreeObserver().addOnPreDrawListener(this::onPreDrawAnimate);
    }

    /**
     * Four subscriptions, each observed on the main thread and logging its error. Valid settings
     * and true waiting or result flags each release the pager pages; false flags are filtered out
     * and do nothing.
     */
    private void subscribeToStreams() {
        io.reactivex.disposables.Disposable disposable = SettingsManager.getInstance().getSettingsSubject().filter(ValidatableItem::isValid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((this::applySettings),
                        (e -> Logger.getInstance().logException(e)));
        disposables.add(disposable);

        disposable = AppDataSynchronizer.getInstance().getWaitingSubject().filter(item -> item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((this::onWaitingChanged),
                        (e -> Logger.getInstance().logException(e)));
        disposables.add(disposable);
        disposable = AppDataSynchronizer.getInstance().getResultSubject().filter(item -> item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((this::onResultChanged),
                        (e -> Logger.getInstance().logException(e)));
        disposables.add(disposable);

        // Only completion of the client state stream matters; its items are dropped by
        // ignoreElements.
        disposable = ClientManager.getInstance().getStateSubject()
                .ignoreElements()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((this::resetChildViews),
                        (e -> Logger.getInstance().logException(e)));
        disposables.add(disposable);
    }

    /**
     * Each crew-group emission starts a preliminary-info load on the IO scheduler and the results
     * are applied on the main thread; flatMap does not cancel an earlier load when a new emission
     * arrives, so results can come back in any order.
     */
    private void subscribeToOrderInfo() {
        io.reactivex.disposables.Disposable disposable = VtmGroupManager.getInstance()
                .getGroupsSubject().flatMap(groups -> OrderManager.getInstance().loadPreliminaryInfo().subscribeOn(io.reactivex.schedulers.Schedulers.io()).toObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((this::applyPreliminaryInfo),
                        (e -> Logger.getInstance().logException(e)));
        disposables.add(disposable);
    }

    /**
     * A null result is skipped. Otherwise the pager mode is refreshed from the order mode, pages
     * and detail pages are rebuilt, the tab views go back to wrap-content height, and in full mode
     * the crew-group list loses its super group.
     */
    private void applyPreliminaryInfo(OrderPreliminaryInfo orderPreliminaryInfo) throws Exception {
        if (orderPreliminaryInfo == null) {
            return;
        }
        updateMainPagerMode();
        if (mainMenuPagerView != null) {
            mainMenuPagerView.reloadPages();
            mainMenuPagerView.updateView();
        }
        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.updateView();
        }
        if (crewGroupDetailPagerView != null) {
            crewGroupDetailPagerView.resetPages();
            crewGroupDetailPagerView.updateView();
        }
        if (tabsAndButtonView != null) {
            ViewAnimations.setWrapContentHeight(tabsAndButtonView);
        }
        if (tabsAndButtonContainer != null) {
            ViewAnimations.setWrapContentHeight(tabsAndButtonContainer);
        }
        if (crewGroupListView != null) {
            if (OrderManager.getInstance().isFullMode()) {
                crewGroupListView.setSuperGroup(null);
            }
        }
    }

    private void applySettings(SettingsSnapshot taxiSettings) throws Exception {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.releasePages();
        }
    }

    private void onWaitingChanged(Boolean flag) throws Exception {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.releasePages();
        }
    }

    private void onResultChanged(Boolean flag) throws Exception {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.releasePages();
        }
    }

    /**
     * Returns to the state saved at the last move from an address step to an options step, or to
     * departure if none was saved, then tells the listener.
     */
    public void onSpecTransportRequestClosed() {
        restoreDisplayingType();
        updateView();

        if (listener != null) {
            listener.onDisplayingTypeRestored();
        }
    }

    /**
     * Whether the swap animates follows animationsDisabled; onLastAddressRemoved sets it first, so
     * the arrival list appears without a transition.
     */
    public void showArrivalSuggestions() {
        suggestedAddressesView.setSelectionType(AddressSelectionType.ARRIVAL);
        suggestedAddressesView.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);
        setShouldUseAnimationsToReplaceViews(!animationsDisabled);
        setDisplayingType(OrderSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED);
        updateView();
        if (listener != null) {
            listener.onArrivalSuggestionsShown();
        }
    }

    /**
     * Same flow as showArrivalSuggestions, for the departure address.
     */
    @Override
    public void onDepartureChosen() {
        suggestedAddressesView.setSelectionType(AddressSelectionType.DEPARTURE);
        suggestedAddressesView.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);
        setShouldUseAnimationsToReplaceViews(!animationsDisabled);
        setDisplayingType(OrderSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED);
        updateView();
        if (listener != null) {
            listener.onDepartureSuggestionsShown();
        }
    }

    /**
     * Only the state changes; the view catches up on the next updateView call.
     */
    @Override
    public void onCancelled() {
        setDisplayingType(OrderSelectionState.SELECTING_ARRIVAL_ADDRESS);
        if (listener != null) {
            listener.onArrivalAddressSelecting();
        }
    }

    /**
     * True only when leaving an address step for crew type, requirements or payment. Departure to
     * requirements gives true; departure to pre-order time, or a suggested step to requirements,
     * gives false; a null on either side gives false.
     */
    private boolean isAddressToOptionsTransition(OrderSelectionState newDisplayedState) {
        if (displayingType == null || newDisplayedState == null) {
            return false;
        }
        switch (displayingType) {
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                switch (newDisplayedState) {
                    case SELECTING_CREW_TYPE:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PAYMENT_OPTIONS:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Counts the crew-type, requirements and payment steps as well as the two suggested-address
     * steps.
     */
    public boolean isSuggestedStep() {
        return displayingType == OrderSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                displayingType == OrderSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                displayingType == OrderSelectionState.SELECTING_CREW_TYPE ||
                displayingType == OrderSelectionState.SELECTING_REQUIREMENTS ||
                displayingType == OrderSelectionState.SELECTING_PAYMENT_OPTIONS;
    }

    /**
     * NONE and the entrance-focus type fall back to departure; any other type leaves both the
     * pending flag and the state unchanged.
     */
    private void setAddressSelectionType(AddressSelectionType addressSelectionType,
                                         boolean shouldFinishSelection) {
        switch (addressSelectionType) {
            case DEPARTURE_ENTRANCE_IN_FOCUS:
            case DEPARTURE:
            case NONE:
                addressSelectionPending = shouldFinishSelection;
                setDisplayingType(OrderSelectionState.SELECTING_DEPARTURE_ADDRESS);
                break;
            case ARRIVAL:
                addressSelectionPending = shouldFinishSelection;
                setDisplayingType(OrderSelectionState.SELECTING_ARRIVAL_ADDRESS);
                break;
        }
    }

    /**
     * Hands the animation to the listener; with no listener nothing moves and the end callback
     * never runs.
     */
    public void animateViewsWithDelay(View showView, View hideView1, View hideView2, View[] hideViews,
                  int duration, int delayBeforeAnimation, PropertyAnimator.EndCallback endCallback) {
        if (listener != null) {
            listener.animateViewsWithDelay(showView, hideView1, hideView2, hideViews,
                    duration, delayBeforeAnimation, endCallback);
        }
    }

    public void animateViews(View showView, View hideView1, View hideView2, View[] hideViews,
                  int duration, PropertyAnimator.EndCallback endCallback) {
        if (listener != null) {
            listener.animateViews(showView, hideView1, hideView2, hideViews,
                    duration, endCallback);
        }
    }

    public void onAddressPicked(AddressSelectionType itemType, String address) {
        if (listener != null) {
            listener.onAddressPicked(itemType, address);
        }
    }

    /**
     * Counts available options among requirements, payment and pre-order; payment and pre-order
     * alone give 2, so true in full mode. Outside full mode the result is always false.
     */
    private boolean hasMultipleOrderOptions() {
        int optionsCount = 0;
        if (OrderManager.getInstance().hasRequirements()) {
            optionsCount++;
        }
        if (PaymentManager.getInstance().hasPaymentOptions()) {
            optionsCount++;
        }
        if (OrderManager.getInstance().hasPreOrder()) {
            optionsCount++;
        }
        return OrderManager.getInstance().isFullMode() && optionsCount >= 2;
    }

    /**
     * True only when the order is effectively fast, crew types exist and the selected crew type is
     * hidden; a missing selection gives false.
     */
    private boolean isCrewTypeWithSpecTransport() {
        boolean isCrewTypeReady = OrderManager.getInstance().isFullMode();
        boolean hasCrewTypes = CrewTypeManager.getInstance().hasTypes(isCrewTypeReady);
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        return isFastOrderMode() && hasCrewTypes && crewType != null && crewType.isHidden();
    }

    /**
     * Full mode with neither requirements nor payment options counts as fast, since no option page
     * would be left to show.
     */
    private boolean isFastOrderMode() {
        return OrderManager.getInstance().isFastMode()
                || (OrderManager.getInstance().isFullMode()
                && !OrderManager.getInstance().hasRequirements()
                && !PaymentManager.getInstance().hasPaymentOptions());
    }

    /**
     * @return the view that shows the crew groups of the selected crew type.
     */
    private BaseView getCrewGroupDetailView() {
        // Full mode without detail info uses the plain crew-group list; every other case uses the
        // paged detail view.
        if (OrderManager.getInstance().isFullMode() && !CrewTypeManager.getInstance().hasDetailInfo()) {
            return crewGroupListView;
        }
        return crewGroupDetailPagerView;
    }

    /**
     * True only in fast mode with a route set when the state before was none of the two suggested
     * steps, payment, requirements or editing all addresses; for example, returning from the
     * crew-type step with a route gives true.
     */
    private boolean shouldKeepCrewGroups() {
        if (OrderManager.getInstance().isFastMode()) {
            if (lastDisplayingType != OrderSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED
                    && lastDisplayingType != OrderSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED
                    && lastDisplayingType != OrderSelectionState.SELECTING_PAYMENT_OPTIONS
                    && lastDisplayingType != OrderSelectionState.SELECTING_REQUIREMENTS
                    && lastDisplayingType != OrderSelectionState.EDITING_ALL_ADDRESS
                    && OrderManager.getInstance().isRouteSet()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the decision to show crew group details info for selecting crew type in current order state
     */
    private boolean shouldShowCrewDetail() {
        // With no crew types the answer is false in every mode; fast mode always answers true;
        // otherwise it depends on lastDisplayingType and the available options.
        final boolean isCrewTypeReady = OrderManager.getInstance().isFullMode();
        if (!CrewTypeManager.getInstance().hasTypes(isCrewTypeReady)) {
            return false;
        }
        if (OrderManager.getInstance().isFastMode()) {
            return true;
        }
        if (OrderManager.getInstance().isFullMode() &&
                (lastDisplayingType == OrderSelectionState.SELECTING_CREW_TYPE
                        || lastDisplayingType == OrderSelectionState.SELECTING_DEPARTURE_ADDRESS
                        || lastDisplayingType == OrderSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED
                        || lastDisplayingType == OrderSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED
                        || lastDisplayingType == OrderSelectionState.SELECTING_PAYMENT_OPTIONS)) {
            return true;
        }
        return lastDisplayingType == OrderSelectionState.SELECTING_REQUIREMENTS
                || lastDisplayingType == OrderSelectionState.SELECTING_PRE_ORDER_TIME
                || lastDisplayingType == OrderSelectionState.EDITING_ALL_ADDRESS
                || lastDisplayingType == OrderSelectionState.PARTNER
                || lastDisplayingType == OrderSelectionState.FRAME_PARTNER
                || lastDisplayingType == OrderSelectionState.SELECTING_CREW
                || (OrderManager.getInstance().isFullMode()
                && !OrderManager.getInstance().hasRequirements()
                && !PaymentManager.getInstance().hasPaymentOptions())
                || SpecialTransportManager.getInstance().isSpecialTransportMode();
    }

    /**
     * Resets the crew detail and addresses, tells the listener and restores the saved state with
     * its own updateView. A new pager is created only afterwards, so the restore works with the
     * old one and the fresh pager is shown only when a later step inserts it.
     */
    @Override
    public void clearOrder() {
        if (crewGroupDetailPagerView != null) {
            crewGroupDetailPagerView.reset();
        }
        if (selectAddressesView != null) {
            selectAddressesView.refresh();
        }
        if (listener != null) {
            listener.onOrderReset();
        }
        onSpecTransportRequestClosed();
        if (SpecialTransportManager.getInstance().isSpecialTransportMode()) {
            specTransportRequestView.reset();
        }
        createMainPager();
    }

    @Override
    public void setNextEnabled(boolean isEnabled) {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.setFooterButtonState(isEnabled);
        }
    }

    /**
     * Finishes the slide animator and fades the whole menu out over 150 ms; showMainPagerAnimated
     * reverses it and fades back in. onSlideAnimationEnd checks isReversed, so only the forward
     * run changes state.
     */
    public void hideMainPagerAnimated() {
        if (slideAnimation != null) {
            slideAnimation.onFinished();
            animate().alpha(0f).setDuration(150L).start();
        }
    }

    public void showMainPagerAnimated() {
        if (slideAnimation != null) {
            slideAnimation.reverse();
            animate().alpha(1f).setDuration(150L).start();
        }
    }

    /**
     * Clears the crew selection and requirements held in shared singletons, reloads the pager
     * pages and jumps to the payment page; in full mode the tabs strip is added or removed to
     * match the new options.
     */
    public void onCrewTypesReset() {
        CrewTypeManager.getInstance().resetSelection();
        RequirementRepository.getInstance().clear();
        RequirementRepository.getInstance().setSelected(null);
        if (mainMenuPagerView != null) {
            mainMenuPagerView.reloadPages();
            mainMenuPagerView.updateView();
            mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().paymentPosition);
        }
        if (OrderManager.getInstance().isFullMode()) {
            updateFullTabsContainer();
            if (fullTabsAndButtonView != null) {
                fullTabsAndButtonView.updateView();
            }
        }
        if (listener != null) {
            listener.onCrewTypesReset();
        }
    }

    /**
     * Changes only the strip's selectability; setCrewTypesEnabled also records the flag that gates
     * onCrewTypeChosen.
     */
    public void setCrewGroupsSelectable(boolean isSelectable) {
        selectCrewGroupsView.setSelectable(isSelectable);
    }

    @Override
    public void setCrewTypesEnabled(boolean isSelectable) {
        setCrewGroupsSelectable(isSelectable);
        crewTypeSelectable = isSelectable;
    }

    /**
     * The listener is told first, and the strip's selection is reset afterwards.
     */
    public void onCrewGroupsClicked() {
        if (listener != null) {
            listener.onCrewGroupsClicked();
        }
        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.resetSelection();
        }
    }

    public void onCrewTypesShown() {
        if (listener != null) {
            listener.onCrewTypesShown();
        }
    }

    @Override
    public void onCrewTypesChanged() {
        // The detail pages are left alone while the crew-type step is on screen or special
        // transport is active, so the page in view is kept; the strip always refreshes.
        if (crewGroupDetailPagerView != null) {
            if (displayingType != OrderSelectionState.SELECTING_CREW_TYPE && !SpecialTransportManager.getInstance().isSpecialTransportMode()) {
                crewGroupDetailPagerView.resetPages();
                crewGroupDetailPagerView.updateView();
            }
        }
        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.updateView();
        }
    }

    /**
     * Always opens arrival suggestions, showing recent entries first.
     */
    @Override
    public void onAddressAdded() {
        suggestedAddressesView.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);
        setDisplayingType(OrderSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED);
        updateView();
        if (listener != null) {
            listener.onArrivalSuggestionsOpened();
        }
    }

    @Override
    public void onSelectionReset() {
        if (listener != null) {
            listener.onOrderReset();
        }
    }

    public void refreshMainPagerState() {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.refreshState();
        }
    }

    /**
     * Maps a state to the top-bar back action; the parameter shadows the field. The arrival
     * address step, the partner frame and any unlisted state get no handler.
     */
    private View.OnClickListener createTopBarClickListener(OrderSelectionState displayingType) {
        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                return view -> onSuggestedAddressBack(view);
            case SELECTING_DEPARTURE_ADDRESS:
                return view -> onDepartureBack(view);
            case SELECTING_REQUIREMENTS:
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
                return view -> hideMainPager(view);
            case SELECTING_CREW_TYPE:
                if (OrderManager.getInstance().isFullMode() && !CrewTypeManager.getInstance().hasDetailInfo()) {
                    return view -> hideCrewGroupList(view);
                }
                return view -> hideCrewGroupDetail(view);
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                return view -> onCommentBack(view);
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                return view -> onSpecTransportRequestBack(view);
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                return view -> onSpecTransportListBack(view);
            case ADDING_SPECIAL_TRANSPORT:
                return view -> onAddSpecTransportBack(view);
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                return view -> onWorkTypesBack(view);
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                return view -> onAttrsBack(view);
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                return view -> onSetTimeBack(view);
            case ADDING_COMMENT:
            case ADDING_PHONE:
                return view -> onRequirementAdditionalBack(view);
            case EDITING_ALL_ADDRESS:
                return view -> onTrackListBack(view);
            case PARTNER:
                return view -> onWebBack(view);
            case SELECTING_CREW:
                return view -> onCrewListBack(view);
            default:
                return null;
        }
    }

    /**
     * Needs both a crew and a listener; the previous crew is cleared, the new one is stored on the
     * order and marked selected, and the menu closes through NOTHING_SELECTED before the listener
     * hears of it.
     */
    @Override
    public void onCrewSelected(Crew crewGroup) {
        if (crewGroup != null && listener != null) {
            OrderManager.getInstance()
                    .clearCrew();
            OrderManager.getInstance().setCrewSelected(true);
            OrderManager.getInstance().getOrder()
                    .setCrew(crewGroup);
            selectTab(OrderEditStep.NOTHING_SELECTED);
            listener.onCrewChosen();
        }
    }

    public void onCrewGroupSelected() {
        if (listener != null) {
            listener.onCrewGroupSelected();
        }
    }

    @Override
    public void onCrewTypeChosen(CrewType crewType) {
        // Ignored while crew types are disabled; otherwise the detail pager is pointed at the type
        // before the step opens with animation.
        if (crewTypeSelectable) {
            crewGroupDetailPagerView.setSelectedCrewType(crewType);
            setDisplayingType(OrderSelectionState.SELECTING_CREW_TYPE);
            setShouldUseAnimationsToReplaceViews(true);
            updateView();
            TrackingFacade.getInstance().trackCrewTypeSelected();
        }
    }

    /**
     * Adds or removes the full tabs strip to match shouldBeShown and adjusts the main container by
     * the strip's height. The original crew-groups height is used when known, the strip's measured
     * height otherwise; for example, 600 px with 72 px measured becomes 528 px on insert and back
     * to 600 px on removal.
     */
    private void updateFullTabsContainer() {
        if (fullTabsAndButtonView.shouldBeShown()
                && !isViewInContainer(R.id.crew_types_view_container, fullTabsAndButtonView)) {
            replaceView(R.id.crew_types_view_container, fullTabsAndButtonView);
            int addHeight = selectCrewGroupsView.getViewOriginalHeight();
            if (addHeight == 0) {
                addHeight = ViewAnimations.measureHeight(fullTabsAndButtonView);
            }
            ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
            layoutParams.height = layoutParams.height - addHeight;
            mainContainer.setLayoutParams(layoutParams);
            mainContainer.requestLayout();
        } else if (!fullTabsAndButtonView.shouldBeShown()
                && isViewInContainer(R.id.crew_types_view_container, fullTabsAndButtonView)) {
            int addHeight = selectCrewGroupsView.getViewOriginalHeight();
            if (addHeight == 0) {
                addHeight = ViewAnimations.measureHeight(fullTabsAndButtonView);
            }
            clearContainer(R.id.crew_types_view_container);
            ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
            layoutParams.height = layoutParams.height + addHeight;
            mainContainer.setLayoutParams(layoutParams);
            mainContainer.requestLayout();
        }
    }

    /**
     * With a known original height, the tabs strip gets the larger of it and the measured height
     * (measured 64, original 80 gives 80); with none, the tabs strip's measured height is stored
     * as the original.
     */
    private void updateCrewGroupsHeight() {
        if (selectCrewGroupsView.getViewOriginalHeight() != 0) {
            int height = ViewAnimations.measureHeight(selectCrewGroupsView);
            height = Math.max(height, selectCrewGroupsView.getViewOriginalHeight());
            fullTabsAndButtonView.setHeight(height);
        } else {
            selectCrewGroupsView.setViewOriginalHeight(ViewAnimations.measureHeight(fullTabsAndButtonView));
        }
    }

    /**
     * The strip gets the larger of its original and measured heights and is made fully opaque and
     * visible again.
     */
    private void restoreCrewGroupsHeight() {
        if (selectCrewGroupsView != null) {
            ViewGroup.LayoutParams layoutParams = selectCrewGroupsView.getLayoutParams();
            if (layoutParams != null) {
                int viewOriginalHeight = selectCrewGroupsView.getViewOriginalHeight();
                int measuredHeight = ViewAnimations.measureHeight(selectCrewGroupsView);
                layoutParams.height = Math.max(viewOriginalHeight, measuredHeight);
                selectCrewGroupsView.setLayoutParams(layoutParams);
            }
            selectCrewGroupsView.setAlpha(1);
            selectCrewGroupsView.setVisibility(View.VISIBLE);
        }
    }

    private void restoreDisplayingType() {
        // previousDisplayingType is not cleared here, so repeated restores keep returning to the
        // same state until another address-to-options move replaces it.
        setDisplayingType(previousDisplayingType == null ? OrderSelectionState.SELECTING_DEPARTURE_ADDRESS : previousDisplayingType);
    }

    public void onTabsPrimaryAction() {
        if (listener != null) {
            listener.onTabsPrimaryAction(tabsAndButtonView);
        }
    }

    public void onTabsSecondaryAction() {
        if (listener != null) {
            listener.onTabsSecondaryAction(tabsAndButtonView);
        }
    }

    /**
     * Unlike most restores, this one turns view-swap animation on before updating.
     */
    public void onAdditionalClosed() {
        restoreDisplayingType();
        setShouldUseAnimationsToReplaceViews(true);
        updateView();
        if (listener != null) {
            listener.onDisplayingTypeRestored();
        }
    }

    public void onLastAddressRemoved() {
        // Set first so the suggestion list opens without a transition and the next forward slide
        // end goes to editing all addresses.
        animationsDisabled = true;
        OrderManager.getInstance().getOrder().setArrivalAddress(null);
        // The selected index becomes the address count minus one, read after the arrival is
        // cleared; a count of 2 selects index 1.
        int index = OrderManager.getInstance().getOrder()
                .getAddressCount();
        OrderManager.getInstance().setSelectedAddressIndex(index - 1);
        showArrivalSuggestions();
    }

    public boolean wasSuggestedAddressClicked() {
        return suggestedAddressClicked;
    }

    @Override
    public void onPreliminaryInfoUpdated() {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.updateView();
        }
        if (topBarView != null) {
            topBarView.updateView();
        }
        if (fullTabsAndButtonView != null) {
            fullTabsAndButtonView.updateView();
        }
    }

    @Override
    public void onDismissed() {
    }

    /**
     * Restores the saved state, updates the view and drops any crew stored on the order before
     * telling the listener.
     */
    public void onBackToRoot() {
        restoreDisplayingType();
        updateView();
        if (OrderManager.getInstance()
                    .getOrder() != null) {
            OrderManager.getInstance().getOrder().setCrew(null);
        }

        if (listener != null) {
            listener.onDisplayingTypeRestored();
        }
    }

    @Override
    public void onClose() {
        if (listener != null) {
            listener.onCloseRequested();
        }
    }

    /**
     * Full mode only; moves the pager and the tab bar to payment while displayingType stays as it
     * was.
     */
    @Override
    public void onPaymentClick() {
        if (OrderManager.getInstance().isFullMode()) {
            if (mainMenuPagerView != null) {
                mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().paymentPosition);
                setTabsAndButtonDisplayingType(OrderSelectionState.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    @Override
    public void onPreOrderTimeClick() {
        if (OrderManager.getInstance().isFullMode()) {
            if (mainMenuPagerView != null) {
                mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().preOrderPosition);
                setTabsAndButtonDisplayingType(OrderSelectionState.SELECTING_PRE_ORDER_TIME);
            }
        }
    }

    @Override
    public void setPagerState(boolean pagerState) {
        // Requires the pager to exist; there is no null check here.
        mainMenuPagerView.setScrollable(pagerState);
    }

    @Override
    public void onPartnerSelected() {
        if (taxophoneWebView != null) {
            taxophoneWebView.reload();
        }
    }

    @Override
    public void onRequirementsClick() {
        if (OrderManager.getInstance().isFullMode()) {
            if (mainMenuPagerView != null) {
                mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().requirementPosition);
                setTabsAndButtonDisplayingType(OrderSelectionState.SELECTING_REQUIREMENTS);
            }
        }
    }

    /**
     * Negative answer of the phone dialog: the phone to dial is cleared and the requirements step
     * opens.
     */
    @Override
    public void onNegative() {
        OrderManager.getInstance().setPhoneToDial(null);
        selectTab(OrderEditStep.SELECTING_REQUIREMENTS);
    }

    /**
     * Same as onEditAllAddresses, followed by a listener report.
     */
    public void showEditAllAddresses() {
        onEditAllAddresses();
        if (listener != null) {
            listener.onEditAllAddressesRequested();
        }
    }

    /**
     * Animation follows animationsDisabled; showTrackList or the direct path clears that flag once
     * the track list is shown.
     */
    public void onEditAllAddresses() {
        OrderSelectionState newState = OrderSelectionState.EDITING_ALL_ADDRESS;
        setDisplayingType(newState);
        setShouldUseAnimationsToReplaceViews(!animationsDisabled);
        setTabsAndButtonDisplayingType(newState);
        updateView();
    }

    /**
     * With animations disabled, an unfinished selection goes straight to editing all addresses,
     * while a finished one sets the address step and turns view-swap animation back on. The
     * suggested list always follows the new selection type before the view updates.
     */
    @Override
    public void onSelectionTypeChanged(AddressSelectionType addressSelectionType, boolean shouldFinishSelection) {
        if (animationsDisabled) {
            if (!shouldFinishSelection) {
                OrderSelectionState newState = OrderSelectionState.EDITING_ALL_ADDRESS;
                setDisplayingType(newState);
                setTabsAndButtonDisplayingType(newState);
            } else {
                setAddressSelectionType(addressSelectionType, shouldFinishSelection);
                setShouldUseAnimationsToReplaceViews(true);
            }
        } else {
            setAddressSelectionType(addressSelectionType, shouldFinishSelection);
        }
        suggestedAddressesView.setSelectionType(addressSelectionType);
        updateView();
        if (listener != null) {
            listener.onAddressTypeSelected(addressSelectionType);
        }
    }

    @Override
    public void openCommentInput() {
        setDisplayingType(OrderSelectionState.ADDING_COMMENT);
        updateView();
    }

    /**
     * Stores the comment on the order, then returns to the special-transport request or, outside
     * that mode, to the requirements step.
     */
    private void saveOrderComment() {
        OrderManager.getInstance().setComment(commentView.getOrderComment());
        if (SpecialTransportManager.getInstance().isSpecialTransportMode()) {
            selectTab(OrderEditStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        } else {
            selectTab(OrderEditStep.SELECTING_REQUIREMENTS);
        }
    }

    private void showComment() {
        replaceView(R.id.menu_view_container, commentView);
    }

    @Override
    public void openPhoneInput() {
        setDisplayingType(OrderSelectionState.ADDING_PHONE);
        updateView();
    }

    /**
     * An empty number clears the phone to dial and a valid one is stored, both followed by the
     * requirements step. An invalid number opens a dialog and stays on this step; the dialog needs
     * an AppCompatActivity context, so with any other context nothing is shown.
     */
    @Override
    public void onDone() {
        String phone = phoneToDialView.getPhoneNumber();
        if (TextUtils.isEmpty(phone)) {
            OrderManager.getInstance().setPhoneToDial(null);
        } else if (AuthRepository.getInstance().isPhoneValid(phone)) {
            OrderManager.getInstance().setPhoneToDial(phone);
        } else {
            if (getContext() instanceof AppCompatActivity) {
                FragmentActivity activity = (AppCompatActivity) getContext();
                CancelOrderDialog dialog = new CancelOrderDialog();
                dialog.setListener(this);
                dialog.show(activity.getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
            }
            return;
        }
        selectTab(OrderEditStep.SELECTING_REQUIREMENTS);
    }

    /**
     * The keyboard opens only for the recent list on a suggested-address step; the list is
     * expanded in every case.
     */
    private void expandSuggestedAddresses() {
        SuggestedAddressesView.DisplayType displayType = suggestedAddressesView.getDisplayType();
        if (displayType == SuggestedAddressesView.DisplayType.RECENT &&
                (displayingType.equals(OrderSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED) ||
                        displayingType.equals(OrderSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED))) {
            showKeyboard();
        }
        suggestedAddressesView.setViewExpanded(true);
    }

    public void showSpecTransportCheck() {
        // Does nothing outside special-transport mode or when the available list is already
        // showing.
        if (SpecialTransportManager.getInstance().isSpecialTransportMode() &&
                displayingType != OrderSelectionState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
            setDisplayingType(OrderSelectionState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            updateView();
            topBarView.setCloseByTouching(true);
        }
    }

    /**
     * Pager pages map to full-tab indices 0 (requirements), 1 (payment) and 2 (pre-order, full
     * mode only); any other page still refreshes the tab bar but changes no state.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == mainMenuPagerView.getPagerAdapter().paymentPosition) {
            setTabsAndButtonDisplayingType(OrderSelectionState.SELECTING_PAYMENT_OPTIONS);
            if (fullTabsAndButtonView != null) {
                fullTabsAndButtonView.setSelectedTab(1);
            }
        } else if (position == mainMenuPagerView.getPagerAdapter().requirementPosition) {
            setTabsAndButtonDisplayingType(OrderSelectionState.SELECTING_REQUIREMENTS);
            if (fullTabsAndButtonView != null) {
                fullTabsAndButtonView.setSelectedTab(0);
            }
        } else if (position == mainMenuPagerView.getPagerAdapter().preOrderPosition
                && OrderManager.getInstance().isFullMode()) {
            setTabsAndButtonDisplayingType(OrderSelectionState.SELECTING_PRE_ORDER_TIME);
            if (fullTabsAndButtonView != null) {
                fullTabsAndButtonView.setSelectedTab(2);
            }
        }
        tabsAndButtonView.updateView();
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onSetTimeClick(CrewSlot crewSlot) {
        specTransportSetTimeView.setTransportItem(crewSlot);
    }

    public void showSpecTransportRequestList() {
        specTransportListView.refresh();
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public void setNeedToMeasureView(boolean isNeedToMeasureView) {
        this.needToMeasureView = isNeedToMeasureView;
    }

    public void setTabsFooterVisible(boolean tabsFooterVisible) {
        tabsAndButtonView.setFooterVisible(tabsFooterVisible);
    }

    /**
     * Sums the last measured heights without measuring again; getMenuHeight measures each part
     * afresh.
     */
    public int getChildViewsHeight() {
        int height = 0;
        if (selectAddressesView != null) {
            height += selectAddressesView.getMeasuredHeight();
        }
        if (tabsAndButtonView != null) {
            height += tabsAndButtonView.getMeasuredHeight();
        }
        if (selectCrewGroupsView != null) {
            height += selectCrewGroupsView.getMeasuredHeight();
        }
        return height;
    }

    public io.reactivex.subjects.BehaviorSubject<Integer> getHeightMeasureSubject() {
        return heightSubject;
    }

    /**
     * Measures the address, tabs and crew-groups views on every call; views not yet built add
     * nothing.
     */
    public int getMenuHeight() {
        int menuHeight = 0;
        if (selectAddressesView != null) {
            menuHeight += ViewAnimations.measureHeight(selectAddressesView);
        }
        if (tabsAndButtonView != null) {
            menuHeight += ViewAnimations.measureHeight(tabsAndButtonView);
        }
        if (selectCrewGroupsView != null) {
            menuHeight += ViewAnimations.measureHeight(selectCrewGroupsView);
        }
        return menuHeight;
    }

    public View getMenuTabsAndButtonView() {
        return tabsAndButtonView;
    }

    /**
     * Refreshes the bars after a special-transport search and tells the listener.
     */
    @Override
    public void notifySpecialTransportSearch() {
        if (tabsAndButtonView != null) tabsAndButtonView.updateView();
        if (topBarView != null) topBarView.updateView();
        if (fullTabsAndButtonView != null) fullTabsAndButtonView.updateView();
        if (listener != null) {
            listener.onStateRefreshed();
        }
    }

    @Override
    public void onSelectionChanged() {
        if (fullTabsAndButtonView != null) {
            fullTabsAndButtonView.updateView();
        }
        if (tabsAndButtonView != null) {
            tabsAndButtonView.updateView();
        }
    }

    @Override
    public void onPaymentOptionSelected() {
        if (fullTabsAndButtonView != null) {
            fullTabsAndButtonView.updateView();
        }
    }

    /**
     * Turns view-swap animation on first; several cases then turn it off again. Cases ending in
     * break set the top bar to close by touch after the switch; cases that return set that flag
     * themselves or, for the default, leave it unchanged, and the work-type step sets it false.
     */
    public void selectTab(OrderEditStep orderEditStep) {
        setShouldUseAnimationsToReplaceViews(true);
        switch (orderEditStep) {
            case NOTHING_SELECTED:
                // Closing the menu means going back to the saved address state.
                restoreDisplayingType();
                updateView();
                if (listener != null) {
                    listener.onDisplayingTypeRestored();
                }
                break;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(OrderSelectionState.SELECTING_PAYMENT_OPTIONS);
                updateView();
                topBarView.setCloseByTouching(true);
                fullTabsAndButtonView.setSelectedTab(1);
                return;
            case SELECTING_REQUIREMENTS:
                hideKeyboard(this);
                setDisplayingType(OrderSelectionState.SELECTING_REQUIREMENTS);
                // The pager is told to show its requirements page before updateView, so the page
                // is there when it swaps in.
                mainMenuPagerView.showRequirementsPage();
                updateView();
                topBarView.setCloseByTouching(true);
                fullTabsAndButtonView.setSelectedTab(0);
                return;
            case SELECTING_CREW_TYPE:
                setDisplayingType(OrderSelectionState.SELECTING_CREW_TYPE);
                updateView();
                break;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(OrderSelectionState.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                if (lastDisplayingType == OrderSelectionState.SELECTING_DEPARTURE_ADDRESS) {
                    setShouldUseAnimationsToReplaceViews(true);
                }
                updateView();
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                setDisplayingType(OrderSelectionState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                setShouldUseAnimationsToReplaceViews(false);
                updateView();
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                setDisplayingType(OrderSelectionState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                updateView();
                break;
            case ADDING_SPECIAL_TRANSPORT:
                setDisplayingType(OrderSelectionState.ADDING_SPECIAL_TRANSPORT);
                updateView();
                break;
            case SELECTING_WORK_TYPE:
                setDisplayingType(OrderSelectionState.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                setShouldUseAnimationsToReplaceViews(false);
                updateView();
                topBarView.setCloseByTouching(false);
                return;
            case SELECTING_WORK_ATTRS:
                setDisplayingType(OrderSelectionState.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setShouldUseAnimationsToReplaceViews(false);
                updateView();
                break;
            case SELECTING_WORK_TIME:
                setDisplayingType(OrderSelectionState.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                setShouldUseAnimationsToReplaceViews(true);
                updateView();
                break;
            case SELECTING_PRE_ORDER_TIME:
                setDisplayingType(OrderSelectionState.SELECTING_PRE_ORDER_TIME);
                // The pre-order page is made available first; the page then selected depends on
                // the mode, and the step ends with page 1 selected.
                mainMenuPagerView.showPreOrderPage();
                if (OrderManager.getInstance().isFullMode() && mainMenuPagerView != null) {
                    mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().preOrderPosition);
                } else if (OrderManager.getInstance().isFastMode()) {
                    if (mainMenuPagerView != null) {
                        mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().requirementPosition);
                    }
                }
                mainMenuPagerView.setSelectedPage(1);
                updateView();
                topBarView.setCloseByTouching(true);
                fullTabsAndButtonView.setSelectedTab(2);
                return;
            case PARTNER:
                setDisplayingType(OrderSelectionState.PARTNER);
                topBarView.setCloseByTouching(true);
                updateView();
                return;
            case FRAME_PARTNER:
                setDisplayingType(OrderSelectionState.FRAME_PARTNER);
                topBarView.setCloseByTouching(true);
                updateView();
                return;
            default:
                return;
        }
        topBarView.setCloseByTouching(true);
    }

    public void resetSuggestedAddresses() {
        if (suggestedAddressesView != null) {
            suggestedAddressesView.reset();
        }
        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.resetSelection();
        }
    }

    /**
     * -1 means no error; any other value is a string resource shown in a dialog, and the result is
     * then false.
     */
    @Override
    public boolean hasSpecialTransports() {
        int specGeneralErrorRes = specTransportRequestView.getErrorStringRes();

        if (specGeneralErrorRes != -1) {
            showCityOfferDialog(specGeneralErrorRes);
        }
        return specGeneralErrorRes == -1;
    }

    @Override
    public void resetOrder() {
        specTransportSetTimeView.resetTime();
    }

    @Override
    public void prepareSpecialTransport() {
        if (addSpecTransportTypeView != null) {
            addSpecTransportTypeView.refresh();
        }
    }

    @Override
    public void onBackRequested() {
        // Without a crew list underneath, back restores the saved state; with one, it reopens the
        // crew list without a view-swap animation.
        if (!crewListOnTop) {
            restoreDisplayingType();
            updateView();
            if (listener != null) {
                listener.onDisplayingTypeRestored();
            }
        } else {
            setShouldUseAnimationsToReplaceViews(false);
            showSelectCrew();
        }
    }

    public void onCallRequested() {
        if (listener != null) {
            listener.onCallRequested();
        }
    }

    public void resetPhoneToDial() {
        if (phoneToDialView != null) {
            phoneToDialView.reset();
        }
    }

    public OrderSelectionState getDisplayingType() {
        return displayingType;
    }

    /**
     * Steps run in order: the saved state is updated only on an address-to-options move, then last
     * becomes current and current becomes the new state. Address steps also point the other order
     * manager's callback at arrival or departure. The address mode, tab bar and top-bar back
     * handler follow, and the listener is told; updateView is not called here.
     */
    public void setDisplayingType(OrderSelectionState newState) {
        if (isAddressToOptionsTransition(newState)) {
            previousDisplayingType = displayingType;
        }
        lastDisplayingType = displayingType;
        displayingType = newState;

        if (newState == OrderSelectionState.SELECTING_ARRIVAL_ADDRESS) {
            ru.zenrenix.taxophone.orders.OrderManager.getInstance()
                    .setCallback(AddressSelectionType.ARRIVAL);
        } else if (newState == OrderSelectionState.SELECTING_DEPARTURE_ADDRESS) {
            ru.zenrenix.taxophone.orders.OrderManager.getInstance()
                    .setCallback(AddressSelectionType.DEPARTURE);
        }
        setSelectedAddressType(newState);
        setTabsAndButtonDisplayingType(newState);

        // The top bar gets the back handler for the new state and the same dark transparent,
        // untitled, start-aligned style in every state.
        if (topBarView != null) {
            topBarView.setClickListener(createTopBarClickListener(displayingType));
            topBarView.setBackgroundType(ThemeColor.DARK_TRANSPARENT);
            topBarView.setShouldShowTitle(false);
            topBarView.setBackButtonState(true, true);
            topBarView.setTitleGravity(Gravity.START);
        }

        if (listener != null) {
            listener.onDisplayingTypeChanged(newState);
        }
    }

    /**
     * Only address and suggested steps touch the address views; every other state leaves them
     * unchanged.
     */
    private void setSelectedAddressType(OrderSelectionState state) {
        switch (state) {
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_ADDRESS:
                selectAddressesView.setDisplayingType(AddressSelectionMode.SELECTING_DEPARTURE_ADDRESS);
                suggestedAddressesView.setSelectionType(AddressSelectionType.DEPARTURE);
                break;
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_ARRIVAL_ADDRESS:
                selectAddressesView.setDisplayingType(AddressSelectionMode.SELECTING_ARRIVAL_ADDRESS);
                suggestedAddressesView.setSelectionType(AddressSelectionType.ARRIVAL);
        }
    }

    /**
     * Maps the screen state to the tab bar's step; address, suggested and partner-frame states
     * fall to NOTHING_SELECTED.
     */
    private void setTabsAndButtonDisplayingType(OrderSelectionState state) {
        OrderEditStep newState;
        switch (state) {
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                newState = OrderEditStep.SELECTING_SPECIAL_TRANSPORT_REQUEST;
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                newState = OrderEditStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT;
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                newState = OrderEditStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
                break;
            case EDITING_ALL_ADDRESS:
                newState = OrderEditStep.EDITING_ALL_ADDRESS;
                break;
            case ADDING_SPECIAL_TRANSPORT:
                newState = OrderEditStep.ADDING_SPECIAL_TRANSPORT;
                break;
            case SELECTING_REQUIREMENTS:
                newState = OrderEditStep.SELECTING_REQUIREMENTS;
                break;
            case SELECTING_CREW_TYPE:
                newState = OrderEditStep.SELECTING_CREW_TYPE;
                break;
            case SELECTING_PAYMENT_OPTIONS:
                newState = OrderEditStep.SELECTING_PAYMENT_OPTIONS;
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                newState = OrderEditStep.SELECTING_WORK_TYPE;
                break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                newState = OrderEditStep.SELECTING_WORK_ATTRS;
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                newState = OrderEditStep.SELECTING_WORK_TIME;
                break;
            case SELECTING_PRE_ORDER_TIME:
                newState = OrderEditStep.SELECTING_PRE_ORDER_TIME;
                break;
            case ADDING_COMMENT:
                newState = OrderEditStep.ADDING_COMMENT;
                break;
            case ADDING_PHONE:
                newState = OrderEditStep.ADDING_PHONE;
                break;
            case PARTNER:
                newState = OrderEditStep.PARTNER;
                break;
            case SELECTING_CREW:
                newState = OrderEditStep.SELECTING_CREW;
                break;
            default:
                newState = OrderEditStep.NOTHING_SELECTED;
                break;
        }
        tabsAndButtonView.setDisplayingType(newState);
    }

    /**
     * Offers the back press to each child in a fixed order and stops at the first that consumes
     * it; false means none did. The top bar is set to close by touch before any child is asked.
     */
    public boolean onBackPressed() {
        topBarView.setCloseByTouching(true);
        // Back inside suggested addresses is reported to tracking as well.
        if (suggestedAddressesView != null && suggestedAddressesView.onBackPressed()) {
            TrackingFacade.getInstance().trackSuggestedAddressBack();
            return true;
        }
        if (crewGroupListView != null && crewGroupListView.onBackPressed()) {
            return true;
        }
        if (crewGroupDetailPagerView != null && crewGroupDetailPagerView.onBackPressed()) {
            return true;
        }
        if (specTransportRequestView != null && specTransportRequestView.onBackPressed()) {
            return true;
        }
        if (specTransportListView != null && specTransportListView.onBackPressed()) {
            return true;
        }
        if (addSpecTransportTypeView != null && addSpecTransportTypeView.onBackPressed()) {
            return true;
        }
        if (specTransportSetTimeView != null && specTransportSetTimeView.onBackPressed()) {
            return true;
        }
        if (specTransportWorkTypesView != null && specTransportWorkTypesView.onBackPressed()) {
            return true;
        }
        if (mainMenuPagerView != null && mainMenuPagerView.onBackPressed()) {
            return true;
        }
        if (requirementAdditionalView != null && requirementAdditionalView.onBackPressed()) {
            return true;
        }
        if (trackListView != null && trackListView.onBackPressed()) {
            TrackingFacade.getInstance().trackTrackListBack();
            return true;
        }
        if (taxophoneWebView != null && taxophoneWebView.onBackPressed()) {
            return true;
        }
        // The comment view is asked first, so its back handling runs even when special transport
        // is off or no comment exists; the press counts as consumed only when both also hold.
        if (commentView != null && commentView.onBackPressed()
                && SpecialTransportManager.getInstance().isSpecialTransportMode()
                && OrderManager.getInstance().hasComment()) {
            return true;
        }
        if (specTransportAttrsView != null && specTransportAttrsView.onBackPressed()) {
            return true;
        }
        return selectCrewListView != null && selectCrewListView.onBackPressed();
    }

    public void setRestoreByBackPress(boolean restoreByBackPress) {
        this.restoreByBackPress = restoreByBackPress;
    }

    public void setSuggestedAddressClicked(boolean suggestedAddressClicked) {
        this.suggestedAddressClicked = suggestedAddressClicked;
    }

    public void onSuggestedAddressClicked() {
        suggestedAddressClicked = true;
    }

    public boolean isAddressSelectionPending() {
        return addressSelectionPending;
    }

    public void disableAnimations() {
        animationsDisabled = true;
    }

    /**
     * Only a forward run changes state. With animations disabled it goes to editing all addresses
     * and clears both pending flags. With a pending selection restored by back press, it goes to
     * the suggested step matching the earlier address step; with any other earlier state the state
     * is left as it is. The strip refreshes after each forward run.
     */
    private void onSlideAnimationEnd() {
        if (animationsDisabled && !slideAnimation.isReversed()) {
            addressSelectionPending = false;
            restoreByBackPress = false;
            setDisplayingType(OrderSelectionState.EDITING_ALL_ADDRESS);
            setTabsAndButtonDisplayingType(OrderSelectionState.EDITING_ALL_ADDRESS);
            updateView();
        } else {
            if (addressSelectionPending && !slideAnimation.isReversed()) {
                addressSelectionPending = false;
                if (restoreByBackPress) {
                    restoreByBackPress = false;
                    // lastDisplayingType is read before setDisplayingType overwrites it.
                    if (lastDisplayingType == OrderSelectionState.SELECTING_DEPARTURE_ADDRESS) {
                        setDisplayingType(OrderSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED);
                        setTabsAndButtonDisplayingType(OrderSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED);
                    } else if (lastDisplayingType == OrderSelectionState.SELECTING_ARRIVAL_ADDRESS) {
                        setDisplayingType(OrderSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED);
                        setTabsAndButtonDisplayingType(OrderSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED);
                    }
                    updateView();
                }
            }
        }
        if (selectCrewGroupsView != null && !slideAnimation.isReversed()) {
            selectCrewGroupsView.updateView();
        }
    }

    /**
     * The suggested list is inserted now and expanded 750 ms later; the no-argument Handler posts
     * to the calling thread's looper.
     */
    private void displaySelectAddressesViewAfterAnim() {
        replaceView(R.id.menu_view_container, suggestedAddressesView);
        new Handler().postDelayed(() -> {
            expandSuggestedAddresses();
        }, 750L);
    }

    /**
     * Each getter returns a new callback for one animation; the callback runs the matching show
     * method when that animation ends.
     */
    private PropertyAnimator.EndCallback getAddressesViewShowEndListener() {
        return () -> displaySelectAddressesViewAfterAnim();
    }

    private PropertyAnimator.EndCallback getRequirementViewShowEndListener() {
        return () -> showRequirements();
    }

    private PropertyAnimator.EndCallback getSelectCrewTypeShowEndListener() {
        return () -> showSelectCrewType();
    }

    private PropertyAnimator.EndCallback getSelectCrewViewShowEndListener() {
        return () -> showSelectCrewView();
    }

    private PropertyAnimator.EndCallback getPreOrderTimesViewShowEndListener() {
        return () -> showPreOrderTimes();
    }

    private PropertyAnimator.EndCallback getSelectTackListShowEndListener() {
        return () -> showTrackList();
    }

    private PropertyAnimator.EndCallback getPaymentOptionsViewShowEndListener() {
        return () -> showPaymentOptions();
    }

    private PropertyAnimator.EndCallback getMainContainerCollapseEndListener() {
        return () -> onMainContainerCollapsed();
    }

    /**
     * Inserts the pager, then in full mode shows or hides the tabs strip: without requirements and
     * payment options the crew-types container is cleared, otherwise a non-empty strip is made
     * visible and inserted. The requirements page is selected last.
     */
    private void showRequirements() {
        replaceView(R.id.menu_view_container, mainMenuPagerView);
        if (OrderManager.getInstance().isFullMode()) {
            if (!OrderManager.getInstance().hasRequirements() && !PaymentManager.getInstance().hasPaymentOptions()) {
                clearContainer(R.id.crew_types_view_container);
            } else if (!isViewInContainer(R.id.crew_types_view_container, fullTabsAndButtonView)) {
                if (fullTabsAndButtonView.getVisibility() != View.VISIBLE && !fullTabsAndButtonView.isEmpty()) {
                    fullTabsAndButtonView.setVisibility(View.VISIBLE);
                }
                if (!fullTabsAndButtonView.isEmpty()) {
                    replaceView(R.id.crew_types_view_container, fullTabsAndButtonView);
                }
            }
        }
        mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().requirementPosition);
    }

    private void showSelectCrewType() {
        int childCount = mainContainer.getChildCount();
        // Remember that the crew list was shown before, so closing returns to it
        if (childCount > 0 && mainContainer.getChildAt(0) instanceof MenuSelectCrewListView) {
            crewListOnTop = true;
        }
        // Both possible crew views are refreshed, and the top-bar dots are hidden when the plain
        // list is shown.
        replaceView(R.id.menu_view_container, getCrewGroupDetailView());
        crewGroupDetailPagerView.updateView();
        crewGroupListView.updateView();
        if (OrderManager.getInstance().isFullMode() && !CrewTypeManager.getInstance().hasDetailInfo()) {
            topBarView.setPagerVisibility(View.GONE);
        } else {
            topBarView.setPagerVisibility(View.VISIBLE);
        }
    }

    /**
     * In full mode a non-empty tabs strip is shown and inserted before the pre-order page is
     * selected.
     */
    private void showPreOrderTimes() {
        replaceView(R.id.menu_view_container, mainMenuPagerView);
        if (OrderManager.getInstance().isFullMode() && !fullTabsAndButtonView.isEmpty()) {
            if (fullTabsAndButtonView.getVisibility() != View.VISIBLE) {
                fullTabsAndButtonView.setVisibility(View.VISIBLE);
            }
            replaceView(R.id.crew_types_view_container, fullTabsAndButtonView);
        }
        mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().preOrderPosition);
    }

    private void showTrackList() {
        // Cleared so later swaps animate again once the track list is on screen.
        animationsDisabled = false;
        replaceView(R.id.menu_view_container, trackListView);
        trackListView.updateView();
        topBarView.setPagerVisibility(View.GONE);
        topBarView.setCloseByTouching(true);
        TrackingFacade.getInstance().trackTrackListShown();
    }

    /**
     * In full mode the tabs are rebuilt before the visibility check, so isEmpty reflects current
     * payment data.
     */
    private void showPaymentOptions() {
        replaceView(R.id.menu_view_container, mainMenuPagerView);
        if (OrderManager.getInstance().isFullMode()) {
            fullTabsAndButtonView.refreshTabs();
            if (fullTabsAndButtonView.getVisibility() != View.VISIBLE && !fullTabsAndButtonView.isEmpty()) {
                fullTabsAndButtonView.setVisibility(View.VISIBLE);
            }
            if (!fullTabsAndButtonView.isEmpty()) {
                replaceView(R.id.crew_types_view_container, fullTabsAndButtonView);
            }
        }
        mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().paymentPosition);
    }

    /**
     * End of the collapse back to an address step. It inserts the address view, puts the
     * crew-groups strip back in full mode if types exist, and collapses the suggested list. A
     * pending selection hides the menu and reports completion; otherwise a cancellation is
     * reported and the strip refreshed. Wrap-content heights are restored last so the strip sizes
     * to its content.
     */
    private void onMainContainerCollapsed() {
        final boolean isCrewTypeReady = OrderManager.getInstance().isFullMode();
        replaceView(R.id.menu_view_container, selectAddressesView);
        selectAddressesView.updateView();
        if (OrderManager.getInstance().isFullMode()) {
            if (CrewTypeManager.getInstance().hasTypes(isCrewTypeReady)) {
                replaceView(R.id.crew_types_view_container, selectCrewGroupsView);
            } else {
                clearContainer(R.id.crew_types_view_container);
            }
        }
        suggestedAddressesView.setViewExpanded(false);

        if (addressSelectionPending) {
            hideMainPagerAnimated();
            if (listener != null) {
                listener.onAddressSelectionFinished();
            }
        } else {
            if (listener != null) {
                listener.onAddressSelectionCancelled();
            }
            selectCrewGroupsView.updateView();
        }
        if (CrewTypeManager.getInstance().hasTypes(isCrewTypeReady)) {
            ViewAnimations.setWrapContentHeight(crewTypesContainer);
            ViewAnimations.setWrapContentHeight(selectCrewGroupsView);
        }
        hideKeyboard(this);
    }

    private void showSpecTransportList() {
        replaceView(R.id.menu_view_container, specTransportListView);
        topBarView.setPagerVisibility(View.GONE);
    }

    private void showAddSpecTransportType() {
        replaceView(R.id.menu_view_container, addSpecTransportTypeView);
        topBarView.setPagerVisibility(View.VISIBLE);
    }

    private void showSpecTransportAttrs() {
        replaceView(R.id.menu_view_container, specTransportAttrsView);
    }

    private void showWorkTypes() {
        replaceView(R.id.menu_view_container, specTransportWorkTypesView);
    }

    private void showSpecTransportSetTime() {
        replaceView(R.id.menu_view_container, specTransportSetTimeView);
    }

    private void showSpecTransportRequest() {
        replaceView(R.id.menu_view_container, specTransportRequestView);
    }

    private void showTaxophoneWeb() {
        replaceView(R.id.menu_view_container, taxophoneWebView);
    }

    private void showTaxophoneWebFrame() {
        replaceView(R.id.menu_view_container, taxophoneWebView);
    }

    private void showAdditionalForComment() {
        replaceView(R.id.menu_view_container, requirementAdditionalView);
    }

    private void showAdditionalForPhone() {
        replaceView(R.id.menu_view_container, requirementAdditionalView);
    }

    /**
     * Switches to the crew list through the normal state path; the view appears when the animation
     * in updateLayout ends.
     */
    public void showSelectCrew() {
        setDisplayingType(OrderSelectionState.SELECTING_CREW);
        updateView();
    }

    private void showSelectCrewView() {
        // Clearing the flag means the next back from the crew-type step restores the saved state
        // instead of returning here.
        replaceView(R.id.menu_view_container, selectCrewListView);
        crewListOnTop = false;
        setShouldUseAnimationsToReplaceViews(true);
        restoreCrewGroupsHeight();
        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.setPartialSelectable(true);
        }
    }

    /**
     * Shows nothing when the context is not a DialogActivity.
     */
    private void showCityOfferDialog(final int messageResId) {
        if (getContext() instanceof DialogActivity) {
            DialogActivity activity = (DialogActivity) getContext();
            CannotCancelOrderDialog dialog = new CannotCancelOrderDialog();
            dialog.setMessageResId(messageResId);
            dialog.showSafely(activity.getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", activity);
        }
    }

    /**
     * Top-bar back for suggested addresses matches the hardware back: tracking first, then the
     * list handles it.
     */
    private void onSuggestedAddressBack(View v) {
        if (suggestedAddressesView != null) {
            TrackingFacade.getInstance().trackSuggestedAddressBack();
            suggestedAddressesView.onBackPressed();
        }
    }

    private void hideCrewGroupList(View v) {
        if (crewGroupListView != null) {
            crewGroupListView.onBackPressed();
        }
    }

    private void hideCrewGroupDetail(View v) {
        if (crewGroupDetailPagerView != null) {
            crewGroupDetailPagerView.onBackPressed();
        }
    }

    private void onSpecTransportRequestBack(View v) {
        if (specTransportRequestView != null) specTransportRequestView.onBackPressed();
    }

    private void onCommentBack(View v) {
        if (commentView != null) commentView.onBackPressed();
    }

    private void onSpecTransportListBack(View v) {
        if (specTransportListView != null) specTransportListView.onBackPressed();
    }

    private void onAddSpecTransportBack(View v) {
        if (addSpecTransportTypeView != null) addSpecTransportTypeView.onBackPressed();
    }

    private void onWorkTypesBack(View v) {
        if (specTransportWorkTypesView != null) specTransportWorkTypesView.onBackPressed();
    }

    private void onAttrsBack(View v) {
        if (specTransportAttrsView != null) specTransportAttrsView.onBackPressed();
    }

    private void onSetTimeBack(View v) {
        if (specTransportSetTimeView != null) specTransportSetTimeView.onBackPressed();
    }

    private void hideMainPager(View v) {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.onBackPressed();
        }
    }

    private void onRequirementAdditionalBack(View v) {
        if (requirementAdditionalView != null) {
            requirementAdditionalView.onBackPressed();
        }
    }

    private void onTrackListBack(View v) {
        if (trackListView != null) {
            trackListView.onBackPressed();
            TrackingFacade.getInstance().trackTrackListBack();
        }
    }

    /**
     * Departure back is routed to the track list's back handling.
     */
    private void onDepartureBack(View v) {
        if (trackListView != null) {
            trackListView.onBackPressed();
        }
    }

    private void onWebBack(View v) {
        if (taxophoneWebView != null) {
            taxophoneWebView.onBackPressed();
        }
    }

    private void onCrewListBack(View v) {
        if (selectCrewListView != null) {
            selectCrewListView.onBackPressed();
        }
    }

    /**
     * Runs midway through the collapse to the address step.
     */
    private void hideSuggestedAddresses() {
        suggestedAddressesView.collapse();
    }

    public void resetTabsState() {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.reset();
        }
    }

    public void refreshCrewList() {
        if (selectCrewListView != null) {
            selectCrewListView.reloadCurrentTab();
        }
    }

    @Override
    public void onMainBack() {
        // The main back, the special-transport list close and the menu back all restore the saved
        // state the same way.
        restoreDisplayingType();
        updateView();
        if (listener != null) {
            listener.onDisplayingTypeRestored();
        }
    }

    public void onSpecTransportListClosed() {
        restoreDisplayingType();
        updateView();
        if (listener != null) {
            listener.onDisplayingTypeRestored();
        }
    }

    @Override
    public void onMenuBack() {
        restoreDisplayingType();
        updateView();
        if (listener != null) {
            listener.onDisplayingTypeRestored();
        }
    }

    /**
     * Both require the pager to exist; there is no null check here.
     */
    public void disableScroll() {
        mainMenuPagerView.setScrollable(false);
    }

    public void enableScroll() {
        mainMenuPagerView.setScrollable(true);
    }

    @Override
    public void onPositive() {
    }

    @Override
    public void onEntranceRequested() {
        // Opens the departure suggestions with the entrance field in focus; the selection type is
        // set after setDisplayingType, which would otherwise reset it to plain departure.
        setShouldUseAnimationsToReplaceViews(true);
        setDisplayingType(OrderSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED);
        suggestedAddressesView.setSelectionType(AddressSelectionType.DEPARTURE_ENTRANCE_IN_FOCUS);
        updateView();
        if (listener != null) {
            listener.onDepartureSuggestionsShown();
        }
    }

    public void clearComment() {
        // Requires the comment view; it is built in initViews, so this holds after construction.
        commentView.clearComment();
    }

    public void refreshComment() {
        commentView.updateView();
    }

    public void refreshTabsButton() {
        tabsAndButtonView.updateFooterButtonText();
    }

    @Override
    public void onListClosed() {
        restoreDisplayingType();
        // Closing a crew-group list animates the swap back.
        setShouldUseAnimationsToReplaceViews(true);
        updateView();
        if (listener != null) {
            listener.onDisplayingTypeRestored();
        }
    }

    public void closeMenu() {
        // Same path as the NOTHING_SELECTED tab.
        selectTab(OrderEditStep.NOTHING_SELECTED);
    }

    public void releaseMainPages() {
        mainMenuPagerView.releasePages();
    }

    @Override
    public void onNewOrder() {
        // Starting a new order and finishing the comment both save the comment and leave the
        // comment step.
        saveOrderComment();
    }

    @Override
    public void onCommentDone() {
        saveOrderComment();
    }

    /**
     * Puts the address view into or out of its loading state.
     */
    public void setAddressesSearching(boolean searching) {
        if (selectAddressesView != null) {
            selectAddressesView.setLoading(searching);
        }
    }


    //region Listener callbacks handled by the methods above

    @Override
    public void onArrivalRequested() {
        // The callbacks below only forward to the matching public method above, so each behaves
        // exactly as that method.
        showArrivalSuggestions();
    }

    @Override
    public void onExpandRequested(View showView, View hideView1, View hideView2, View[] hideViews, int duration, int delayBeforeAnimation, PropertyAnimator.EndCallback endCallback) {
        // Expanding uses the delayed variant and collapsing the immediate one.
        animateViewsWithDelay(showView, hideView1, hideView2, hideViews, duration, delayBeforeAnimation, endCallback);
    }

    @Override
    public void onCollapseRequested(View showView, View hideView1, View hideView2, View[] hideViews, int duration, PropertyAnimator.EndCallback endCallback) {
        animateViews(showView, hideView1, hideView2, hideViews, duration, endCallback);
    }

    @Override
    public void proceedToOrder() {
        onTabsPrimaryAction();
    }

    @Override
    public void onEditAddress() {
        onEditAllAddresses();
    }

    @Override
    public void onCrewTypesOpened() {
        onCrewTypesShown();
    }

    @Override
    public void showPreOrderDialog() {
        onTabsSecondaryAction();
    }

    @Override
    public void showFastModeDetails() {
        onCrewGroupsClicked();
    }

    @Override
    public void onQueryChanged(AddressSelectionType itemType, String address) {
        onAddressPicked(itemType, address);
    }

    @Override
    public void onCancelRequested() {
        onSpecTransportRequestClosed();
    }

    @Override
    public void onStepChanged(OrderEditStep orderEditStep) {
        // All step-change callbacks, whichever child sends them, go through selectTab.
        selectTab(orderEditStep);
    }

    @Override
    public void onStateRequested(OrderEditStep orderEditStep) {
        selectTab(orderEditStep);
    }

    @Override
    public void onStateSelected(OrderEditStep orderEditStep) {
        selectTab(orderEditStep);
    }

    @Override
    public void onMenuAction(OrderEditStep orderEditStep) {
        selectTab(orderEditStep);
    }

    @Override
    public void onStepSelected(OrderEditStep orderEditStep) {
        selectTab(orderEditStep);
    }

    @Override
    public void onSelectionRequested(OrderEditStep orderEditStep) {
        selectTab(orderEditStep);
    }

    @Override
    public void onCommentBackPressed() {
        onAdditionalClosed();
    }

    @Override
    public void onPhoneBackPressed() {
        onAdditionalClosed();
    }

    @Override
    public void onBack() {
        onBackToRoot();
    }

    @Override
    public void onGroupSelected() {
        onCrewGroupSelected();
    }

    @Override
    public void setLoading(boolean loading) {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.setLoadingState(loading);
        }
    }

    @Override
    public void openPaymentDialog() {
        onPaymentClick();
    }

    /**
     * The referral code is entered on its own screen, which the activity opens; nothing changes
     * in the menu.
     */
    @Override
    public void onReferralRequested() {
    }

    @Override
    public void onPaymentOptionsReady() {
        onSelectionChanged();
    }

    @Override
    public void onPreOrderChanged() {
        onSelectionChanged();
    }

    @Override
    public void onNextClicked() {
        proceedToOrder();
    }

    @Override
    public void onBackClicked() {
        onMainBack();
    }

    /**
     * The footer of the attribute list closes it and returns to the request.
     */
    @Override
    public void onFooterClicked() {
        // Returns to the special-transport request from the attribute list.
        selectTab(OrderEditStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
    }

    //endregion

    public interface MenuListener {
        /**
         * Callbacks from the menu to its host; each is called only when a listener is set, so with
         * none the menu still switches views but reports nothing.
         */
        void onDepartureSuggestionsShown();

        void onCrewGroupSelected();

        void onTabsPrimaryAction(MenuTabsAndButtonView tabsView);

        void onArrivalSuggestionsShown();

        void onCrewGroupsClicked();

        void onTabsSecondaryAction(MenuTabsAndButtonView tabsView);

        /**
         * Sent from setDisplayingType for every state change, including those later undone by a
         * restore.
         */
        void onDisplayingTypeChanged(OrderSelectionState state);

        void onCloseRequested();

        /**
         * Sent when the collapse back to an address step ends without a pending selection.
         */
        void onAddressSelectionCancelled();

        /**
         * Sent after a restore has already updated the view.
         */
        void onDisplayingTypeRestored();

        void onCrewTypesReset();

        void onCrewTypesShown();

        void onCrewChosen();

        /**
         * The host performs these animations; the end callback must be run by the host for the
         * chained step to continue.
         */
        void animateViewsWithDelay(View showView, View hideView1, View hideView2, View[] hideViews, int duration,
                                   int delayBeforeAnimation, PropertyAnimator.EndCallback endCallback);

        void onArrivalSuggestionsOpened();

        void onAddressTypeSelected(AddressSelectionType itemType);

        /**
         * Sent on every layout pass and once after a requested global layout.
         */
        void onMenuHeightChanged(int menuHeight);

        void animateViews(View showView, View hideView1, View hideView2, View[] hideViews, int duration,
                          PropertyAnimator.EndCallback endCallback);

        void onCallRequested();

        void onAddressPicked(AddressSelectionType itemType, String address);

        /**
         * Sent by clearOrder, onSelectionReset and onClientTypeChanged.
         */
        void onOrderReset();

        void onArrivalAddressSelecting();

        void onStateRefreshed();

        void onEditAllAddressesRequested();

        /**
         * Sent after a collapse back to the address step when a selection was pending, after the
         * menu has started hiding.
         */
        void onAddressSelectionFinished();
    }
}
