/*
 * Shows an address input field above a tabbed list of recent addresses, saved favourites or a map
 * switch, and writes the chosen or typed address into the shared order state. Keystrokes from
 * EditAddressView go through a debounced RxJava chain to requestSuggestions, and the results
 * replace currentAddresses, which the adapter's click positions index into. A tap goes to
 * selectSuggestion and a keyboard submit goes to onAddressSubmitted; both end in commitAddress,
 * which checks the entry and closes the editor. Callers set selection type, display type, work
 * mode and listeners before calling refreshContent, which rebuilds the list for the current
 * display type.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.order.prefs.PrefFlags;
import ru.zenrenix.taxophone.crew.map.CrewMapState;
import ru.zenrenix.taxophone.search.AddressFilter;
import ru.zenrenix.taxophone.search.AddressSearchHelper;
import ru.zenrenix.taxophone.search.SearchSettings;
import ru.zenrenix.taxophone.search.SearchSourceProvider;
import ru.zenrenix.taxophone.address.AddressParts;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.utils.animation.ScreenLayoutHelper;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.adapters.SuggestedAddressAdapter;
import ru.zenrenix.taxophone.view.view.ColoredTabLayout;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.order.model.AddressCategory;
import ru.zenrenix.taxophone.view.view.order.model.AddressItem;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;

/**
 * View с поиском адреса.
 */
public class SuggestedAddressesView extends BaseView implements TabLayout.OnTabSelectedListener {
    /**
     * Editor for the address title and entrance; every search, submit and entrance stream comes
     * from it.
     */
    private EditAddressView addressEditView;
    /**
     * Which leg is being edited; chooses between departure and arrival logic in nearly every
     * method, and most switches treat a null value as no case at all.
     */
    private AddressSelectionType selectionType;
    private RecyclerView.OnScrollListener scrollListener;
    private TextView noAddressesText;
    private RecyclerView addressList;
    private Order2 updatedOrder;
    private SuggestedAddressAdapter addressAdapter;
    /**
     * Suggestions shown right now, in adapter order, so selectSuggestion can map a clicked
     * position back to an address.
     */
    private ArrayList<SuggestedAddress> currentAddresses;
    /**
     * Copy of the last search results that showCachedAddresses restores when the view is refreshed
     * while the field still holds text.
     */
    private ArrayList<SuggestedAddress> cachedAddresses;
    /**
     * RECENT, FAVORITES or NEW_FAVORITE; null makes refreshContent pick a tab from whether any
     * favourites exist.
     */
    private DisplayType displayType;
    /**
     * Street picked from the list; together with streetSelected it switches the next search to a
     * street-plus-house query.
     */
    private SuggestedAddress selectedAddress;
    private SelectionListener selectionListener;
    private FavoriteAddressEditListener favoriteEditListener;
    private boolean editable;
    /**
     * Set by a list tap so that the refreshContent pass running during that selection does not
     * reload the recent list over the pick.
     */
    private boolean pendingSelection;
    private ColoredTabLayout addressTabs;
    /**
     * Set when the field is emptied so that the next showAddressList fills the list even if
     * shouldShowSuggestions says no.
     */
    private boolean clearRequested;
    /**
     * Time in milliseconds of the last accepted keyboard submit, used by isClickAllowed.
     */
    private long lastClickTime;
    /**
     * Holds every stream subscription the view opens so clearSubscriptions can drop them all at
     * once.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Current submit subscription, kept apart because it is replaced on each refreshContent.
     */
    private io.reactivex.disposables.Disposable addressSubmitSubscription;
    /**
     * False while a suggestion request is running; commitAddress refuses to commit until the
     * result or error sets it back to true.
     */
    private boolean textWatchEnabled = true;
    private boolean streetSelected;
    /**
     * USUAL edits the order draft in OrderManager; ORDER_EDIT writes into updatedOrder instead.
     */
    private WorkMode workMode = WorkMode.USUAL;
    /**
     * Street and city of the street-refined search; cleared once the query stops containing that
     * street.
     */
    private AddressParts searchParams;
    private FooterButtonView addFavoriteButton;
    private boolean selectionInProgress; //флаг, необходимый для того, чтобы избежать лишнего вызова commitAddress

    public SuggestedAddressesView(Context context) {
        super(context);
        init();
    }

