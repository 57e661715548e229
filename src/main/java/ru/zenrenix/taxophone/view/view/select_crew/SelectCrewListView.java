/*
 * A bottom-sheet view for the crew selection screen. It shows the available crews as a list or a
 * swipe stack under sort tabs, a drag handle, and a set of order editing panels (addresses,
 * suggested addresses, tariff groups, requirements, comment, phone, order time) that fade in over
 * the order detail panel. displayState records which panel is open and orderState picks which
 * refresh branch runs. Order data lives in the OrderManager singleton and crew lists in CrewCache;
 * panels receive Order2 copies, and the fade end handler writes the edited order back with
 * setCurrentState. Sheet motion is delegated to SelectCrewListener. initViews must run before any
 * other method, because every view field stays null until then.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.dialogs.CancelOrderDialog;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.adapters.CrewItemBinder;
import ru.zenrenix.taxophone.view.view.base.BaseCrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import ru.zenrenix.taxophone.view.view.main_menu.PhoneToDialView;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.order.model.CreatedOrderStep;
import ru.zenrenix.taxophone.view.view.order.model.CrewSortOrder;
import ru.zenrenix.taxophone.view.view.order.model.OrderEditStep;
import ru.zenrenix.taxophone.view.view.model.EditAction;
import ru.zenrenix.taxophone.view.view.order.model.SheetState;

/**
 * The view registers itself as the listener of each child panel, so the panels' done, click and
 * selection callbacks all land in this class and drive displayState and the view swaps.
 */
