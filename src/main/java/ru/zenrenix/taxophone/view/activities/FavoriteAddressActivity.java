/*
 * Manages the user's saved favorite addresses on one screen with two modes: a list of saved
 * favorites and an editor that adds or updates one. onCreate wires the views, reads the starting
 * mode from the launch intent and starts a background load whose result fills the adapter. In the
 * editor, the address comes from the suggestions view or from dragging the map under a pin, and is
 * held as OrderManager's draft, while selectedAddress tells adding from updating. Saving, deleting
 * and loading run as RxJava jobs with results on the main thread, all tracked in one
 * CompositeDisposable that is disposed in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.map.CrewMapState;
import ru.zenrenix.taxophone.orders.OrderManager;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.FavoriteAddresseesAdapter;
import ru.zenrenix.taxophone.view.view.ColoredTabLayout;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.NonSelectionCustomEditText;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapmarkers.FavoriteAddressMap;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.order.model.MapCrewMarker;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

/**
 * Acts as its own listener for adapter rows, tab changes, map callbacks, touches on the map
 * overlay and edits from the suggestions view, so every callback lands in this class and reads the
 * shared mode fields.
 */
public class FavoriteAddressActivity extends RestartActivity
        implements FavoriteAddresseesAdapter.OnFavoriteClickListener, TabLayout.OnTabSelectedListener, MapViewBase.MapListener,
        MapViewTouchableLayer.MapTouchListener, SuggestedAddressesView.FavoriteAddressEditListener {

    // region Constants
    private static final Transition FADE_TRANSITION = new Fade();
    /**
     * Static, so all instances share them, and the static block sets both to 250 ms.
     * FADE_TRANSITION animates mode and tab switches, and AUTO_TRANSITION animates the error line.
     */
    private static final TransitionSet AUTO_TRANSITION = new AutoTransition();

    static {
        FADE_TRANSITION.setDuration(250L);
        AUTO_TRANSITION.setDuration(250L);
    }
    // endregion

    // region Enums
    private enum DisplayType {
        LIST, NEW;

        /**
         * Maps the launch extra to a mode: 1 gives NEW and any other value gives LIST. launchNew
         * stores NEW.ordinal(), which is 1, so the two agree only while NEW stays second in the
         * enum.
         */
        static DisplayType fromCode(int type) {
            switch (type) {
                case 1:
                    return NEW;
                default:
                    return LIST;
            }
        }
    }
    // endregion

    // region Fields
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Backing list of the adapter. It stays null until the first non-empty load, each later
     * non-empty load replaces it, and row deletes remove from it in place.
     */
    private List<HistoryAddress> favorites;
    /**
     * LIST shows the saved favorites and NEW shows the editor. Most callbacks read it to decide
     * whether to act.
     */
    private DisplayType displayType = DisplayType.LIST;
    /**
     * Favorite being edited. Null means a new address, and a non-null value with an id makes
     * saving update instead of add.
     */
    private HistoryAddress selectedAddress;
    /**
     * Number of the address last picked in the suggestions view, passed to updateOrder. Nothing
     * resets it, so it can carry over from an earlier pick.
     */
    private Integer selectedFavoriteId;
    private MapViewBase mapView;
    /**
     * handler and pendingRunnable hold the single delayed map-idle check scheduled on touch
     * release. Both are cleared together when a new touch starts or the activity pauses.
     */
    private Handler handler;
    private Runnable pendingRunnable;
    private ConstraintLayout rootLayout;
    private RecyclerView addressesRecycler;
    private FavoriteAddresseesAdapter adapter;
    private ColoredTabLayout tabLayout;
    private NonSelectionCustomEditText nameEdit;
    private TextView errorText;
    private PinView pinView;

    private TopBarView topBar;
    private FooterButtonView footerButton;
    private Group titleGroup;
    private TextView emptyText;
    private SuggestedAddressesView suggestedView;
    // endregion

    // region Factory methods
    public static void launch(Context context) {
        Intent intent = new Intent(context, FavoriteAddressActivity.class);
        context.startActivity(intent);
    }

    public static void launchNew(Context context) {
        Intent intent = new Intent(context, FavoriteAddressActivity.class);
        // Stores the ordinal, which fromCode turns back into NEW.
        intent.putExtra("display_type", DisplayType.NEW.ordinal());
        context.startActivity(intent);
    }
    // endregion

    // region Shortcut intent
    private Intent createFavoriteIntent(long id) {
        // Builds the intent a launcher shortcut fires. It opens InitialActivity in a new task and
        // carries the favorite id as a long extra named FAVORITE_ID, so the app starts from its
        // entry screen rather than here.
        Intent intent = new Intent(this, InitialActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FAVORITE_ID", id);
        return intent;
    }
    // endregion

    // region UI under-layer
    private void bindViews() {
        rootLayout = findViewById(R.id.root);
        topBar = findViewById(R.id.favor_addr_top_bar_view);
        tabLayout = findViewById(R.id.new_favor_addr_tab_layout);
        emptyText = findViewById(R.id.addresses_empty);
        titleGroup = findViewById(R.id.add_new_favorite_title_group);
        addressesRecycler = findViewById(R.id.favor_addr_recycler);
        nameEdit = findViewById(R.id.favorite_name);
        errorText = findViewById(R.id.favorite_error);
        pinView = findViewById(R.id.position_pin);
        footerButton = findViewById(R.id.add_new_favor_addr);

        // Creates and adds the suggestions view here, so suggestedView is set before any later
        // setup step uses it.
        setupSuggestions();
    }

    private void setupMap() {
        // The map container starts hidden and is shown only when the map tab is chosen.
        findViewById(R.id.map_container).setVisibility(View.GONE);
        FavoriteAddressMap addressMap = new FavoriteAddressMap();
        // createMapView may return null, in which case the map steps are skipped. Other code
        // checks mapView for null as well.
        mapView = addressMap.createMapView(this, this);
        if (mapView != null) {
            addToContainer(R.id.map_container, mapView);
            // Starts the camera at the configured center until a draft address moves it.
            mapView.moveCameraToPoint(MapConfig.getInstance().getMapCenter(), false);
            mapView.setFavoriteAddressEditListener(this);
        }
    }

    private void setupTouchLayer() {
        MapViewTouchableLayer touchableLayer = findViewById(R.id.map_touchable_layer);
        touchableLayer.setListener(this);
        // Touches on the overlay reach onMapTouch, which forwards each one to the map container.
        touchableLayer.setMapUserInteractionEnabled(true);
    }

    private void setupTabs() {
        // Tabs stay hidden in list mode, and showNewMode makes them visible.
        tabLayout.setVisibility(View.GONE);

        String[] labels = {
            getResources().getString(R.string.addresses_tabs_title_search),
            getResources().getString(R.string.select_address_from_map_label)
        };

        // Tags drive onTabTagSelected: "manual" shows typed entry and "map" shows map picking. The
        // tags must stay in the same order as the labels and icons, and index 1 must stay the map
        // tab because isMapTabSelected checks position 1.
        String[] tags = {"manual", "map"};

        Drawable[] icons = {
            ContextCompat.getDrawable(this, R.drawable.ic_history),
            ContextCompat.getDrawable(this, R.drawable.ic_nearest)
        };

        tabLayout.setupTabs(labels, tags, icons);
        tabLayout.addOnTabSelectedListener(this);
        // Starts on the manual tab with its label bold.
        selectTab(tabLayout.getTabAt(0));
        highlightTab(0);
    }

    // Makes the label of the selected tab bold and the others normal
    private void highlightTab(int selectedIndex) {
        // Expects TabLayout's first child to be the strip of tab views, with each tab view holding
        // its label as a TextView. Children of any other type are skipped.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        int tabCount = tabStrip.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            ViewGroup tab = (ViewGroup) tabStrip.getChildAt(i);
            int childCount = tab.getChildCount();
            for (int j = 0; j < childCount; j++) {
                View child = tab.getChildAt(j);
                if (child instanceof TextView) {
                    TextView tabLabel = (TextView) child;
                    // Example: with selectedIndex 1, tab 0's label becomes normal and tab 1's
                    // becomes bold.
                    int style = (i != selectedIndex) ? Typeface.NORMAL : Typeface.BOLD;
                    tabLabel.setTypeface(null, style);
                }
            }
        }
    }

    private void setupHeader() {
        ImageView favoriteIcon = findViewById(R.id.favorite_icon);
        // Tints the favorites icon with the disabled marker color.
        Drawable icon = ResourceUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.disabled_marker_color);
        favoriteIcon.setImageDrawable(icon);
        // The title group stays hidden until the editor is shown.
        titleGroup.setVisibility(View.GONE);
        nameEdit.setHint(R.string.favorite_addr_activity_new_addr_title);
    }

    private void setupNameWatcher() {
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // If the button is already enabled and the text is now empty, nothing changes. In
                // every other case the button is enabled and the error line hidden. Because
                // showError and showErrorRes disable the button, any edit after an error
                // re-enables it, even one that empties the field.
                if (footerButton.isEnabled() && TextUtils.isEmpty(s)) {
                    return;
                }
                footerButton.setEnabled(true);
                showError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setupPin() {
        // findViewById returns null when the layout lacks the view, so pinView is null-checked
        // here and in several callers.
        if (pinView != null) {
            pinView.setVisibility(View.GONE);
            pinView.hideAddressWithCallback(false, null);
            pinView.setPoint(3);
            pinView.setShowPencil(false);
        }
    }

    private void setLoading(boolean loading) {
        ProgressBar progressBar = findViewById(R.id.load_progress);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);

        // Below API 21 the progress bar is tinted with the accent color through a color filter on
        // its drawable.
        if (Build.VERSION.SDK_INT < 21) {
            int accentColor = ContextCompat.getColor(this, R.color.accent);
            progressBar.getIndeterminateDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }
    // endregion

    // region UI modes
    private void showListMode() {
        // Starts a 250 ms fade so the visibility changes below animate together.
        TransitionManager.beginDelayedTransition(rootLayout, FADE_TRANSITION);

        addressesRecycler.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
        titleGroup.setVisibility(View.GONE);
        suggestedView.setViewExpanded(true);
        findViewById(R.id.map_container).setVisibility(View.GONE);

        topBar.setTitle(getString(R.string.menu_item_favorite_addresses));
        footerButton.setText(R.string.favorite_addr_activity_add_new_addr);
    }

    private void showNewMode() {
        TransitionManager.beginDelayedTransition(rootLayout, FADE_TRANSITION);

        // selectedAddress chooses the labels: null means adding, and a set value means editing an
        // existing favorite.
        if (selectedAddress == null) {
            footerButton.setText(R.string.favorite_addr_activity_new_addr_add);
            topBar.setTitle(getString(R.string.favorite_addr_activity_add_new_addr));
        } else {
            footerButton.setText(R.string.deprecated_version_dialog_negative_btn);
            topBar.setTitle(getString(R.string.favorite_addr_activity_update_addr));
        }

        tabLayout.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        addressesRecycler.setVisibility(View.GONE);
        suggestedView.refreshAddresses();
        suggestedView.setViewExpanded(true);
        titleGroup.setVisibility(View.VISIBLE);

        // Prefills the name field from the favorite only while a draft exists. onFavoriteClicked
        // sets the draft before switching modes.
        if (OrderManager.getInstance().getDraft() != null) {
            HistoryAddress address = selectedAddress;
            if (address != null) {
                nameEdit.setText(address.getName());
            }
        }

        // When the loaded list already holds as many favorites as the limit, the editor opens with
        // the limit message and a disabled save button. The exception is built only to be logged
        // and to carry the message that getErrorMessageResId matches. Example: with a limit of 10
        // and 10 favorites loaded, the check is 10 >= 10 and the error shows.
        if ((favorites != null) && (favorites.size() >= OrderManager.getInstance().getFavoritesLimit())) {
            Exception exception = new Exception("Favorites list limit reached");
            Logger.getInstance().logException(exception);
            showErrorRes(getErrorMessageResId(exception));
        }
    }

    private void applyDisplayMode() {
        // Applies displayType to the views. Callers set displayType first and then call this.
        if (displayType == DisplayType.LIST) {
            // Reset to list mode
            hideKeyboard(nameEdit);
            showListMode();

            if (pinView != null) {
                if (!pinView.isAddressHidden()) {
                    pinView.hideAddress(false);
                }
                pinView.setVisibility(View.GONE);
            }

            if (mapView != null) {
                // Returning to the list recenters the map, so the next editor session starts at
                // the configured center.
                mapView.moveCameraToPoint(MapConfig.getInstance().getMapCenter(), false);
            }
        } else if (displayType == DisplayType.NEW) {
            // Switch to new address mode
            selectTab(tabLayout.getTabAt(0));
            showNewMode();
        }

        topBar.refresh();
    }
    // endregion

    // region Suggestions
    private void setupSuggestions() {
        // setEditable follows the tariff flag of the other OrderManager, the one in the order
        // package.
        suggestedView = new SuggestedAddressesView(this);
        suggestedView.setSelectionType(AddressSelectionType.DEPARTURE);
        suggestedView.setDisplayType(SuggestedAddressesView.DisplayType.NEW_FAVORITE);
        suggestedView.setFavoriteAddressEditListener(this);
        suggestedView.setEditable(ru.zenrenix.taxophone.order.OrderManager.getInstance().isTariffEnabled());

        addToContainer(R.id.addresses_container, suggestedView);
    }
    // endregion

    // region Data loading
    private void loadFavorites() {
        // Loads the favorites in the background and delivers the result or the error on the main
        // thread. Both paths end in onFavoritesLoaded, which turns off the loading bar.
        io.reactivex.disposables.Disposable loadDisposable = OrderManager.getInstance()
                .loadFilteredSavedOrders()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        loadedFavorites -> onFavoritesLoaded(loadedFavorites),
                        loadError -> onLoadError(loadError)
                );
        // Kept in the shared disposable so that destroying the activity cancels a pending load.
        disposables.add(loadDisposable);
    }
    // endregion

    // region Favorites list
    private void setupList() {
        adapter = new FavoriteAddresseesAdapter();
        adapter.setListener(this);
        // A row click opens that favorite for editing through onFavoriteClicked. The adapter's
        // listener callback, onItemClick, deletes the favorite instead.
        adapter.setOnItemClickListener(itemIndex -> onFavoriteClicked(itemIndex));
        addressesRecycler.setAdapter(adapter);
        addressesRecycler.setLayoutManager(new LinearLayoutManager(this));

        // A NEW launch applies its mode here, after the map, pin, tabs and list exist, because
        // applyDisplayMode touches all of them. A LIST launch keeps the layout's defaults.
        if (displayType == DisplayType.NEW) {
            applyDisplayMode();
        }
    }

    private void removeFavoriteAt(int index) {
        // The item is removed from the backing list before the adapter is notified, so the adapter
        // sees the new size. The index must be within the current list.
        favorites.remove(index);
        adapter.notifyItemRemoved(index);
        // Rebinds the rows from index onward so the rows after the removed one get their new
        // positions.
        adapter.notifyItemRangeChanged(index, favorites.size());

        if (favorites.isEmpty()) {
            showEmptyList();
        }

        // Launcher shortcuts exist from API 25 (N_MR1), so they are rebuilt only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcutsIfAllowed();
        }
    }

    private void showEmptyList() {
        // Shows the empty message only in list mode and leaves it hidden in the editor.
        if (displayType == DisplayType.LIST) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.favorite_addr_activity_empty_list_msg);
        }
    }
    // endregion

    // region Tab management
    private void selectTab(TabLayout.Tab tab) {
        // getTabAt returns null for a missing index, and that case does nothing. The custom
        // highlight is set in addition to the standard selection.
        if (tab != null) {
            tab.select();
            tabLayout.setTabHighlighted(tab, true);
        }
    }

    private void onTabTagSelected(Object tag) {
        if (tag == null) {
            return;
        }

        TransitionManager.beginDelayedTransition(rootLayout, FADE_TRANSITION);

        String tabMode = tag.toString();
        // An unknown tag leaves tabColor at -1, which falls into manual mode just like "manual".
        int tabColor = -1;
        switch (tabMode) {
            case "manual":
                tabColor = 0;
                break;
            case "map":
                tabColor = 1;
                break;
        }

        if (tabColor != 1) {
            showManualMode();
            highlightTab(0);
        } else {
            // Switching to the map clears any error and enables the save button.
            showMapSelection();
            showError(null);
            highlightTab(1);
            footerButton.setEnabled(true);
        }
    }

    private void showManualMode() {
        if (mapView != null) {
            // Stops the map from geocoding its position while the address is typed by hand.
            // onMapTouch turns geocoding back on.
            mapView.setCanGeocodeFromMapPosition(false);
        }

        titleGroup.setVisibility(View.VISIBLE);
        findViewById(R.id.map_container).setVisibility(View.GONE);

        if (pinView != null) {
            // Hides the pin only after its address bubble has finished hiding, through the
            // callback.
            pinView.hideAddressWithCallback(false, () -> hidePin());
        }

        if (suggestedView != null) {
            suggestedView.refreshAddresses();
        }
    }

    private boolean isMapTabSelected() {
        // Position 1 is the map tab, following the order set in setupTabs.
        return (tabLayout != null) && (tabLayout.getSelectedTabPosition() == 1);
    }
    // endregion

    // region Map interaction
    private void showMapSelection() {
        // Hides the keyboard and the name field while the user picks on the map.
        hideKeyboard(nameEdit);
        titleGroup.setVisibility(View.GONE);

        if (pinView != null) {
            pinView.hideAddress(false);
            pinView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.map_container).setVisibility(View.VISIBLE);

        if (mapView != null) {
            // Subscribes to geocoding on each switch to the map tab. While in this state, onPause
            // unsubscribes and onResume subscribes again.
            mapView.subscribeToGeocoding();

            AddressBeforeCreating currentAddress = OrderManager.getInstance().getDraft();
            io.reactivex.disposables.Disposable moveDisposable;

            // With a draft address, the job waits 300 ms, then centers on the draft and shows its
            // address bubble, and after another 300 ms moves there again through moveMapSilently.
            // Without a draft, only a GoogleMapView is moved, to the configured center after 100
            // ms. Other map types return here and add no job.
            if (currentAddress != null) {
                MapGeoPosition addressPosition = new MapGeoPosition(currentAddress.getLatitude(), currentAddress.getLongitude());
                // Errors from this chain are logged, not shown.
                moveDisposable = io.reactivex.Completable.timer(300L, TimeUnit.MILLISECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(() -> centerMapOnPoint(addressPosition))
                        .delay(300L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> moveMapSilently(addressPosition),
                                Logger.getInstance()::logException
                        );
            } else if (!(mapView instanceof GoogleMapView)) {
                return;
            } else {
                MapGeoPosition mapCenter = MapConfig.getInstance().getMapCenter();
                moveDisposable = io.reactivex.Completable.timer(100L, TimeUnit.MILLISECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> moveMapWithoutGeocode(mapCenter),
                                Logger.getInstance()::logException
                        );
            }
            // Tracked so the timers are cancelled if the activity is destroyed first.
            disposables.add(moveDisposable);
        }
    }

    /**
     * This map callback and the two below it play no part on this screen and are left empty.
     */
    @Override
    public void onPreScreenCrewsShown() {
    }

    @Override
    public void onMarkerClicked(MapCrewMarker marker) {
    }

    @Override
    public void onMapMoved(MapGeoPosition position) {
    }

    @Override
    public void onAddressUpdated() {
        // When a new address arrives while the bubble is hidden, it shows the bubble and then
        // refreshes it through hidePinOnTouch.
        if (pinView.isAddressHidden()) {
            pinView.showAddress(() -> hidePinOnTouch());
        }
    }

    @Override
    public void onGeocodingStarted() {
        // Only the editor shows a geocoding spinner, and onGeocodingFinished hides it.
        if (displayType == DisplayType.NEW && suggestedView != null) {
            suggestedView.setProgressBarVisibility(true);
        }
    }

    @Override
    public void onMapTouch(MotionEvent event) {
        if (pinView != null) {
            // A press cancels any pending idle check, hides the bubble with animation and lets the
            // map geocode its new position. A release schedules onMapIdle 250 ms later, and
            // pressing again within those 250 ms cancels it, so the check runs only once the map
            // is left alone.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if ((handler != null) && (pendingRunnable != null)) {
                    handler.removeCallbacks(pendingRunnable);
                    handler = null;
                    pendingRunnable = null;
                }

                if (!pinView.isAddressHidden()) {
                    pinView.hideAddress(true);
                }

                if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(true);
                    mapView.setUserInteracted(true);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                handler = new Handler();
                pendingRunnable = () -> onMapIdle();
                handler.postDelayed(pendingRunnable, 250L);
            }
        }
        // Forwards every event to the map container, whatever its action and even when there is no
        // pin.
        findViewById(R.id.map_container).dispatchTouchEvent(event);
    }

    @Override
    public void onTap(MotionEvent event) {
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    /**
     * Called from the delayed job in showMapSelection. It shows the bubble if it is hidden, then
     * refreshes its address in the callback.
     */
    private void centerMapOnPoint(MapGeoPosition position) {
        mapView.moveCameraToPoint(position, true);
        if (pinView != null && pinView.isAddressHidden()) {
            pinView.showAddress(() -> hidePinAction());
        }
    }

    private void moveMapSilently(MapGeoPosition position) {
        mapView.moveCameraToPoint(position, true);
    }

    private void moveMapWithoutGeocode(MapGeoPosition position) {
        mapView.moveCameraToPoint(position, false);
    }

    private void hidePin() {
        pinView.setVisibility(View.GONE);
    }

    /**
     * Used as a callback after the bubble is shown. Like the three methods below, it only
     * refreshes the pin's address and leaves the pin visible.
     */
    private void hidePinAction() {
        pinView.refreshAddress();
    }

    private void hidePinDelayed() {
        pinView.refreshAddress();
    }

    private void hidePinFromHandler() {
        pinView.refreshAddress();
    }

    private void hidePinOnTouch() {
        pinView.refreshAddress();
    }

    /**
     * Runs 250 ms after the finger lifts. If the bubble is hidden, it is shown only while crews
     * are loading or a draft exists, and updatePinState runs afterwards. If the bubble is visible,
     * the request progress state is shown instead.
     */
    private void onMapIdle() {
        if (pinView.isAddressHidden()) {
            if (CrewMapState.getInstance().isLoading() || (OrderManager.getInstance().getDraft() != null)) {
                pinView.showAddress(() -> updatePinState());
            }
        } else {
            pinView.showRequestProgress();
        }
    }

    /**
     * Outcome by case: a draft with no crews loading refreshes the address and then shows request
     * progress. No draft and no loading does nothing. Loading, with or without a draft, shows
     * request progress only.
     */
    private void updatePinState() {
        if ((OrderManager.getInstance().getDraft() != null) && !CrewMapState.getInstance().isLoading()) {
            pinView.refreshAddress();
        } else if (!CrewMapState.getInstance().isLoading()) {
            return;
        }
        pinView.showRequestProgress();
    }

    /**
     * Opens a saved favorite for editing. Its address becomes the draft and selectedAddress is
     * set, so showNewMode shows the update labels and prefills the name. The index comes from the
     * adapter and must be valid for favorites.
     */
    private void onFavoriteClicked(int index) {
        HistoryAddress selected = favorites.get(index);
        AddressBeforeCreating address = new AddressBeforeCreating(selected);
        OrderManager.getInstance().setDraft(address);
        selectedAddress = selected;
        displayType = DisplayType.NEW;
        applyDisplayMode();
    }
    // endregion

    // region Address selection from suggestions
    @Override
    public void onFavoriteAddressAdded(AddressBeforeCreating address) {
        // Called when the user picks an address in the suggestions view. When an existing favorite
        // is being edited, the new address keeps that favorite's id and date, so saving updates
        // rather than adds. Example: editing a favorite with id 7 and picking a new street gives a
        // HistoryAddress with id 7, so saveFavorite calls updateFavorite.
        HistoryAddress historyAddress = new HistoryAddress(address);
        selectedFavoriteId = address.getNumber();

        if (selectedAddress != null && selectedAddress.getId() != null) {
            historyAddress.setId(selectedAddress.getId());
            historyAddress.setDate(selectedAddress.getDate());
        }

        selectedAddress = historyAddress;
        footerButton.setEnabled(true);
        showError(null);
    }

    @Override
    public void onFavoriteCleared() {
        // Clearing the draft makes any save attempt end in the no-address error until a new
        // address is picked.
        OrderManager.getInstance().setDraft(null);
        if (suggestedView != null) {
            suggestedView.showEmptyAddress();
        }
    }

    @Override
    public void onGeocodingFinished() {
        // Outside the editor, geocoding results are ignored. On the map tab a hidden bubble is
        // shown and then refreshed, while a visible one is refreshed after 250 ms through a new
        // Handler that is not stored in a field.
        if (displayType == DisplayType.NEW) {
            if ((pinView != null) && isMapTabSelected()) {
                if (pinView.isAddressHidden()) {
                    pinView.showAddress(() -> hidePinDelayed());
                } else {
                    new Handler().postDelayed(() -> hidePinFromHandler(), 250L);
                }
            }

            if (suggestedView != null) {
                suggestedView.refreshAddresses();
                suggestedView.setProgressBarVisibility(false);
            }
        }
    }
    // endregion

    // region Favorite actions
    private void onAddClicked(View view) {
        // The footer button has two roles: in the list it opens the editor, and in the editor it
        // saves.
        if (displayType == DisplayType.LIST) {
            displayType = DisplayType.NEW;
            applyDisplayMode();
        } else if (displayType == DisplayType.NEW) {
            saveFavorite();
        }
    }

    /**
     * Checks run in order and stop at the first failure: empty name, missing entrance, then no
     * draft address. Only after all pass does it save, adding when there is no selected favorite
     * or it has no id, and updating otherwise. The loading bar turns on here and turns off in
     * onSaveError or, after success, when the reload finishes.
     */
    private void saveFavorite() {
        if (TextUtils.isEmpty(nameEdit.getText())) {
            showEmptyNameError();
        } else if (isEntranceMissing()) {
            showEntranceWarning();
            if (suggestedView != null) {
                suggestedView.enableEntrance();
            }
        } else {
            AddressBeforeCreating currentAddress = OrderManager.getInstance().getDraft();
            if (currentAddress == null) {
                showNoAddressError();
                return;
            }

            if ((selectedAddress == null) || (selectedAddress.getId() == null)) {
                setLoading(true);
                addFavorite(currentAddress);
            } else {
                setLoading(true);
                updateFavorite(currentAddress);
            }
        }
    }

    /**
     * Requires an entrance only when the order package's OrderManager reports payment done and a
     * draft exists with an empty entrance. With no draft it returns false, so saveFavorite goes on
     * to the no-address error.
     */
    private boolean isEntranceMissing() {
        AddressBeforeCreating currentAddress = OrderManager.getInstance().getDraft();
        return ru.zenrenix.taxophone.order.OrderManager.getInstance().isPaymentDone()
                && (currentAddress != null)
                && TextUtils.isEmpty(currentAddress.getEntrance());
    }

    private void addFavorite(AddressBeforeCreating address) {
        HistoryAddress historyAddress = new HistoryAddress(address);
        // The name is trimmed, so a name made only of spaces passes the empty check in
        // saveFavorite and is stored as an empty string.
        if (nameEdit.getText() != null) {
            historyAddress.setName(nameEdit.getText().toString().trim());
        }

        // Sends the new HistoryAddress through OrderManager.removeOrder in the background.
        // Completion leads to onSaveSuccess and failure to onSaveError.
        io.reactivex.disposables.Disposable saveDisposable = OrderManager.getInstance().removeOrder(historyAddress)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> onSaveSuccess(),
                        saveError -> onSaveError(saveError)
                );
        disposables.add(saveDisposable);
    }

    private void updateFavorite(AddressBeforeCreating address) {
        // The saved record takes the draft's location and the edited favorite's id. Whenever the
        // field's text is not null, the trimmed name from the field replaces the old name.
        HistoryAddress historyAddress = new HistoryAddress(address);
        historyAddress.setId(selectedAddress.getId());
        historyAddress.setName(selectedAddress.getName());

        if (nameEdit.getText() != null) {
            historyAddress.setName(nameEdit.getText().toString().trim());
        }

        // Passes selectedFavoriteId along, which is the number from the last suggestions pick, or
        // null if no pick has been made since the activity started. On success it returns to the
        // list without tracking.
        io.reactivex.disposables.Disposable updateDisposable = OrderManager.getInstance()
                .updateOrder(historyAddress, selectedFavoriteId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> resetToList(),
                        updateError -> onSaveError(updateError)
                );
        disposables.add(updateDisposable);
    }

    /**
     * After an add succeeds, the screen returns to the list and reloads, and the add is tracked.
     * Shortcuts are rebuilt both here and inside resetToList, each through its own load.
     */
    private void onSaveSuccess() {
        resetToList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcutsIfAllowed();
        }
        TrackingFacade.getInstance().trackFavoriteAdded();
    }

    /**
     * The error text comes from the throwable's message, as mapped in getErrorMessageResId.
     */
    private void onSaveError(Throwable throwable) {
        setLoading(false);
        Logger.getInstance().logException(throwable);
        showErrorRes(getErrorMessageResId(throwable));
    }

    /**
     * Leaves the editor: it clears the selection, the name and the draft, switches to list mode
     * and reloads the favorites. The reload turns off the loading bar when it arrives.
     */
    private void resetToList() {
        selectedAddress = null;
        displayType = DisplayType.LIST;
        applyDisplayMode();
        clearSelection();
        loadFavorites();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcutsIfAllowed();
        }
    }

    /**
     * On a null or empty result, the old favorites and adapter contents stay as they were and only
     * the empty message is shown, and only in list mode.
     */
    private void onFavoritesLoaded(List<HistoryAddress> loadedFavorites) {
        setLoading(false);
        if ((loadedFavorites == null) || loadedFavorites.isEmpty()) {
            showEmptyList();
        } else {
            favorites = loadedFavorites;
            adapter.setFavorites(loadedFavorites);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Logs a load failure and then treats it like an empty result.
     */
    private void onLoadError(Throwable throwable) {
        Logger.getInstance().logException(throwable);
        onFavoritesLoaded(null);
    }

    /**
     * A delete failure shows the same generic error string that getErrorMessageResId returns by
     * default.
     */
    private void handleDeleteError(Throwable throwable) {
        Logger.getInstance().logException(throwable);
        showErrorRes(R.string.dialog_about_unable_to_cancel_order_title);
    }

    private void focusName() {
        nameEdit.requestFocus();
    }
    // endregion

    // region Error display
    private void showEntranceWarning() {
        String label = getString(R.string.address_editable_entrance);
        // Inserts the entrance field's label into the warning text through a format argument.
        showError(getString(R.string.entrance_required_warning, label));
    }

    /**
     * Marks the address field as required, opens the keyboard when the address is being typed by
     * hand, and shows the no-address message, which also disables the save button.
     */
    private void showNoAddressError() {
        if (suggestedView != null) {
            suggestedView.showAddressRequired();
        }
        toggleKeyboard();
        showErrorRes(R.string.favorite_addr_activity_no_address_error_msg);
    }

    private void showEmptyNameError() {
        // Switches to the manual tab and focuses the name field after the pending layout pass,
        // through post, before showing the message.
        selectTab(tabLayout.getTabAt(0));
        nameEdit.post(() -> focusName());
        toggleKeyboard();
        showErrorRes(R.string.favorite_addr_activity_empty_name_error_msg);
    }

    /**
     * null hides the message but keeps its space, using INVISIBLE, and leaves the button alone.
     * Any text shows the message and disables the save button until an edit, a switch to the map
     * tab or an address pick enables it again.
     */
    private void showError(String message) {
        TransitionManager.beginDelayedTransition(rootLayout, AUTO_TRANSITION);

        if (message == null) {
            errorText.setText(null);
            errorText.setVisibility(View.INVISIBLE);
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(message);
            footerButton.setEnabled(false);
        }
    }

    /**
     * Same as showError with text, but takes a string resource.
     */
    private void showErrorRes(int messageRes) {
        TransitionManager.beginDelayedTransition(rootLayout, AUTO_TRANSITION);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(messageRes);
        footerButton.setEnabled(false);
    }
    // endregion

    // region UI
    private void clearSelection() {
        // Also resets the name field, and the field's watcher then runs, which re-enables the save
        // button if it was disabled.
        selectedAddress = null;
        nameEdit.setText(null);
        OrderManager.getInstance().setDraft(null);
        if (suggestedView != null) {
            suggestedView.clearAddress();
        }
    }

    // Shows the keyboard only while entering a new address by hand
    private void toggleKeyboard() {
        // Does nothing on the map tab or in list mode. toggleSoftInput flips the keyboard state,
        // so calling it while the keyboard is already open closes it.
        if (isMapTabSelected() || (displayType == DisplayType.LIST)) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
    // endregion

    // region Shortcuts
    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private void updateShortcutsIfAllowed() {
        // Leaves shortcuts unchanged when the order package's OrderManager has them turned off or
        // special transport is active.
        if (!ru.zenrenix.taxophone.order.OrderManager.getInstance().areShortcutsEnabled() || SpecialTransportManager.getInstance().isActive()) {
            return;
        }

        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        List<ShortcutInfo> shortcuts = new ArrayList<>();

        // Loads the favorites again rather than reading the favorites field. Errors from this load
        // are only logged.
        io.reactivex.disposables.Disposable refreshDisposable = OrderManager.getInstance()
                .loadFilteredSavedOrders()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        loadedFavorites -> updateShortcuts(shortcuts, shortcutManager, loadedFavorites),
                        Logger.getInstance()::logException
                );
        disposables.add(refreshDisposable);
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private void updateShortcuts(List<ShortcutInfo> shortcuts, ShortcutManager shortcutManager, List<HistoryAddress> favorites) throws Exception {
        // An empty or missing list removes every dynamic shortcut.
        if ((favorites == null) || favorites.isEmpty()) {
            shortcutManager.removeAllDynamicShortcuts();
            return;
        }

        // Sorts the loaded list with HistoryAddress's date comparator, then takes favorites in
        // that order, skipping those without a name, up to five. Example: with seven named
        // favorites, the first five after sorting become shortcuts. Each shortcut id is the
        // favorite id as text, and its intent carries the same id.
        Collections.sort(favorites, new HistoryAddress.ByDateComparator());
        for (HistoryAddress address : favorites) {
            String label = address.getName();
            if ((label != null) && !label.isEmpty() && (shortcuts.size() < 5)) {
                String shortcutId = String.valueOf(address.getId());
                ShortcutInfo info = new ShortcutInfo.Builder(this, shortcutId)
                        .setShortLabel(label)
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                        .setIntent(createFavoriteIntent(address.getId().intValue()))
                        .build();
                shortcuts.add(info);
            }
        }

        // Removes the existing dynamic shortcuts first, then replaces them with the new set.
        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.setDynamicShortcuts(shortcuts);
    }
    // endregion

    // region Utils
    private int getErrorMessageResId(Throwable throwable) {
        // Maps known error messages to their strings by exact match. Any other message, an empty
        // message or a null throwable gives the generic error string.
        if ((throwable != null) && !TextUtils.isEmpty(throwable.getMessage())) {
            String message = throwable.getMessage();
            switch (message) {
                case "Item with the same name exists":
                    return R.string.favorite_addr_activity_name_exists_error_msg;
                case "Favorites list limit reached":
                    return R.string.favorite_addr_activity_limit_reached_error_msg;
            }
        }
        return R.string.dialog_about_unable_to_cancel_order_title;
    }

    private void readDisplayType() {
        // Without an intent or extras, the mode stays LIST, which is the field's default.
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // Reads the extra as an Integer and converts it through fromCode.
        displayType = DisplayType.fromCode((Integer) extras.get("display_type"));
    }
    // endregion

    // region Activity lifecycle
    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_addressees);

        // The order matters. bindViews runs first because every later step uses its fields. The
        // mode is read before setupList, which applies NEW mode. Loading is turned on before the
        // first load, which turns it off.
        readDisplayType();
        bindViews();
        setupTopBar();
        setupNameWatcher();
        setupTabs();
        setupPin();
        setLoading(true);
        setupAddButton();
        setupHeader();
        setupMap();
        setupTouchLayer();
        setupList();
        loadFavorites();
    }

    private void setupTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
        topBar.setClickListener(view -> onBackClicked(view));
        topBar.setTitle(getString(R.string.menu_item_favorite_addresses));
        topBar.refreshView();
        topBar.refresh();
    }

    private void setupAddButton() {
        footerButton.setText(R.string.favorite_addr_activity_add_new_addr);
        footerButton.setClickListener(view -> onAddClicked(view));
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Keeps the custom highlight in step with the selection, then switches the content
        // according to the tab's tag.
        tabLayout.setTabHighlighted(tab, true);
        onTabTagSelected(tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        tabLayout.setTabHighlighted(tab, false);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onItemClick(HistoryAddress item, int position) {
        // The delete runs in the background, and the row is removed only after it succeeds. The
        // row is looked up again at that point, since the list may have changed meanwhile.
        io.reactivex.disposables.Disposable deleteDisposable = OrderManager.getInstance()
                .cancelOrder(item)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> removeFavoriteOnSuccess(indexOfFavorite(item)),
                        deleteError -> handleDeleteError(deleteError)
                );
        disposables.add(deleteDisposable);
    }

    private void removeFavoriteOnSuccess(int position) throws Exception {
        if (position >= 0) {
            removeFavoriteAt(position);
        }
    }

    /**
     * Finds the row by identity or by an equal non-null id, so a row replaced by a reload still
     * matches when the ids agree. Returns -1 when favorites is null or nothing matches, and
     * removeFavoriteOnSuccess then leaves the list alone.
     */
    private int indexOfFavorite(HistoryAddress item) {
        if (favorites == null) {
            return -1;
        }
        for (int i = 0; i < favorites.size(); i++) {
            HistoryAddress candidate = favorites.get(i);
            if ((candidate == item) || ((item.getId() != null) && item.getId().equals(candidate.getId()))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBackPressed() {
        // In the editor, back returns to the list and clears the draft instead of leaving the
        // screen. In the list, back first lets the suggestions view handle it and then closes the
        // activity.
        if (displayType == DisplayType.NEW) {
            clearSelection();
            displayType = DisplayType.LIST;
            applyDisplayMode();
        } else {
            if (suggestedView != null) {
                suggestedView.handleBack();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // Cancels a pending map-idle check so it does not run while the activity is paused.
        if ((handler != null) && (pendingRunnable != null)) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }

        // Stops geocoding only under the condition that started it, the editor on the map tab.
        // onResume restarts it under the same condition.
        if ((mapView != null) && (displayType == DisplayType.NEW) && isMapTabSelected()) {
            mapView.unsubscribeFromGeocoding();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ((mapView != null) && (displayType == DisplayType.NEW) && isMapTabSelected()) {
            mapView.subscribeToGeocoding();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels every pending load, save, delete, shortcut and map timer job, so none of them
        // delivers results after destruction.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }

        if (suggestedView != null) {
            suggestedView.release();
        }
        // Hides any error message as the last step before the base class tears down.
        showError(null);
        super.onDestroy();
    }
    // endregion
}