    public SuggestedAddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SuggestedAddressesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Finishes editing: validates what is in the field, saves it or warns, and closes the editor.
     * Returns false when nothing can be committed (view inactive, no listener, a search still
     * running, or an arrival field emptied over an existing arrival); returns true otherwise,
     * including the warning cases that keep the field open.
     */
    public boolean commitAddress() {
        // Early exit still clears the lists and resets the tap flag so a later commit starts from
        // a clean state.
        if (!isViewActive() || selectionListener == null || !textWatchEnabled) {
            clearLists();
            selectionInProgress = false;
            hideKeyboard(addressEditView);
            return false;
        }

        OrderManager orderManager = OrderManager.getInstance();

        switch (selectionType) {
            case DEPARTURE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                // When payment is done and the departure has no name, a typed address is kept as
                // pending and focus moves to the entrance instead of closing the editor.
                if (orderManager.isPaymentDone() && orderManager.hasNoDepartureName() && !TextUtils.isEmpty(addressEditView.getAddressTitle())) {

                    showEntranceRequiredWarning();

                    AddressBeforeCreating title = new AddressBeforeCreating();
                    title.setSource("search");
                    title.setAddress(addressEditView.getAddressTitle().trim());
                    addressEditView.setPendingAddress(title, AddressCategory.DEPARTURE);
                    addressEditView.setFocusEntranceOnUpdate(true);
                    addressEditView.refreshContent();
                    clearLists();
                    selectionInProgress = false;
                    return true;
                }

                AddressBeforeCreating departure = orderManager.getDepartureAddress();

                // A typed departure with no stored title and no suggestions is rejected with a
                // toast, unless preorder is enabled; the editor stays open.
                if (!orderManager.isPreorderEnabled() && !TextUtils.isEmpty(addressEditView.getAddressTitle())
                        && (departure == null || TextUtils.isEmpty(departure.getTitle()))
                        && currentAddresses.isEmpty()) {

                    showDepartureUnrecognized();
                    clearLists();
                    selectionInProgress = false;
                    return true;
                }

                // An emptied field stores an empty departure, which saveDeparture keeps only if
                // empty required addresses are allowed.
                if (TextUtils.isEmpty(addressEditView.getAddressTitle())) {
                    saveDeparture(new SuggestedAddress(""));
                } else if (!selectionInProgress && departure != null && departure.getTitle() != null && !departure.getTitle().equals(addressEditView.getAddressTitle())) {

                    submitTypedAddress();
                }
                break;
            case ARRIVAL:
                int stateCode = orderManager.getStateCode();
                // The arrival being edited is the draft address after the current state code
                // index.
                AddressBeforeCreating arrival = orderManager.getOrderDraft().getNextAddress(stateCode);

                // With a preset route the arrival is required: unrecognized text is rejected, and
                // clearing the field over an existing arrival (taximeter off) only closes the
                // editor and returns false, leaving the arrival in place.
                if (orderManager.isRouteActive() && orderManager.isRoutePreset()) {
                    if (!orderManager.isPreorderEnabled()
                            && !TextUtils.isEmpty(addressEditView.getAddressTitle())
                            && (arrival == null || TextUtils.isEmpty(arrival.getTitle()))
                            && currentAddresses.isEmpty()) {

                        showArrivalUnrecognized();
                        clearLists();
                        selectionInProgress = false;
                        return true;
                    }

                    if (!orderManager.isTaximeterOn()
                            && TextUtils.isEmpty(addressEditView.getAddressTitle())
                            && arrival != null && !TextUtils.isEmpty(arrival.getTitle())) {

                        addressEditView.dismissEditors();
                        if (selectionListener != null) {
                            selectionListener.onSelectionTypeChanged(selectionType, false);
                        }

                        clearLists();
                        selectionInProgress = false;
                        return false;
                    }
                } else if (!orderManager.isAutoCancel()
                        && !TextUtils.isEmpty(addressEditView.getAddressTitle())
                        && (arrival == null || TextUtils.isEmpty(arrival.getTitle()))
                        && currentAddresses.isEmpty()) {
                    showArrivalUnrecognized();
                    clearLists();
                    selectionInProgress = false;
                    return true;
                }

                if (!selectionInProgress) {
                    // An emptied arrival field removes that point from the draft and tells the
                    // listener the query is now empty.
                    if (TextUtils.isEmpty(addressEditView.getAddressTitle())) {
                        orderManager.getOrderDraft().removeAddressAt(stateCode);
                        if (selectionListener != null) {
                            selectionListener.onQueryChanged(selectionType, "");
                        }
                    } else if (orderManager.isRoutePreset()
                            ? orderManager.isPreorderEnabled()
                            && arrival != null && arrival.getTitle() != null && !arrival.getTitle().equals(addressEditView.getAddressTitle())
                            : orderManager.isAutoCancel()
                            && arrival != null && arrival.getTitle() != null && !arrival.getTitle().equals(addressEditView.getAddressTitle())
                    ) {

                        submitTypedAddress();
                    }
                }
                break;
        }

        // Normal exit: close the editors and report the selection type with needExpand false, so
        // the listener does not expand the view.
        addressEditView.dismissEditors();
        if (selectionListener != null) {
            selectionListener.onSelectionTypeChanged(selectionType, false);
        }

        clearLists();
        selectionInProgress = false;

        return true;
    }

    /**
     * Back while the search is shown commits the field and returns to the addresses, as a submit does.
     */
    @Override
    public boolean handleBack() {
        return commitAddress();
    }

    /**
     * Clears but does not dispose the composite, so the view can subscribe again later.
     */
    public void clearSubscriptions() {
        if (!subscriptions.isDisposed()) {
            subscriptions.clear();
        }
    }

    public void resetEditView() {
        hideKeyboard(addressEditView);
    }

    public void dismissKeyboard() {
        addressEditView.dismissKeyboard();
    }

    public void enableEntrance() {
        addressEditView.setFocusEntranceOnUpdate(true);
    }

    /**
     * The list must exist and the views must be bound before the streams subscribe, since they
     * read addressEditView and currentAddresses.
     */
    private void init() {
        currentAddresses = new ArrayList<>();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_suggested_addresses_view, this, true);