public class SelectCrewListView extends BaseView implements MenuTrackListView.TrackListListener,
        SuggestedAddressesView.SelectionListener,
        OrderDetailView.OrderDetailListener, BaseCrewGroupDetailInfoPagerView.PagerListener,
        MenuSelectRequirementsListView.RequirementsListener, MenuCommentView.CommentListener,
        PhoneToDialView.DoneListener, MenuSelectPreOrderView.PreOrderChangeListener,
        CancelOrderDialog.CancelOrderListener {

    /**
     * The panel currently shown in place of, or over, the order detail. DETAIL means the detail
     * itself is showing. A null value means no panel is active, which is the state after the sheet
     * is collapsed to the crew list or the tabs.
     */
    private enum DisplayState {
        DETAIL,
        ADDRESSES,
        SUGGESTED,
        CREW_GROUP,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME
    }

    /**
     * Milliseconds used for both the fade out and the fade in in animateViewSwap, so a swap takes
     * this long in total.
     */
    private static final long VIEW_ANIMATION_DURATION = 150L;

    /**
     * These values are stored as tab tags in setupTabs and compared with equals in
     * TabSelectedListener. updateTabLabels also uses the first two as tab positions, which only
     * matches when the tabs were added in this order.
     */
    public static final Integer NEAREST_TAB_ID = 0;
    public static final Integer MOST_RATED_TAB_ID = 1;
    public static final Integer FAVOURITE_TAB_ID = 2;

    private RecyclerView crewRecycler;
    private SelectCrewSwipeStackView<Crew> crewSwipeStack;
    private SelectedCrewInfoView selectedCrewInfo;
    private ImageView dragHandle;
    private TabLayout tabLayout;
    private TextView noCrewsText;
    private View tabLayoutShadow;
    private View tabLayoutHighShadow;
    private ProgressBar orderUpdateProgress;
    private ProgressBar costLoadProgress;
    private TextView preliminaryCostText;
    private MenuTrackListView trackListView;
    private OrderDetailView orderDetailView;
    private SuggestedAddressesView suggestedView;
    private CrewGroupDetailInfoPagerView crewGroupPager;
    private MenuSelectRequirementsListView requirementsView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneView;
    private MenuSelectPreOrderView preOrderView;

    private boolean isDepartureSuggestEnabled;
    private AddressSelectionType selectionType;
    /**
     * Chooses which CrewCache list handleSelectingCrew and areAllCrewsUnavailable read. It changes
     * on tab selection or through setCurrentTabsState.
     */
    private CrewSortOrder currentTab = CrewSortOrder.NEAREST;
    /**
     * Binds crews into the swipe stack items; created once in setupCrewSwipeStack.
     */
    private CrewItemBinder crewInfoAdapter;
    /**
     * Adapter for the recycler, created lazily in updateCrewList the first time a crew list is
     * shown.
     */
    private CrewInfoAdapter crewListAdapter;

    private SelectCrewListener listener;

    private Button addAddressButton;

    /**
     * Sheet state supplied from outside through setAnimatingContainerState. It decides between
     * recycler and swipe stack in updateCrewListVisibility and whether refresh falls back to
     * returnToCrewList.
     */
    private SheetState animatingState;

    /**
     * Selects the branch of updateByOrderState; set from outside through setOrderState.
     */
    private CreatedOrderStep orderState = CreatedOrderStep.SELECTING_AVAILABLE_CREW;

    private DisplayState displayState;

    /**
     * The crew list currently displayed. It is compared with fresh cache lists so the views are
     * only rebuilt on a real change. For a created order it is replaced by a one-element list
     * holding that order's crew.
     */
    private List<Crew> crews;

    /**
     * True while a crew picked by the user is being applied. handleSelectingCrew then skips its
     * automatic first-crew selection.
     */
    private boolean listItemSelected;
    /**
     * These two modes are exclusive: markCrewSelectionStarted and markAutoSearchStarted each set
     * one flag and clear the other.
     */
    private boolean isCrewSelectionMode;
    private boolean isOrderAutoSearch;

    /**
     * One-shot flags, each consumed by a single method: needsDetailRefresh by
     * handleOrderAutoSearch, needsCrewGroupRefresh at the end of onOrderDetailFinished,
     * refreshPending by showCrewSwipeStack, and skipNextRefresh by handleUpdatingCreatedOrder.
     */
    private boolean needsDetailRefresh;
    private boolean needsCrewGroupRefresh;
    private boolean refreshPending;
    private boolean skipNextRefresh;

    /**
     * While true, the clicks that open editing panels return without doing anything.
     */
    private boolean isOrderUpdating;
    /**
     * suggestedPending is true while the external address search opened by onSelectionTypeChanged
     * is up, so onOrderDetailFinished returns to the address list instead of closing the panel.
     */
    private boolean suggestedPending;
    private boolean isSuggestedOpen;
    /**
     * Touch bookkeeping for the drag handle. isTouchHandled stops one gesture from closing a panel
     * twice. moveCount counts MOVE events, and an UP after fewer than 5 of them is treated as a
     * tap. isTouchActive gates forwarding of the gesture to the listener.
     */
    private boolean isTouchHandled;
    private boolean isDragging;
    private int moveCount;
    private boolean isTouchActive;

    public SelectCrewListView(Context context) {
        super(context);
    }


    public SelectCrewListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    public SelectCrewListView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    /**
     * Shrinks the tab strip to zero height instead of hiding it, so it keeps its place in the
     * constraint layout, and makes its shadow background fully transparent.
     */
    public void collapseTabLayoutHeight() {
        ConstraintLayout.LayoutParams tabLayoutLayoutParams = (ConstraintLayout.LayoutParams) tabLayout.getLayoutParams();
        tabLayoutLayoutParams.height = 0;
        tabLayout.setLayoutParams(tabLayoutLayoutParams);

        tabLayoutShadow.getBackground().setAlpha(0);
        tabLayout.invalidate();
    }

    /**
     * True when there is no order at all or when the order's state string is "driver_refused". A
     * null state counts as not refused.
     */
    private boolean isOrderDriverRefused() {
        Order currentOrder = OrderManager.getInstance().getOrder();
        return currentOrder == null ||
                (currentOrder.getState() != null &&
                        currentOrder.getState().equals("driver_refused"));
    }

    /**
     * With no crews, both crew views are hidden and the "no crews" text is shown. Fully expanded
     * or fully collapsed sheets show the recycler; SINGLE_ITEM shows the swipe stack. Any other or
     * null sheet state leaves the crew view visibility untouched apart from hiding the empty text.
     */
    private void updateCrewListVisibility() {
        if (crews == null || crews.isEmpty()) {
            crewRecycler.setVisibility(View.GONE);
            crewSwipeStack.setVisibility(View.GONE);
            showNoCrewsMessage();
            return;
        }

        noCrewsText.setVisibility(View.GONE);

        if (animatingState == SheetState.FULLY_EXPANDED || animatingState == SheetState.FULLY_COLLAPSED) {
            crewRecycler.setVisibility(View.VISIBLE);
            crewSwipeStack.setVisibility(View.GONE);
            selectedCrewInfo.setVisibility(View.GONE);
        } else if (animatingState == SheetState.SINGLE_ITEM) {
            crewRecycler.setVisibility(View.GONE);
            crewSwipeStack.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Installed as the back action by returnToAddresses. It fades out the panel for the current
     * state, fades in the view getViewToShow picks, and then runs applyOrderChanges.
     */
    private void animateToNextView() {
        animateViewSwap(getViewToHide(), getViewToShow(), getFinishClickHandler());
    }

    // Closes an open editing panel once the order reaches a state where that panel no longer applies
    private void closeEditingForOrderState() {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            String state = order.getState();
            if (state != null && !state.isEmpty()) {
                switch (state) {
                    // In these states only the tariff, requirements, comment, time and phone
                    // panels are closed; an open address or suggestion panel stays on screen.
                    case "crew_assigned":
                    case "crew_at_place":
                        if (displayState != DisplayState.CREW_GROUP &&
                                displayState != DisplayState.REQUIREMENTS &&
                                displayState != DisplayState.COMMENT &&
                                displayState != DisplayState.ORDER_TIME &&
                                displayState != DisplayState.PHONE) {
                            return;
                        }
                        animateViewSwap(getViewToHide(), orderDetailView, this::hideAddAddressButtonIfVisible);
                        break;
                    // Here the address and suggestion panels close as well. The end handler also
                    // clears the done action, but only when the add address button was still
                    // showing.
                    case "client_inside":
                    case "waiting_confirm":
                    case "driver_refused":
                        if (displayState != DisplayState.CREW_GROUP &&
                                displayState != DisplayState.REQUIREMENTS &&
                                displayState != DisplayState.COMMENT &&
                                displayState != DisplayState.ORDER_TIME &&
                                displayState != DisplayState.ADDRESSES &&
                                displayState != DisplayState.SUGGESTED &&
                                displayState != DisplayState.PHONE) {
                            return;
                        }
                        animateViewSwap(getViewToHide(), orderDetailView, this::hideAddAddressAndNotify);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Click handler of the recycler adapter; position must be a valid index into crews. The crew
     * is stored before refresh so the refresh reads it. listItemSelected is held true only for
     * that refresh so the automatic first-crew pick is skipped, and skipNextRefresh lets
     * handleUpdatingCreatedOrder show the chosen crew. A new order id is generated after the
     * refresh.
     */
    private void selectCrewAt(int position) {
        skipNextRefresh = true;
        listItemSelected = true;

        Crew selectedCrew = crews.get(position);

        OrderManager.getInstance().setCrew(selectedCrew);
        refresh();

        listItemSelected = false;
        OrderManager.getInstance().regenerateOrderId();

        if (listener != null) {
            listener.onCrewSelectionDone();
        }

        TrackingFacade.getInstance().trackCrewSelected();
    }

    private void showNoCrewsMessage() {
        noCrewsText.setText(R.string.available_crews_no_available_crews);
        noCrewsText.setVisibility(View.VISIBLE);
    }

    /**
     * The nearest tab is always added; the most rated and favourite tabs depend on CrewCache
     * flags. When most rated is off, favourite ends up at position 1, which is why updateTabLabels
     * finds it as the last tab rather than by its tag value.
     */
    private void setupTabs() {
        tabLayout.addOnTabSelectedListener(new TabSelectedListener());
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(R.string.select_crew_view_tab_nearest);
        tab.setTag(NEAREST_TAB_ID);
        tabLayout.addTab(tab);
        if (CrewCache.getInstance().isMostRatedEnabled()) {
            tab = tabLayout.newTab();
            tab.setText(R.string.select_crew_view_tab_most_rated);
            tab.setTag(MOST_RATED_TAB_ID);
            tabLayout.addTab(tab);
        }
        if (CrewCache.getInstance().isFavouriteEnabled()) {
            tab = tabLayout.newTab();
            tab.setText(R.string.select_crew_view_tab_favorite);
            tab.setTag(FAVOURITE_TAB_ID);
            tabLayout.addTab(tab);
        }
    }

    /**
     * A swipe only moves the selection (onCrewSwiped), while a click on an item confirms the crew
     * (onCrewClicked).
     */
    private void setupCrewSwipeStack() {
        crewSwipeStack.setItemLayoutResource(R.layout.layout_selected_crew_info_view);
        crewInfoAdapter = new CrewItemBinder(getContext());
        crewSwipeStack.setAdapter(crewInfoAdapter);
        crewSwipeStack.setSelectionListener(this::onCrewSwiped);
        crewSwipeStack.setClickListener(this::onCrewClicked);
    }

    /**
     * A pool size of 0 for view type 0 means discarded item views are not pooled, so rows are
     * created anew rather than reused from the pool.
     */
    private void setupCrewRecycler() {
        crewRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        crewRecycler.getRecycledViewPool().setMaxRecycledViews(0, 0);
    }

    /**
     * Stores the swiped crew as the selection and refreshes with listItemSelected true, so the
     * automatic pick does not overwrite it. The flag stays set afterwards until a tab change or
     * setListItemSelected clears it.
     */
    private void onCrewSwiped(Crew crew) {
        OrderManager.getInstance().setCrew(crew);
        listItemSelected = true;
        refresh();
    }

    /**
     * Accepted only when there is no order or the driver refused it. The steps run in order: new
     * order id, store crew, mark the cache ready, switch to auto-search mode, refresh the views,
     * then notify the listener and record two tracking events.
     */
    private void onCrewClicked(Crew crew) {
        if (!hasNoActiveOrderOrDriverRefused()) {
            return;
        }

        OrderManager.getInstance().regenerateOrderId();
        OrderManager.getInstance().setCrew(crew);
        CrewCache.getInstance().setReady(true);
        markAutoSearchStarted();

        refresh();
        if (listener != null) {
            listener.onCrewSelectionDone();
        }
        TrackingFacade.getInstance().trackEvent("by_crew_info");
        TrackingFacade.getInstance().trackCrewSelected();
    }

    /**
     * Same test as isOrderDriverRefused: no order, or an order whose state is "driver_refused".
     */
    private boolean hasNoActiveOrderOrDriverRefused() {
        Order activeOrder = OrderManager.getInstance().getOrder();
        return activeOrder == null || (activeOrder.getState() != null && activeOrder.getState().equals("driver_refused"));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupDragTouch() {
        dragHandle.setOnTouchListener(this::onDragTouch);
    }

    /**
     * Without a listener every event is consumed and ignored. The first branch handles a tap: UP
     * after fewer than 5 moves, with performClick reaching the expand or collapse handler. The
     * second branch handles every other non-UP event, and the last branch handles UP after a real
     * drag. For example, DOWN, 3 MOVE, UP is a tap; DOWN, 7 MOVE, UP is a drag end. Only the tap
     * and drag-end paths reset moveCount and isTouchActive.
     */
    private boolean onDragTouch(View view, MotionEvent motionEvent) {
        if (listener == null) {
            return true;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            isDragging = true;
            moveCount++;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP && moveCount < 5) {
            isDragging = false;
            view.performClick();
            isTouchHandled = false;
        } else if (motionEvent.getAction() != MotionEvent.ACTION_UP || moveCount < 5) {
            DisplayState currentState = displayState;

            // In detail state with the sheet fully expanded, touching the handle while an editing
            // panel is open discards that panel's edits. Each panel gets a new copy of the current
            // order and the view returns to DETAIL. isTouchHandled limits this to once per
            // gesture, until a tap or drag end clears it.
            if (OrderManager.getInstance().isInDetailState() &&
                    animatingState == SheetState.FULLY_EXPANDED) {
                if (currentState == DisplayState.ADDRESSES ||
                        currentState == DisplayState.CREW_GROUP ||
                        currentState == DisplayState.REQUIREMENTS ||
                        currentState == DisplayState.COMMENT ||
                        currentState == DisplayState.PHONE ||
                        currentState == DisplayState.ORDER_TIME) {
                    if (isTouchHandled) {
                        return true;
                    }
                    // The listener receives the stored current order, not the panel's edited copy,
                    // so any requirement change it reacts to is reverted.
                    if (listener != null && currentState == DisplayState.REQUIREMENTS) {
                        Order2 order = OrderManager.getInstance().getCurrentState();
                        listener.onRequirementsUpdated(order);
                    }

                    isTouchHandled = true;
                    hideAllDetailViews();
                    if (orderDetailView.getVisibility() != View.VISIBLE) {
                        orderDetailView.setVisibility(View.VISIBLE);
                    }
                    if (addAddressButton.getVisibility() == View.VISIBLE) {
                        addAddressButton.setVisibility(View.GONE);
                    }
                    if (listener != null) {
                        listener.setSpecialTariffVisible(false);
                    }
                    hideActiveDetailView();

                    displayState = DisplayState.DETAIL;
                    if (listener != null) {
                        listener.setDoneAction(false, null);
                        listener.setButtonsVisible(false);
                    }

                    if (trackListView != null) {
                        trackListView.setUpdatedOrder(copyCurrentOrder());
                        trackListView.refresh();
                    }
                    if (crewGroupPager != null) {
                        crewGroupPager.setUpdatedOrder(copyCurrentOrder());
                        crewGroupPager.refresh();
                    }
                    // Requirements are reset in the repository for the crew type of the panel's
                    // edited copy before the panel is reloaded from the current order.
                    if (requirementsView != null) {
                        Order2 updatedOrder = requirementsView.getUpdatedOrder();
                        if (updatedOrder != null) {
                            RequirementRepository.getInstance().resetRequirements(updatedOrder.getCrewType());
                            requirementsView.setUpdatedOrder(copyCurrentOrder());
                            requirementsView.refresh();
                        }
                    }
                    if (commentView != null) {
                        commentView.setUpdatedOrder(copyCurrentOrder());
                        commentView.refresh();
                    }
                    if (phoneView != null) {
                        phoneView.setUpdatedOrder(copyCurrentOrder());
                        phoneView.refresh();
                    }
                    if (preOrderView != null) {
                        preOrderView.setUpdatedOrder(copyCurrentOrder());
                        preOrderView.refresh();
                    }

                    // Turning isTouchActive off makes onTouchForward ignore the rest of this
                    // gesture, so the sheet does not also move.
                    isTouchActive = false;
                    return true;
                }

                // Closes the suggestions back to the address list without applying a choice. The
                // add button shows when there are fewer than 2 addresses or in worker mode; with 3
                // addresses outside worker mode it is hidden. A null order or address list leaves
                // the button as it was.
                if (currentState == DisplayState.SUGGESTED) {
                    if (isTouchHandled) {
                        return true;
                    }
                    isTouchHandled = true;
                    suggestedView.setVisibility(View.GONE);
                    trackListView.setVisibility(View.VISIBLE);

                    boolean isWorkerMode = OrderManager.getInstance().isWorkerMode();
                    Order2 suggestedOrder = suggestedView.getUpdatedOrder();
                    if (suggestedOrder != null) {
                        List<AddressAfterCreating> stops = suggestedOrder.getAddresses();
                        if (stops != null) {
                            if (stops.size() >= 2 && !isWorkerMode) {
                                addAddressButton.setVisibility(View.GONE);
                            } else {
                                addAddressButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    displayState = DisplayState.ADDRESSES;
                    isTouchActive = false;
                    return true;
                }
            }

            // Any other case is a plain drag of the sheet and is forwarded while isTouchActive is
            // set.
            onTouchForward(motionEvent);
            return true;
        } else {
            isTouchHandled = false;
            isDragging = false;
            // The drag end is only passed on when no editing panel is open, that is, in DETAIL or
            // with no state at all.
            if (displayState == DisplayState.DETAIL || displayState == null) {
                if (listener != null) {
                    listener.onDragEvent(motionEvent,
                            crewSwipeStack,
                            tabLayout,
                            tabLayoutShadow,
                            dragHandle,
                            crewRecycler);
                }
            }
        }

        moveCount = 0;
        isTouchActive = true;
        return true;
    }

    /**
     * The end action for panel closing fades; it runs after the incoming view has faded in.
     */
    private Runnable getFinishClickHandler() {
        return this::applyOrderChanges;
    }

    /**
     * Writes the edited order of the panel that just closed back into OrderManager. Addresses,
     * tariff group and order time are stored as a new Order2 built from the panel's order.
     * Requirements, comment and phone store the panel's own object after setting the comment or
     * phone on it; an empty phone falls back to the account number. For SUGGESTED the suggestion's
     * order is handed to the address list instead of being stored.
     */
    private void applyOrderChanges() {
        if (displayState != null) {
            switch (displayState) {
                case ADDRESSES:
                    if (trackListView.getUpdatedOrder() != null) {
                        OrderManager.getInstance().setCurrentState(new Order2(trackListView.getUpdatedOrder()));
                    }
                    break;
                case CREW_GROUP:
                    if (crewGroupPager.getUpdatedOrder() != null) {
                        OrderManager.getInstance().setCurrentState(new Order2(crewGroupPager.getUpdatedOrder()));
                    }
                    break;
                case REQUIREMENTS:
                    if (requirementsView.getUpdatedOrder() != null) {
                        Order2 order = requirementsView.getUpdatedOrder();
                        OrderManager.getInstance().setCurrentState(order);
                        CrewType selectedType = order.getCrewType();
                        RequirementRepository.getInstance().saveRequirements(selectedType);
                    }
                    break;
                case COMMENT:
                    if (commentView.getUpdatedOrder() != null) {
                        Order2 order2 = commentView.getUpdatedOrder();
                        String comment = commentView.getOrderComment();
                        order2.setComment(comment);
                        OrderManager.getInstance().setCurrentState(order2);
                    }
                    break;
                case PHONE:
                    if (phoneView.getUpdatedOrder() != null) {
                        Order2 order3 = phoneView.getUpdatedOrder();
                        String phone = phoneView.getPhoneNumber();
                        if (phone == null || phone.isEmpty()) {
                            phone = AuthRepository.getInstance().getPhoneNumber();
                        }
                        order3.setPhone(phone);
                        OrderManager.getInstance().setCurrentState(order3);
                    }
                    break;
                case ORDER_TIME:
                    if (preOrderView.getUpdatedOrder() != null) {
                        OrderManager.getInstance().setCurrentState(new Order2(preOrderView.getUpdatedOrder()));
                    }
                    break;
                case SUGGESTED:
                    if (trackListView != null && suggestedView != null) {
                        trackListView.setUpdatedOrder(suggestedView.getUpdatedOrder());
                        trackListView.refresh();
                    }
                    updateAddButtonForSuggested();
                    break;
            }
        }

        // Must run before resetDisplayState, because it only acts while the state is still
        // SUGGESTED.
        updateByOrderStateDone();

        if (listener != null) {
            // At this point only DETAIL or SUGGESTED give true. Leaving suggestions therefore
            // installs animateTrackToDetail as the done action and shows the buttons, and
            // resetDisplayState then moves the state to ADDRESSES.
            boolean showMap = isNotEditingOrder();
            Runnable doneAction = isNotEditingOrder() ? this::animateTrackToDetail : null;
            listener.setDoneAction(showMap, doneAction);
            listener.setButtonsVisible(displayState == DisplayState.SUGGESTED);
            resetDisplayState();
        }
    }

    // Restores the saved departure address when leaving the suggestions list with an empty departure
    private void updateByOrderStateDone() {
        if (displayState != null && displayState == DisplayState.SUGGESTED) {
            Order2 order = OrderManager.getInstance().getCurrentState();
            if (order != null) {
                AddressBeforeCreating departure = order.getDeparture();
                if (departure != null && departure.isEmpty()) {
                    order.setDeparture(order.getSavedDeparture());
                    trackListView.refresh();
                }
            }
        }
    }

    /**
     * True only for DETAIL and SUGGESTED. A null state gives false.
     */
    private boolean isNotEditingOrder() {
        return displayState != null && displayState != DisplayState.ADDRESSES &&
                displayState != DisplayState.CREW_GROUP &&
                displayState != DisplayState.REQUIREMENTS &&
                displayState != DisplayState.COMMENT &&
                displayState != DisplayState.PHONE &&
                displayState != DisplayState.ORDER_TIME;
    }

    /**
     * Done action after returning from suggestions: fades the address list out and the detail in,
     * then finishes address editing.
     */
    private void animateTrackToDetail() {
        animateViewSwap(trackListView, orderDetailView, this::finishAddressEditing);
    }

    /**
     * Commits the address list's order if the state is still ADDRESSES. displayState itself is not
     * changed here. The buttons are hidden exactly when the state is ADDRESSES.
     */
    private void finishAddressEditing() {
        if (listener != null) {
            if (displayState == DisplayState.ADDRESSES && trackListView != null &&
                    trackListView.getUpdatedOrder() != null) {
                OrderManager.getInstance().setCurrentState(new Order2(trackListView.getUpdatedOrder()));
            }

            listener.setDoneAction(false, null);
            listener.setButtonsVisible(displayState != DisplayState.ADDRESSES);
            addAddressButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the panel belonging to the current state, or null for DETAIL and no state. A null
     * result makes animateViewSwap do nothing.
     */
    private View getViewToHide() {
        if (displayState != null) {
            switch (displayState) {
                case ADDRESSES:
                    return trackListView;
                case CREW_GROUP:
                    return crewGroupPager;
                case REQUIREMENTS:
                    return requirementsView;
                case COMMENT:
                    return commentView;
                case PHONE:
                    return phoneView;
                case ORDER_TIME:
                    return preOrderView;
                case SUGGESTED:
                    return suggestedView;
            }
        }

        return null;
    }

    /**
     * Suggestions return to the address list; every other state, including null and DETAIL,
     * returns to the order detail.
     */
    private View getViewToShow() {
        if (displayState != null) {
            switch (displayState) {
                case ADDRESSES:
                case CREW_GROUP:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                    return orderDetailView;
                case SUGGESTED:
                    return trackListView;
            }
        }

        return orderDetailView;
    }

    /**
     * Both views fade at the same time over VIEW_ANIMATION_DURATION. The outgoing view is set to
     * GONE and its alpha restored to 1 so it appears normally the next time it is shown. The
     * incoming view starts at alpha 0 but already VISIBLE. If either view is null nothing is
     * animated and finishListener never runs.
     */
    private void animateViewSwap(final View currentView, final View nextView, final Runnable finishListener) {
        if (currentView != null && nextView != null) {
            currentView.animate()
                    .alpha(0)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(VIEW_ANIMATION_DURATION)
                    .withEndAction(() -> {
                        currentView.setVisibility(View.GONE);
                        currentView.setAlpha(1);
                    })
                    .start();

            nextView.setAlpha(0);
            nextView.setVisibility(View.VISIBLE);

            nextView.animate()
                    .alpha(1)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(VIEW_ANIMATION_DURATION)
                    .withEndAction(finishListener)
                    .start();
        }
    }

    /**
     * Panel height is this view's measured height minus an icon size and two margins. For example,
     * with 1000 px measured and dimensions of 48, 4 and 8 px the panel gets 940 px. A result of 0
     * or less, as before the first measure, leaves the height unchanged.
     */
    private void setViewHeight(View orderView) {
        Resources res = getResources();
        int computedHeight = getMeasuredHeight() -
                ((int) res.getDimension(R.dimen.medium_icon_size)) -
                ((int) res.getDimension(R.dimen.smallest_margin)) -
                ((int) res.getDimension(R.dimen.small_margin));

        if (computedHeight > 0 && orderView != null) {
            ViewGroup.LayoutParams orderParams = orderView.getLayoutParams();
            orderParams.height = computedHeight;
            orderView.setLayoutParams(orderParams);
        }
    }


    public void hideOrderUpdateProgress() {
        orderUpdateProgress.setVisibility(View.GONE);
    }

    public void setOrderUpdateProgressVisible(boolean isVisible) {
        orderUpdateProgress.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void refreshCrewInfo() {
        selectedCrewInfo.refresh();
    }

    public boolean isRequirementsState() {
        return displayState != null && displayState == DisplayState.REQUIREMENTS;
    }

    public boolean isSuggestedState() {
        return displayState != null && displayState == DisplayState.SUGGESTED;
    }

    @Override
    public void onTrackClicked() {
        if (orderDetailView != null) {
            orderDetailView.refresh();
        }
    }

    /**
     * Ignored while the order is being updated. The state is set before the fade starts, so
     * handlers running meanwhile already see ADDRESSES. Suggestions are made non-editable while
     * the plain address list is in use.
     */
    @Override
    public void onAddressesClick() {
        if (isOrderUpdating) {
            return;
        }
        selectedCrewInfo.setVisibility(INVISIBLE);
        crewSwipeStack.setVisibility(INVISIBLE);
        displayState = DisplayState.ADDRESSES;
        suggestedView.setEditable(false);
        setViewHeight(trackListView);

        animateViewSwap(orderDetailView, trackListView, this::showTrackList);
    }

    /**
     * The address list gets a copy of the current order. The add button only appears when a route
     * is active. The editing index of the stored current state, not of the copy, is reset to -1.
     * The done action becomes onOrderDetailFinished.
     */
    private void showTrackList() {
        trackListView.setUpdatedOrder(copyCurrentOrder());
        trackListView.refresh();
        Order2 currentOrder = OrderManager.getInstance().getCurrentState();
        if (OrderManager.getInstance().isRouteActive()) {
            updateAddButtonVisibility(trackListView.getUpdatedOrder());
        } else {
            addAddressButton.setVisibility(View.GONE);
        }

        if (currentOrder != null) {
            currentOrder.setEditingIndex(-1);
        }

        if (listener != null) {
            listener.setDoneAction(true, this::onOrderDetailFinished);
            listener.setButtonsVisible(true);
        }
    }

    public void hideAddButton() {
        addAddressButton.setVisibility(View.GONE);
    }

    /**
     * Hides the detail view and every editing panel, and turns off the special tariff control.
     */
    public void resetToDetail() {
        orderDetailView.setVisibility(View.GONE);
        hideAllDetailViews();
        if (listener != null) {
            listener.setSpecialTariffVisible(false);
        }
    }

    /**
     * Also hides the cost progress and cost text, which belong to the requirements panel.
     */
    private void hideAllDetailViews() {
        trackListView.setVisibility(View.GONE);
        suggestedView.setVisibility(View.GONE);
        crewGroupPager.setVisibility(View.GONE);
        requirementsView.setVisibility(View.GONE);
        preOrderView.setVisibility(View.GONE);
        commentView.setVisibility(View.GONE);
        phoneView.setVisibility(View.GONE);
        costLoadProgress.setVisibility(View.GONE);
        preliminaryCostText.setVisibility(View.GONE);
    }

    /**
     * Unlike the other panels, suggestions fade in over the address list, not over the detail;
     * showSuggestedView finishes the switch.
     */
    public void showSuggestedAddresses() {
        if (isOrderUpdating) {
            return;
        }
        selectedCrewInfo.setVisibility(INVISIBLE);
        crewSwipeStack.setVisibility(INVISIBLE);
        displayState = DisplayState.SUGGESTED;
        suggestedView.setEditable(true);
        setViewHeight(suggestedView);

        animateViewSwap(trackListView, suggestedView, this::showSuggestedView);
    }

    @Override
    public void onQueryChanged(AddressSelectionType type, String query) {}

    /**
     * Only a triggered change opens the external address search. It is given the selectionType
     * last set by an arrival, departure or add address click, and returnToAddresses as the way
     * back. suggestedPending keeps a done press from closing the panel while the search is open.
     */
    @Override
    public void onSelectionTypeChanged(AddressSelectionType type, boolean isTrigger) {
        if (listener != null && isTrigger && suggestedView != null) {
            displayState = DisplayState.SUGGESTED;
            isSuggestedOpen = true;

            listener.openAddressSearch(selectionType, suggestedView.getUpdatedOrder(), this::returnToAddresses);
            suggestedPending = true;
        }
    }

    /**
     * Runs when the external search returns. Back now goes through animateToNextView, the
     * suggestions are reset to their recent tab and hidden, and the address list is shown again
     * with the state set to ADDRESSES.
     */
    private void returnToAddresses() {
        if (listener != null) {
            listener.setBackAction(this::animateToNextView);

            isSuggestedOpen = false;
            if (suggestedView != null) {
                suggestedView.showRecentTab();
                suggestedView.refresh();
                suggestedView.setVisibility(View.GONE);
                displayState = DisplayState.ADDRESSES;
            }

            if (trackListView != null) {
                trackListView.setVisibility(View.VISIBLE);
                trackListView.refresh();
            }
            updateAddButtonForSuggested();
            suggestedPending = false;
        }
    }

    /**
     * Hands the address list's edited order to the suggestions panel, so a chosen address is
     * applied to the order being edited.
     */
    private void showSuggestedView() {
        orderDetailView.setVisibility(View.GONE);
        addAddressButton.setVisibility(View.GONE);
        suggestedView.setUpdatedOrder(trackListView.getUpdatedOrder());
        suggestedView.refresh();
        trackListView.refresh();
        if (listener != null) {
            listener.setDoneAction(true, this::onOrderDetailFinished);
            listener.setButtonsVisible(true);
        }
    }

    @Override
    public void onTrackUpdated() {
        updateAddButtonVisibility(trackListView.getUpdatedOrder());
    }

    /**
     * Refreshes the address list so it shows the latest order before the panel closes.
     */
    @Override
    public void onAddressesDone() {
        if (trackListView != null) {
            trackListView.refresh();
        }
        onOrderDetailFinished();
    }

    /**
     * Only reacts in detail state; the selection type is stored before the suggestions open so the
     * chosen address replaces the arrival.
     */
    @Override
    public void onArrivalAddressClick() {
        if (OrderManager.getInstance().isInDetailState()) {
            selectionType = AddressSelectionType.ARRIVAL;
            if (suggestedView != null) {
                suggestedView.setSelectionType(selectionType);
            }
            showSuggestedAddresses();
        }
    }

    /**
     * Needs both the departure suggestion flag and detail state.
     */
    @Override
    public void onDepartureAddressClick() {
        if (isDepartureSuggestEnabled && OrderManager.getInstance().isInDetailState()) {
            selectionType = AddressSelectionType.DEPARTURE;
            if (suggestedView != null) {
                suggestedView.setSelectionType(selectionType);
            }
            showSuggestedAddresses();
        }
    }

    @Override
    public void onIdleEvent() {

    }

    @Override
    public void onCrewListUpdatingDone() {

    }

    @Override
    public void onEditActionSelected(EditAction action) {

    }

    /**
     * Steps back one level: any editing panel goes to DETAIL and hides the add button, SUGGESTED
     * goes back to ADDRESSES, and a null state becomes DETAIL. DETAIL stays as it is.
     */
    private void resetDisplayState() {
        if (displayState != null) {
            switch (displayState) {
                case ADDRESSES:
                case CREW_GROUP:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                    displayState = DisplayState.DETAIL;
                    addAddressButton.setVisibility(View.GONE);
                    break;
                case SUGGESTED:
                    displayState = DisplayState.ADDRESSES;
                    updateAddButtonVisibility(suggestedView.getUpdatedOrder());
                    break;
            }
        } else {
            displayState = DisplayState.DETAIL;
        }
    }

    /**
     * When no crew is available the listener gets the "no crews" text in place of the recycler as
     * the list view to expand.
     */
    private void onExpandHandleClick(View expandView) {
        if (listener != null) {
            listener.expandCrewList(crewSwipeStack,
                    tabLayout,
                    tabLayoutShadow,
                    areAllCrewsUnavailable() ? noCrewsText : crewRecycler,
                    orderDetailView,
                    OrderManager.getInstance().isInDetailState());
        }
    }

    /**
     * The button starts hidden; the address panels decide when it appears.
     */
    private void setupAddAddressButton() {
        addAddressButton = findViewById(R.id.add_address);
        addAddressButton.setText(R.string.favorite_addr_activity_add_new_addr);
        addAddressButton.setVisibility(View.GONE);
        ResourceUtils.setDrawables(addAddressButton,
                R.drawable.icon_add,
                R.drawable.add_tech_drawable);
        addAddressButton.setOnClickListener(this::onAddAddressClick);
    }

    /**
     * Only acts with an active route and an order in the address list. It clears the editing
     * address and points the editing index at the last address, so 3 addresses give index 2, then
     * opens the suggestions for an arrival.
     */
    private void onAddAddressClick(View button) {
        if (OrderManager.getInstance().isRouteActive()) {
            selectionType = AddressSelectionType.ARRIVAL;
            suggestedView.setSelectionType(AddressSelectionType.ARRIVAL);

            if (trackListView != null) {
                Order2 orderToEdit = trackListView.getUpdatedOrder();
                if (orderToEdit != null) {
                    orderToEdit.setEditingAddress(null);
                    orderToEdit.setEditingIndex((orderToEdit.getAddressCount() - 1));
                    trackListView.setUpdatedOrder(orderToEdit);
                    showSuggestedAddresses();
                }
            }
        }
    }

    /**
     * The page indicator is only attached when the context is the SelectCrewActivity itself.
     */
    private void setupCrewGroupPager() {
        if (crewGroupPager != null) {
            crewGroupPager.setListener(this);
            crewGroupPager.setWorkMode(CrewGroupDetailInfoPagerView.WorkMode.ORDER_EDIT);
            if (getContext() instanceof SelectCrewActivity) {
                SelectCrewActivity parentActivity = (SelectCrewActivity) getContext();
                crewGroupPager.setIndicator(parentActivity.getPageIndicator());
            }
        }
    }

    @Override
    public void onPagerLoadTimeout() {

    }

    @Override
    public void onTariffClicked() {
        if (isOrderUpdating) {
            return;
        }
        selectedCrewInfo.setVisibility(INVISIBLE);
        crewSwipeStack.setVisibility(INVISIBLE);
        displayState = DisplayState.CREW_GROUP;
        setViewHeight(crewGroupPager);

        animateViewSwap(orderDetailView, crewGroupPager, this::showCrewGroupView);
    }

    /**
     * Preselects the order's current crew type and rewinds the pager before refreshing, so it
     * opens on the current tariff.
     */
    private void showCrewGroupView() {
        Order2 currentOrder = copyCurrentOrder();
        if (currentOrder != null) {
            crewGroupPager.setUpdatedOrder(currentOrder);
            crewGroupPager.setSelectedCrewType(currentOrder.getCrewType());
        }
        crewGroupPager.resetPosition();
        crewGroupPager.refresh();

        if (listener != null) {
            listener.setDoneAction(true, this::onOrderDetailFinished);
            listener.setButtonsVisible(true);
            listener.setSpecialTariffVisible(true);
        }
    }

    /**
     * Forwards the panel's edited copy to the listener each time a requirement changes.
     */
    @Override
    public void onRequirementsChanged() {
        if (listener != null) {
            listener.onRequirementsUpdated(requirementsView.getUpdatedOrder());
        }
    }

    @Override
    public void onRequirementsUnused() {

    }

    /**
     * Unlike the other panels no height is set here. The preliminary cost is updated before the
     * fade so the cost text matches the current tariff.
     */
    @Override
    public void onRequirementsClicked() {
        if (isOrderUpdating) {
            return;
        }
        selectedCrewInfo.setVisibility(INVISIBLE);
        crewSwipeStack.setVisibility(INVISIBLE);
        displayState = DisplayState.REQUIREMENTS;
        updatePreliminaryCost();

        animateViewSwap(orderDetailView, requirementsView, this::showRequirementsView);
    }

    private void showRequirementsView() {
        requirementsView.setUpdatedOrder(copyCurrentOrder());
        requirementsView.refresh();

        if (listener != null) {
            listener.setDoneAction(true, this::onOrderDetailFinished);
            listener.setButtonsVisible(true);
            listener.setSpecialTariffVisible(false);
        }
    }

    @Override
    public void onCommentClicked() {
        if (isOrderUpdating) {
            return;
        }
        selectedCrewInfo.setVisibility(INVISIBLE);
        crewSwipeStack.setVisibility(INVISIBLE);
        displayState = DisplayState.COMMENT;
        setViewHeight(commentView);

        animateViewSwap(orderDetailView, commentView, this::showCommentView);
    }

    /**
     * Hands the back action according to displayState, then closes the panel through the usual
     * finish path.
     */
    @Override
    public void onCommentDone() {
        hideActiveDetailView();
        onOrderDetailFinished();
    }

    @Override
    public void onPhoneClicked() {
        if (isOrderUpdating) {
            return;
        }
        selectedCrewInfo.setVisibility(INVISIBLE);
        crewSwipeStack.setVisibility(INVISIBLE);
        displayState = DisplayState.PHONE;
        setViewHeight(phoneView);

        animateViewSwap(orderDetailView, phoneView, this::showPhoneView);
    }

    private void setupCommentView() {
        if (commentView != null) {
            commentView.setListener(this);
            commentView.setWorkMode(MenuCommentView.CommentMode.CREATED_ORDER);
        }
    }

    private void onCollapseHandleClick(View collapseView) {
        returnToCrewList();
    }

    private void showCommentView() {
        commentView.setUpdatedOrder(copyCurrentOrder());
        commentView.refresh();
        if (listener != null) {
            listener.setDoneAction(true, this::onOrderDetailFinished);
            listener.setButtonsVisible(true);
            listener.setSpecialTariffVisible(false);
        }
    }

    /**
     * The phone panel's done: the number is written into the stored current order before the panel
     * is closed.
     */
    @Override
    public void onDone() {
        applyPhoneToOrder();
        hideActiveDetailView();
        onOrderDetailFinished();
    }

    /**
     * A non-null number that differs from the account number is stored; a null or equal number
     * stores the account number. An empty entry is stored as is here, and onOrderDetailFinished
     * replaces it with the account number while the state is PHONE.
     */
    private void applyPhoneToOrder() {
        if (phoneView != null) {
            String phoneNumber = phoneView.getPhoneNumber();
            String activeNumber = AuthRepository.getInstance().getPhoneNumber();
            Order2 currentOrder = OrderManager.getInstance().getCurrentState();
            if (currentOrder != null) {
                if (phoneNumber != null && !phoneNumber.equals(activeNumber)) {
                    currentOrder.setPhone(phoneNumber);
                } else {
                    currentOrder.setPhone(activeNumber);
                }
            }
        }
    }

    private void setupPhoneView() {
        if (phoneView != null) {
            phoneView.setListener(this);
            phoneView.setWorkMode(MenuCommentView.CommentMode.CREATED_ORDER);
        }
    }

    /**
     * Sets the number on the phone panel's order copy and redraws the panel. If the panel has no
     * order, setUpdatedOrder is still called with null.
     */
    public void updatePhoneNumber(String phoneNumber) {
        if (phoneView != null) {
            Order2 order = phoneView.getUpdatedOrder();
            if (order != null) {
                order.setPhone(phoneNumber);
            }
            phoneView.setUpdatedOrder(order);
            phoneView.refresh();
        }
    }

    private void showPhoneView() {
        phoneView.setUpdatedOrder(copyCurrentOrder());
        phoneView.refresh();

        if (listener != null) {
            listener.setDoneAction(true, this::onOrderDetailFinished);
            listener.setButtonsVisible(true);
            listener.setSpecialTariffVisible(false);
        }
    }

    @Override
    public void onPreOrderChanged() {

    }

    @Override
    public void onPreOrderClicked() {
        if (isOrderUpdating) {
            return;
        }
        selectedCrewInfo.setVisibility(INVISIBLE);
        crewSwipeStack.setVisibility(INVISIBLE);
        displayState = DisplayState.ORDER_TIME;
        setViewHeight(preOrderView);

        animateViewSwap(orderDetailView, preOrderView, this::showOrderTimeView);
    }

    /**
     * Reloads the order at setup so the time panel starts from current data.
     */
    private void setupPreOrderView() {
        if (preOrderView != null) {
            preOrderView.setListener(this);
            preOrderView.setWorkMode(MenuCommentView.CommentMode.CREATED_ORDER);
            preOrderView.reloadOrder();
        }
    }

    private void showOrderTimeView() {
        preOrderView.setUpdatedOrder(copyCurrentOrder());
        preOrderView.refresh();
        if (listener != null) {
            listener.setDoneAction(true, this::onOrderDetailFinished);
            listener.setButtonsVisible(true);
            listener.setSpecialTariffVisible(false);
        }
    }

    /**
     * Used for a created order. The tabs collapse unless the cache is still waiting for crews and
     * nothing is selected. The crew already in the order wins over the selected one and is written
     * back as the selection. crews becomes a one-element list and the swipe stack points at index
     * 0. The crew card only shows when no panel is open.
     */
    private void handleUpdatingCreatedOrder() {
        if (!CrewCache.getInstance().isWaitingForCrews() || OrderManager.getInstance().getSelectedCrew() != null) {
            collapseTabLayout();
        }

        Crew submittedCrew = null;
        Crew pendingCrew = null;
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getOrder();
        if (order != null && order.getCrew() != null) {
            submittedCrew = order.getCrew();
        }
        pendingCrew = orderManager.getSelectedCrew();

        if (submittedCrew != null) {
            crews = new ArrayList<>();
            crews.add(submittedCrew);
            orderManager.setCrew(submittedCrew);
            selectedCrewInfo.setAvailableCrew(submittedCrew);
            if (displayState == null) {
                selectedCrewInfo.setVisibility(View.VISIBLE);
            }
        } else if (pendingCrew != null) {
            crews = new ArrayList<>();
            crews.add(pendingCrew);
            selectedCrewInfo.setAvailableCrew(pendingCrew);
            if (displayState == null) {
                selectedCrewInfo.setVisibility(View.VISIBLE);
            }
        }

        if (crews != null && !crews.isEmpty()) {
            crewSwipeStack.setItems(crews, 0);
        }

        if (dragHandle.getVisibility() == View.GONE) {
            OrderManager.getInstance().isInDetailState();
        }

        setDragHandleVisible(OrderManager.getInstance().isInDetailState());

        crewSwipeStack.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        noCrewsText.setVisibility(View.GONE);
        crewRecycler.setVisibility(View.GONE);

        showDefaultViews();


        // The sheet is reset to the selected crew when there is a crew and the listener exists,
        // and any of these holds: neither mode is set and no drag is running; there is no order;
        // the order's crew is shown in the recycler; skipNextRefresh is set outside selection mode
        // and drag; or auto search is on. skipNextRefresh is consumed each time.
        if (submittedCrew != null || pendingCrew != null) {
            if (listener != null) {
                if (!isCrewSelectionMode && !isOrderAutoSearch && !isDragging ||
                        order == null ||
                        isOrderCrewShown() ||
                        skipNextRefresh && !isCrewSelectionMode && !isDragging ||
                        isOrderAutoSearch) {
                    skipNextRefresh = false;
                    displayState = null;

                    listener.setDraggableViewsState(0);
                    listener.showSelectedCrew(selectedCrewInfo,
                            tabLayout,
                            tabLayoutShadow,
                            dragHandle,
                            crewRecycler);
                }
            }
        }
    }

    public void clearDisplayState() {
        displayState = null;
    }

    public void markCrewGroupRefresh() {
        this.needsCrewGroupRefresh = true;
    }

    public void setSkipNextRefresh() {
        skipNextRefresh = true;
    }

    public void markRefreshPending() {
        refreshPending = true;
    }

    /**
     * Also resets the detail view at once; handleOrderAutoSearch consumes the flag later.
     */
    public void requestDetailRefresh() {
        needsDetailRefresh = true;
        orderDetailView.resetState();
    }

    /**
     * True when the order has a crew and the recycler is currently visible.
     */
    private boolean isOrderCrewShown() {
        Order currentOrder = OrderManager.getInstance().getOrder();
        return currentOrder != null && crewRecycler.getVisibility() == View.VISIBLE &&
                currentOrder.getCrew() != null;
    }

    /**
     * The tab strip is hidden unless isOrderDriverRefused is true, which includes the no-order
     * case. Both crew views are hidden either way.
     */
    private void showDefaultViews() {
        if (OrderManager.getInstance().isInDetailState()) {
            dragHandle.setVisibility(VISIBLE);
        }

        tabLayoutHighShadow.setVisibility(VISIBLE);
        if (!isOrderDriverRefused()) {
            tabLayout.setVisibility(View.GONE);
        }

        crewRecycler.setVisibility(View.GONE);
        crewSwipeStack.setVisibility(View.GONE);
    }

    /**
     * Used while picking a crew. The crew list comes from the tab's cache list. When no item was
     * just picked and the list is not empty, the first crew is auto-selected if auto-selection is
     * on or the driver refused. An excluded first crew is not stored but is still used as
     * activeCrew for the views.
     */
    private void handleSelectingCrew() {
        OrderManager orderManager = OrderManager.getInstance();

        if (!CrewCache.getInstance().isWaitingForCrews() || orderManager.getSelectedCrew() != null) {
            ensureTabsMeasured();
        }

        Crew activeCrew = orderManager.getSelectedCrew();
        if (listener != null) {
            listener.setDraggableViewsState(0);
        }
        dragHandle.setEnabled(true);
        crewSwipeStack.setVisibility(View.VISIBLE);
        selectedCrewInfo.setVisibility(View.GONE);

        List<Crew> nearestCrews = null;

        if (currentTab.equals(CrewSortOrder.NEAREST)) {
            nearestCrews = CrewCache.getInstance().getNearestCrews();
        } else if (currentTab.equals(CrewSortOrder.MOST_RATED)) {
            nearestCrews = CrewCache.getInstance().getMostRatedCrews();
        } else if (currentTab.equals(CrewSortOrder.FAVOURITE)) {
            nearestCrews = CrewCache.getInstance().getFavouriteCrews();
        }

        boolean useNearest = !listItemSelected && nearestCrews != null && !nearestCrews.isEmpty();
        if (useNearest && orderManager.isAutoSelectCrew()) {
            activeCrew = nearestCrews.get(0);
            if (!orderManager.isCrewExcluded(activeCrew)) {
                orderManager.setCrew(activeCrew);
            }
        } else if (!listItemSelected &&
                orderManager.getOrderStateName() != null &&
                orderManager.getOrderStateName().equals("driver_refused") &&
                nearestCrews != null &&
                !nearestCrews.isEmpty()) {
            activeCrew = nearestCrews.get(0);
            if (!orderManager.isCrewExcluded(activeCrew)) {
                orderManager.setCrew(activeCrew);
            }
        } else {
            orderManager.setCrew(null);
        }

        Logger.getInstance().debug(SelectCrewListView.class,
                buildStateLogMessage(activeCrew, nearestCrews));

        // The order matters: the first two calls compare against the old crews list, and
        // updateCrewStackList replaces crews only at its end.
        updateSelectedCrew(activeCrew);
        updateAvailableCrewsList(nearestCrews);
        updateCrewStackList(activeCrew, nearestCrews);
        setDragHandleVisible(true);
        updateCrewListVisibility();
    }

    /**
     * Builds a debug line from three positional arguments: the current tab, the active crew and
     * the crew list formatted by the logger.
     */
    private String buildStateLogMessage(Crew activeCrew, List<Crew> availableCrews) {
        return String.format("\u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435, \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0442\u0430\u0431\u043e\u0432: %1$s, \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u044d\u043a\u0438\u043f\u0430\u0436: %2$s, \u0441\u043f\u0438\u0441\u043e\u043a \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0445 \u044d\u043a\u0438\u043f\u0430\u0436\u0435\u0439: %3$s",
                currentTab,
                activeCrew,
                Logger.getInstance().formatList(availableCrews));
    }

    /**
     * Only acts when the crew is missing from the current list: the listener gets the crew if the
     * list has entries, or null if it is empty. A null list or crew does nothing.
     */
    private void updateSelectedCrew(Crew selectedCrew) {
        if (crews != null && selectedCrew != null && !CrewCache.getInstance().containsCrew(crews, selectedCrew)) {
            if (!crews.isEmpty()) {
                if (listener != null) {
                    listener.onCrewChanged(selectedCrew);
                }
            } else {
                if (listener != null) {
                    listener.onCrewChanged(null);
                }
            }
        }
    }

    /**
     * The recycler is rebuilt only when the cache list differs from the shown one. A null list
     * tells the listener there is no crew.
     */
    private void updateAvailableCrewsList(List<Crew> newCrewList) {
        if (newCrewList != null) {
            if (!CrewCache.getInstance().isSameList(newCrewList, crews)) {
                updateCrewList(newCrewList);
            }
        } else if (listener != null) {
            listener.onCrewChanged(null);
        }
    }

    /**
     * A changed list resets the stack with no selection and clears the stored crew. A null list
     * clears everything. The crew is then selected again: by index when the stack has no selection
     * (nothing happens if it is not found), otherwise by moving the selection when the id differs.
     * For example, a fresh list where the crew sits third becomes setItems(list, 2).
     */
    private void updateCrewStackList(Crew selectedCrew, List<Crew> crewList) {
        if (crewList != null) {
            if (!CrewCache.getInstance().isSameList(crews, crewList)) {
                crewSwipeStack.setItems(crewList, null);
                OrderManager.getInstance().setCrew(null);
            }
        } else {
            crews = null;
            crewSwipeStack.setItems(null, null);
            if (listener != null) {
                listener.onCrewChanged(null);
            }
        }

        if (selectedCrew != null) {
            if (crewSwipeStack.getSelectedItem() == null) {
                Integer index = CrewCache.getInstance().indexOfCrew(crewList, selectedCrew);
                if (index != null) {
                    crewSwipeStack.setItems(crewList, index);
                }
            } else {
                if (crewSwipeStack.getSelectedItem().getId() != selectedCrew.getId()) {
                    crewSwipeStack.setSelectedItem(selectedCrew);
                }

                if (listener != null) {
                    listener.onCrewChanged(selectedCrew);
                }
            }
        }

        crews = crewList;
    }

    /**
     * The adapter and its click handler are created only when the recycler has no adapter. The
     * listener hears about the list being created at that same moment.
     */
    private void updateCrewList(List<Crew> crewList) {
        if (crewRecycler.getAdapter() == null) {
            if (listener != null) {
                listener.onCrewListCreated();
            }

            crewListAdapter = new CrewInfoAdapter(getContext());
            crewListAdapter.setOnItemClickListener(this::selectCrewAt);
        }

        ViewAnimations.setAdapterItems(crewRecycler, crewListAdapter, crewList);
    }

    /**
     * Other values of orderState, and null, leave the crew views unchanged.
     */
    private void updateByOrderState() {
        if (orderState != null) {
            switch (orderState) {
                case UPDATING_CREATED_ORDER_STATE:
                    handleUpdatingCreatedOrder();
                    break;
                case ORDER_AUTO_SEARCH:
                    handleOrderAutoSearch();
                    break;
                case SELECTING_AVAILABLE_CREW:
                    handleSelectingCrew();
                    break;
            }
        }
    }

    /**
     * Used while the order searches for a crew automatically. The sheet collapses to the tabs
     * under the same mode and drag test as the other branches, or when a detail refresh was
     * requested, which consumes that request.
     */
    private void handleOrderAutoSearch() {
        if (!CrewCache.getInstance().isWaitingForCrews() ||
                OrderManager.getInstance().getSelectedCrew() != null) {
            ensureTabsMeasured();
        }

        if (listener != null) {
            if (!isCrewSelectionMode && !isOrderAutoSearch && !isDragging ||
                    OrderManager.getInstance().getOrder() == null ||
                    needsDetailRefresh) {
                needsDetailRefresh = false;
                displayState = null;

                listener.collapseToTabs(tabLayout, tabLayoutShadow, dragHandle);
            }
        }

        showDefaultViews();
    }

    /**
     * Does nothing once a gesture has closed a panel (isTouchActive false). Before forwarding, the
     * crew card is hidden when neither the order nor the manager holds a crew.
     */
    private void onTouchForward(MotionEvent motionEvent) {
        if (listener != null && isTouchActive) {
            boolean orderHasCrew = false;
            boolean hasSelectedCrew = false;

            Order currentOrder = OrderManager.getInstance().getOrder();
            if (currentOrder != null && currentOrder.getCrew() != null) {
                orderHasCrew = true;
            }

            if (OrderManager.getInstance().getSelectedCrew() != null) {
                hasSelectedCrew = true;
            }

            if (!orderHasCrew && !hasSelectedCrew) {
                selectedCrewInfo.setVisibility(GONE);
            }

            listener.onDragEvent(motionEvent,
                    crewSwipeStack,
                    tabLayout,
                    tabLayoutShadow,
                    dragHandle,
                    crewRecycler);
        }
    }

    /**
     * Relabels the tabs and reselects the one matching currentTab. Favourite is taken as the last
     * tab because its position depends on whether most rated exists: without it the tabs are
     * nearest and favourite, and favourite is at getTabCount() - 1 = 1.
     */
    private void updateTabLabels() {
        TabLayout.Tab tab = tabLayout.getTabAt(NEAREST_TAB_ID);
        if (tab != null) {
            tab.setText(R.string.select_crew_view_tab_nearest);
            if (currentTab == CrewSortOrder.NEAREST) {
                tab.select();
            }
        }
        if (CrewCache.getInstance().isMostRatedEnabled()) {
            tab = tabLayout.getTabAt(MOST_RATED_TAB_ID);
            if (tab != null) {
                tab.setText(R.string.select_crew_view_tab_most_rated);
                if (currentTab == CrewSortOrder.MOST_RATED) {
                    tab.select();
                }
            }
        }
        if (CrewCache.getInstance().isFavouriteEnabled()) {
            tab = tabLayout.getTabAt(tabLayout.getTabCount() - 1);
            if (tab != null) {
                tab.setText(R.string.select_crew_view_tab_favorite);
                if (currentTab == CrewSortOrder.FAVOURITE) {
                    tab.select();
                }
            }
        }
    }

    public void hideCrewSwipeAndInfo() {
        crewSwipeStack.setVisibility(GONE);
        selectedCrewInfo.setVisibility(GONE);
    }

    public boolean isNoDisplayState() {
        return displayState == null;
    }

    public boolean isDetailState() {
        return displayState == DisplayState.DETAIL;
    }

    /**
     * True for any open editing panel, false for DETAIL and for no state.
     */
    public boolean isNotDetailState() {
        return displayState != null && displayState != DisplayState.DETAIL;
    }

    public boolean isSuggestedOpenState() {
        return isSuggestedOpen;
    }

    public void refreshDetailViews() {
        if (orderDetailView != null) {
            orderDetailView.refresh();
        }
        if (requirementsView != null) {
            requirementsView.refresh();
        }
    }

    /**
     * Same rule as the suggestion branch of onDragTouch, reading the suggestions panel's
     * addresses: hidden for 2 or more addresses outside worker mode, otherwise shown. A null order
     * or list leaves the button as it is.
     */
    private void updateAddButtonForSuggested() {
        boolean isWorkerMode = OrderManager.getInstance().isWorkerMode();
        Order2 order = suggestedView.getUpdatedOrder();

        if (order != null) {
            List<AddressAfterCreating> stops = order.getAddresses();
            if (stops != null) {
                if (stops.size() >= 2 && !isWorkerMode) {
                    addAddressButton.setVisibility(View.GONE);
                } else {
                    addAddressButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void hideAddAddressButtonIfVisible() {
        if (addAddressButton.getVisibility() != View.GONE) {
            addAddressButton.setVisibility(View.GONE);
        }
    }

    /**
     * The done action and special tariff control are only cleared when the button was still
     * visible.
     */
    private void hideAddAddressAndNotify() {
        if (addAddressButton.getVisibility() != View.GONE) {
            addAddressButton.setVisibility(View.GONE);
            if (listener != null) {
                listener.setSpecialTariffVisible(false);
                listener.setDoneAction(false, null);
            }
        }
    }

    /**
     * Picks the starting sheet state from a cache feature flag. It is never SINGLE_ITEM at start,
     * so the swipe stack only appears after the state is set from outside.
     */
    private void initAnimatingState() {
        animatingState = CrewCache.getInstance().isFeatureSixEnabled() ?
                SheetState.FULLY_COLLAPSED :
                SheetState.FULLY_EXPANDED;
    }

    /**
     * The address list starts hidden and in created-order mode; it only shows through
     * onAddressesClick.
     */
    private void setupTrackListView() {
        trackListView.setListener(this);
        trackListView.setDisplayType(MenuTrackListView.TrackListDisplayType.CREATED_ORDER);
        trackListView.setVisibility(GONE);
    }

    /**
     * Loads the requirements panel once at setup from a copy of the current order.
     */
    private void setupRequirementsView() {
        if (requirementsView != null) {
            requirementsView.setListener(this);
            requirementsView.setWorkMode(MenuSelectRequirementsListView.RequirementsWorkMode.CREATED_ORDER);
            requirementsView.setUpdatedOrder(copyCurrentOrder());
            requirementsView.refresh();
        }
    }

    private void setupSuggestedView() {
        suggestedView.setListener(this);
        suggestedView.setVisibility(GONE);
        suggestedView.setWorkMode(SuggestedAddressesView.WorkMode.ORDER_EDIT);
        suggestedView.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);
    }

    /**
     * Inflates the layout into this view and binds every child before any setup runs, since each
     * setup method touches those fields. The progress and cost views start hidden; the cost text
     * is INVISIBLE so it keeps its space.
     */
    public void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_activity_list_view, this, true);
        crewRecycler = findViewById(R.id.available_crews_recycler_view);
        crewSwipeStack = findViewById(R.id.horizontal_swipe_stack_view);
        selectedCrewInfo = findViewById(R.id.available_crews_info_view);
        dragHandle = findViewById(R.id.draggable_element_view);
        tabLayout = findViewById(R.id.tab_layout_view);
        tabLayoutShadow = findViewById(R.id.tab_layout_shadow_view);
        noCrewsText = findViewById(R.id.available_crews_no_available_crews);
        tabLayoutHighShadow = findViewById(R.id.tab_layout_high_shadow_view);
        orderUpdateProgress = findViewById(R.id.order_update_progress);
        orderUpdateProgress.setVisibility(GONE);
        costLoadProgress = findViewById(R.id.cost_load_progress);
        costLoadProgress.setVisibility(GONE);
        preliminaryCostText = findViewById(R.id.preliminary_cost_value_text_view);
        preliminaryCostText.setVisibility(INVISIBLE);
        orderDetailView = findViewById(R.id.order_detail_view);
        trackListView = findViewById(R.id.menu_track_list_view);
        suggestedView = findViewById(R.id.suggested_addresses_view);
        crewGroupPager = findViewById(R.id.crew_groups_pager_view);
        requirementsView = findViewById(R.id.requirements_view);
        commentView = findViewById(R.id.comment_view);
        phoneView = findViewById(R.id.phone_view);
        preOrderView = findViewById(R.id.pre_order_view);

        setupOrderDetailView();
        initAnimatingState();
        setupCrewSwipeStack();
        setupCrewRecycler();
        setupTabs();
        setupDragTouch();
        setupTrackListView();
        setupSuggestedView();
        setupAddAddressButton();
        setupCrewGroupPager();
        setupRequirementsView();
        setupCommentView();
        setupPhoneView();
        setupPreOrderView();
    }

    private void setupOrderDetailView() {
        orderDetailView.setListener(this);
    }

    public void setDetailState() {
        displayState = DisplayState.DETAIL;
    }

    @Override
    public void onListClosed() {

    }

    public void setOrderUpdatedNow(boolean updateNow) {
        isOrderUpdating = updateNow;
    }

    public void markCrewSelectionStarted() {
        isCrewSelectionMode = true;
        isOrderAutoSearch = false;
    }

    public void markAutoSearchStarted() {
        isCrewSelectionMode = false;
        isOrderAutoSearch = true;
    }

    /**
     * The detail view is resized and the listener told to resize it only in detail state. The
     * recycler replaces the swipe stack before the list expands.
     */
    public void showCrewListView() {
        if (listener != null) {
            boolean needsResize = OrderManager.getInstance().isInDetailState();
            if (needsResize) {
                setViewHeight(orderDetailView);
            }
            crewSwipeStack.setVisibility(GONE);
            crewRecycler.setVisibility(VISIBLE);
            listener.expandCrewList(crewSwipeStack,
                    tabLayout,
                    tabLayoutShadow,
                    crewRecycler,
                    orderDetailView,
                    needsResize);
        }
    }

    /**
     * Switches to the swipe stack, then resets the sheet to it, or to the "no crews" text when no
     * crew is available, under the same mode and drag test as the other refresh branches or when a
     * refresh is pending, which consumes that flag.
     */
    public void showCrewSwipeStack() {
        if (listener != null) {
            crewSwipeStack.setVisibility(VISIBLE);
            crewRecycler.setVisibility(GONE);
            if (listener != null) {
                if (!isCrewSelectionMode && !isOrderAutoSearch && !isDragging ||
                        OrderManager.getInstance().getOrder() == null ||
                        refreshPending) {
                    refreshPending = false;
                    displayState = null;

                    listener.showSelectedCrew(areAllCrewsUnavailable() ?
                                    noCrewsText :
                                    crewSwipeStack,
                            tabLayout,
                            tabLayoutShadow,
                            dragHandle,
                            crewRecycler);
                }
            }
        }
    }

    /**
     * Ignored when a handle gesture in detail state just closed a panel. In crew list mode the
     * sheet shows the "no crews" text or the swipe stack. Otherwise it collapses to the tabs when
     * the order is not being created and either crews are available or the view is in detail or
     * auto search. Every remaining case shows the "no crews" text. Each path clears displayState.
     */
    public void returnToCrewList() {
        OrderManager orderManager = OrderManager.getInstance();
        if (listener != null && (!isTouchHandled || !orderManager.isInDetailState())) {
            if (orderManager.isCrewListMode()) {
                if (areAllCrewsUnavailable() && !orderManager.isOrderCreating()) {
                    displayState = null;
                    listener.showSelectedCrew(noCrewsText, tabLayout, tabLayoutShadow, dragHandle, crewRecycler);
                } else {
                    displayState = null;
                    listener.showSelectedCrew(crewSwipeStack, tabLayout, tabLayoutShadow, dragHandle, crewRecycler);
                }
            } else if (!areAllCrewsUnavailable() && !orderManager.isOrderCreating() ||
                    (orderManager.isInDetailState() || orderState == CreatedOrderStep.ORDER_AUTO_SEARCH) &&
                            !orderManager.isOrderCreating()) {
                hideActiveDetailView();
                displayState = null;
                listener.collapseToTabs(tabLayout, tabLayoutShadow, dragHandle);
            } else {
                displayState = null;
                listener.showSelectedCrew(noCrewsText, tabLayout, tabLayoutShadow, dragHandle, crewRecycler);
            }
        }
    }

    /**
     * The icon and click handler are swapped together, so a tap on the handle, including one
     * passed on by onDragTouch, always runs the action matching its icon.
     */
    public void showExpandHandle() {
        dragHandle.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.expande_icon,
                android.R.color.darker_gray));
        dragHandle.setOnClickListener(this::onExpandHandleClick);
    }

    public void showCollapseHandle() {
        dragHandle.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.collapse_icon,
                android.R.color.darker_gray));
        dragHandle.setOnClickListener(this::onCollapseHandleClick);
    }

    /**
     * Disabling alongside hiding keeps a hidden handle from receiving clicks.
     */
    public void setDragHandleVisible(boolean isVisible) {
        dragHandle.setEnabled(isVisible);
        dragHandle.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * isVisible means "loading": the progress shows and the cost text turns INVISIBLE, keeping its
     * space. Nothing changes when preliminary cost is off.
     */
    public void setCostVisible(boolean isVisible) {
        if (OrderManager.getInstance().isPreliminaryCostEnabled()) {
            costLoadProgress.setVisibility(isVisible ? VISIBLE : GONE);
            preliminaryCostText.setVisibility(isVisible ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * A "~" prefix marks an estimate: it is added only for tariffs without a fixed price and a
     * cost above 0. A cost of 350 on an open tariff gives "~" plus the formatted 350; a fixed
     * tariff or a cost of 0 gives no prefix. The early returns leave the progress indicator as it
     * was.
     */
    public void updatePreliminaryCost() {
        if (OrderManager.getInstance().isPreliminaryCostEnabled()) {
            Order2 order = OrderManager.getInstance().getCurrentState();
            Order originalOrder = OrderManager.getInstance().getOrder();
            if (order == null ||
                    originalOrder == null) {
                return;
            }

            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            CrewType crewType = order.getCrewType();

            if (crewType == null) {
                return;
            }

            OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCost(crewType);
            String currencyPrefix = "";

            if (!crewType.isFixedPrice()) {
                if (cost.getCost() > 0) {
                    currencyPrefix = "~";
                }
            }

            String costString = PaymentManager.getInstance().formatCost(cost.getCost());
            String text = String.format("%1$s%2$s", currencyPrefix, costString);

            preliminaryCostText.setText(text);
            preliminaryCostText.setVisibility(View.VISIBLE);
        } else {
            preliminaryCostText.setVisibility(View.GONE);
        }

        costLoadProgress.setVisibility(View.GONE);
    }

    @Override
    public void onPositive() {

    }

    public void resetPlaceMarkers() {

    }

    /**
     * The phone error dialog's negative answer: the account number is put back on the order, the
     * panel's number is reset, and the panel is closed again through the normal finish path.
     */
    @Override
    public void onNegative() {
        String phoneNumber = AuthRepository.getInstance().getPhoneNumber();
        Order2 order = OrderManager.getInstance().getCurrentState();
        if (order != null) {
            order.setPhone(phoneNumber);
        }
        phoneView.resetPhoneNumber();
        onOrderDetailFinished();
    }

    /**
     * Releases both adapters; either may still be null if its views were never set up.
     */
    public void releaseAdapters() {
        if (crewInfoAdapter != null) {
            crewInfoAdapter.dispose();
        }
        if (crewListAdapter != null) {
            crewListAdapter.dispose();
        }
    }

    /**
     * Reruns the branch for the order state, then the tab labels. Outside detail state, unless
     * auto search is running, every panel is hidden. Otherwise the crew views are hidden, panels
     * that no longer apply to the order state are closed, and the handle is shown. With a
     * single-item sheet outside selection mode the sheet goes back to the crew list.
     */
    @Override
    public void refresh() {
        updateByOrderState();
        updateTabLabels();
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            orderDetailView.refresh();
        }
        if (!OrderManager.getInstance().isInDetailState() && orderState != CreatedOrderStep.ORDER_AUTO_SEARCH) {
            resetToDetail();
        } else {
            noCrewsText.setVisibility(GONE);
            crewRecycler.setVisibility(GONE);
            crewSwipeStack.setVisibility(GONE);
            closeEditingForOrderState();
            setDragHandleVisible(true);
            if (animatingState == SheetState.SINGLE_ITEM && !isCrewSelectionMode) {
                returnToCrewList();
            }
        }
    }

    /**
     * Done target of every panel. While the external search is pending it only returns to the
     * address list. The phone branch puts the account number on the order for an empty entry,
     * stores a valid entry, and for an invalid one shows a non-cancelable dialog and returns with
     * the panel still open. needsCrewGroupRefresh is cleared whichever panel was open.
     */
    public void onOrderDetailFinished() {
        if ((suggestedPending) && listener != null) {
            returnToAddresses();
            return;
        }

        hideActiveDetailView();
        Order2 order = OrderManager.getInstance().getCurrentState();

        if (listener != null && displayState == DisplayState.CREW_GROUP) {
            listener.setSpecialTariffVisible(false);
            if (needsCrewGroupRefresh) {
                if (crewGroupPager != null) {
                    crewGroupPager.reloadGroups();
                }
            }
        } else if (displayState == DisplayState.PHONE) {
            String phoneNumber = phoneView.getPhoneNumber();
            if (phoneNumber == null ||
                    phoneNumber.isEmpty() ||
                    AuthRepository.getInstance().isValidPhoneNumber(phoneNumber)) {
                if (phoneNumber == null || phoneNumber.isEmpty()) {
                    if (order != null) {
                        phoneNumber = AuthRepository.getInstance().getPhoneNumber();
                        order.setPhone(phoneNumber);
                    }
                } else if (order != null) {
                    order.setPhone(phoneNumber);
                }
            } else {
                if (getContext() instanceof AppCompatActivity) {
                    AppCompatActivity activity = (AppCompatActivity) getContext();
                    CancelOrderDialog cancelOrderDialog = new CancelOrderDialog();
                    cancelOrderDialog.setListener(this);

                    cancelOrderDialog.setCancelable(false);
                    cancelOrderDialog.show(activity.getSupportFragmentManager(),
                            "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
                }
                return;
            }
        } else if (displayState == DisplayState.REQUIREMENTS) {
            preliminaryCostText.setVisibility(INVISIBLE);
            costLoadProgress.setVisibility(GONE);
        } else if (displayState == DisplayState.COMMENT) {
            String comment = commentView.getOrderComment();
            if (order != null) {
                order.setComment(comment);
            }
        }

        selectedCrewInfo.setVisibility(INVISIBLE);
        orderDetailView.refresh();
        animateViewSwap(getViewToHide(), getViewToShow(), getFinishClickHandler());
        needsCrewGroupRefresh = false;
    }

    /**
     * Comment and phone panels keep back handling while open; in every other state back goes to
     * this view.
     */
    private void hideActiveDetailView() {
        if (displayState == DisplayState.COMMENT) {
            if (commentView != null) {
                setBottomAction(commentView);
            }
        } else if (displayState == DisplayState.PHONE) {
            if (phoneView != null) {
                setBottomAction(phoneView);
            }
        } else {
            setBottomAction(this);
        }
    }

    /**
     * Reads the order's stops: the button shows with no stops list, fewer than 2 stops, or in
     * worker mode, and is hidden otherwise or when the order is null. For example, 1 stop shows
     * it, and 2 stops outside worker mode hide it.
     */
    private void updateAddButtonVisibility(Order2 order) {
        if (order != null) {
            boolean isWorkerMode = OrderManager.getInstance().isWorkerMode();
            List<AddressAfterCreating> targetAddresses = order.getStops();

            if (targetAddresses == null || targetAddresses.size() < 2 || isWorkerMode) {
                addAddressButton.setVisibility(View.VISIBLE);
                return;
            }
        }
        addAddressButton.setVisibility(View.GONE);
    }

    /**
     * When crew choice is restricted outside order creation mode, the answer is always false.
     * Otherwise it is true for an empty or missing tab list, or when every entry is null or
     * excluded. For example, [A excluded, null] gives true and [A excluded, B] gives false.
     */
    public boolean areAllCrewsUnavailable() {
        boolean isChoiceRestricted = OrderManager.getInstance().isCrewChoiceRestricted();
        boolean isOrderCreationMode = OrderManager.getInstance().isOrderCreationMode();

        if (!isChoiceRestricted || isOrderCreationMode) {
            List<Crew> availableCrews = new ArrayList<>();
            List<Crew> allCrews = null;

            if (currentTab.equals(CrewSortOrder.NEAREST)) {
                allCrews = CrewCache.getInstance().getNearestCrews();
            } else if (currentTab.equals(CrewSortOrder.MOST_RATED)) {
                allCrews = CrewCache.getInstance().getMostRatedCrews();
            } else if (currentTab.equals(CrewSortOrder.FAVOURITE)) {
                allCrews = CrewCache.getInstance().getFavouriteCrews();
            }
            if (allCrews == null || allCrews.isEmpty()) {
                return true;
            } else {
                for (Crew crew : allCrews) {
                    if (crew != null && !OrderManager.getInstance().isCrewExcluded(crew)) {
                        availableCrews.add(crew);
                    }
                }
            }
            return availableCrews.isEmpty();
        }

        return false;
    }

    /**
     * Panels receive a new Order2 built from the current state, or null when there is none.
     */
    private Order2 copyCurrentOrder() {
        Order2 currentOrder = OrderManager.getInstance().getCurrentState();
        if (currentOrder != null) {
            return new Order2(currentOrder);
        }

        return null;
    }

    /**
     * Only stores the tab; the matching tab gets selected on screen by updateTabLabels during the
     * next refresh.
     */
    public void setCurrentTabsState(CrewSortOrder orderSorting) {
        currentTab = orderSorting;
    }

    /**
     * Only views that are still shown and already measured are animated down and set to GONE; the
     * others are left alone.
     */
    private void collapseTabLayout() {
        if (tabLayout.getVisibility() != View.GONE && tabLayout.getMeasuredHeight() > 0) {
            ViewAnimations.collapseHeight(tabLayout);
            tabLayout.setVisibility(GONE);
        }

        if (crewSwipeStack.getVisibility() != View.GONE && crewSwipeStack.getMeasuredHeight() > 0) {
            ViewAnimations.collapseHeight(crewSwipeStack);
            crewSwipeStack.setVisibility(GONE);
        }

        if (crewRecycler.getVisibility() != View.GONE && crewRecycler.getMeasuredHeight() > 0) {
            ViewAnimations.collapseHeight(crewRecycler);
            crewRecycler.setVisibility(GONE);
        }
    }

    /**
     * Restores wrap-content height for views that currently measure 0, such as a tab strip
     * collapsed by collapseTabLayoutHeight.
     */
    private void ensureTabsMeasured() {
        if (tabLayout.getMeasuredHeight() == 0) {
            ViewAnimations.setWrapContentHeight(tabLayout);
        }

        if (crewSwipeStack.getMeasuredHeight() == 0) {
            ViewAnimations.setWrapContentHeight(crewSwipeStack);
        }
    }

    public int getSelectedInfoHeight() {
        if (selectedCrewInfo != null) {
            return ViewAnimations.measureHeight(selectedCrewInfo);
        }
        return 0;
    }

    public void setAnimatingContainerState(SheetState animatingState) {
        this.animatingState = animatingState;
    }

    public SheetState getAnimatingState() {
        return animatingState;
    }

    public void setListItemSelected(boolean listItemSelected) {
        this.listItemSelected = listItemSelected;
    }

    public TextView getNoAvailableCrewsTextView() {
        return noCrewsText;
    }

    public View getOrderDetailView() {
        return orderDetailView;
    }

    public int getDraggableViewHeight() {
        if (dragHandle != null) {
            return dragHandle.getLayoutParams().height;
        }
        return 0;
    }

    /**
     * With a selected crew the height is one row (the adapter's item height, or the measured crew
     * card when that is 0) plus the tabs. Without one it is the tabs alone. A normal margin is
     * added in both cases; for example a 120 px row, 48 px tabs and an 8 px margin give 176.
     */
    public int getMainContainerMinHeight() {
        int minHeight;

        Crew selectedCrew = OrderManager.getInstance().getSelectedCrew();
        if (selectedCrew != null) {
            int availableHeight = crewListAdapter.getItemHeight() != 0 ?
                    crewListAdapter.getItemHeight() :
                    ViewAnimations.measureHeight(selectedCrewInfo);
            minHeight = availableHeight + ViewAnimations.measureHeight(tabLayout);
        } else {
            minHeight = ViewAnimations.measureHeight(tabLayout);
        }

        int draggableHeight = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
        return minHeight + draggableHeight;
    }

    public void setOrderState(CreatedOrderStep status) {
        this.orderState = status;
    }

    public void setListener(SelectCrewListener sl) {
        this.listener = sl;
    }

    /**
     * Receives the sheet movements and the done, back and button changes this view cannot do
     * itself, with the views each movement should act on.
     */
    public interface SelectCrewListener {
        void collapseToTabs(View tabsView, View tabsShadowView, View dragView);

        void onDragEvent(MotionEvent motionEvent, View crewView, View tabsView, View tabsShadowView, View dragView,
                         View listView);

        void onCrewSelectionDone();

        void expandCrewList(View crewView, View tabsView, View tabsShadowView, View listView, View detailView,
                            boolean resizeDetail);

        void setDraggableViewsState(int draggableViewsState);

        void setSpecialTariffVisible(boolean showSpecialTariff);

        void onCrewListCreated();

        void setDoneAction(boolean dragEnabled, Runnable updateAction);

        void onRequirementsUpdated(Order2 currentOrder);

        void showSelectedCrew(View crewView, View tabsView, View tabsShadowView, View dragView, View listView);

        void setButtonsVisible(boolean showButtons);

        void setBackAction(Runnable backAction);

        void openAddressSearch(AddressSelectionType selectionType, Order2 currentOrder, Runnable backAction);

        void onCrewChanged(Crew availableCrew);

        void onTabChanged(CrewSortOrder tabName);
    }

    /**
     * Maps the tag of the selected tab to a sort order; a null tag is ignored and an unknown tag
     * keeps the current tab. The stored crew is cleared unless the crew is fixed, and
     * listItemSelected is reset so the new list can auto-select. The crew views are then rebuilt
     * for the current order state before the listener is told.
     */
    private class TabSelectedListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab.getTag() == null) {
                return;
            }
            if (tab.getTag().equals(NEAREST_TAB_ID)) {
                currentTab = CrewSortOrder.NEAREST;
            } else if (tab.getTag().equals(MOST_RATED_TAB_ID)) {
                currentTab = CrewSortOrder.MOST_RATED;
            } else if (tab.getTag().equals(FAVOURITE_TAB_ID)) {
                currentTab = CrewSortOrder.FAVOURITE;
            }

            if (!OrderManager.getInstance().hasFixedCrew()) {
                OrderManager.getInstance().setCrew(null);
            }
            listItemSelected = false;

            updateByOrderState();
            if (listener != null) {
                listener.onTabChanged(currentTab);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }
    }

    /**
     * Hands the back action to the given view: while it owns it, back goes to its onBackPressed.
     */
    private void setBottomAction(BaseView view) {
        if (listener != null) {
            listener.setBackAction(view::onBackPressed);
        }
    }

    /**
     * An address was chosen in the suggestions while editing the order: back to the address list.
     */
    @Override
    public void onSelectionReset() {
        returnToAddresses();
    }

    /**
     * A crew group was chosen in the group pager: the tariff editing ends.
     */
    @Override
    public void onStepSelected(OrderEditStep step) {
        onOrderDetailFinished();
    }

    /**
     * Closing a panel goes through the same finish path as its done action.
     */
    @Override
    public void onClose() {
        onOrderDetailFinished();
    }

    /**
     * Called before either answer of the phone dialog; the answers themselves are handled by
     * onPositive and onNegative.
     */
    @Override
    public void onConfirm() {
    }
}
