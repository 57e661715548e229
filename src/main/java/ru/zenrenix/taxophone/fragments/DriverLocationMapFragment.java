/*
 * Shows a map of the current order-history item in driver-location mode. When the view is created,
 * the layout's touchable layer is wired to this fragment and a map view from OrdersHistoryMap is
 * moved to the front of its container. showDriverLocation must be called after that, since it does
 * nothing while the map view is null or OrdersHistoryManager has no current item. Touches reaching
 * onMapTouch are forwarded to the map container, while taps and long presses are ignored. The map
 * view is dropped when the view is destroyed, and its overlays and state are cleared on pause.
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

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.orderhistory.OrdersHistoryManager;
import ru.zenrenix.taxophone.web.base.BaseInputFragment;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapmarkers.OrdersHistoryMap;
import ru.zenrenix.taxophone.view.view.order.model.MarkersDisplayType;

public class DriverLocationMapFragment extends BaseInputFragment
    implements MapViewTouchableLayer.MapTouchListener {

  private MapViewBase mapView;
  private FrameLayout mapContainer;

  // Re-adds the child so that it is drawn above its siblings.
  private void bringViewToFront(ViewGroup parent, View child) {
    // removeView goes first because addView throws while the child still has a parent; re-adding
    // then puts the child last in the parent's drawing order.
    parent.removeView(child);
    parent.addView(child);
    parent.requestLayout();
  }

  private void bindViews(View v) {
    mapContainer = v.findViewById(R.id.map_view_container);
    MapViewTouchableLayer touchableLayer = v.findViewById(R.id.map_touchable_layer);

    // This fragment receives the layer's touch callbacks, but only onMapTouch acts on them.
    touchableLayer.setListener(this);
    touchableLayer.setMapUserInteractionEnabled(true);
    touchableLayer.setLongPressable(false);
  }

  private void setupMap() {
    // The factory may return null; every later use checks mapView.
    mapView = new OrdersHistoryMap().createMapView(getContext(), null);

    if (mapView != null) {
      // getDimension returns pixels as a float, and the cast truncates, so 16.8 px becomes 16.
      int padding = (int) TaxophoneApplication.instance().getResources().getDimension(
          R.dimen.standard_map_padding);
      mapView.setBottomPadding(padding);
      // Coordinates correction starts on here and is turned off again by showDriverLocation.
      mapView.setShouldUseCoordinatesCorrection(true);
    }

    if (mapContainer != null && mapView != null) {
      bringViewToFront(mapContainer, mapView);
    }
  }

  private void moveMapToInitialPosition() {
    if (mapView != null) {
      mapView.moveToInitialPosition();
    }
  }

  @Override
  public void onLongPress(MotionEvent event) {

  }

  @Override
  public void onTap(MotionEvent event) {

  }

  @Override
  public void onMapTouch(MotionEvent event) {
    // Relies on bindViews having run, since mapContainer is only set there.
    mapContainer.dispatchTouchEvent(event);
  }

  public void showDriverLocation() {
    // Returns early until setupMap has produced a map and the history manager has a selected item,
    // so a call before onViewCreated or after onDestroyView does nothing.
    if (mapView == null || OrdersHistoryManager.getInstance().getCurrentItem() == null) {
      return;
    }

    // Switches the map from the settings made in setupMap to driver-location display, with
    // geocoding from both the current position and the map position turned off.
    mapView.setShouldUseCoordinatesCorrection(false);
    mapView.setMarkersDisplayingType(MarkersDisplayType.DRIVER_LOCATION);
    mapView.setCanGeocodeFromCurrentPosition(false);
    mapView.setCanGeocodeFromMapPosition(false);

    // The move is posted to the map view's queue, so it runs on a later main-thread pass after the
    // settings above.
    mapView.post(() -> moveMapToInitialPosition());
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_order_history_track, container, false);
  }

  @Override
  public void onDestroyView() {
    // Cleared before super so that showDriverLocation and onPause skip a map whose view is gone;
    // onViewCreated builds a new one.
    mapView = null;

    super.onDestroyView();
  }

  @Override
  public void onPause() {
    if (mapView != null) {
      // Overlays are refreshed before the map state is cleared; both steps are skipped once the
      // view has been destroyed.
      mapView.refreshOverlays();
      mapView.clearMapState();
    }

    super.onPause();
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // bindViews must come first because setupMap needs mapContainer to bring the new map view to
    // the front.
    bindViews(view);
    setupMap();
  }
}