        bindViews(view);
        setupTabs();
        subscribeAddressTitle();
        subscribeEntranceChanges();
        subscribeEntranceSubmit();
        setupFooterButton();
    }

    private void setupFooterButton() {
        addFavoriteButton.setText(R.string.favorite_addr_activity_new_addr_add);
        addFavoriteButton.setClickListener(this::onAddFavoriteClicked);
    }

    /**
     * Handles a tap on list position position. A street only fills the editor so the user can add
     * a house; any other entry is stored for the current leg and committed.
     */
    private void selectSuggestion(int position) {
        // Outside order editing the listener is reset at the start of every tap.
        if (selectionListener != null && workMode != WorkMode.ORDER_EDIT) {
            selectionListener.onSelectionReset();
        }

        // Set before anything else so the commitAddress at the end does not also save the typed
        // text.
        selectionInProgress = true;
        if (position >= currentAddresses.size()) {
            return;
        }
        pendingSelection = true;

        SuggestedAddress selectedSuggested = currentAddresses.get(position);

        if (selectedSuggested.getType() != null && selectedSuggested.getType().equals(SuggestedAddress.AddressType.STREET)) {
            // Only streets from one of the three listed sources enable the street-plus-house
            // search; others clear it.
            if (selectedSuggested.getSource().equals(SearchSourceProvider.SourceType.TAXI_MASTER)
                    || selectedSuggested.getSource().equals(SearchSourceProvider.SourceType.LOCAL)
                    || selectedSuggested.getSource().equals(SearchSourceProvider.SourceType.GOOGLE)) {
                selectedAddress = selectedSuggested;
                streetSelected = true;
            } else {
                selectedAddress = null;
                streetSelected = false;
            }

            AddressCategory category = AddressCategory.DEPARTURE;
            switch (selectionType) {
                case DEPARTURE:
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                    if (displayType == DisplayType.NEW_FAVORITE) {
                        category = AddressCategory.FAVORITE;
                    }
                    break;
                case ARRIVAL:
                    category = AddressCategory.ARRIVAL;
                    break;
            }
            // The street is pinned into the editor under the category of the current leg, or
            // FAVORITE when adding a new favourite, and no commit follows.
            selectedSuggested.setPinned(true);
            addressEditView.setAddress(selectedSuggested, category);
            addressEditView.refreshContent();
        } else {
            AddressBeforeCreating address = new AddressBeforeCreating(selectedSuggested, "search");
            // Picking a new departure keeps the entrance already entered for the old one.
            if (OrderManager.getInstance().getDepartureAddress() != null && (selectionType == AddressSelectionType.DEPARTURE)) {
                address.setEntrance(OrderManager.getInstance().getDepartureAddress().getEntrance());
            }

            switch (selectionType) {
                case DEPARTURE:
                    AddressCategory category = AddressCategory.DEPARTURE;

                    if (displayType == DisplayType.NEW_FAVORITE) {
                        // For a new favourite the address goes into the draft of the orders
                        // package manager, not the order, and the list is emptied.
                        ru.zenrenix.taxophone.orders.OrderManager.getInstance().setDraft(address);

                        if (favoriteEditListener != null) {
                            favoriteEditListener.onFavoriteAddressAdded(address);
                        }
                        category = AddressCategory.FAVORITE;

                        addressAdapter.setAddresses(new ArrayList<AddressItem>());
                        addressAdapter.notifyDataSetChanged();
                    } else if (workMode == WorkMode.ORDER_EDIT) {
                        if (updatedOrder != null) {
                            updatedOrder.setFirstAddressKeepName(address);

                            if (selectionListener != null && workMode == WorkMode.ORDER_EDIT) {
                                selectionListener.onSelectionReset();
                            }
                        }
                    } else {
                        OrderManager.getInstance().setDepartureAddress(address);
                    }

                    addressEditView.setAddress(selectedSuggested, category);
                    addressEditView.setFocusTitleOnUpdate(false);
                    addressEditView.setFocusEntranceOnUpdate(false);
                    addressEditView.refreshContent();

                    // A paid order whose departure has no name must get an entrance, so focus
                    // moves there and the method returns without committing.
                    if (OrderManager.getInstance().isPaymentDone() && OrderManager.getInstance().hasNoDepartureName() && !addressEditView.isEntranceFocused()) {
                        addressEditView.setFocusEntranceOnUpdate(true);
                        addressEditView.refreshContent();
                        return;
                    }
                    break;
                case ARRIVAL:
                    saveArrival(address);
                    addressEditView.setAddress(selectedSuggested, AddressCategory.ARRIVAL);
                    addressEditView.setFocusTitleOnUpdate(false);
                    addressEditView.setFocusEntranceOnUpdate(false);
                    addressEditView.refreshContent();

                    if (selectionListener != null && workMode == WorkMode.ORDER_EDIT) {
                        selectionListener.onSelectionReset();
                    }
                    break;
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                    OrderManager.getInstance().setDepartureAddress(address);
                    addressEditView.setAddress(selectedSuggested, AddressCategory.DEPARTURE);
                    addressEditView.setFocusTitleOnUpdate(false);
                    addressEditView.setFocusEntranceOnUpdate(false);
                    addressEditView.refreshContent();
                    break;
            }

            if (address.hasComment()) {
                TrackingFacade.getInstance().trackAddressComment();
            }

            // Reached for every non-street pick except the entrance-required return above.
            commitAddress();
        }
    }

    /**
     * Runs for each trimmed keystroke before the debounce, so clearing the field reacts at once.
     */
    private void onAddressTextChanged(String title) {
        CrewMapState crewMapState = CrewMapState.getInstance();
        // Empty text marks the map state ready, cancels its pending work and reloads recent
        // addresses (or tells the favourite listener), so the list shows history again.
        if (TextUtils.isEmpty(title)) {
            crewMapState.setReady(true);
            crewMapState.cancel();
            clearRequested = true;

            if (favoriteEditListener != null) {
                favoriteEditListener.onFavoriteCleared();
            } else {
                subscribeRecent();
            }

            addressEditView.setProgressBarAndFlagIconVisibility(false);
        } else {
            crewMapState.setReady(false);
            clearRequested = false;
        }

        // The raw query goes to the listener for arrival types only, and not while the map state
        // holds a location flag.
        if (selectionListener != null && selectionType != AddressSelectionType.DEPARTURE && !crewMapState.hasLocationFlag()) {
            selectionListener.onQueryChanged(selectionType, title);
        }
    }

    /**
     * Lets a submit through only if more than 1000 ms passed since the last accepted one. Example:
     * lastClickTime 5000, submit at 5800 gives false and keeps 5000; submit at 6001 gives true and
     * stores 6001.
     */
    private boolean isClickAllowed(SuggestedAddress address) throws Exception {
        long curTime = new Date().getTime();
        if (curTime - lastClickTime > 1000) {
            lastClickTime = curTime;
            return true;
        }

        return false;
    }

    /**
     * Selects and highlights a tab without running onTabSelected, which would call refreshContent
     * again; the listener is removed first and re-added on every path.
     */
    private void setSelectedTab(int position) {
        addressTabs.removeOnTabSelectedListener(this);
        TabLayout.Tab tabToSelect = addressTabs.getTabAt(position);

        switch (position) {
            case 0:
                if (tabToSelect != null) {
                    tabToSelect.select();
                }
                addressTabs.setTabHighlighted(tabToSelect, true);
                addressTabs.setTabHighlighted(addressTabs.getTabAt(1), false);
                addressTabs.setTabHighlighted(addressTabs.getTabAt(2), false);
                break;
            case 1:
                if (tabToSelect != null) {
                    tabToSelect.select();
                }
                addressTabs.setTabHighlighted(tabToSelect, true);
                addressTabs.setTabHighlighted(addressTabs.getTabAt(0), false);
                addressTabs.setTabHighlighted(addressTabs.getTabAt(2), false);
                CrewMapState.getInstance().setQuery(null);
                break;
            // The map tab is never selected here; all three tabs are only unhighlighted.
            case 2:
                addressTabs.setTabHighlighted(addressTabs.getTabAt(0), false);
                addressTabs.setTabHighlighted(addressTabs.getTabAt(1), false);
                addressTabs.setTabHighlighted(addressTabs.getTabAt(2), false);
                CrewMapState.getInstance().setQuery(null);
                break;
            default:
                addressTabs.addOnTabSelectedListener(this);
                return;
        }

        addressTabs.addOnTabSelectedListener(this);
    }

    /**
     * Builds the entrance-required toast; auto-created orders also ask for a comment.
     */
    private void showEntranceRequiredWarning() {
        String entranceRequiredWarning = getContext().getString(R.string.address_editable_entrance);

        if (OrderManager.getInstance().isAutoCreated()) {
            entranceRequiredWarning +=
                    ", " + getContext().getString(R.string.address_editable_entrance_comment);
        }

        showToast(getContext().getString(R.string.entrance_required_warning, entranceRequiredWarning));
    }

    private void showDepartureUnrecognized() {
        // Newlines are stripped from the label so it fits into the one-line toast text.
        String addressText = getContext().getString(R.string.departure_address)
                .replace("\n", "").trim();

        showToast(String.format(getContext().getString(R.string.unrecognized_address), addressText));
    }

    private void showArrivalUnrecognized() {
        String addressText = getContext().getString(R.string.arrival_address)
                .replace("\n", "").trim();

        showToast(String.format(getContext().getString(R.string.unrecognized_address), addressText));
    }

    /**
     * True for departure, and for arrival only when the route is preset; passed to the filters as
     * their allow-unrecognized flag.
     */
    private boolean isSearchAllowed() {
        if (selectionType != null) {
            switch (selectionType) {
                case DEPARTURE:
                    return true;
                case ARRIVAL:
                    if (OrderManager.getInstance().isRoutePreset()) {
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    /**
     * True unless payment is done and the departure has no name.
     */
    private boolean isEntranceMissing() {
        OrderManager orderManager = OrderManager.getInstance();
        return !orderManager.isPaymentDone() || !orderManager.hasNoDepartureName();
    }

    /**
     * Stores the address as the departure, skipping empty ones unless allowed and skipping a write
     * when equals reports no change.
     */
    private void saveDeparture(SuggestedAddress address) {
        AddressBeforeCreating addressBefore = new AddressBeforeCreating(address, "search");
        if (PrefFlags.isAllowEmptyRequiredAddresses() || !addressBefore.isEmpty()) {
            AddressBeforeCreating currentAddress = OrderManager.getInstance().getDepartureAddress();
            if (currentAddress == null || !currentAddress.equals(addressBefore)) {
                OrderManager.getInstance().setDepartureAddress(addressBefore);
            }
        }
    }

    private void saveArrival(AddressBeforeCreating address) {
        // Empty arrivals are stored only when the route is not preset or empty required addresses
        // are allowed.
        if (!OrderManager.getInstance().isRoutePreset() || PrefFlags.isAllowEmptyRequiredAddresses() || !address.isEmpty()) {
            if (workMode == WorkMode.USUAL) {
                int stateCode = OrderManager.getInstance().getStateCode();
                OrderManager.getInstance().getOrderDraft().setAddressAtIndex(address, stateCode);
            } else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
                // In order editing the stop index comes from getPassengers of the edited order.
                int curPoint = updatedOrder.getPassengers();
                updatedOrder.setStopPoint(address, curPoint);
            }
        }
    }

    /**
     * Saves the typed text, trimmed, as an unrecognized address when the matching PrefFlags
     * permission is on: the required-address flag for departure and preset routes, the optional
     * one otherwise.
     */
    private void submitTypedAddress() {
        if (selectionType == AddressSelectionType.DEPARTURE) {
            if (!TextUtils.isEmpty(addressEditView.getAddressTitle()) && PrefFlags.isAllowUnrecognizedRequiredAddresses()) {
                saveDeparture(new SuggestedAddress(addressEditView.getAddressTitle().trim()));
            }
        } else if (selectionType == AddressSelectionType.ARRIVAL) {
            if (OrderManager.getInstance().isRoutePreset() && PrefFlags.isAllowUnrecognizedRequiredAddresses() &&
                    !TextUtils.isEmpty(addressEditView.getAddressTitle())) {
                AddressBeforeCreating result = new AddressBeforeCreating();
                result.setSource("search");
                result.setAddress(addressEditView.getAddressTitle().trim());
                saveArrival(result);
            } else if (!OrderManager.getInstance().isRoutePreset() && PrefFlags.isAllowUnrecognizedOptionalAddresses() &&
                    !TextUtils.isEmpty(addressEditView.getAddressTitle())) {
                AddressBeforeCreating result = new AddressBeforeCreating();
                result.setSource("search");
                result.setAddress(addressEditView.getAddressTitle().trim());
                saveArrival(result);
            }
        }
    }

    /**
     * Empties both lists in place so the adapter's stale positions no longer map to addresses.
     */
    private void clearLists() {
        if (cachedAddresses != null && !cachedAddresses.isEmpty()) {
            cachedAddresses.clear();
        }
        if (currentAddresses != null && !currentAddresses.isEmpty()) {
            currentAddresses.clear();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the listener stored in scrollListener is removed here.
        addressList.removeOnScrollListener(scrollListener);
        hideKeyboard(addressEditView);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The null check guards calls that arrive before bindViews has run.
        if (visibility != View.VISIBLE && addressEditView != null) {
            addressEditView.dismissEditors();
        }
    }

    /**
     * Handles a validated keyboard submit: stores the address for the current leg and commits,
     * except when a paid departure without a name still needs its entrance.
     */
    private void onAddressSubmitted(SuggestedAddress address) throws Exception {
        switch (selectionType) {
            case DEPARTURE:
                saveDeparture(address);
                if (OrderManager.getInstance().isPaymentDone() && OrderManager.getInstance().hasNoDepartureName() && !addressEditView.isEntranceFocused()) {
                    addressEditView.setFocusEntranceOnUpdate(true);
                    return;
                }
                break;
            case ARRIVAL:
                saveArrival(new AddressBeforeCreating(address, "search"));
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                saveDeparture(address);
                break;
        }

        commitAddress();
    }

    /**
     * An address must pass the title filter; one with an empty title then passes straight away,
     * any other must also pass the recognition filter.
     */
    private boolean validateAddress(SuggestedAddress address) throws Exception {
        if (AddressFilter.passesTitleFilter(address, isSearchAllowed())) {
            if (address.getTitle().isEmpty()) {
                return true;
            }
            return AddressFilter.passesRecognitionFilter(address, isSearchAllowed(), false);
        } else {
            return false;
        }
    }

    /**
     * Entrance submit commits when an entrance was typed or payment is not done yet, so a paid
     * order cannot leave the entrance empty.
     */
    private void onEntranceSubmitted(String s) throws Exception {
        if (!TextUtils.isEmpty(s) || !OrderManager.getInstance().isPaymentDone()) {
            commitAddress();
        }
    }

    /**
     * Runs before onEntranceSubmitted and stores the typed title as departure when no departure
     * exists yet and unrecognized required addresses are allowed.
     */
    private void onEntranceTextSubmitted(String s) throws Exception {
        if (PrefFlags.isAllowUnrecognizedRequiredAddresses() && !TextUtils.isEmpty(addressEditView.getAddressTitle())
                && isEntranceMissing() && OrderManager.getInstance().getDepartureAddress() == null) {

            saveDeparture(new SuggestedAddress(addressEditView.getAddressTitle().trim()));
        }
    }

    private void subscribeAddressSubmit() {
        // Called from every refreshContent; the previous submit subscription is removed from the
        // composite before a new one is added.
        if (addressSubmitSubscription != null) {
            subscriptions.remove(addressSubmitSubscription);
        }
        // Submits are throttled, validated and turned into an empty SuggestedAddress when their
        // title is empty before reaching onAddressSubmitted; errors are only logged.
        io.reactivex.disposables.Disposable s = addressEditView.getAddressSubmitObservable()
                .filter(address -> isClickAllowed(address))
                .filter(this::validateAddress)
                .map(address -> address.getTitle().isEmpty() ? new SuggestedAddress("") : address)
                .subscribe(this::onAddressSubmitted, throwable -> Logger.getInstance().logException(throwable));

        addressSubmitSubscription = s;
        subscriptions.add(s);
    }

    private void subscribeEntranceChanges() {
        // Repeated identical entrance values are dropped, and changes are handled on the main
        // thread.
        io.reactivex.disposables.Disposable s = addressEditView.getEntranceChangeObservable()
                .distinctUntilChanged()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onEntranceChanged, throwable -> Logger.getInstance().logException(throwable));

        subscriptions.add(s);
    }

    private void subscribeEntranceSubmit() {
        io.reactivex.disposables.Disposable s = addressEditView.getEntranceSubmitObservable()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(this::onEntranceTextSubmitted)
                .subscribe(this::onEntranceSubmitted, Logger.getInstance()::logException);

        subscriptions.add(s);
    }

    private void setupTabs() {
        // Titles, tags and icons share indexes; handleTabTag switches on these tags, and
        // setSelectedTab and highlightTab use these positions.
        String[] tabTitles = new String[]{
                getContext().getResources().getString(R.string.addresses_tabs_title_search),
                getContext().getResources().getString(R.string.select_crew_view_tab_favorite),
                getContext().getResources().getString(R.string.select_address_from_map_label)
        };
        String[] tabTags = new String[]{"recent", "favorite", "map"};
        Drawable[] tabIcons = new Drawable[]{
                androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_history),
                androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_favorites),
                androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_nearest)
        };

        addressTabs.setupTabs(tabTitles, tabTags, tabIcons);
        addressTabs.addOnTabSelectedListener(this);
    }

    @Override
    public void refreshContent() {
        // Rebuilds the view for the current display type, then always renews the submit
        // subscription and clears pendingSelection.
        if (displayType == null) {
            subscribeDefaultSource();
        } else {
            switch (displayType) {
                case RECENT:
                    // In usual mode the recent tab starts with an empty field.
                    if (workMode == WorkMode.USUAL) {
                        clearEditor();
                    }
                    updateEditView();

                    // Text left in the field shows the cached results, or an empty adapter when
                    // none are cached, instead of reloading history.
                    if (!TextUtils.isEmpty(addressEditView.getEditAddressText())) {
                        if (cachedAddresses != null && !cachedAddresses.isEmpty()) {
                            showCachedAddresses();
                        } else {
                            initAdapter();
                            bindItemClicks();
                        }
                    } else {
                        setSelectedTab(0);
                        highlightTab(0);
                        subscribeRecent();
                    }

                    addFavoriteButton.setVisibility(GONE);

                    addressEditView.refreshContent();
                    break;
                case FAVORITES:
                    setSelectedTab(1);
                    highlightTab(1);
                    subscribeFavorites();
                    if (workMode == WorkMode.USUAL) {
                        addFavoriteButton.setVisibility(VISIBLE);
                    }
                    break;
                case NEW_FAVORITE:
                    // Adding a favourite hides the tabs and starts from the favourite draft;
                    // recent history loads only when there is no draft and no pending tap.
                    addressTabs.setVisibility(GONE);
                    findViewById(R.id.tab_shadow).setVisibility(GONE);
                    addressEditView.setPendingAddress(ru.zenrenix.taxophone.orders.OrderManager.getInstance().getDraft(), AddressCategory.FAVORITE);
                    AddressBeforeCreating draft = ru.zenrenix.taxophone.orders.OrderManager.getInstance().getDraft();
                    if (!pendingSelection && draft == null) {
                        subscribeRecent();
                    }
                    addressEditView.refreshContent();
                    addFavoriteButton.setVisibility(GONE);
                    break;
                default:
                    subscribeDefaultSource();
                    break;
            }
        }

        subscribeAddressSubmit();

        pendingSelection = false;
    }

    /**
     * Loads favourites first; they select the tab and fill the list on the main thread. Only if
     * the favourites list is empty does it load the recent history and show that instead.
     */
    private void subscribeDefaultSource() {
        ru.zenrenix.taxophone.orders.OrderManager historyRepository = ru.zenrenix.taxophone.orders.OrderManager.getInstance();

        io.reactivex.disposables.Disposable s = historyRepository.loadSavedOrders()
                .map(this::filterAddresses)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(this::onFavoritesLoaded)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(this::isEmptyList)
                .flatMap(list -> historyRepository.loadOrders()
                        .toMaybe()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io()))
                .map(this::filterAddresses)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(this::showSearchResults)
                .subscribe(list -> {
                }, Logger.getInstance()::logException);

        subscriptions.add(s);
    }

    /**
     * Picks the tab from the favourites result before showing it, so an empty result lands on the
     * recent tab.
     */
    private void onFavoritesLoaded(List<HistoryAddress> addressFavorites) throws Exception {
        selectTabForFavorites(addressFavorites);
        showSearchResults(addressFavorites);
    }

    /**
     * An empty or null list sets RECENT and tab 0; anything else sets FAVORITES and tab 1.
     */
    private void selectTabForFavorites(List<HistoryAddress> historyAddresses) {
        int tabIndex;
        if (historyAddresses == null || historyAddresses.isEmpty()) {
            tabIndex = 0;
            displayType = DisplayType.RECENT;
        } else {
            tabIndex = 1;
            displayType = DisplayType.FAVORITES;
        }

        setSelectedTab(tabIndex);
    }

    private boolean isEmptyList(List<HistoryAddress> list) {
        return list == null || list.isEmpty();
    }

    private void subscribeRecent() {
        // Recent history is filtered on the io scheduler and shown on the main thread; errors are
        // only logged.
        io.reactivex.disposables.Disposable s = ru.zenrenix.taxophone.orders.OrderManager.getInstance().loadOrders()
                .map(this::filterAddresses)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showSearchResults, Logger.getInstance()::logException);

        subscriptions.add(s);
    }

    private void subscribeFavorites() {
        io.reactivex.disposables.Disposable s = ru.zenrenix.taxophone.orders.OrderManager.getInstance().loadSavedOrders()
                .map(this::filterAddresses)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showSearchResults, Logger.getInstance()::logException);

        subscriptions.add(s);
    }

    /**
     * Loads the stored address for the current leg into the editor with the right category and
     * focus; does nothing when selectionType is null.
     */
    private void updateEditView() {
        if (selectionType != null) {
            OrderManager orderManager = OrderManager.getInstance();
            switch (selectionType) {
                case DEPARTURE:
                    AddressCategory category;
                    if (displayType == DisplayType.FAVORITES) {
                        category = AddressCategory.FAVORITE;
                    } else {
                        category = AddressCategory.DEPARTURE;
                    }

                    // Usual mode reads the order manager, order editing reads updatedOrder; with
                    // neither, only focus is set and no address is loaded.
                    if (workMode == WorkMode.USUAL) {
                        addressEditView.setPendingAddress(orderManager.getDepartureAddress(), category);
                    } else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
                        addressEditView.setPendingAddress(updatedOrder.getFirstAddressPoint(), category);
                    } else {
                        addressEditView.setFocusTitleOnUpdate(true);
                        addressEditView.setFocusEntranceOnUpdate(false);
                        break;
                    }

                    addressEditView.setFocusTitleOnUpdate(true);
                    addressEditView.setFocusEntranceOnUpdate(false);

                    break;
                case ARRIVAL:
                    AddressCategory arrivalCat = AddressCategory.ARRIVAL;
                    if (workMode == WorkMode.USUAL) {
                        int index = orderManager.getStateCode();
                        AddressBeforeCreating address = orderManager.getOrderDraft().getNextAddress(index);

                        // The arrival shows as a stop while later points exist on the route.
                        if (hasIntermediateStops()) {
                            arrivalCat = AddressCategory.STOP;
                        }

                        addressEditView.setPendingAddress(address, arrivalCat);
                    } else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
                        int curPoint = updatedOrder.getPassengers();
                        AddressBeforeCreating address = updatedOrder.getStopPoint(curPoint);

                        if (hasIntermediateStops()) {
                            arrivalCat = AddressCategory.STOP;
                        }

                        addressEditView.setPendingAddress(address, arrivalCat);
                    } else {
                        addressEditView.setFocusTitleOnUpdate(true);
                        addressEditView.setFocusEntranceOnUpdate(false);
                        break;
                    }

                    addressEditView.setFocusTitleOnUpdate(true);
                    addressEditView.setFocusEntranceOnUpdate(false);

                    break;
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                    addressEditView.setPendingAddress(orderManager.getDepartureAddress(), AddressCategory.DEPARTURE);
                    addressEditView.setFocusEntranceOnUpdate(true);
                    break;
            }

            // The field is hidden on the favourites tab and shown on the recent tab; NEW_FAVORITE
            // keeps its visibility.
            if (displayType == DisplayType.FAVORITES) {
                addressEditView.setVisibility(GONE);
            } else if (displayType == DisplayType.RECENT) {
                addressEditView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Compares the current point index with the last index. Example: 3 intermediate points and
     * state code 1 gives 1 != 2, so true; state code 2 gives false.
     */
    private boolean hasIntermediateStops() {
        OrderManager orderManager = OrderManager.getInstance();

        if (workMode == WorkMode.USUAL) {
            return orderManager.getStateCode() != (orderManager.getOrderDraft().getIntermediateCount() - 1);
        } else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
            return updatedOrder.getPassengers() != (updatedOrder.getStopsCount() - 1);
        }

        return false;
    }

    /**
     * Blocks commits while the request runs; a query that no longer matches the stored title
     * clears the editor subtitle.
     */
    private void onSearchStarted(String query) throws Exception {
        textWatchEnabled = false;

        AddressBeforeCreating prevAddress;
        // Any type other than DEPARTURE compares against the next arrival in the draft.
        if (selectionType.equals(AddressSelectionType.DEPARTURE)) {
            prevAddress = OrderManager.getInstance().getDepartureAddress();
        } else {
            int stateCode = OrderManager.getInstance().getStateCode();
            prevAddress = OrderManager.getInstance().getOrderDraft().getNextAddress(stateCode);
        }

        if (prevAddress != null && prevAddress.getTitle() != null && !prevAddress.getTitle().equals(query)) {
            addressEditView.setSubtitle("");
        }
    }

    private void showSearching(String query) throws Exception {
        addressEditView.setProgressAndIconVisibility(true, false);
    }

    /**
     * Builds the suggestion request; without a selected street it sends the plain query, with one
     * it sends city, street and a house part taken from the query.
     */
    private Single<ArrayList<SuggestedAddress>> requestSuggestions(String query) throws Exception {
        query = AddressSearchHelper.removeIgnoredWords(query);

        // уточнение по выбранной улице сбрасывается, если запрос её больше не содержит
        if (searchParams != null && !query.contains(searchParams.getStreet())) {
            streetSelected = false;
            searchParams = null;
        }

        Single<ArrayList<SuggestedAddress>> result;
        if (selectedAddress == null || !streetSelected) {
            // Each request falls back to an empty list on error, so one failed lookup does not end
            // the typing stream.
            result = CrewMapState.getInstance().loadCrews(query, null, selectionType)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .onErrorReturn(error -> new ArrayList<>());
        } else {
            String city = selectedAddress.getCity();
            // A street without a city gets the city matched from its full address; the city also
            // becomes the editor subtitle.
            if (TextUtils.isEmpty(city)) {
                city = AddressSearchHelper.findMatchingCity(selectedAddress.getFullAddress());
            }
            searchParams = new AddressParts();
            searchParams.setCity(city);
            searchParams.setStreet(selectedAddress.getTitle());

            // Whatever extractStreet returns for the query is sent as the house value.
            String searchStreet = AddressSearchHelper.extractStreet(query);
            if (searchStreet != null && !searchStreet.isEmpty()) {
                searchParams.setHouse(searchStreet);
            }

            addressEditView.setSubtitle(city);

            result = CrewMapState.getInstance().loadCrews(null, searchParams, selectionType)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .onErrorReturn(error -> new ArrayList<>());
        }

        return result;
    }

    /**
     * Once a street is chosen, drops that street's own entry from the results so only its houses
     * remain. Example: street selected with title "Main St", results a HOUSE "Main St 1" and a
     * STREET "Main St" gives just the house.
     */
    private void removeCurrentAddress(ArrayList<SuggestedAddress> addresses) throws Exception {
        // Nothing is removed while the map state is ready, which onAddressTextChanged sets when
        // the field is emptied.
        if (addresses == null || CrewMapState.getInstance().isReady()) {
            return;
        }

        boolean onlyStreetSelected = true;
        for (SuggestedAddress address : addresses) {
            // One entry with no type, no street selection, or a non-house type whose title differs
            // from the selected street keeps the list as it is.
            if (address.getType() == null || !streetSelected
                    || !address.getType().equals(SuggestedAddress.AddressType.HOUSE)
                    && selectedAddress != null
                    && !address.getTitle().equals(selectedAddress.getTitle())) {
                onlyStreetSelected = false;
                break;
            }
        }

        if (onlyStreetSelected) {
            SuggestedAddress currentAddress = null;
            // If several entries match the street title, the last match is removed.
            for (SuggestedAddress address : addresses) {
                if (selectedAddress != null && address.getTitle().equals(selectedAddress.getTitle())) {
                    currentAddress = address;
                }
            }

            if (currentAddress != null) {
                addresses.remove(currentAddress);
            }
        }
    }

    private void hideSearching(ArrayList<SuggestedAddress> addresses) throws Exception {
        addressEditView.setProgressAndIconVisibility(false, true);
    }

    /**
     * Re-enables commits, then stores the results both as the clickable list and as the cache.
     * Only RECENT and NEW_FAVORITE redraw the list, using the adapter made by initAdapter or
     * showAddressList.
     */
    private void onSearchResult(ArrayList<SuggestedAddress> addresses) throws Exception {
        textWatchEnabled = true;

        if (addresses == null) {
            return;
        }

        currentAddresses = addresses;
        cachedAddresses = new ArrayList<>(addresses);
        ArrayList<AddressItem> result = new ArrayList<>();

        for (SuggestedAddress address : addresses) {
            result.add(new AddressItem(address));
        }

        if (displayType == DisplayType.RECENT || displayType == DisplayType.NEW_FAVORITE) {
            addressAdapter.setAddresses(result);
            addressList.setAdapter(addressAdapter);
            addressAdapter.notifyDataSetChanged();

            // With no results the list is swapped for the no-addresses text.
            if (result.size() == 0) {
                addressList.setVisibility(GONE);
                noAddressesText.setVisibility(VISIBLE);
            } else {
                addressList.setVisibility(VISIBLE);
                noAddressesText.setVisibility(GONE);
            }
        }
    }

    private void onSearchError(Throwable throwable) throws Exception {
        textWatchEnabled = true;
        addressEditView.setProgressAndIconVisibility(false, true);
        Logger.getInstance().logException(throwable);
    }

    /**
     * Turns history entries into list items and clickable addresses with matching positions,
     * reloads the editor and builds a fresh adapter before rebinding clicks.
     */
    private void showSearchResults(List<HistoryAddress> addresses) {
        ArrayList<AddressItem> result = new ArrayList<>();
        ArrayList<SuggestedAddress> suggestedAddresses = new ArrayList<>();

        if (addresses != null && !addresses.isEmpty()) {
            for (HistoryAddress address : addresses) {
                result.add(new AddressItem(address));
                suggestedAddresses.add(new SuggestedAddress(address));
            }
        }

        currentAddresses = suggestedAddresses;
        updateEditView();
        showAddressList(result);
        bindItemClicks();
    }

    private void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Empty adapter used when the field has text but nothing is cached, so later search results
     * have an adapter to fill.
     */
    private void initAdapter() {
        addressAdapter = new SuggestedAddressAdapter();
        addressList.setLayoutManager(new LinearLayoutManager(getContext()));
        addressAdapter.setAddresses(new ArrayList<>());
        addressAdapter.notifyDataSetChanged();
        addressList.setAdapter(addressAdapter);
        addressList.setVisibility(VISIBLE);
    }

    private void bindViews(View view) {
        addressTabs = view.findViewById(R.id.address_tabs);
        addressEditView = view.findViewById(R.id.edit_address_view);
        addressList = view.findViewById(R.id.suggested_addresses_recycler_view);
        noAddressesText = view.findViewById(R.id.text_view_no_addresses);
        addFavoriteButton = view.findViewById(R.id.add_favor_addr_button);
        addFavoriteButton.setVisibility(GONE);
    }

    /**
     * Keeps entries that pass the recognition filter; unrecognized ones survive only where
     * isSearchAllowed is true.
     */
    private List<HistoryAddress> filterAddresses(List<HistoryAddress> historyAddresses) {
        boolean allowUnrecognized = isSearchAllowed();
        ArrayList<HistoryAddress> recognizedAddresses = new ArrayList<>();

        for (HistoryAddress address : historyAddresses) {
            if (AddressFilter.passesRecognitionFilter(address, allowUnrecognized, false)) {
                recognizedAddresses.add(address);
            }
        }

        return recognizedAddresses;
    }

    /**
     * Usual mode only: copies the departure or the next arrival into the favourite draft, then
     * opens the favourite screen even when there is nothing to copy.
     */
    private void onAddFavoriteClicked(View view) {
        if (workMode == WorkMode.USUAL) {
            AddressBeforeCreating address = null;
            OrderManager orderManager = OrderManager.getInstance();

            if (selectionType == AddressSelectionType.DEPARTURE) {
                if (orderManager.getDepartureAddress() != null) {
                    address = new AddressBeforeCreating(orderManager.getDepartureAddress());
                    ru.zenrenix.taxophone.orders.OrderManager.getInstance().setDraft(address);
                }
            } else if (selectionType == AddressSelectionType.ARRIVAL) {
                int pointIndex = orderManager.getStateCode();
                AddressBeforeCreating arrAddress = orderManager.getOrderDraft().getNextAddress(pointIndex);

                if (arrAddress != null) {
                    address = new AddressBeforeCreating(arrAddress);
                }
            }

            if (address != null) {
                ru.zenrenix.taxophone.orders.OrderManager.getInstance().setDraft(address);
            }
            FavoriteAddressActivity.launchNew(getContext());
        }
    }

    /**
     * Replaces the adapter each time. Items show when shouldShowSuggestions holds, the field was
     * just cleared, or the favourites tab is open; otherwise the list is empty.
     */
    private void showAddressList(ArrayList<AddressItem> addresses) {
        addressAdapter = new SuggestedAddressAdapter();
        addressList.setLayoutManager(new LinearLayoutManager(getContext()));
        addressList.setVisibility(GONE);

        if (shouldShowSuggestions() || clearRequested || displayType == DisplayType.FAVORITES) {
            addressAdapter.setAddresses(addresses);
        } else {
            addressAdapter.setAddresses(new ArrayList<>());
        }
        addressAdapter.notifyDataSetChanged();
        addressList.setAdapter(addressAdapter);
        addressList.setVisibility(VISIBLE);

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Starting to drag the list hides the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard(addressEditView);
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        };
        addressList.addOnScrollListener(scrollListener);
        // The clear flag applies to one list rebuild only.
        clearRequested = false;
    }

    /**
     * Departure example: title set, field empty gives true; title set, text typed and no first
     * option in the draft gives false; title empty always gives false.
     */
    private boolean shouldShowSuggestions() {
        boolean isTextEmpty = TextUtils.isEmpty(addressEditView.getEditAddressText());
        boolean isTitleEmpty = addressEditView.isAddressTitleEmpty();
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();

        if (selectionType == AddressSelectionType.DEPARTURE || selectionType == AddressSelectionType.DEPARTURE_ENTRANCE_IN_FOCUS) {
            return !(isTitleEmpty || (!isTextEmpty && draft.getFirstOption() == null));
        }

        if (selectionType == AddressSelectionType.ARRIVAL) {
            return !(isTitleEmpty || (!isTextEmpty && draft.getLastOption() == null));
        }

        return !(isTitleEmpty || !isTextEmpty);
    }

    private void onEntranceChanged(String entranceText) throws Exception {
        // Entrance edits apply only to the departure side and only when the view is editable.
        if (selectionType == AddressSelectionType.ARRIVAL || !editable) {
            return;
        }

        AddressBeforeCreating departure;
        if (displayType == DisplayType.NEW_FAVORITE) {
            departure = ru.zenrenix.taxophone.orders.OrderManager.getInstance().getDraft();
        } else {
            departure = OrderManager.getInstance().getDepartureAddress();
        }

        // With no departure yet an empty one is created and registered, except for a new
        // favourite, whose draft is left null.
        if (departure == null) {
            departure = new AddressBeforeCreating();
            departure.setSource("search");
            if (displayType != DisplayType.NEW_FAVORITE) {
                OrderManager.getInstance().setAddressFor(departure);
            }
        }

        departure.setEntrance(entranceText);
        // In order editing the entrance also goes into the first point of the edited order.
        if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
            AddressBeforeCreating firstStop = updatedOrder.getFirstAddressPoint();
            if (firstStop != null) {
                firstStop.setEntrance(entranceText);
                updatedOrder.setFirstAddress(firstStop);
            }
        }
    }

    private void bindItemClicks() {
        addressAdapter.setOnItemClickListener(this::selectSuggestion);
    }

    /**
     * Walks the tab strip's tab views and makes the text of tab tabIndex bold and every other tab
     * normal.
     */
    private void highlightTab(int tabIndex) {
        ViewGroup vg = (ViewGroup) addressTabs.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    boolean isBold = j == tabIndex;
                    ((TextView) tabViewChild).setTypeface(null, isBold ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    /**
     * Restores the cached results as the clickable list without a new request; needs the adapter
     * from an earlier search.
     */
    private void showCachedAddresses() {
        if (cachedAddresses != null && !cachedAddresses.isEmpty()) {
            currentAddresses = new ArrayList<>(cachedAddresses);
            ArrayList<AddressItem> result = new ArrayList<>();

            for (SuggestedAddress address : cachedAddresses) {
                result.add(new AddressItem(address));
            }

            updateEditView();
            addressList.setVisibility(GONE);
            addressAdapter.setAddresses(result);
            addressAdapter.notifyDataSetChanged();
            addressList.setVisibility(VISIBLE);
            bindItemClicks();
        }
    }

    protected void resetEditText() {
        hideKeyboard(addressEditView);
    }

    public void showRecentTab() {
        setDisplayType(DisplayType.RECENT);
        setSelectedTab(0);
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    public Order2 getUpdatedOrder() {
        return updatedOrder;
    }

    public void clearEditor() {
        addressEditView.resetTextWithoutListeners();
    }

    /**
     * Clears the pending tap flag, reloads history and adds another title subscription to the
     * composite.
     */
    public void resetAndReload() {
        pendingSelection = false;
        subscribeRecent();
        subscribeAddressTitle();
    }

    /**
     * Text pipeline: trim, react to each keystroke, then wait 500 ms of quiet, drop repeats and
     * queries shorter than the minimum before searching. switchMapSingle drops the result of a
     * request still running when a newer query arrives. An error reaching onErrorReturn becomes
     * one empty list, after which this subscription ends.
     */
    private void subscribeAddressTitle() {
        io.reactivex.disposables.Disposable s = addressEditView.getAddressTitleObservable()
                .onBackpressureDrop()
                .map(String::trim)
                .doOnNext(this::onAddressTextChanged)
                .debounce(500L, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .filter(query -> query.length() >= SearchSettings.minCharsForSearch())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(this::onSearchStarted)
                .doOnNext(this::showSearching)
                .switchMapSingle(this::requestSuggestions)
                .onErrorReturn(error -> new ArrayList<>())
                .doOnNext(this::removeCurrentAddress)
                .doOnNext(this::hideSearching)
                .subscribe(this::onSearchResult, this::onSearchError);

        subscriptions.add(s);
    }

    public void setDisplayType(DisplayType type) {
        displayType = type;
    }

    public void setFavoriteAddressEditListener(FavoriteAddressEditListener edit) {
        favoriteEditListener = edit;
    }

    public void setListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setProgressBarVisibility(boolean isVisible) {
        addressEditView.setProgressBarAndFlagIconVisibility(isVisible);
    }

    public void setSelectionType(AddressSelectionType selectionType) {
        this.selectionType = selectionType;
        // The entrance-focused departure always uses the recent display.
        if (selectionType == AddressSelectionType.DEPARTURE_ENTRANCE_IN_FOCUS) {
            displayType = DisplayType.RECENT;
        }
    }

    public void setUpdatedOrder(Order2 order) {
        this.updatedOrder = order;
    }

    public void setViewExpanded(boolean isExpanded) {
        addressEditView.setViewExpanded(isExpanded);
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        addressTabs.setTabHighlighted(tab, true);
        handleTabTag(tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        addressTabs.setTabHighlighted(tab, false);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) { }

    /**
     * Runs the action for a tab tag; empty or unknown tags do nothing.
     */
    private void handleTabTag(Object o) {
        if (o == null || TextUtils.isEmpty(o.toString())) {
            return;
        }

        switch (o.toString()) {
            case "recent":
                // Switches the display type before refreshContent so the refresh loads the
                // matching list.
                displayType = DisplayType.RECENT;
                refreshContent();
                hideKeyboard(addressEditView);
                highlightTab(0);

                ScreenLayoutHelper.fadeVisibility(addFavoriteButton, false, null);

                addressEditView.setVisibility(VISIBLE);
                break;
            case "favorite":
                displayType = DisplayType.FAVORITES;
                refreshContent();
                hideKeyboard(addressEditView);
                TrackingFacade.getInstance().trackFavoritesOpened();
                highlightTab(1);

                if (workMode == WorkMode.USUAL) {
                    ScreenLayoutHelper.fadeVisibility(addFavoriteButton, true, null);
                }

                addressEditView.setVisibility(GONE);
                break;
            case "map":
                // The map tab marks the map state as having a location and asks the listener to
                // expand.
                CrewMapState.getInstance().setHasLocation(true);
                if (selectionListener != null) {
                    selectionListener.onSelectionTypeChanged(selectionType, true);
                }

                hideKeyboard(addressEditView);
                addFavoriteButton.setVisibility(GONE);
                TrackingFacade.getInstance().trackMapOpened();
                break;
        }
    }

    /**
     * List modes: recent history with the field, saved favourites, or adding a new favourite with
     * tabs hidden.
     */
    public enum DisplayType {
        RECENT,
        FAVORITES,
        NEW_FAVORITE
    }

    /**
     * Where chosen addresses are written: the current order draft, or updatedOrder when editing an
     * existing order.
     */
    public enum WorkMode {
        USUAL,
        ORDER_EDIT
    }

    /**
     * Callbacks to the screen that hosts the view: leg focus and expansion, query text, and
     * selection reset.
     */
    public interface SelectionListener {
        void onSelectionTypeChanged(AddressSelectionType selectionType, boolean needExpand);
        void onQueryChanged(AddressSelectionType selectionType, String query);
        void onSelectionReset();
    }

    /**
     * Callbacks used while adding a favourite, for a cleared field and a picked address.
     */
    public interface FavoriteAddressEditListener {
        void onFavoriteCleared();
        void onFavoriteAddressAdded(AddressBeforeCreating address);
    }

    /**
     * Empties the address field.
     */
    public void clearAddress() {
        clearEditor();
    }

    /**
     * Empties the address field and shows the list for an empty query.
     */
    public void showEmptyAddress() {
        clearEditor();
        refreshContent();
    }

    /**
     * Tells the user that an address must be entered.
     */
    public void showAddressRequired() {
        showToast(getContext().getString(R.string.address_required_warning));
    }

    /**
     * Loads the shown address list again (the same as refreshContent).
     */
    public void refreshAddresses() {
        refreshContent();
    }

    /**
     * Folds the address editor.
     */
    public void collapse() {
        setViewExpanded(false);
    }
}
