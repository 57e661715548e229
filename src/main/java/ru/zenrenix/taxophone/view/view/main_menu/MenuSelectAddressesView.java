/*
 * Shows the departure address and, when the current order state allows it, a set of arrival
 * address views, resizing itself between a collapsed height of 60dp and an expanded height of
 * 120dp. shouldShowArrivals makes that decision from the route state, the selected crew type and
 * the special transport settings. expand and collapse apply the height to the inner container, to
 * this view and to its parent, and they attach or detach this view as the arrivals' listener.
 * Events from the departure and arrival views are passed on to one AddressesListener.
 * updateHeightAnimated instead hands the resize to that listener and changes the arrival listener
 * only in the animation's end callback. setDisplayingType must run before setLoading, which reads
 * the mode that it stores.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation.PropertyAnimator;
import ru.zenrenix.taxophone.view.view.order.model.AddressCategory;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionMode;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuSelectAddressesView extends BaseView implements ArrivalAddressViews.ArrivalAddressListener {

    public interface AddressesListener {
        void onArrivalRequested();
        void onEntranceRequested();
        void onExpandRequested(View vArrivalAddresses, View vAddresses, View vParent, View[] dividers, int startHeight, int endHeight, PropertyAnimator.EndCallback callback);
        void onCollapseRequested(View vArrivalAddresses, View vAddresses, View vParent, View[] dividers, int endHeight, PropertyAnimator.EndCallback callback);
        void onDepartureChosen();
        void onAddressAdded();
        void onCancelled();
        void onDismissed();
    }

    private AddressesListener listener;

    private LinearLayout container;
    private AddressView departureView;
    private ArrivalAddressViews arrivalViews;

    /**
     * Null until setDisplayingType is called; setLoading calls equals on it without a null check.
     */
    private AddressSelectionMode selectionMode;

    @Override
    public void onArrivalRequested() {
        if (listener != null) {
            listener.onArrivalRequested();
        }
    }

    @Override
    public void onOrderChanged() {
        // A change reported by the arrival views refreshes the departure view and is passed on as
        // onDismissed.
        refreshDepartureView(false);

        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void onAddressSelected() {
        // Selecting an arrival address refreshes the departure view and is passed on as
        // onCancelled.
        refreshDepartureView(false);

        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void onEntranceRequested() {
        if (listener != null) {
            listener.onEntranceRequested();
        }
    }

    @Override
    public void onAddressAdded() {
        if (listener != null) {
            listener.onAddressAdded();
        }
    }

    public MenuSelectAddressesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public MenuSelectAddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuSelectAddressesView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_addresses_view, this, true);
        container = view.findViewById(R.id.addresses);

        departureView = view.findViewById(R.id.departure_address_view);
        departureView.setDisplayingType(AddressCategory.DEPARTURE);

        arrivalViews = view.findViewById(R.id.arrival_address_views);

        // The departure view is refreshed and click handlers are wired before the height is set,
        // because the height step may attach this view as the arrivals' listener.
        refreshDepartureView(true);

        setupClickListeners();

        // Before the view is attached, its own layout params and its parent can be null; expand
        // and collapse skip those steps and then size only the container.
        updateLayoutHeight();
    }

    public void refreshDepartureAddress() {
        if (departureView != null) {
            departureView.refresh();
        }
    }

    private void refreshDepartureView(boolean requestFocus) {
        departureView.refresh();
    }

    private void setupClickListeners() {
        departureView.setOnAddressClickListener(v -> onDepartureAddressClick(v));
        departureView.setOnEntranceClickListener(v -> onEntranceClick(v));
    }

    private void onDepartureAddressClick(View view) {
        refreshDepartureView(true);
        // Choosing the departure clears any arrival selection, so only one address stays selected.
        arrivalViews.clearSelection();
        if (listener != null) {
            listener.onDepartureChosen();
        }
    }

    private void onEntranceClick(View view) {
        if (listener != null) {
            listener.onEntranceRequested();
        }
    }

    private void attachArrivalListener() {
        arrivalViews.setListener(this);
    }

    private void detachArrivalListener() {
        arrivalViews.setListener(null);
    }

    /**
     * Arrivals show only when the route is active, the crew type is not a delivery type, it is not
     * a partner type while sound is on, and special transport is either disabled or not selected;
     * with no selected crew type, both crew checks are false.
     */
    private boolean shouldShowArrivals() {
        SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean isDelivery = crewType != null && crewType.isDelivery();
        boolean isPartner = crewType != null && crewType.isPartner() && OrderManager.getInstance().isSoundOn();
        return OrderManager.getInstance().isRouteActive() && !isDelivery && !isPartner
                && (!specialTransportManager.isEnabled() || !specialTransportManager.isSelected());
    }

    private void updateLayoutHeight() {
        boolean showArrivals = shouldShowArrivals();
        if (showArrivals) {
            expand();
        } else {
            collapse();
        }
    }

    private void expand() {
        int expandedHeight;

        if (arrivalViews != null) {
            // Expanding attaches this view as the arrivals' listener before making them visible.
            arrivalViews.setListener(this);
            arrivalViews.setVisibility(VISIBLE);
        }

        // A height of 120dp is converted to pixels once, and the same value is applied to the
        // container, to this view and to its parent.
        expandedHeight = ScreenUtils.dpToPx(120);

        if (container != null) {
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            lp.height = expandedHeight;
            container.setLayoutParams(lp);
        }

        ViewGroup.LayoutParams selfLp = getLayoutParams();
        if (selfLp != null) {
            selfLp.height = expandedHeight;
            setLayoutParams(selfLp);
            requestLayout();
        }

        // The parent's height is set too, so the enclosing layout grows with this view.
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup) parent;
            ViewGroup.LayoutParams parentLp = parentGroup.getLayoutParams();
            if (parentLp != null) {
                parentLp.height = expandedHeight;
                parentGroup.setLayoutParams(parentLp);
                parentGroup.requestLayout();
            }
        }
    }

    private void collapse() {
        int collapsedHeight;

        if (arrivalViews != null) {
            // Hidden arrival views are detached from this view so that they forward no events
            // while gone.
            arrivalViews.setVisibility(GONE);
            arrivalViews.setListener(null);
        }

        // The collapsed height of 60dp is half the expanded height and leaves room for the
        // departure row only.
        collapsedHeight = ScreenUtils.dpToPx(60);

        if (container != null) {
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            lp.height = collapsedHeight;
            container.setLayoutParams(lp);
        }

        ViewGroup.LayoutParams selfLp = getLayoutParams();
        if (selfLp != null) {
            selfLp.height = collapsedHeight;
            setLayoutParams(selfLp);
            requestLayout();
        }

        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup) parent;
            ViewGroup.LayoutParams parentLp = parentGroup.getLayoutParams();
            if (parentLp != null) {
                parentLp.height = collapsedHeight;
                parentGroup.setLayoutParams(parentLp);
                parentGroup.requestLayout();
            }
        }
    }

    @Override
    public void refresh() {
        // Fixed heights are applied first; then, once the view is initialized, the children
        // refresh and the container is resized from the departure view's measured height.
        boolean showArrivals = shouldShowArrivals();
        if (showArrivals) {
            expand();
        } else {
            collapse();
        }

        if (isInitialized()) {
            if (arrivalViews != null) {
                arrivalViews.refresh();
            }

            if (departureView != null) {
                departureView.refresh();
            }

            if (departureView != null && arrivalViews != null) {
                int departureHeight = departureView.getMeasuredHeight();
                // A height of 0 means the view is not measured yet, and the container keeps its
                // fixed height; a measured 150 px gives 300 px with arrivals shown and 150 px
                // without them.
                if (departureHeight != 0) {
                    if (container != null) {
                        ViewGroup.LayoutParams lp = container.getLayoutParams();
                        lp.height = shouldShowArrivals() ? (departureHeight * 2) : departureHeight;
                        container.setLayoutParams(lp);
                        container.requestLayout();
                    }
                }
            }
        }
    }

    public void setDisplayingType(AddressSelectionMode addressSelectionMode) {
        this.selectionMode = addressSelectionMode;
        // Each mode sets the callback on the orders manager to the matching selection type and
        // adjusts the arrival selection; any other mode returns before the loading indicator is
        // cleared.
        switch (addressSelectionMode) {
            case SELECTING_ARRIVAL_ADDRESS:
                ru.zenrenix.taxophone.orders.OrderManager.getInstance().setCallback(AddressSelectionType.ARRIVAL);
                refreshDepartureView(false);
                // Entering arrival mode makes sure that some arrival entry is selected to receive
                // the address.
                arrivalViews.selectFirstIfNone();
                break;

            case SELECTING_DEPARTURE_ADDRESS:
                ru.zenrenix.taxophone.orders.OrderManager.getInstance().setCallback(AddressSelectionType.DEPARTURE);
                refreshDepartureView(true);
                arrivalViews.clearSelection();
                break;

            default:
                return;
        }
        departureView.setLoadingIndicator(false);
    }

    public void setListener(AddressesListener listener) {
        this.listener = listener;
    }

    public void setLoading(boolean loading) {
        // The loading indicator goes to the departure view in departure mode and to the arrival
        // views in every other mode.
        if (selectionMode.equals(AddressSelectionMode.SELECTING_DEPARTURE_ADDRESS)) {
            departureView.setLoadingIndicator(loading);
        } else {
            arrivalViews.setLoadingIndicator(loading);
        }
    }

    public void updateHeightAnimated() {
        boolean isShow = shouldShowArrivals();
        if (isShow) {
            int initialHeight = ScreenUtils.dpToPx(60);
            int endHeight = ScreenUtils.dpToPx(120);

            // The listener is asked to animate only when the height is not yet at the target:
            // below 120dp for an expand, above 60dp for a collapse.
            if (getMeasuredHeight() < endHeight) {
                if (listener != null) {
                    // The arrival listener is attached only in the end callback, so the arrivals
                    // forward no events while the expansion runs.
                    listener.onExpandRequested(arrivalViews, container, this, departureView.getDividers(), initialHeight, endHeight, () -> attachArrivalListener());
                }
            }
        } else {
            int endHeight = ScreenUtils.dpToPx(60);

            if (getMeasuredHeight() > endHeight) {
                if (listener != null) {
                    // The detach likewise waits until the collapse animation ends.
                    listener.onCollapseRequested(arrivalViews, container, this, departureView.getDividers(), endHeight, () -> detachArrivalListener());
                }
            }
        }
    }

    /**
     * Shows or hides the arrival addresses and resizes the view to match.
     */
    public void refreshLayout() {
        updateLayoutHeight();
    }
}
