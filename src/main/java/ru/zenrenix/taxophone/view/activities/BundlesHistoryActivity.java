/*
 * Shows the client's past special-transport routes as a list under the history map. onCreate
 * builds the top bar, the map and the list, then subscribes to the manager's routes. Each tap
 * selects a route, loads its first order with its track, and hands it to the manager as the
 * pending order before asking the map to redraw. All subscriptions share one CompositeDisposable,
 * which onDestroy disposes before the map is released.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderDetails;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.adapters.SpecialTransportHistoryAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.mapmarkers.TransportHistoryMap;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

/**
 * Past special-transport orders (bundles history) of the client, over the history map.
 */
public class BundlesHistoryActivity extends RestartActivity {
    /**
     * Holds every subscription of the screen; once it is disposed in onDestroy, anything still
     * added to it is disposed at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final SpecialTransportHistoryAdapter adapter = new SpecialTransportHistoryAdapter();
    private MapViewBase mapView;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, BundlesHistoryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundles_history);

        setupTopBar();
        setupMap();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.bundles_history_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The listener gets the row position, which onRouteClicked looks up in the manager's route
        // list.
        adapter.setOnItemClickListener(this::onRouteClicked);

        loadRoutes();
    }

    private void setupTopBar() {
        TopBarView topBar = (TopBarView) findViewById(R.id.top_bar_view);
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
        topBar.setClickListener(v -> onBackPressed());
        topBar.setTitle(getString(R.string.bundles_history_menu_title));
        topBar.refreshView();
    }

    private void setupMap() {
        mapView = new TransportHistoryMap().createMapView(this, null);
        // The NONE map source gives no map view; the list is shown alone then.
        if (mapView != null) {
            ((ViewGroup) findViewById(R.id.map_view_container)).addView(mapView);
        }
    }

    private void loadRoutes() {
        // The load runs on the IO scheduler and results come back on the main thread; an error is
        // only logged, and the list stays as it was.
        disposables.add(SpecialTransportManager.getInstance().observeRoutes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRoutesLoaded, e -> Logger.getInstance().logException(e)));
    }

    private void onRoutesLoaded(List<OrderDetails> routes) {
        // Replaces the adapter's items and redraws every row.
        adapter.setItems(routes);
        adapter.notifyDataSetChanged();
    }

    /**
     * A tapped bundle becomes the route the history map shows (MapViewBase reads it as the
     * history order details); its first order, with the fact route as its track, becomes the
     * history order, and the map is redrawn.
     */
    private void onRouteClicked(int position) {
        SpecialTransportManager manager = SpecialTransportManager.getInstance();
        // The route is selected right away, before its orders arrive; the map is only redrawn once
        // the order has loaded.
        OrderDetails route = manager.getRoutes().get(position);
        manager.setSelectedRoute(route);
        // Only the bundle's first order is used; an empty bundle makes get(0) throw, which reaches
        // the error callback and is only logged. The track request for that order's id is chained
        // after it, so both loads run on the IO scheduler.
        disposables.add(manager.observeBundleItems(route.getId())
                .map(orders -> orders.get(0))
                .flatMap(order -> OrderManager.getInstance().loadOrderTrack(order.getId()).map(track -> {
                    // The track is stored as crew groups on the same order object, which is then
                    // passed on.
                    order.setCrewGroups(track);
                    return order;
                }))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onHistoryOrderLoaded, e -> Logger.getInstance().logException(e)));
    }

    private void onHistoryOrderLoaded(SpecialTransportOrder order) {
        // The pending order must be set before onViewResumed, which makes the map read it again;
        // without a map view the order is still stored.
        SpecialTransportManager.getInstance().setPendingOrder(order);
        if (mapView != null) {
            mapView.onViewResumed();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops pending loads from reaching onHistoryOrderLoaded after the map is
        // released.
        disposables.dispose();
        if (mapView != null) {
            mapView.releaseResources();
            mapView = null;
        }
        super.onDestroy();
    }
}
