/*
 * Shows the route of the current order-history item on a map. The view setup follows the same
 * steps as the driver-location map: the touchable layer reports to this fragment, and a map view
 * from OrdersHistoryMap is brought to the front of its container, dropped on destroy and cleared
 * on pause. updateRouteMap, which does nothing until the view exists, switches the markers to the
 * history display. It then centres the camera on a point that buildRoutePoint computes from the
 * item's track and addresses, and posts a final move to the map's initial position.
 */
package ru.zenrenix.taxophone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.orderhistory.OrdersHistoryManager;
import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.web.base.BaseInputFragment;
import ru.zenrenix.taxophone.utils.GeoUtils;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapmarkers.OrdersHistoryMap;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.order.model.MarkersDisplayType;

public class OrderHistoryMapFragment extends BaseInputFragment
    implements MapViewTouchableLayer.MapTouchListener {

  private MapViewBase mapView;
  private FrameLayout mapContainer;

  // Re-adds the child so that it is drawn above its siblings.
  private void bringViewToFront(ViewGroup parent, View child) {
    parent.removeView(child);
    parent.addView(child);
    parent.requestLayout();
  }

  // Centre of the track and route addresses, or the default map centre when there are none.
  private MapGeoPosition buildRoutePoint() {
    // Falls back to the configured map centre when no item is selected.
    OrdersHistoryItem item = OrdersHistoryManager.getInstance().getCurrentItem();
    if (item == null) {
      return MapConfig.getInstance().getMapCenter();
    }

    AddressAfterCreating departure = item.getDepartureAddress();
    List<AddressAfterCreating> stops = item.getStopsAddress();
    AddressAfterCreating arrival = item.getArrivalAddress();
    List<MapGeoPosition> routePoints = item.getOrderTrack();

    // The track is copied into a new list so that adding addresses leaves the item's own track
    // unchanged; the track must not be null.
    List<MapGeoPosition> points = new ArrayList<>(routePoints);

    if (departure != null && departure.hasCoordinates()) {
      points.add(new MapGeoPosition(departure.getLatitude(), departure.getLongitude()));
    }

    // Stops are added only when they have coordinates, like departure and arrival; the list is
    // assumed not null.
    if (!stops.isEmpty()) {
      for (AddressAfterCreating stop : stops) {
        if (stop != null && stop.hasCoordinates()) {
          points.add(new MapGeoPosition(stop.getLatitude(), stop.getLongitude()));
        }
      }
    }

    if (arrival != null && arrival.hasCoordinates()) {
      points.add(new MapGeoPosition(arrival.getLatitude(), arrival.getLongitude()));
    }

    if (points.isEmpty()) {
      return MapConfig.getInstance().getMapCenter();
    }

    // A lone departure point is returned as is, while a 10-point track plus departure and arrival
    // gives 12 points whose centre GeoUtils computes.
    int size = points.size();
    MapGeoPosition[] points1 = new MapGeoPosition[size];
    points.toArray(points1);

    if (size == 1) {
      return points1[0];
    }

    // A null centre from GeoUtils also falls back to the configured map centre.
    LatLng center = GeoUtils.getCenter(points1);
    return center != null ? new MapGeoPosition(center.latitude, center.longitude)
        : MapConfig.getInstance().getMapCenter();
  }

  private void bindViews(View v) {
    mapContainer = v.findViewById(R.id.map_view_container);
    MapViewTouchableLayer touchableLayer = v.findViewById(R.id.map_touchable_layer);

    touchableLayer.setListener(this);
    touchableLayer.setMapUserInteractionEnabled(true);
    touchableLayer.setLongPressable(false);
  }

  private void setupMap() {
    // createMapView can yield null, in which case updateRouteMap and the lifecycle methods skip
    // the map.
    mapView = new OrdersHistoryMap().createMapView(getContext(), null);

    if (mapView != null) {
      int padding = (int) TaxophoneApplication.instance().getResources().getDimension(
          R.dimen.standard_map_padding);
      mapView.setBottomPadding(padding);
      // Unlike in the driver-location view, coordinates correction stays on here, since
      // updateRouteMap does not change it.
      mapView.setShouldUseCoordinatesCorrection(true);
    }

    if (mapContainer != null && mapView != null) {
      bringViewToFront(mapContainer, mapView);
    }
  }

  private void moveMapToRoute() {
    if (mapView == null) {
      return;
    }
    mapView.moveToInitialPosition();
  }

  @Override
  public void onLongPress(MotionEvent event) {

  }

  @Override
  public void onTap(MotionEvent event) {

  }

  @Override
  public void onMapTouch(MotionEvent event) {
    // Forwards to the container set in bindViews.
    mapContainer.dispatchTouchEvent(event);
  }

  public void updateRouteMap() {
    // Does nothing until setupMap has built a map and an item is selected.
    if (mapView == null || OrdersHistoryManager.getInstance().getCurrentItem() == null) {
      return;
    }

    mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERS_HISTORY);
    // The same point is stored as the initial position and used for an immediate camera move;
    // buildRoutePoint runs once for each.
    mapView.setMapInitialPosition(buildRoutePoint());
    mapView.moveCameraToPoint(buildRoutePoint(), false);

    // The posted move runs after the current main-thread work and returns the camera to the
    // initial position set above.
    mapView.post(() -> moveMapToRoute());
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_order_history_track, container, false);
  }

  @Override
  public void onDestroyView() {
    // Cleared before super so that updateRouteMap and onPause skip the destroyed map until
    // onViewCreated builds a new one.
    mapView = null;

    super.onDestroyView();
  }

  @Override
  public void onPause() {
    if (mapView != null) {
      mapView.refreshOverlays();
      mapView.clearMapState();
    }

    super.onPause();
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // bindViews runs first because setupMap needs mapContainer to bring the map view to the front.
    bindViews(view);
    setupMap();
  }
}
