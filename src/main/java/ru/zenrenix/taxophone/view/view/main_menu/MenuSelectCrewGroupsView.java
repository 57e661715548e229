/*
 * Lists crew types or crew groups in a horizontal RecyclerView and turns a tap into the selected
 * crew type, updating the related order, requirement, tracking and special transport state along
 * the way. getWorkingList supplies the list: crew groups when sound is on, otherwise crew types
 * for an auto-created order, and otherwise nothing. The list reloads at construction, either
 * directly or after the preliminary info loads, and, while the view is attached, whenever the
 * preliminary relay emits. After each reload the view smooth-scrolls to the current selection;
 * when that scroll settles, a debounced event redraws the adapter. All Rx subscriptions share one
 * CompositeDisposable, which is cleared on detach and filled again on attach.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuSelectCrewGroupsView extends BaseView implements CrewTypeAdapter.CrewTypeListener {
    public interface CrewGroupsListener {
        void setLoading(boolean loading);
        void onCrewTypesChanged();
        void onCrewTypeChosen(CrewType crewType);
    }

    private CrewGroupsListener listener;

    private RecyclerView recyclerView;

    private CrewTypeAdapter adapter;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Receives the target position each time a smooth scroll settles; after a 250 ms debounce it
     * triggers a redraw.
     */
    private final io.reactivex.subjects.PublishSubject<Integer> scrollSubject = io.reactivex.subjects.PublishSubject.create();

    /**
     * When false, both selection and deselection callbacks are ignored.
     */
    private boolean selectable;
    /**
     * When true, special transport, partner and delivery types cannot be selected and deselection
     * is not reported; the adapter's selection is switched along with this flag.
     */
    private boolean partialSelectable;

    /**
     * Lower bound for adjustRootHeight; it is captured on the first size change that finds it
     * still 0, or set through setViewOriginalHeight.
     */
    private int originalHeight;

    public MenuSelectCrewGroupsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public MenuSelectCrewGroupsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuSelectCrewGroupsView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_view_new, this, true);
        recyclerView = view.findViewById(R.id.recycler);
        setupAdapter();
        // This load starts before the view is attached; its subscription sits in the shared
        // container, so a detach cancels it.
        loadOrderInfo();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscriptions are created on each attach because the detach handler clears them all.
        subscribeToPreliminaryInfo();
        subscribeToScrollEvents();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposing clears every subscription made here, including the preliminary-info
        // subscription, which is renewed on reattach.
        disposeSubscriptions();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the first recorded height is kept; later size changes leave it alone unless the
        // first one was 0.
        if (originalHeight == 0) {
            originalHeight = getHeight();
        }
    }

    private void setupAdapter() {
        adapter = new CrewTypeAdapter();
        CustomLayoutManager manager = new CustomLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);
    }

    private void loadOrderInfo() {
        // With special transport enabled or no current order, the list reloads at once with no
        // preliminary info to wait for.
        if (SpecialTransportManager.getInstance().isEnabled()) {
            reloadCrewTypes();
            return;
        }

        if (OrderManager.getInstance().getCurrentOrder() == null) {
            reloadCrewTypes();
            return;
        }

        // One-shot load done on the io scheduler, with the result delivered on the main thread,
        // where the adapter is touched.
        final io.reactivex.disposables.Disposable disposable = OrderManager.getInstance()
                .loadPreliminaryInfo()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderInfoLoaded, Logger.getInstance()::logException);

        disposables.add(disposable);
    }

    private void onOrderInfoLoaded(final OrderPreliminaryInfo info) throws Exception {
        // A null result leaves the current list unchanged.
        if (info != null) {
            reloadCrewTypes();
        }
    }

    private void subscribeToPreliminaryInfo() {
        final io.reactivex.disposables.Disposable disposable = OrderManager.getInstance()
                .getPreliminaryRelay()
                .debounce(1500, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPreliminaryInfoLoaded, Logger.getInstance()::logException);

        disposables.add(disposable);
    }

    private void onPreliminaryInfoLoaded(final OrderPreliminaryInfo info) throws Exception {
        if (info != null) {
            reloadCrewTypes();
        }
    }

    private void reloadCrewTypes() {
        List<CrewType> list = getWorkingList();

        // A null working list clears the adapter instead of keeping stale items.
        if (list != null) {
            adapter.setCrewTypes(list);
        } else {
            adapter.setCrewTypes(new ArrayList<>());
        }

        scrollToCurrentCrewType();
    }

    private void subscribeToScrollEvents() {
        final io.reactivex.disposables.Disposable disposable = scrollSubject
                .debounce(250, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onScrollRequested)
                .subscribe();

        disposables.add(disposable);
    }

    /**
     * The emitted position is not used; each settled scroll redraws the whole adapter.
     */
    private void onScrollRequested(final Integer position) throws Exception {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCrewTypeSelected(CrewType crewType) {
        if (!selectable) {
            return;
        }

        if (crewType == null) {
            return;
        }

        // Partial mode blocks the special kinds of crew type while still allowing ordinary ones.
        if (partialSelectable && (crewType.isSpecialTransport() || crewType.isPartner() || crewType.isDelivery())) {
            return;
        }

        selectCrewType(crewType);
    }

    @Override
    public void onCrewTypeDeselected(CrewType crewType) {
        if (!selectable) {
            return;
        }

        // A deselection is passed to the listener as a chosen type, except in partial mode.
        if (listener != null && !partialSelectable) {
            listener.onCrewTypeChosen(crewType);
        }
    }

    @Override
    public void refresh() {
        reloadCrewTypes();
    }

    private void selectCrewType(final CrewType crewType) {
        // The selection is stored first, so the redraw and the scroll both see the new choice.
        setSelectedCrewType(crewType);
        adapter.notifyDataSetChanged();
        scrollToCrewType(crewType);
    }

    private void setSelectedCrewType(final CrewType selectedCrewType) {

        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

        CrewType selectedCrewTypeModified = selectedCrewType;
        // With sound on, a chosen group is resolved to a concrete member before it is stored.
        if (OrderManager.getInstance().isSoundOn()) {
            selectedCrewTypeModified = resolveSelectableType(selectedCrewType);
        }

        // Switching to a different crew type clears the requirement repository and the selected
        // requirements.
        if (currentCrewType != null && selectedCrewTypeModified != null && !currentCrewType.equals(selectedCrewTypeModified)) {
            RequirementRepository.getInstance().clear();
            RequirementRepository.getInstance().setSelectedRequirements(null);
        }

        if (selectedCrewTypeModified != null) {
            if (selectedCrewTypeModified.isInGroup() && selectedCrewTypeModified.getParentGroupId() != null
                    && !selectedCrewTypeModified.getParentGroupId().isEmpty() && currentCrewType != null && currentCrewType.isInGroup()
                    && currentCrewType.getParentGroupId() != null && !currentCrewType.getParentGroupId().isEmpty()) {
                selectedCrewTypeModified.getParentGroupId().equals(currentCrewType.getParentGroupId());
            }
            CrewTypeManager.getInstance().setSelectedCrewType(selectedCrewTypeModified);
        }

        // The tracking flag is true only when both types exist and their category IDs differ.
        boolean flag = currentCrewType != null && selectedCrewTypeModified != null
                && !currentCrewType.getCategoryId().equals(selectedCrewTypeModified.getCategoryId());

        TrackingFacade.getInstance().setFlag(flag);

        SpecialTransportManager.getInstance().setSelected(selectedCrewTypeModified != null && selectedCrewTypeModified.isSpecialTransport());

        if (currentCrewType != null && selectedCrewTypeModified != null) {
            // Crossing between special transport and a regular type marks the order as changed and
            // resets the order time to immediate, now.
            if ((currentCrewType.isSpecialTransport() && !selectedCrewTypeModified.isSpecialTransport())
                    || (!currentCrewType.isSpecialTransport() && selectedCrewTypeModified.isSpecialTransport())) {

                OrderManager.getInstance().setOrderChanged(true);
                OrderManager.getInstance().getOrderTime().setImmediate(true);
                OrderManager.getInstance().getOrderTime().setDate(new Date());

                // The switched flag is set when moving between special transport and a compatible
                // type, in either direction.
                if ((currentCrewType.isSpecialTransport() && selectedCrewTypeModified.isSpecialTransportCompatible())
                        || (currentCrewType.isSpecialTransportCompatible() && selectedCrewTypeModified.isSpecialTransport())) {
                    OrderManager.getInstance().setSpecialTransportSwitched(true);
                }

                // While the route or the order is active, loading is turned off and then back on
                // 300 ms later; the timer sits in the shared container, so a detach cancels it.
                if (isOrderActive()) {
                    if (listener != null) {
                        listener.setLoading(false);

                        // Turn the loading state back on after a short delay
                        final io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.timer(300, TimeUnit.MILLISECONDS)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        () -> notifyLoading(),
                                        Logger.getInstance()::logException
                                );

                        disposables.add(disposable);
                    }
                }
            } else if ((currentCrewType.isTariffSpecific() && !selectedCrewTypeModified.isTariffSpecific())
                    || (!currentCrewType.isTariffSpecific() && selectedCrewTypeModified.isTariffSpecific())) {
                OrderManager.getInstance().setOrderChanged(true);
            }
        }

        // A delivery or partner selection clears the route and resets the order time, which
        // matches shouldShowArrivals hiding arrivals for those types.
        boolean addressVisibilityFlag = selectedCrewTypeModified != null && selectedCrewTypeModified.isDelivery();
        OrderManager.getInstance().setDeliverySelected(addressVisibilityFlag);

        if (addressVisibilityFlag || selectedCrewTypeModified.isPartner()) {
            OrderManager.getInstance().clearRoute();
            OrderManager.getInstance().getOrderTime().reset();
        }

        // The listener hears about the change after all shared state has been updated.
        if (listener != null) {
            listener.onCrewTypesChanged();
        }
    }

    private void notifyLoading() throws Exception {
        listener.setLoading(true);
    }

    private boolean isOrderActive() {
        boolean isConfirming = OrderManager.getInstance().isRouteActive();
        boolean isActive = OrderManager.getInstance().isActive();
        return isConfirming || isActive;
    }

    private void scrollToCurrentCrewType() {
        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

        // With sound on, a non-special super group is replaced by the result of findGroupMember
        // before the list searches for it.
        if (OrderManager.getInstance().isSoundOn()) {
            if (currentCrewType != null && !currentCrewType.isSpecialTransport()
                    && currentCrewType.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP) {
                currentCrewType = CrewTypeManager.getInstance().findGroupMember(currentCrewType);
            }
        }

        if (currentCrewType != null) {
            scrollToCrewType(currentCrewType);
        }
    }

    private void scrollToCrewType(CrewType crewType) {
        final List<CrewType> currentList = getWorkingList();

        if (currentList == null || currentList.isEmpty()) {
            return;
        }

        // When nothing matches, the position ends up equal to the list size
        int position = 0;
        for (int size = currentList.size(); position < size; position++) {
            final CrewType crewTypeToCompare = currentList.get(position);
            if (crewTypeToCompare == null) {
                continue;
            }

            final String groupIdentifierToCompare = crewTypeToCompare.getGroupId();
            final String groupIdentifier = crewType.getGroupId();

            // Items match by group ID and not by identity; for group IDs [a, b, c] and a target in
            // group b, the position is 1.
            if (groupIdentifierToCompare.equals(groupIdentifier)) {
                break;
            }
        }

        final RecyclerView.OnScrollListener scrollListener = createScrollListener(position);

        // The listener is registered before the scroll starts, so it sees the scroll reach the
        // idle state.
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.smoothScrollToPosition(position);
    }

    private List<CrewType> getWorkingList() {
        if (OrderManager.getInstance().isSoundOn()) {
            // Sound-on mode lists groups; an auto-created order lists crew types with both flags
            // set to true; any other state gives null.
            return CrewTypeManager.getInstance().getCrewGroups();
        } else if (OrderManager.getInstance().isAutoCreated()) {
            return CrewTypeManager.getInstance().getCrewTypes(true, true);
        }

        return null;
    }

    private RecyclerView.OnScrollListener createScrollListener(final int scrollPosition) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Each listener removes itself on its first idle state, so it emits exactly
                    // one position.
                    MenuSelectCrewGroupsView.this.recyclerView.removeOnScrollListener(this);
                    MenuSelectCrewGroupsView.this.scrollSubject.onNext(scrollPosition);
                }
            }
        };
    }

    private CrewType resolveSelectableType(final CrewType selectedCrewType) {
        CrewType selectedCrewTypeModified = selectedCrewType;

        // The selection is resolved only when the order is not auto-created and the chosen type is
        // not special transport; otherwise it is returned unchanged.
        if (!OrderManager.getInstance().isAutoCreated() && !selectedCrewTypeModified.isSpecialTransport()) {
            CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
            // If the current selection belongs to the chosen group, it is kept; for example, a
            // current member whose parent group ID is g stays selected when group g is tapped
            // again.
            if (currentCrewType != null && currentCrewType.isInGroup() && currentCrewType.getParentGroupId() != null
                    && currentCrewType.getParentGroupId().equals(selectedCrewTypeModified.getGroupId())) {
                selectedCrewTypeModified = currentCrewType;
            } else {
                // Otherwise the group's first member is used, and an empty member list or a null
                // first member leaves the group itself selected.
                List<CrewType> list = CrewTypeManager.getInstance().getGroupMembers(selectedCrewTypeModified);
                if (!list.isEmpty()) {
                    CrewType newCrewType = list.get(0);
                    if (newCrewType != null) {
                        selectedCrewTypeModified = newCrewType;
                    }
                }
            }
        }
        return selectedCrewTypeModified;
    }

    public void disposeSubscriptions() {
        // clear disposes every subscription but keeps the container usable, so onAttachedToWindow
        // can add new ones.
        disposables.clear();
    }

    public void clearCrewTypes() {
        adapter.clear();
    }

    public void setViewOriginalHeight(final int height) {
        originalHeight = height;
    }

    public int getViewOriginalHeight() {
        return originalHeight;
    }

    public void adjustRootHeight() {
        final LinearLayout container = (LinearLayout) MenuSelectCrewGroupsView.this.findViewById(R.id.root);

        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        // The root gets the larger of the measured height and the original height; a measured 200
        // px against an original 240 px gives 240 px.
        final int maxHeight = Math.max(ViewAnimations.measureHeight(MenuSelectCrewGroupsView.this), MenuSelectCrewGroupsView.this.getViewOriginalHeight());
        layoutParams.height = maxHeight;

        container.setLayoutParams(layoutParams);
        container.requestLayout();
    }

    public void setListener(CrewGroupsListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setPartialSelectable(boolean partialSelectable) {
        // The adapter is updated before the field, so both always agree once the call returns.
        adapter.setSelectionEnabled(partialSelectable);
        this.partialSelectable = partialSelectable;
    }

    /**
     * Drops the chosen crew type from the list.
     */
    public void resetSelection() {
        adapter.clearSelection();
        adapter.refresh();
    }
}
