/*
 * Lets the user choose a city either from a list of VtmGroupManager's available items or by
 * tapping the city whose zone contains the device's location. selectCity sends a choice down one
 * of three paths: to SelectVtmActivity when the checked item has several groups, through a
 * confirmation dialog when the city belongs to another company and orders exist, or straight to
 * confirmCity, which selects the item and its group, runs AppDataSynchronizer.onLogout and
 * restarts the initial flow. The startWithFlag methods set VtmGroupManager's enabled flag, which
 * decides whether a back arrow is offered.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.utils.geo.GeoUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.CityAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class SelectCityActivity extends RestartActivity {

    TopBarView topBar;
    TextView locationText;
    TextView currentLocationTitle;
    TextView manualSelectionTitle;
    private CityAdapter cityAdapter;
    private List<VtmGeoObject> cities;

    public static void start(Context context) {
        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    /**
     * Both flag variants set the shared enabled flag before launching; plain start leaves it as it
     * was.
     */
    public static void startWithFlagDisabled(Context context) {
        VtmGroupManager.getInstance().setEnabled(false);
        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    public static void startWithFlagEnabled(Context context) {
        VtmGroupManager.getInstance().setEnabled(true);
        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);

        currentLocationTitle = (TextView) findViewById(R.id.select_city_activity_current_location_title);
        manualSelectionTitle = (TextView) findViewById(R.id.select_city_activity_manual_selection_title);
        setCurrentLocationTitle();
        setManualTitle();
        setupTopBar();
        setupLocation();
        // setupRecycler must precede loadCities, which hands the list to cityAdapter.
        setupRecycler();
        loadCities();
    }

    private void setCurrentLocationTitle() {
        if (currentLocationTitle != null) {
            currentLocationTitle.setText(R.string.activity_select_city_location_title);
        }
    }

    private void setDefaultLocationText() {
        if (locationText != null) {
            locationText.setText(R.string.activity_select_city_location_default);
        }
    }

    private void setManualTitle() {
        if (manualSelectionTitle != null) {
            manualSelectionTitle.setText(R.string.activity_select_city_list_title);
        }
    }

    private void setupTitle() {
        if (topBar != null) {
            topBar.setTitle(getString(R.string.activity_select_city_title));
            topBar.refreshView();
        }
    }

    private void setupTopBar() {
        topBar = (TopBarView) findViewById(R.id.top_bar_view);
        topBar.setBackgroundType(ThemeColor.ACCENT);
        topBar.setShouldShowTitle(true);
        topBar.setTitleGravity(Gravity.START);

        setupTitle();

        // The flag is read once here; changing it later does not alter the bar.
        if (VtmGroupManager.getInstance().isEnabled()) {
            topBar.setBackButtonState(true, false);
            topBar.setClickListener(this::onBackClick);
        } else {
            topBar.setBackButtonState(false, false);
        }
    }

    private void setupLocation() {
        locationText = (TextView) findViewById(R.id.select_city_activity_location);
        // The default text remains, with no click listener, unless the location falls inside some
        // city's zone.
        setDefaultLocationText();

        requestLocation(this::matchNearestCity, false);
    }

    private void setupRecycler() {
        cityAdapter = new CityAdapter(this);
        VtmGroupManager groupManager = VtmGroupManager.getInstance();
        // Registered before the list exists; the handler reads cities at tap time.
        cityAdapter.setOnItemClickListener(i -> onCityItemClick(groupManager, i));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.select_city_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(cityAdapter);
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void onCityItemClick(VtmGroupManager groupManager, int index) {
        // The index is a position in cities, the same list passed to the adapter in loadCities.
        VtmGeoObject geoObject = cities.get(index);
        groupManager.restoreItem(geoObject);
        selectCity(geoObject);
    }

    private void onLocationClick(VtmGeoObject geoObject, View view) {
        selectCity(geoObject);
    }

    private void selectCity(VtmGeoObject geoObject) {
        // Stored before the branch checks below run.
        VtmGroupManager.getInstance().setPreselectedItem(geoObject);

        // Several groups go to SelectVtmActivity via startWithSelection, which sets the visible
        // flag so its back key returns here.
        if (VtmGroupManager.getInstance().hasMultipleGroupsForCheckedItem()) {

            SelectVtmActivity.startWithSelection(this);
            finish();

        } else if (geoObject.getCompany() != null && VtmGroupManager.getInstance().findCheckedGroup() != null &&
                !geoObject.getCompany().equals(VtmGroupManager.getInstance().findCheckedGroup()) &&
                OrderManager.getInstance().getOrderCount() > 0) {

            // Reached when the city's company differs from the checked group and at least one
            // order exists, e.g. company A against group B with two orders; with zero orders, no
            // company or no checked group the else branch runs.
            showCityOfferSimpleDialog(() -> confirmCityAfterPrompt(geoObject));

        } else {

            confirmCity(geoObject);
        }
    }

    private void confirmCityAfterPrompt(VtmGeoObject geoObject) {
        confirmCity(geoObject);
    }

    private void confirmCity(VtmGeoObject geoObject) {
        // The item is selected before its group, then app data is reset through onLogout, the
        // initial screen is started, and this screen finishes.
        VtmGroupManager.getInstance().selectSubItem(geoObject);
        VtmGroupManager.getInstance().selectGroupOfCheckedItem();
        AppDataSynchronizer.getInstance().onLogout();
        InitialActivity.startInitialActivity(this);
        finish();
    }

    private void matchNearestCity(Location location) {
        List<VtmGeoObject> items = VtmGroupManager.getInstance().getAvailableItems(false);
        // Every available item is tested, so when zones overlap the last match sets the text and
        // listener; the accent color is applied on an enabled match but never reset.
        for (VtmGeoObject geoObject : items) {
            if (GeoUtils.isInAnyZone(location.getLatitude(), location.getLongitude(),
                    geoObject.getGeoType(), geoObject.getPosition())) {
                locationText.setText(geoObject.getName());
                if (geoObject.isEnabled()) {
                    locationText.setTextColor(ContextCompat.getColor(this, R.color.accent));
                }
                // Location taps skip restoreItem and go straight to selectCity.
                locationText.setOnClickListener(v -> this.onLocationClick(geoObject, v));
            }
        }
    }

    private void loadCities() {
        cities = VtmGroupManager.getInstance().getAvailableItems(true);
        cityAdapter.setCities(cities);
    }

}
