/*
 * Shows taxi crews, a route line and a pickup pulse on a Google Maps fragment, and reports where
 * the camera and the screen pin point. initMapRx inflates the layout and attaches a
 * SupportMapFragment, whose async callback onMapReady stores googleMap and then sets up the map
 * UI, camera listeners, zoom limits and custom gestures. setMarkers reconciles each incoming crew
 * list with markerInfo: it removes stale markers, adjusts alpha and creates new markers. It then
 * moves each crew marker along its TrackPoint queue, using chained ValueAnimators and Rx timers
 * (animateMarker, scheduleMarkerRefresh, stopMarkerChain). Touches pass through
 * dispatchTouchEvent: two or more fingers feed a pinch detector that zooms with moveCamera, and a
 * double tap starts a 5 ms ticker that zooms toward a point. Most methods check googleMap for
 * null, because it is set only after the async callback and is cleared by releaseResources.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.c.b.roadevents.RoadEventRepository;
import ru.zenrenix.taxophone.crew.map.CrewMapState;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.TrackPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.GeoUtils;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.base.PinchGestureDetector;
import ru.zenrenix.taxophone.view.view.base.ListenerHolder;
import ru.zenrenix.taxophone.view.view.order.model.MapCrewMarker;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.order.model.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.order.model.RouteMapMarker;
import ru.zenrenix.taxophone.view.view.markers.factory.MarkerFactory;

public class GoogleMapView extends MapViewBase {
    /**
     * Live crew markers: each key is a Marker currently on the map and its value is the crew data
     * it shows. findMarkerFor, removeStaleMarkers and onMarkerClick scan it linearly. The initial
     * capacity is the crew cache's crew limit.
     */
    private final HashMap<Marker, MapCrewMarker> markerInfo = new HashMap<>(CrewCache.getInstance().getCrewsLimit());

    /**
     * Camera zoom when a double-tap zoom starts; zoomToPoint stops once the zoom reaches 1.125
     * times this value, so a start at zoom 12 ends at 13.5.
     */
    private float savedZoom;

    /**
     * Told once the map is set up (postMapSetup).
     */
    private final ListenerHolder mapReadyNotifier = new ListenerHolder();

    /**
     * Pulse circles added by refreshMarkers. A circle leaves this list when its fade animation
     * ends or is cancelled, or when onUpdateOverlays clears the list. A copy-on-write list lets
     * onUpdateOverlays iterate while pulse listeners remove entries.
     */
    private final CopyOnWriteArrayList<Circle> circles = new CopyOnWriteArrayList<>();

    /**
     * Null until onMapReady runs and again after releaseResources; most methods return early or do
     * nothing while it is null.
     */
    protected GoogleMap googleMap;
    /**
     * Route line drawn by drawRoute(RouteMapMarker), removed by clearMapState, releaseResources
     * and the next drawRoute.
     */
    private Polyline routePolyline;
    /**
     * Ticker that drives the double-tap zoom in steps of 0.02. It is disposed when zoomToPoint
     * reaches its target, when a new double tap starts, and in onViewResumed.
     */
    private io.reactivex.disposables.Disposable zoomTimerDisposable;
    /**
     * The position animator most recently started for each marker, kept so stopMarkerChain can
     * cancel it before a new queue is applied.
     */
    private final HashMap<Marker, ValueAnimator> markerAnimations = new HashMap<>();
    /**
     * The pending delayed refresh for each marker. A new timer replaces the previous entry, so the
     * map holds only the latest timer per marker.
     */
    private final HashMap<Marker, io.reactivex.disposables.Disposable> markerTimers = new HashMap<>();
    /**
     * Created in initPinchZoom during onMapReady. dispatchTouchEvent uses it only when it is
     * non-null and two or more fingers are down.
     */
    private PinchGestureDetector pinchDetector;

    public GoogleMapView(Context context) {
        super(context);
    }

    public GoogleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoogleMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onUpdateOverlays() {
        // Takes every pulse circle off the map, then empties the list. The fade listeners of those
        // circles may still try to remove them later.
        if (!circles.isEmpty()) {
            for (Circle circle : circles) {
                if (circle != null) {
                    circle.remove();
                }
            }
        }
        circles.clear();
    }

    @Override
    public void onMapInitialized() {
        // Jumps, without animation, to the configured maximum zoom and keeps the current target;
        // does nothing before the map exists.
        if (googleMap != null) {
            float maxZoom = MapConfig.getInstance().getMaxZoom();
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(maxZoom));
        }
    }

    /**
     * Shifts the position vertically by the latitude distance between the camera target
     * and the screen point under the pin
     * @param point position to shift
     * @param zoomLevel current zoom level
     * @param up true to shift towards the north, false towards the south
     * @return shifted position
     */
    protected MapGeoPosition offsetCenterForPin(MapGeoPosition point, double zoomLevel, boolean up) {
        // Without a map there is no projection, so the input object itself is returned unshifted.
        if (googleMap == null) {
            return point;
        }
        // The screen point at the horizontal centre of the view, at the pin's top margin, is
        // projected to geo coordinates. Its latitude distance from the camera target is the shift.
        // Example: target latitude 55.750 and that point at 55.755 give an offset of 0.005, so
        // up=true turns latitude 40.000 into 40.005. The longitude is copied unchanged and the
        // zoomLevel argument plays no part.
        int pinTopBottomOffset = getPinViewTopMarginPx();
        int width = getWidth() / 2;
        Point hypotheticalPoint = new Point(width, pinTopBottomOffset);
        LatLng hypoteticLatLng = googleMap.getProjection().fromScreenLocation(hypotheticalPoint);
        LatLng currentLatLng = googleMap.getCameraPosition().target;

        // Math.abs makes the offset direction-free, so only the up flag decides whether the result
        // moves north or south.
        double latOffset = Math.abs(hypoteticLatLng.latitude - currentLatLng.latitude);
        MapGeoPosition resultPosition = new MapGeoPosition();
        resultPosition.setLongitude(point.getLongitude());
        resultPosition.setLatitude(up ? point.getLatitude() + latOffset : point.getLatitude() - latOffset);

        return resultPosition;
    }

    @Override
    public void initMapRx() {
        // The layout is inflated before the context check, so the container exists even when no
        // map fragment can be attached. A context that is not an AppCompatActivity leaves the view
        // without a map, and googleMap stays null.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_google, this, true);
        if (getContext() == null || !(getContext() instanceof androidx.appcompat.app.AppCompatActivity)) {
            return;
        }
        // The fragment goes into google_map_container through the activity's fragment manager.
        // commit() is asynchronous, and the map arrives later via getMapAsync.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction transaction = ((androidx.appcompat.app.AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.google_map_container, mapFragment);
        transaction.commit();

        // onMapReady runs when the map is ready; everything that needs googleMap is set up there.
        mapFragment.getMapAsync(this::onMapReady);
    }

    /**
     * True only for crews (positive type) in ripple mode, when the current order has more than one
     * marker and the truncated camera zoom is 14 or less. Example: zoom 14.9 truncates to 14 and
     * yields true; zoom 15.0 yields false. createMarkerOptions uses this to choose the marker
     * view.
     */
    protected boolean isRippleZoomedOut(MapCrewMarker crew) {
        Order order = OrderManager.getInstance().getOrder();
        if (crew != null && crew.getMarkerType() > 0 && order != null && order.getMarkers() != null && order.getMarkers().length > 1 && markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION && googleMap != null) {
            int zoom = (int) googleMap.getCameraPosition().zoom;
            return zoom <= 14.0f && crew.getMarkerType() > 0;
        }
        return false;
    }

    /**
     * Checks if map is ready to receive operations
     * @return true if map is ready
     */
    @Override
    protected boolean isMapReady() {
        return googleMap != null;
    }

    @Override
    public void refreshMarkers() {
        // Adds a pulse circle at the order's first address, and only when that address exists and
        // is valid. Nothing happens without a map or an order.
        if (googleMap == null) {
            return;
        }
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return;
        }
        // Each call adds a new circle, so calling this again before the 5-second pulse ends leaves
        // overlapping circles in the list.
        AddressAfterCreating firstRoutePoint = order.getFirstOption();
        if (firstRoutePoint != null && firstRoutePoint.isValid()) {
            int black25 = getResources().getColor(R.color.black25);
            float max = getScreenWidthInMeters();
            LatLng position = new LatLng(firstRoutePoint.getLatitude(), firstRoutePoint.getLongitude());
            CircleOptions options = createCircleOptions(position, black25);
            Circle circle = googleMap.addCircle(options);
            circles.add(circle);

            // animateRadius takes its arguments in reverse, so the radius grows from 0 to the
            // screen width in metres over 5 seconds while pulseCircle fades the fill to
            // transparent. The initial radius of one tenth of the screen width is replaced as soon
            // as the animator runs.
            animateRadius(circle, max, 0);
            pulseCircle(circle);
        }
    }

    @Override
    public void animateCameraTo(MapGeoPosition destination, boolean smart) {
        if (googleMap == null) {
            return;
        }
        // With smart=true the configured zoom is used; otherwise the current camera zoom is kept.
        // Either way the move only happens above zoom 13.
        float zoom = smart ? MapConfig.getInstance().getZoom() : googleMap.getCameraPosition().zoom;
        // At zoom 13 or below no animation starts and selectionInProgress is left as it was.
        if (zoom > 13) {
            selectionInProgress = true;
            animateCameraToPoint(destination, zoom);
        }
    }

    @Override
    public void refreshOverlays() {
        // Stops any running camera animation, which fires its cancel callback, and clears
        // selectionInProgress even when there is no map.
        if (googleMap != null) {
            googleMap.stopAnimation();
        }
        selectionInProgress = false;
    }

    @Override
    public MapGeoPosition toGeoPoint(double x, double y) {
        // The road-event offset is subtracted from y before projecting. Example: y=40 with a 60 px
        // offset gives -20, which is clamped to 0, so the result is the top edge of the view.
        // Returns null before the map exists.
        Resources resources = getContext().getResources();
        double arrowAddition = (int) resources.getDimension(R.dimen.map_road_event_offset);
        y -= arrowAddition;
        if (googleMap != null) {
            // The dimension is truncated to whole pixels, and x and y are truncated because Point
            // takes ints.
            Point point = new Point((int) x, (int) Math.max(y, 0));
            LatLng latLng = googleMap.getProjection().fromScreenLocation(point);
            return new MapGeoPosition(latLng.latitude, latLng.longitude);
        }
        return null;
    }

    @Override
    protected void setMarkers(List<MapCrewMarker> crews, boolean overwrite) {
        // A null list or overwrite=true removes all markers and the route line. With
        // overwrite=false only the markers judged stale by removeStaleMarkers go away.
        if ((crews == null || overwrite)) {
            clearMapState();
        }
        if (googleMap != null) {
            if (crews != null) {
                // In ripple mode, more than one crew image doubles the top padding and adds
                // bottomPadding at the bottom; otherwise the padding is uniform.
                if (markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION) {
                    MapGeoPosition[] crewImages = OrderManager.getInstance().getCrewImages();
                    if (crewImages != null && crewImages.length > 1) {
                        googleMap.setPadding(standardMapPadding, standardMapPadding + standardMapPadding, standardMapPadding, bottomPadding + standardMapPadding);
                    } else {
                        googleMap.setPadding(standardMapPadding, standardMapPadding, standardMapPadding, standardMapPadding);
                    }
                }
                // Stale markers are removed before the lookup loop, so findMarkerFor can only
                // match markers that survive this update.
                removeStaleMarkers(crews);

                // Sorts the caller's list in place. The sorted order decides which new marker
                // starts first and how the start delays below are staggered.
                Collections.sort(crews, MarkerFactory.crewComparator());

                // Track-point time of the previous new marker that had a queued point. Each new
                // marker's first refresh is delayed by the gap between its first track point time
                // and that time, not by a running total. Example: heads at t, t+1500 ms and t+3000
                // ms give delays of 0, 1500 and 1500 ms. A head earlier than the previous one
                // gives 0, because negative gaps are clamped.
                Calendar prevTime = null;

                MapConfig.MapSource mapSource = MapConfig.getInstance().getMapSource();
                for (MapCrewMarker crew : crews) {
                    // Null entries are skipped. A non-clusterable entry is drawn as a route line
                    // and must be a RouteMapMarker, or the cast throws ClassCastException.
                    if (crew == null || !crew.isClusterable()) {
                        if (crew != null && !crew.isClusterable()) {
                            drawRoute((RouteMapMarker) crew);
                        }
                        continue;
                    }

                    Marker marker = findMarkerFor(crew);
                    // Alpha rule for crews (positive type): 1 when the crew is assigned or free;
                    // otherwise 0.5 on the GOOGLE source and 0.65 on any other source. Example: a
                    // busy, unassigned crew shows at 0.5 on GOOGLE and at 0.65 on
                    // GOOGLE_SATELLITE.
                    if (marker != null && crew.getMarkerType() > 0) {
                        float alpha = 0.65f;
                        if (isAssignedCrewId(crew.getMarkerType()) || crew.isFree()) {
                            alpha = 1f;
                        } else {
                            if (mapSource == MapConfig.MapSource.GOOGLE) {
                                alpha = 0.5f;
                            }
                        }
                        marker.setAlpha(alpha);
                    }

                    if (marker == null) {
                        // If addMarker returns null the crew is not recorded, so the next
                        // setMarkers call treats it as new again.
                        Marker newMarker = googleMap.addMarker(createMarkerOptions(crew));

                        if (newMarker != null) {
                            if (crew.getMarkerType() > 0) {
                                float alpha = 0.65f;
                                if (isAssignedCrewId(crew.getMarkerType()) || crew.isFree()) {
                                    alpha = 1f;
                                } else {
                                    if (mapSource == MapConfig.MapSource.GOOGLE) {
                                        alpha = 0.5f;
                                    }
                                }
                                newMarker.setAlpha(alpha);
                            }
                            // System markers (negative type) get z-index 4, above the route line
                            // (2) and the pulse circles (3).
                            if (crew.getMarkerType() < 0) {
                                newMarker.setZIndex(4);
                            }
                            markerInfo.put(newMarker, crew);
                            // Ordinary markers are centred on their position; system markers are
                            // anchored a quarter of the icon height below centre.
                            if (!isSystemMarker(crew)) {
                                newMarker.setAnchor(0.5f, 0.5f);
                            } else {
                                newMarker.setAnchor(0.5f, 0.75f);
                            }
                            // Only the first new marker with no earlier timed point starts
                            // immediately; the rest wait for the gap computed from their queue
                            // heads.
                            if (prevTime == null) {
                                scheduleMarkerRefresh(newMarker, 0);
                                TrackPoint point = crew.getCrewQueue().peek();
                                if (point != null) {
                                    Calendar curTime = point.getCalendar();
                                    prevTime = curTime;
                                }
                            } else {
                                TrackPoint point = crew.getCrewQueue().peek();
                                if (point != null) {
                                    Calendar curTime = point.getCalendar();
                                    long diff = curTime.getTimeInMillis() - prevTime.getTimeInMillis();
                                    diff = Math.max(diff, 0);
                                    scheduleMarkerRefresh(newMarker, diff);
                                    prevTime = curTime;
                                }
                            }
                        }
                    } else {
                        // For a marker that already exists with a non-zero type, the running
                        // animation and pending timer are stopped first, so the cancel callback
                        // records the interrupted position. The new queue is then taken and
                        // animation restarts from it. Type 0 markers just jump to the new
                        // position.
                        if (crew.getMarkerType() != 0) {
                            stopMarkerChain(marker);
                            copyMarkerQueue(marker, crew);
                            animateMarker(marker);
                        } else {
                            // setMarkerPosition ignores a null marker or position.
                            setMarkerPosition(marker, crew.getPosition());
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The last event is kept so getClickPoint can project the double-tap location.
        this.touchEvent = ev;
        final int action = ev.getAction();
        // ACTION_DOWN arms a 100 ms delayed re-enable of map scrolling and counts one finger. A
        // second finger cancels that re-enable, turns scrolling off through disableCameraFollow
        // and raises markerCount. Once markerCount is above 1, events go to the pinch detector
        // instead of the map.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                scheduleGestureReset();
                markerCount = 1;
                routeDrawn = true;
                break;
            // disableCameraFollow sets routeDrawn to false just before the check, so each extra
            // finger raises markerCount.
            case MotionEvent.ACTION_POINTER_DOWN:
                disableCameraFollow();
                if (!routeDrawn) {
                    markerCount += 1;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                previousPinchDistance = -1f;
                scheduleGestureReset();
                break;
            // Lifting the last finger resets the finger count and the pinch baseline, so the next
            // pinch starts by recording a distance instead of zooming.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                markerCount = 0;
                notifyPreScreenReady();
                routeDrawn = true;
                routeShown = true;
                previousPinchDistance = -1f;
                break;
        }

        // The double-tap detector is fed only while routeDrawn is true, which is not the case
        // during a multi-finger gesture.
        if (routeDrawn && gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }

        // During a pinch the event goes only to the pinch detector and the map does not see it;
        // the map's own zoom gestures are disabled in onMapReady.
        if (markerCount > 1 && pinchDetector != null){
            return pinchDetector.onTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void drawRoute(MapGeoPosition position, List<MapGeoPosition> crews) {
        // Fits the camera to a box that contains the position and every crew. The padding is 35%
        // of the smaller screen side; for example, a 1080x2340 screen gives 378 px.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(position.toLatLng());
        for (MapGeoPosition crew : crews) {
            builder.include(crew.toLatLng());
        }
        LatLngBounds bounds = builder.build();
        int width = ScreenUtils.getScreenWidth();
        int height = ScreenUtils.getScreenHeight();
        if (width != 0 && height != 0) {
            // Skipped when ScreenUtils reports a zero width or height, since newLatLngBounds with
            // explicit size needs real dimensions.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, (int) (Math.min(width, height) * 0.35));
            if (googleMap != null) {
                // The animation is posted to the current thread's looper, so it starts after this
                // call returns. animateCameraNow has no null check of its own, which is why it is
                // posted only while googleMap is set.
                new Handler().post(() -> animateCameraNow(cameraUpdate));
            }
        }
    }

    @Override
    protected void moveCameraTo(MapGeoPosition geoPosition) {
    }

    @Override
    protected void drawRouteLine(MapGeoPosition startPoint, MapGeoPosition[] crewMarkers) {
        // Cleared again only by the callback of animateCameraWithCallback.
        // LatLngBounds.Builder.build throws IllegalStateException when nothing was included, so a
        // null startPoint needs a non-empty array.
        selectionInProgress = true;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (startPoint != null) {
            builder.include(startPoint.toLatLng());
        }

        for (MapGeoPosition crew : crewMarkers) {
            builder.include(crew.toLatLng());
        }

        // The bounds are built before the null check, so an empty input throws even when there is
        // no map.
        LatLngBounds bounds = builder.build();

        if (googleMap != null) {
            // Padding depends on display type: the main screen gets double top padding and extra
            // bottom padding, and the pre-screen gets uniform padding. Ripple mode pads like
            // setMarkers. CHAT and DRIVER_LOCATION get only top and bottom padding. Every other
            // type gets uniform padding with bottomPadding at the bottom.
            if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS) {
                googleMap.setPadding(standardMapPadding, standardMapPadding + standardMapPadding, standardMapPadding, bottomPadding + standardMapPadding);
            } else {
                if (markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {
                    googleMap.setPadding(standardMapPadding, standardMapPadding, standardMapPadding, standardMapPadding);
                } else if (markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION) {
                    MapGeoPosition[] crewImages = OrderManager.getInstance().getCrewImages();
                    if (crewImages != null && crewImages.length > 1) {
                        googleMap.setPadding(standardMapPadding, standardMapPadding + standardMapPadding, standardMapPadding, bottomPadding + standardMapPadding);
                    } else {
                        googleMap.setPadding(standardMapPadding, standardMapPadding, standardMapPadding, standardMapPadding);
                    }
                } else if (markersDisplayingType != MarkersDisplayType.CHAT && markersDisplayingType != MarkersDisplayType.DRIVER_LOCATION){
                    googleMap.setPadding(standardMapPadding, standardMapPadding, standardMapPadding, bottomPadding);
                } else {
                    googleMap.setPadding(0, standardMapPadding, 0, standardMapPadding);
                }
            }
            CameraUpdate cameraUpdate = null;
            // Main screen and ripple fit the bounds inside the padding already set, and history
            // adds standardMapPadding on top of it. The remaining types use the full screen size
            // with longMapPadding, unless the screen size is unknown, in which case the camera
            // stays put.
            if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS || markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION) {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            } else {
                if (markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY) {
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, standardMapPadding);
                } else {
                    int width = ScreenUtils.getScreenWidth();
                    int height = ScreenUtils.getScreenHeight();
                    if (width != 0 && height != 0) {
                        cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, longMapPadding);
                    }
                }
            }
            // A final copy is needed because the lambda captures the variable; the 250 ms
            // animation then clears selectionInProgress when it finishes or is cancelled.
            if (cameraUpdate != null && googleMap != null) {
                CameraUpdate finalCameraUpdate = cameraUpdate;
                new Handler().post(() -> animateCameraWithCallback(finalCameraUpdate));
            }
        }
    }

    @Override
    public MapGeoPosition getCurrentPosition() {
        // With pin correction the camera target is shifted north by the pin offset, so the result
        // is the geo point under the pin; otherwise it is the target itself. Returns null before
        // the map exists.
        MapGeoPosition mapGeoPosition = new MapGeoPosition();
        if (googleMap != null) {
            boolean hasPinOnView = this.shouldUseCoordinatesCorrection;
            LatLng currentCenter = googleMap.getCameraPosition().target;
            if (hasPinOnView) {
                mapGeoPosition.setLatitude(currentCenter.latitude);
                mapGeoPosition.setLongitude(googleMap.getCameraPosition().target.longitude);
                return offsetCenterForPin(mapGeoPosition, googleMap.getCameraPosition().zoom, true);
            } else {
                mapGeoPosition.setLatitude(currentCenter.latitude);
                mapGeoPosition.setLongitude(googleMap.getCameraPosition().target.longitude);
                return mapGeoPosition;
            }
        } else {
            return null;
        }
    }

    @Override
    public float getCurrentZoom() {
        if (googleMap != null) {
            return googleMap.getCameraPosition().zoom;
        }
        // -1 signals that no map is available yet.
        return -1f;
    }

    @Override
    protected LatLng getMapCurrentPoint() {
        // Projects the touch midpoint from getTouchEventMiddlePoint; returns null when that point
        // or the map is missing.
        Point point = getTouchEventMiddlePoint();
        if (googleMap != null && point != null) {
            return googleMap.getProjection().fromScreenLocation(point);
        }
        return null;
    }

    @Override
    public MapGeoPosition getPinPosition() {
        // Before the map exists this returns mapInitialPosition itself rather than a copy.
        if (googleMap == null) {
            return mapInitialPosition;
        }
        MapGeoPosition point = new MapGeoPosition(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude);
        // Unlike getCurrentPosition, the pin offset is applied here whatever
        // shouldUseCoordinatesCorrection says.
        point = offsetCenterForPin(point, googleMap.getCameraPosition().zoom, true);
        return point;
    }

    @Override
    public void moveCameraToPoint(MapGeoPosition target, boolean animate) {
        if (fitCameraEnabled) {
            // Zero latitude or longitude is treated as no position, so targets exactly on the
            // equator or prime meridian are ignored. fitCameraEnabled gates this method: it is cleared
            // during a move and set again when the move ends or is cancelled.
            if (googleMap != null && target != null && target.getLongitude() != 0.0 && target.getLatitude() != 0.0) {
                if (displayType == MapViewBase.DisplayType.CREATE_ORDER) {
                    // On the create-order screen, animation also needs mapVisible.
                    animate &= mapVisible;
                }
                // A bottomPadding of 0 falls back to standardMapPadding, so the bottom is never
                // left unpadded.
                googleMap.setPadding(standardMapPadding, standardMapPadding, standardMapPadding, bottomPadding == 0 ? standardMapPadding : bottomPadding);
                fitCameraEnabled = false;
                LatLng targetLatLng;
                // With pin correction the camera target is moved south by the pin offset. The pin
                // sits above the centre, so this puts the requested point under the pin; it is the
                // inverse of the northward shift in getPinPosition.
                if (shouldUseCoordinatesCorrection) {
                    MapGeoPosition targetWithOffset = offsetCenterForPin(target, googleMap.getCameraPosition().zoom, false);
                    targetLatLng = new LatLng(targetWithOffset.getLatitude(), targetWithOffset.getLongitude());
                } else {
                    targetLatLng = new LatLng(target.getLatitude(), target.getLongitude());
                }
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(targetLatLng);
                // Both animation callbacks set fitCameraEnabled again, and an immediate move sets
                // it at once, so the flag is only clear while a move is in flight.
                if (animate) {
                    if (googleMap != null) {
                        googleMap.animateCamera(cameraUpdate, 500, new GoogleMap.CancelableCallback() {
                            @Override
                            public void onCancel() {
                                fitCameraEnabled = true;
                            }

                            @Override
                            public void onFinish() {
                                fitCameraEnabled = true;
                            }
                        });
                    }
                } else {
                    if (googleMap != null) {
                        googleMap.moveCamera(cameraUpdate);
                        fitCameraEnabled = true;
                    }
                }
            }
        }
    }

    public void pulseCircle(Circle circle) {
        // Fades the fill from black25 to the same colour at zero alpha over 5 seconds, using
        // ArgbEvaluator for the colour interpolation. When the fade ends or is cancelled, the
        // circle leaves the list and the map.
        int black25 = getResources().getColor(R.color.black25);
        ValueAnimator alpha = new ValueAnimator();
        alpha.setIntValues(black25, androidx.core.graphics.ColorUtils.setAlphaComponent(black25, 0));
        alpha.setEvaluator(new ArgbEvaluator());
        alpha.addUpdateListener(valueAnimator -> circle.setFillColor((Integer) valueAnimator.getAnimatedValue()));
        alpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                circles.remove(circle);
                circle.remove();
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                circles.remove(circle);
                circle.remove();
                super.onAnimationEnd(animation);
            }
        });
        alpha.setDuration(5000);
        alpha.start();
    }

    /**
     * Reset map state
     */
    @Override
    public void clearMapState() {
        // Removes every crew marker and the route line. Pulse circles are removed separately by
        // onUpdateOverlays.
        for (Marker marker : markerInfo.keySet()) {
            marker.remove();
        }
        markerInfo.clear();
        if (routePolyline != null) {
            routePolyline.remove();
        }
    }

    private float getScreenWidthInMeters() {
        // Projects the left and right ends of the top screen row to geo points and measures the
        // distance between them in metres with Location.distanceBetween. The width comes from
        // ScreenUtils, not from this view, and the result is 0 without a map.
        if (googleMap != null) {
            Point a = new Point(0, 0);
            Point b = new Point(ScreenUtils.getScreenWidth(), 0);
            LatLng l1 = googleMap.getProjection().fromScreenLocation(a);
            LatLng l2 = googleMap.getProjection().fromScreenLocation(b);

            float[] dist = new float[1];
            Location.distanceBetween(l1.latitude, l1.longitude, l2.latitude, l2.longitude, dist);

            return dist[0];
        }
        return 0;
    }

    public void animateRadius(Circle circle, double startRadius, double endRadius) {
        // The animator runs from endRadius to startRadius, so the parameter names are reversed
        // relative to the motion: refreshMarkers passes (max, 0) and the radius grows from 0 to
        // max.
        ValueAnimator explosion = ValueAnimator.ofFloat((float) endRadius, (float) startRadius);
        explosion.addUpdateListener(valueAnimator -> circle.setRadius((float) valueAnimator.getAnimatedValue()));
        explosion.setDuration(5000);
        explosion.start();
    }

    protected void setCameraListeners() {
        // Listeners are set only once the map exists, which is why onMapReady calls this after
        // storing googleMap.
        if (googleMap == null) {
            return;
        }
        // Сохранение текущей точки
        googleMap.setOnCameraIdleListener(() -> onCameraIdle());

        googleMap.setOnMarkerClickListener(this::onMarkerClick);
        googleMap.setOnCameraMoveListener(() -> onCameraMove());
    }

    @Override
    public void setZoom(float zoom) {
        // An out-of-range zoom is ignored rather than clamped. Example: with limits 3 to 18,
        // setZoom(19) leaves the camera unchanged.
        float minZoom = MapConfig.getInstance().getMinZoom();
        float maxZoom = MapConfig.getInstance().getMaxZoom();
        if (googleMap != null && zoom <= maxZoom && zoom >= minZoom) {
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }
    }

    protected void applyZoomLimits() {
        // Min and max zoom preferences are applied only when limits are enabled, but the
        // configured starting zoom is applied in every case.
        if (MapConfig.getInstance().isZoomLimitsEnabled() && googleMap != null) {
            int minZoom = MapConfig.getInstance().getMinZoom();
            int maxZoom = MapConfig.getInstance().getMaxZoom();
            googleMap.setMinZoomPreference(minZoom);
            googleMap.setMaxZoomPreference(maxZoom);
        }

        // The zoom is set without moving the target; onMapReady follows this with a move to the
        // initial position.
        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(MapConfig.getInstance().getZoom());
        if (googleMap != null) {
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * The outline of a polygon covering the world. LatLng turns longitude 180 into -180, so the
     * outline stops just short of it on both sides.
     */
    protected static final LatLng[] WORLD_OUTLINE = {
            new LatLng(90, 0),
            new LatLng(90, 179.99),
            new LatLng(-90, 179.99),
            new LatLng(-90, 0),
            new LatLng(-90, -179.99),
            new LatLng(0, -179.99),
            new LatLng(90, -179.99),
            new LatLng(90, 0)};

    /**
     * Called once from onMapReady; the polygon has no stroke and is not kept in a field, so it
     * stays until the map itself is gone.
     */
    protected void addWorldPolygon() {
        if (googleMap == null) {
            return;
        }
        // A polygon covering the world, filled with a semi-transparent layer over the whole map.
        PolygonOptions world = new PolygonOptions()
                .add(WORLD_OUTLINE)
                .fillColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.map_semi_transparent_layer_google)).strokeWidth(0f);
        googleMap.addPolygon(world);
    }

    /**
     * Release resources of view
     */
    @Override
    public void releaseResources() {
        // Circles and markers are removed before googleMap is cleared; afterwards the null checks
        // turn most calls into no-ops.
        onUpdateOverlays();
        clearMapState();
        // The route line is removed again after clearMapState has already done so; removing an
        // already removed polyline has no further effect.
        googleMap = null;
        if (routePolyline != null) {
            routePolyline.remove();
        }
        super.releaseResources();
    }

    public void drawRoute(RouteMapMarker marker) {
        // The old route line is removed only when a route marker was recorded. Before the first
        // drawRoute, crewsMarkerAdapter is unset.
        if (routePolyline != null && crewsMarkerAdapter != null) {
            routePolyline.remove();
        }
        // When points are missing, the method returns after the old line may already have been
        // removed, so no new line replaces it.
        MapGeoPosition[] points = marker.getPoints();
        if (points == null || points.length <= 0) {
            return;
        }
        PolylineOptions polylineOptions = new PolylineOptions()
                .width(marker.getStandardWidth())
                .color(marker.getRouteColor())
                .geodesic(true);
        for (MapGeoPosition geoPoint : points) {
            LatLng point = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
            polylineOptions.add(point);
        }
        // The line sits at z-index 2, below the pulse circles (3) and the system markers (4). The
        // marker is recorded in crewsMarkerAdapter only after a line was added.
        if (googleMap != null) {
            routePolyline = googleMap.addPolyline(polylineOptions);
            routePolyline.setZIndex(2.0f);
            crewsMarkerAdapter = marker;
        }
    }

    @Override
    public void onViewResumed() {
        // Stops the double-tap zoom ticker when the view resumes; onMapReady also calls this
        // before the camera setup.
        if (zoomTimerDisposable != null && !zoomTimerDisposable.isDisposed()) {
            zoomTimerDisposable.dispose();
        }
        super.onViewResumed();
    }

    protected void onMapInitialized(GoogleMap map) {
        // hook for subclasses
    }

    private Animator.AnimatorListener createMarkerAnimatorListener(Marker marker, TrackPoint startPoint, TrackPoint endPoint, long duration, ValueAnimator animation, MapCrewMarker crewMarker, Queue<TrackPoint> points) {
        // crewMarker.isSelected is used as an interrupted flag: onAnimationStart clears it and
        // onAnimationCancel sets it. The platform calls onAnimationEnd after a cancel too, so the
        // end handler can tell a cut-short segment from a finished one. getStopDuration holds the
        // segment's start time in milliseconds.
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                crewMarker.setSelected(true);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After a cancel, the time left in the segment is stored on the start point; the
                // update listener already moved that point to the interrupted position. Example: a
                // 3000 ms segment cancelled after 1200 ms stores 1800, and the next animateMarker
                // resumes from there for 1800 ms.
                if (crewMarker.isSelected()) {
                    // Despite its name, this is the elapsed time of the interrupted run.
                    long actualDuration = System.currentTimeMillis() - startPoint.getStopDuration();
                    if (crewMarker.getMarkerType() == 1) {
                        Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                    }
                    startPoint.setActualDuration(Math.max(duration - actualDuration, 0));
                    crewMarker.setCrew(startPoint);
                } else {
                    if (crewMarker.getMarkerType() == 1) {
                        Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }
                    // points is the live queue and endPoint is still its head. Clearing the crew
                    // makes pollNextCrew poll that head as the next start, which chains the
                    // following segment. With an empty queue the marker rests at endPoint.
                    if (!points.isEmpty()) {
                        crewMarker.setCrew(null);
                        animateMarker(marker);
                    } else {
                        crewMarker.setCrew(endPoint);
                    }
                }
                animators.remove(animation);
            }

            @Override
            public void onAnimationStart(Animator animator) {
                // Start time and leftover are reset so that a cancel during this run measures only
                // this run.
                crewMarker.setSelected(false);
                if (crewMarker.getMarkerType() == 1) {
                    Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }
                startPoint.setStopDuration(System.currentTimeMillis());
                startPoint.setActualDuration(0);
            }
        };
    }

    private ValueAnimator.AnimatorUpdateListener createPositionUpdateListener(Marker marker, TrackPoint startPoint, MapCrewMarker crewMarker) {
        return animation -> applyAnimatedPosition(startPoint, crewMarker, marker, animation);
    }

    private void applyAnimatedPosition(TrackPoint startPoint, MapCrewMarker crewMarker, Marker marker, ValueAnimator animation) {
        // The evaluator yields LatLng values, and the start point is updated in place. As a
        // result, a cancel leaves both the marker and the crew's current point at the interpolated
        // spot.
        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng intermediate = (LatLng) animation.getAnimatedValue();
            if (intermediate != null) {
                if (startPoint != null) {
                    // startPoint is mutated, so the TrackPoint object no longer holds its original
                    // position after the segment.
                    startPoint.setLatLng(intermediate);
                }
                if (crewMarker != null) {
                    crewMarker.setCrew(startPoint);
                }
                updateCrewPosition(intermediate.latitude, intermediate.longitude);
                setMarkerPosition(marker, intermediate);
            }
        }
    }

    private void onMapReady(GoogleMap map) {
        if (map == null) {
            return;
        }
        // Stored first, because the setup calls below check googleMap for null.
        googleMap = map;

        MapConfig.MapSource source = MapConfig.getInstance().getMapSource();
        // Only the satellite source switches to the hybrid map type; other sources keep the
        // default type.
        if (MapConfig.MapSource.GOOGLE_SATELLITE.equals(source)) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        onMapInitialized(googleMap);

        // The map's own rotate, tilt and zoom gestures are turned off, because zoom is done by the
        // pinch detector and the double-tap handler installed below.
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(false);
        addWorldPolygon();
        // Zoom limits are applied before the initial move. With animate=false, moveCameraToPoint
        // jumps at once and sets fitCameraEnabled again straight away.
        onViewResumed();
        setCameraListeners();
        applyZoomLimits();
        // Zero coordinates in mapInitialPosition are treated as no position, so the camera then
        // stays where the map put it.
        moveCameraToPoint(mapInitialPosition, false);
        hideWatermark();
        initPinchZoom();
        initDoubleTapGesture();
        super.initMapRx();
        postMapSetup();
    }

    private void postMapSetup() {
        // Registers a MapSetupListener for this view with mapReadyNotifier once setup is done.
        mapReadyNotifier.register(new MapSetupListener(this));
    }

    private void animateCameraNow(CameraUpdate finalCameraUpdate) {
        // Assumes googleMap is non-null; it is only posted from methods that checked it.
        googleMap.animateCamera(finalCameraUpdate);
    }

    private void animateCameraWithCallback(CameraUpdate cameraUpdate) {
        // Either outcome clears selectionInProgress, which drawRouteLine set before posting this.
        googleMap.animateCamera(cameraUpdate, 250, new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
                selectionInProgress = false;
            }

            @Override
            public void onFinish() {
                selectionInProgress = false;
            }
        });
    }

    private TrackPoint pollNextCrew(Marker marker) {
        if (marker == null) {
            return null;
        }
        // Returns null for an unknown marker, a missing or negative type, or a queue with fewer
        // than two points, because a segment needs both a start and a peeked end.
        MapCrewMarker info = markerInfo.get(marker);
        if (info == null || info.getMarkerType() == null || info.getMarkerType() < 0) {
            return null;
        }
        Queue<TrackPoint> queue = info.getCrewQueue();
        // Example: queue [A, B, C] with no current point polls A, leaves [B, C], and animateMarker
        // then peeks B as the end point.
        if (queue.size() <= 1) {
            return null;
        }
        // A current point that has a location, such as the one left by an interrupted segment, is
        // reused instead of polling, so the queue is not advanced.
        TrackPoint startPoint = info.getCrew();
        if (startPoint == null || !startPoint.hasLocation()) {
            startPoint = queue.poll();
        }
        return startPoint;
    }

    private void onCameraIdle() {
        // Without a map the position keeps its default coordinates.
        MapGeoPosition mapGeoPosition = new MapGeoPosition();

        if (googleMap != null) {
            mapGeoPosition.setLatitude(googleMap.getCameraPosition().target.latitude);
            mapGeoPosition.setLongitude(googleMap.getCameraPosition().target.longitude);
        }

        // Any camera stop turns off automatic updates.
        autoUpdateEnabled = false;

        if (shouldUseCoordinatesCorrection) {
            MapGeoPosition mapGeoPositionWithOffset = null;
            if (googleMap != null) {
                mapGeoPositionWithOffset = offsetCenterForPin(mapGeoPosition, googleMap.getCameraPosition().zoom, true);
            }
            // The service-area test uses the raw camera target, but with pin correction the
            // published position is the one shifted north. Nothing is published when geocoding is
            // not allowed or the target is outside the area. The id is the publish time, also
            // stored in lastPositionTime.
            if (isGeocodingAllowed()) {
                LatLng position = new LatLng(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());
                if (CrewMapState.getInstance().isInServiceArea(position)) {
                    long id = lastPositionTime = System.currentTimeMillis();
                    if (mapGeoPositionWithOffset != null) {
                        mapGeoPositionWithOffset.setId(id);
                        positionSubject.onNext(mapGeoPositionWithOffset);
                    }
                }
            }
        } else {
            if (isGeocodingAllowed()) {
                LatLng position = new LatLng(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());
                if (CrewMapState.getInstance().isInServiceArea(position)) {
                    long id = lastPositionTime = System.currentTimeMillis();
                    mapGeoPosition.setId(id);
                    positionSubject.onNext(mapGeoPosition);
                }
            }
        }
    }

    private boolean onMarkerClick(Marker marker) {
        // Markers are matched by id. The crew of the first match that has a type is emitted on
        // markerSubject.
        for (Marker curMarker : markerInfo.keySet()) {
            if (curMarker.getId().equals(marker.getId())) {
                MapCrewMarker info = markerInfo.get(curMarker);
                if (info != null && info.getMarkerType() != null) {
                    markerSubject.onNext(info);
                    break;
                }
            }
        }
        // Returning true tells the map the click was handled, so its default info-window and
        // camera behaviour does not run, even for markers not in markerInfo.
        return true;
    }

    private void onCameraMove() {
        // zoomLevel keeps the last truncated zoom in ripple mode.
        if (googleMap != null && markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION) {
            int zoom = (int) googleMap.getCameraPosition().zoom;
            // showMarkersForState runs only when the zoom crosses from above 14 to 14 or below;
            // moving back up does not trigger it. Example: 15.2 to 14.8 goes from 15 to 14 and
            // fires once.
            if (zoom <= 14.0f && zoomLevel > 14.0f) {
                showMarkersForState();
            }
            zoomLevel = zoom;
        }
    }

    private void enableScrollGestures() {
        // Runs 100 ms after a touch goes down or a finger lifts, unless a second finger cancels
        // it. Scrolling comes back on; zoom gestures stay off.
        routeDrawn = true;
        routeShown = false;
        if (googleMap != null) {
            if (!googleMap.getUiSettings().isScrollGesturesEnabled()) {
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                googleMap.getUiSettings().setZoomGesturesEnabled(false);
            }
        }
    }

    private Marker findMarkerFor(MapCrewMarker newCrew) {
        if (newCrew == null) {
            return null;
        }
        // Matching rules: a stored non-negative type, or any stored negative type when the new
        // crew is a system marker, matches by equal type id. Otherwise a stored -102 matches by
        // its recorded position, and any other negative type matches by the marker's current map
        // position.
        for (Marker marker : markerInfo.keySet()) {
            MapCrewMarker currentMarker = markerInfo.get(marker);
            if (currentMarker == null || currentMarker.getMarkerType() == null) {
                continue;
            }
            Integer id = currentMarker.getMarkerType();
            // The || binds last, so this reads: id >= 0, or (id < 0 and the new crew is a system
            // marker).
            if (id >= 0 || id < 0 && isSystemMarker(newCrew)) {
                if (newCrew.getMarkerType() != null && newCrew.getMarkerType().equals(id)) {
                    return marker;
                }
                continue;
            }
            // -102 entries compare against their recorded position rather than the on-map marker
            // position.
            if (id == -102) {
                if (GeoUtils.latLngEquals(newCrew.getPosition(), currentMarker.getPosition())) {
                    return marker;
                }
                continue;
            }
            // Positions are compared with GeoUtils.latLngEquals, so only an exact position match
            // counts here.
            if (GeoUtils.latLngEquals(newCrew.getPosition(), marker.getPosition())) {
                return marker;
            }
        }
        return null;
    }

    private void animateCameraToPoint(MapGeoPosition point, float zoom) {
        // A 2-second animation. When it finishes in ripple mode, the same point is animated again
        // at a zoom 0.025 lower, giving a slow zoom-out. Example: from zoom 14 it takes about 40
        // steps, roughly 80 seconds, to reach 13. Cancelling clears selectionInProgress; finishing
        // does not.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(point.toLatLng(), zoom);
        if(googleMap != null) {
            googleMap.animateCamera(cameraUpdate, 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    selectionInProgress = false;
                }

                @Override
                public void onFinish() {
                    // The loop ends when the zoom captured for this step is 13 or less, or ripple
                    // mode is off.
                    if (zoom > 13 && isRippleAnimationMode()) {
                        animateCameraToPoint(point, zoom - 0.025f);
                    }
                }
            });
        }
    }

    private void animateMarker(Marker marker) {
        // One segment per call: from the polled start to the peeked head of the queue. Chaining
        // happens through the animator's end listener or through scheduleMarkerRefresh.
        TrackPoint newPoint = pollNextCrew(marker);
        if (newPoint == null) {
            MapCrewMarker mapCrewMarker = markerInfo.get(marker);
            // No segment is available, so crews on the main screen or the pre-screen get their
            // icon redrawn at the default rotation and the marker stays where it is.
            if (mapCrewMarker != null && mapCrewMarker.getMarkerType() > 0 && (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS || markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS)) {
                float rotation = ResourceUtils.getDefaultRotation();
                updateMarkerIcon(marker, rotation);
            }
            return;
        }
        MapCrewMarker info = markerInfo.get(marker);
        if (info == null) {
            return;
        }
        Queue<TrackPoint> points = info.getCrewQueue();
        if (points.isEmpty()) {
            return;
        }
        TrackPoint endPoint = points.peek();
        // A head without a location stops the chain here, and nothing is rescheduled.
        if (endPoint != null && endPoint.hasLocation()) {
            // smoothRotation returns -1 to mean no value, and the plain bearing between the two
            // points is used instead. For crews the angle is passed to updateMarkerIcon.
            float rotation = newPoint.smoothRotation(endPoint);
            // Example: if smoothRotation gives -1 for a move due east, computeBearing supplies the
            // bearing between the two points.
            if (rotation == -1f) {
                rotation = new GeoUtils().computeBearing(newPoint.getLatLng(), endPoint.getLatLng());
            }
            if (info.getMarkerType() > 0) {
                updateMarkerIcon(marker, rotation);
            }
            // The leftover from an interrupted run takes precedence over the full segment
            // duration, so a resumed segment keeps its original timing.
            long duration = 0;
            if (newPoint.getActualDuration() != 0) {
                duration = newPoint.getActualDuration();
            } else {
                duration = newPoint.getDuration();
            }
            // LatLngEvaluator interpolates between the two coordinates for each animation frame.
            ValueAnimator animation = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), newPoint.getLatLng(), endPoint.getLatLng());

            // A stationary step waits out its duration via the timer instead of running a
            // zero-distance animator, and its end point then starts the next segment.
            if (newPoint.isSameLocation(endPoint)) {
                // Clearing the crew makes the timer's refresh poll the next queue entry instead of
                // reusing this start point.
                info.setCrew(null);
                scheduleMarkerRefresh(marker, duration);
                if (info.getMarkerType() == 1) {
                    Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", newPoint.getLatLng().toString(), duration));
                }
                return;
            } else if (info.getMarkerType() == 1) {
                Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue", newPoint.getLatLng().toString(), endPoint.getLatLng().toString(), duration, points.size()));
            }

            // The view's shared interpolator shapes the motion, and the update listener writes
            // each frame to the marker and the crew.
            animation.setDuration(duration);
            animation.setInterpolator(interpolator);
            animation.addUpdateListener(createPositionUpdateListener(marker, newPoint, info));
            animation.addListener(createMarkerAnimatorListener(marker, newPoint, endPoint, duration, animation, info, points));
            // Held in animators, a list this view shares with its base class, and in
            // markerAnimations, so stopMarkerChain can cancel this run.
            animators.add(animation);
            markerAnimations.put(marker, animation);
            animation.start();
        }
    }

    private void updateMarkerIcon(Marker marker, float rotation) {
        // The drawable id is resolved with the default crew type as fallback. The icon is rotated
        // to the heading, and an assigned crew with a positive type gets the selection bitmap
        // drawn on top.
        MapCrewMarker mapCrewMarker = markerInfo.get(marker);
        if (mapCrewMarker != null) {
            int markerDrawableId = mapCrewMarker.resolveCrewTypeId(MarkerFactory.defaultCrewType());
            Bitmap icon = CrewType.getIcon(markerDrawableId);
            icon = ResourceUtils.rotateBitmap(icon, rotation);
            // A missing selection bitmap leaves the plain rotated icon.
            if (isAssignedCrewMarker(mapCrewMarker) && mapCrewMarker.getMarkerType() > 0) {
                Bitmap overlay = getSelectionBitmap();
                if (overlay != null) {
                    icon = ResourceUtils.overlayBitmap(icon, overlay);
                }
            }
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
        }
    }

    private void setMarkerPosition(Marker marker, LatLng latLng) {
        if (marker != null && latLng != null) {
            marker.setPosition(latLng);
        }
    }

    private MarkerOptions createMarkerOptions(MapCrewMarker crew) {
        // The marker icon is a bitmap rendered from a view, whose look depends on whether the
        // ripple zoom-out applies to this crew.
        LatLng position = crew.getPosition();
        MarkerOptions options = new MarkerOptions();
        options.position(position);
        options.icon(BitmapDescriptorFactory.fromBitmap(ResourceUtils.viewToBitmap(createMarkerView(crew, isRippleZoomedOut(crew)))));
        return options;
    }

    private void scheduleMarkerRefresh(Marker marker, long delay) {
        // The timer waits on the io scheduler, and the refresh runs on the main thread, where
        // marker objects must be accessed. Errors go to the logger.
        io.reactivex.disposables.Disposable disposable =
            io.reactivex.Completable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    () -> refreshMarker(marker),
                    Logger.getInstance()::logException
                );
        // Tracked in both the view's disposables and markerTimers, so either a wholesale disposal
        // or stopMarkerChain can stop it.
        disposables.add(disposable);
        markerTimers.put(marker, disposable);
    }

    private void stopMarkerChain(Marker marker) {
        // cancel() runs onAnimationCancel and then onAnimationEnd synchronously. The end handler
        // therefore records the leftover time and does not chain a new segment.
        ValueAnimator running = markerAnimations.remove(marker);
        if (running != null) {
            running.cancel();
        }
        // A pending refresh is disposed so that it cannot start an animation on the old queue.
        io.reactivex.disposables.Disposable pending = markerTimers.remove(marker);
        if (pending != null) {
            pending.dispose();
        }
    }

    private void refreshMarker(Marker marker) throws Exception {
        // Declared as throwing Exception so it can serve as the Rx completion action.
        animateMarker(marker);
    }

    private void removeStaleMarkers(List<MapCrewMarker> newCrews) {
        // Markers are collected first and removed after the loop, so markerInfo is not modified
        // while its key set is being iterated.
        List<Marker> toRemove = new ArrayList<>();
        for (Marker marker : markerInfo.keySet()) {
            if (marker == null) {
                continue;
            }
            MapCrewMarker currentMarker = markerInfo.get(marker);
            if (currentMarker == null || currentMarker.getMarkerType() == null) {
                continue;
            }
            // A marker absent from the new list is removed. A present crew (non-negative type) is
            // kept and updated later. Present negative types follow the per-type rules below, and
            // unknown negative types are kept.
            if (containsMarker(newCrews, currentMarker)) {
                if (currentMarker.getMarkerType() >= 0) {
                    continue;
                }
                // The incoming entry with the same type, compared with the stored one for position
                // changes; it may be null.
                MapCrewMarker newMarker = findMarkerById(currentMarker.getMarkerType(), newCrews);
                int markerType = currentMarker.getMarkerType();
                switch (markerType) {
                    // A road-event marker is kept while the repository is disabled and the current
                    // time falls within the marker's start and end dates. Otherwise it is removed
                    // and the repository is set to disabled.
                    case -105: {
                        if (!RoadEventRepository.getInstance().isEnabled() && isWithinTimeRange(currentMarker.getStartDate(), currentMarker.getEndDate())) {
                            continue;
                        }
                        RoadEventRepository.getInstance().setEnabled(false);
                        break;
                    }
                    // Kept only on the main screen when its position has not changed.
                    case -103: {
                        if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS && isSamePosition(currentMarker, newMarker)) {
                            continue;
                        }
                        break;
                    }
                    // containsMarker is already true here, so this removes the marker only when
                    // the incoming one moved.
                    case -102: {
                        if (!containsMarker(newCrews, currentMarker) || newMarker != null && !GeoUtils.latLngEquals(newMarker.getPosition(), currentMarker.getPosition())) {
                            break;
                        }
                        continue;
                    }
                    // Kept only on the main screen at the same position; any other display type
                    // removes it.
                    case -101: {
                        if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS) {
                            if (!isSamePosition(currentMarker, newMarker)) {
                                break;
                            }
                            continue;
                        }
                        break;
                    }
                    // Removed when the position changed. On the main screen it stays only if both
                    // tags exist and are equal; for example, tags 3 and 3 keep it, while 3 and
                    // null remove it.
                    case -100: {
                        if (!isSamePosition(currentMarker, newMarker)) {
                            break;
                        }
                        if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS) {
                            Integer oldTag = getMarkerTag(newMarker);
                            Integer newTag = getMarkerTag(currentMarker);
                            boolean toRemoveMarker = oldTag == null || newTag == null || !oldTag.equals(newTag);
                            if (toRemoveMarker) {
                                break;
                            }
                            continue;
                        }
                        // In ORDERED_CREW_AND_ARRIVAL_ADDRESS and PRE_SCREEN_CREWS an unmoved
                        // marker is still removed; other display types keep it.
                        if (markersDisplayingType != MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                                && markersDisplayingType != MarkersDisplayType.PRE_SCREEN_CREWS) {
                            continue;
                        }
                        break;
                    }
                    default:
                        continue;
                }
            }
            // Reached only through a break or when the crew is absent from the new list.
            toRemove.add(marker);
        }
        // Each marker leaves both markerInfo and the map; its animator and timer entries are not
        // touched here.
        for (Marker marker : toRemove) {
            markerInfo.remove(marker);
            marker.remove();
        }
    }

    private void copyMarkerQueue(Marker marker, MapCrewMarker newMarker) {
        MapCrewMarker info = markerInfo.get(marker);
        // The stored crew object takes the incoming queue. If the same object was passed in there
        // is nothing to do.
        if (info != null && info != newMarker) {
            info.setCrewQueue(newMarker.getCrewQueue());
        }
    }

    private float calcZoomDelta(float currentSpan, float prevSpan) {
        // Log base 1.55 of the finger-span ratio. Example: a span going from 200 to 310 px gives
        // +1 zoom, 310 to 200 gives -1, and equal spans give 0. prevSpan must be non-zero; the
        // caller skips its -1 sentinel.
        double tmp = Math.log(currentSpan / prevSpan) / Math.log(1.55f);
        return (float) tmp;
    }

    private CircleOptions createCircleOptions(LatLng position, int fillColor) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(position);
        // The radius is one tenth of the screen width in metres, with no visible stroke, at
        // z-index 3 above the route line.
        circleOptions.radius(getScreenWidthInMeters() / 10f);
        circleOptions.fillColor(fillColor);
        circleOptions.strokeColor(Color.TRANSPARENT);
        circleOptions.zIndex(3);
        return circleOptions;
    }

    private void hideWatermark() {
        // Hides a child view tagged "GoogleWatermark" if one exists; otherwise nothing changes.
        View view = findViewWithTag("GoogleWatermark");
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void disableCameraFollow() {
        // Marks a multi-finger or double-tap gesture in progress and cancels the delayed scroll
        // re-enable, so the map does not pan while this view zooms.
        routeDrawn = false;
        routeShown = true;

        // The handler and runnable are cleared, so a later call finds nothing left to cancel.
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
        // Zoom gestures are switched off together with scrolling.
        if (googleMap != null) {
            if (googleMap.getUiSettings().isScrollGesturesEnabled()) {
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                googleMap.getUiSettings().setZoomGesturesEnabled(false);
            }
        }
    }

    private void scheduleGestureReset() {
        // Each call replaces handler and pendingRunnable; only the latest scheduled re-enable can
        // be cancelled by disableCameraFollow.
        handler = new Handler();
        pendingRunnable = this::enableScrollGestures;
        handler.postDelayed(pendingRunnable, 100);
    }

    private boolean isZoomInRange(float deltaZoom) {
        // Checks the zoom after applying the delta against the configured limits when they are
        // enabled, and against the map's own limits otherwise. Example: zoom 17.5 plus 0.8 with
        // maximum 18 gives 18.3, so the pinch step is dropped rather than clamped.
        if (googleMap != null) {
            if (MapConfig.getInstance().isZoomLimitsEnabled()) {
                float minZoom = MapConfig.getInstance().getMinZoom();
                float maxZoom = MapConfig.getInstance().getMaxZoom();
                float currentZoom = googleMap.getCameraPosition().zoom + deltaZoom;
                return currentZoom >= minZoom && currentZoom <= maxZoom;
            } else {
                float minZoom = googleMap.getMinZoomLevel();
                float maxZoom = googleMap.getMaxZoomLevel();
                float currentZoom = googleMap.getCameraPosition().zoom + deltaZoom;
                return currentZoom >= minZoom && currentZoom <= maxZoom;
            }
        }
        return false;
    }

    private void initPinchZoom() {
        // Each pinch event turns the change in finger distance into a zoom step around the map
        // centre or the touch midpoint.
        pinchDetector = new PinchGestureDetector(new PinchGestureDetector.PinchListener() {
            @Override
            public void onPinch(PinchGestureDetector.PinchState pinchState) {
                // The first event after a reset only records the distance (the -1 sentinel),
                // because a ratio needs two spans.
                if (previousPinchDistance != -1f) {
                    float delta;
                    // Steps closer than 75 ms apart are skipped before the stored distance is
                    // updated, so the next accepted step uses the whole change since the last
                    // applied one.
                    if (pinchState.getTime() - lastPinchTime < 75) {
                        return;
                    }
                    // Example: a previous distance of 200 px and a current one of 310 px give a
                    // delta of +1.
                    delta = calcZoomDelta(pinchState.getDistance(), previousPinchDistance);

                    lastPinchTime = pinchState.getTime();

                    // The centre comes from resolveMapCenter, with the touch midpoint as fallback;
                    // with neither, the zoom is about the screen centre.
                    LatLng centerPoint = resolveMapCenter(true);

                    if (centerPoint == null) {
                        centerPoint = getMapCurrentPoint();
                    }

                    CameraUpdate update = null;

                    if (centerPoint != null && googleMap != null) {
                        Point screenPoint = googleMap.getProjection().toScreenLocation(centerPoint);
                        // Deltas within ±0.01 are ignored. The distance is still updated below, so
                        // these tiny changes do not build up.
                        if (isZoomInRange(delta) && (delta > 0.01f || delta < -0.01f)) {
                            update = CameraUpdateFactory.zoomBy(delta, screenPoint);
                        }
                    } else if (googleMap != null) {
                        if (isZoomInRange(delta) && (delta > 0.01f || delta < -0.01f)) {
                            update = CameraUpdateFactory.zoomBy(delta);
                        }
                    }

                    if (update != null) {
                        googleMap.moveCamera(update);
                    }

                    // Any pinch step after the first turns off automatic updates, even when no
                    // zoom was applied.
                    autoUpdateEnabled = false;
                }

                // Stored after every non-throttled event, so the next step compares against this
                // distance.
                previousPinchDistance = pinchState.getDistance();
            }

            @Override
            public void onPinchEnded() {
                // Resetting the sentinel makes the next pinch start afresh.
                previousPinchDistance = -1f;
                notifyPreScreenReady();
            }
        });
    }

    private void initDoubleTapGesture() {
        // The double tap acts only while no camera move is running (fitCameraEnabled). It zooms
        // toward the resolved map centre or, failing that, the tapped point.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                int maxZoom = MapConfig.getInstance().getMaxZoom();
                // fitCameraEnabled is cleared here and set again by zoomToPoint when the zoom
                // ends, which blocks overlapping double taps and moveCameraToPoint meanwhile.
                if (googleMap != null && fitCameraEnabled) {
                    LatLng centerPoint = resolveMapCenter(false);
                    boolean isClick = false;
                    if (centerPoint == null) {
                        centerPoint = getClickPoint();
                        isClick = true;
                    }
                    if (centerPoint != null) {
                        fitCameraEnabled = false;
                        disableCameraFollow();
                        // A tapped point keeps the usual bottomPadding. A resolved centre uses the
                        // visible map height as bottom padding, which moves the zoom focus toward
                        // the top of the screen.
                        googleMap.setPadding(0, 0, 0, isClick ? bottomPadding : getVisibleMapHeight());
                        startCameraFollow(centerPoint, maxZoom);
                        autoUpdateEnabled = false;
                    }
                }
                return true;
            }
        });
    }

    private void startCameraFollow(LatLng centerPoint, int maxZoom) {
        // Any earlier ticker is stopped first, so two zoom loops never run at once.
        if (zoomTimerDisposable != null && !zoomTimerDisposable.isDisposed()) {
            zoomTimerDisposable.dispose();
        }
        if (googleMap != null) {
            // The starting zoom fixes the end target at 1.125 times this value, and scrolling
            // stays off until the zoom ends.
            savedZoom = googleMap.getCameraPosition().zoom;
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
        }
        // Ticks every 5 ms from time 0 and is handled on the main thread. onBackpressureDrop
        // discards ticks while the main thread is busy, so missed ticks are not replayed.
        zoomTimerDisposable = Flowable.interval(0, 5, TimeUnit.MILLISECONDS)
            .onBackpressureDrop()
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                endTime -> zoomToPoint(centerPoint, maxZoom, endTime)
            );
    }

    private int getVisibleMapHeight() {
        // Screen height minus the navigation bar (only above API 23) minus twice the pin margin.
        // Example: 2340 - 126 - 2*200 = 1814 px.
        int screenHeight = ScreenUtils.getScreenHeight();
        int pinViewTopMarginPx = getPinViewTopMarginPx();
        // Build.VERSION_CODES.M is API 23, so the navigation bar is subtracted only from API 24
        // on.
        return screenHeight - (Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? ScreenUtils.getNavigationBarHeight() : 0) - (pinViewTopMarginPx * 2);
    }

    private LatLng getClickPoint() {
        // Uses the last event stored by dispatchTouchEvent; returns null without one or without a
        // map.
        if (touchEvent != null) {
            Point currentPoint = new Point();
            currentPoint.x = (int) touchEvent.getX();
            currentPoint.y = (int) touchEvent.getY();
            if (googleMap != null) {
                return googleMap.getProjection().fromScreenLocation(currentPoint);
            }
        }
        return null;
    }

    private void zoomToPoint(LatLng centerPoint, int maxZoom, Long endValue) throws Exception {
        // Each tick raises the zoom by 0.02 around centerPoint. Example: a saved zoom of 12
        // targets 13.5, which takes about 75 ticks, or roughly 375 ms at 5 ms each.
        CameraUpdate cameraUpdate = null;
        // The zoom stops when it reaches 1.125 times the saved zoom or comes within 0.02 of
        // maxZoom, whichever happens first.
        if (centerPoint != null && googleMap != null
            && googleMap.getCameraPosition().zoom < savedZoom * 1.125f
            && googleMap.getCameraPosition().zoom + 0.020f < maxZoom) {
            // The min keeps the new zoom at or below maxZoom even though the check above already
            // leaves 0.02 of headroom.
            float newZoom = (float) Math.min(googleMap.getCameraPosition().zoom + 0.02f, maxZoom);
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(centerPoint, newZoom);
        }
        if (cameraUpdate != null) {
            googleMap.moveCamera(cameraUpdate);
        } else if (googleMap != null) {
            // On stopping, the ticker is disposed, the normal bottom padding is restored,
            // scrolling comes back after 100 ms, and double taps and camera fits are allowed
            // again.
            zoomTimerDisposable.dispose();
            googleMap.setPadding(0, 0, 0, bottomPadding);
            scheduleGestureReset();
            fitCameraEnabled = true;
        }
    }
}
