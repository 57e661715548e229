package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.BoundingBoxHelper;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.LinearRing;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.geometry.PolylineBuilder;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolygonMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.SublayerFeatureType;
import com.yandex.mapkit.map.ZoomFocusPointMode;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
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
import ru.zenrenix.taxophone.view.view.CustomMapMarkerView;
import ru.zenrenix.taxophone.view.view.markers.factory.MarkerFactory;
import ru.zenrenix.taxophone.view.view.order.model.MapCrewMarker;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.order.model.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.order.model.RouteMapMarker;

/**
 * MapViewBase implementation backed by a Yandex MapView. Most fields and flags it touches
 * (paddings, display types, subjects, animators, routeQueue) are inherited, so changes here must
 * stay in step with the base class.
 */
public class YandexMapView extends MapViewBase {

    /**
     * Yandex Animation durations are in seconds, so 0.0005 makes the move effectively instant
     * while still running through an animated move that fires a completion callback;
     * getCurrentAnimation picks this one for the crew-list display types.
     */
    private static final Animation shortAnimation = new Animation(Animation.Type.SMOOTH, 0.0005f);
    /**
     * Slightly longer smooth move that getCurrentAnimation uses for every display type not listed
     * there, for example route and order screens.
     */
    private static final Animation longAnimation = new Animation(Animation.Type.SMOOTH, 0.0075f);

    /**
     * Null until initMapRx finds the inflated view and again after releaseResources; most methods
     * check for null, but several assume it is set.
     */
    private MapView mapView;
    /**
     * The four collections are created in initSublayers. Their drawing order comes from the order
     * of the sublayer appends there, not from the order of these fields.
     */
    private MapObjectCollection routeLayer;
    private MapObjectCollection circleLayer;
    private MapObjectCollection markersLayer;
    private MapObjectCollection glassLayer;

    /**
     * Working zoom for the stepped fit in drawRouteLine and animateZoomStep. moveToCurrentPoint
     * seeds it from MapConfig, and animateZoomStep moves it in 0.025 steps and finally resyncs it
     * to the real camera zoom.
     */
    private float currentZoom;
    /**
     * Last camera target set by zoomCameraTo or moveCameraWithZoom; refreshOverlays snaps the
     * camera back to it when a zoom sequence is interrupted.
     */
    private Point cameraTarget;

    /**
     * Kept in a field so releaseResources can pass the same instance to removeCameraListener.
     */
    private CameraListener cameraListener;
    /**
     * Maps each tap listener to the marker model it reports. Holding listeners here keeps them
     * referenced while their placemark is shown. Entries are removed with stale markers and
     * cleared in clearMapState. The map itself is created in initCameraListener, so it is null
     * until then.
     */
    private HashMap<MapObjectTapListener, MapCrewMarker> tapListeners;

    /**
     * Placemark to marker model for every clusterable marker on the map; its initial capacity is
     * the crew cache limit. removeStaleMarkers, findPlacemark and the animation code all read it.
     */
    private HashMap<PlacemarkMapObject, MapCrewMarker> placemarkItems = new HashMap<>(CrewCache.getInstance().getCrewsLimit());

    /**
     * Live ripple circles. A copy-on-write list lets onUpdateOverlays and the fade listener remove
     * circles while another loop is iterating, because each iteration runs over a snapshot and
     * cannot throw ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<CircleMapObject> circles = new CopyOnWriteArrayList<>();

    public YandexMapView(Context context) {
        super(context);
    }

    public YandexMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YandexMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Finds a listener by comparing marker types only, not identity. If several stored markers
     * share a type, HashMap order decides which one comes back. Returns null for a null marker or
     * when nothing matches.
     */
    private MapObjectTapListener findTapListener(MapCrewMarker marker) {
        if (marker != null) {
            for (MapObjectTapListener listener : tapListeners.keySet()) {
                if (listener == null) {
                    continue;
                }
                MapCrewMarker crewMarker = tapListeners.get(listener);
                if (crewMarker == null || crewMarker.getMarkerType() == null) {
                    continue;
                }
                if (crewMarker.getMarkerType().equals(marker.getMarkerType())) {
                    return listener;
                }
            }
        }
        return null;
    }

    /**
     * Non-clusterable markers, such as routes, never match. The loop has no break, so when several
     * entries qualify the last one in HashMap iteration order wins.
     */
    private PlacemarkMapObject findPlacemark(MapCrewMarker pendingMarker) {
        if (pendingMarker == null || !pendingMarker.isClusterable()) {
            return null;
        }

        PlacemarkMapObject result = null;

        for (PlacemarkMapObject placemark : placemarkItems.keySet()) {
            MapCrewMarker currentMarker = placemarkItems.get(placemark);
            if (currentMarker == null) {
                continue;
            }
            Integer markerType = currentMarker.getMarkerType();
            // Non-negative types are crews and match on equal type. Negative types match on type
            // when the incoming marker is a system marker, and on equal position otherwise; the
            // -102 branch and the final branch apply the same position test.
            if (markerType >= 0) {
                if (pendingMarker.getMarkerType() != null && pendingMarker.getMarkerType().equals(markerType)) {
                    result = placemark;
                }
            } else if (markerType < 0) {
                if (isSystemMarker(pendingMarker)) {
                    if (pendingMarker.getMarkerType() != null && pendingMarker.getMarkerType().equals(markerType)) {
                        result = placemark;
                    }
                } else if (markerType == -102) {
                    if (GeoUtils.latLngEquals(pendingMarker.getPosition(), currentMarker.getPosition())) {
                        result = placemark;
                    }
                } else if (GeoUtils.latLngEquals(pendingMarker.getPosition(), currentMarker.getPosition())) {
                    result = placemark;
                }
            }
        }

        return result;
    }

    /**
     * Projects the four extreme points to screen pixels and hands their vertical and horizontal
     * spans, together with two target rectangles, to pointRelativeToRect. Callers read the result
     * as a direction: -1 or 1 drives a further zoom step, and 0 stops the fit. It also returns 0
     * when the map or any pole is missing or a projection fails.
     */
    private int computeZoomForBounds(LatLng northPole, LatLng southPole, LatLng eastPole, LatLng westPole) {
        if (mapView != null && northPole != null && southPole != null && eastPole != null && westPole != null) {
            Point north = new Point(northPole.latitude, northPole.longitude);
            Point south = new Point(southPole.latitude, southPole.longitude);
            Point east = new Point(eastPole.latitude, eastPole.longitude);
            Point west = new Point(westPole.latitude, westPole.longitude);

            ScreenPoint northPoint = mapView.getMapWindow().worldToScreen(north);
            ScreenPoint southPoint = mapView.getMapWindow().worldToScreen(south);
            ScreenPoint westPoint = mapView.getMapWindow().worldToScreen(west);
            ScreenPoint eastPoint = mapView.getMapWindow().worldToScreen(east);

            if (northPoint == null || southPoint == null || westPoint == null || eastPoint == null) {
                return 0;
            }

            // This writes the inherited field, so after one fit in DRIVER_LOCATION mode
            // bottomPadding stays 0 for every later padding calculation, including moveCameraTo.
            if (markersDisplayingType == MarkersDisplayType.DRIVER_LOCATION) {
                bottomPadding = 0;
            }
            // Inner rectangle: height loses bottom padding plus two long paddings, width loses two
            // standard paddings. Example: a 1000x600 view with bottomPadding 200, longMapPadding
            // 50 and standardMapPadding 20 gives 700x560.
            int latitutePadding = bottomPadding + longMapPadding * 2;
            int longitudePadding = standardMapPadding * 2;

            int heightPx = getHeight() - latitutePadding;
            int widthPx = getWidth() - longitudePadding;

            int minimumHeightPx = Math.max(heightPx, 0);
            int minimumWidthPx = Math.max(widthPx, 0);

            // Outer, looser rectangle from the same sizes: 1000-(200+50+20)=730 high and
            // 600-20=580 wide in the example above. Both rectangles are clamped at 0 so small
            // views never produce negative sizes.
            heightPx = getHeight() - (bottomPadding + longMapPadding + standardMapPadding);
            widthPx = getWidth() - standardMapPadding;

            heightPx = Math.max(heightPx, 0);
            widthPx = Math.max(widthPx, 0);

            // A span is clamped to 0 if the projected points come out in reverse order.
            double maxPolesVerticalDistance = Math.max(southPoint.getY() - northPoint.getY(), 0);
            double maxPolesHorizontalDistance = Math.max(eastPoint.getX() - westPoint.getX(), 0);

            int minusZoom = pointRelativeToRect(heightPx, minimumHeightPx,
                                                widthPx, minimumWidthPx,
                                                maxPolesVerticalDistance,
                                                maxPolesHorizontalDistance
            );

            return minusZoom;
        }
        return 0;
    }

    /**
     * Only double-tap is customized; every other gesture keeps the SimpleOnGestureListener
     * defaults. dispatchTouchEvent feeds every touch event to this detector.
     */
    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            // Clears the flag whether or not the move finished, so an interrupted double-tap zoom
            // does not leave selectionInProgress stuck on true.
            private void onZoomAnimationEnd(boolean ignore) {
                selectionInProgress = false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // onDoubleTapEvent also fires for the move and up events of the second tap. Acting
                // only on its down event zooms once per double tap, while returning true still
                // consumes the other events.
                if (e.getActionMasked() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                // Zoom is raised by one level, doubling the map scale, around the resolved map
                // centre, or around the touch point if there is none. Auto-update is then turned off.
                LatLng rulerPosition = (resolveMapCenter(true) != null) ?
                                       resolveMapCenter(true) : getClickPoint();

                if (rulerPosition != null) {
                    Point clickPoint = new Point(rulerPosition.latitude, rulerPosition.longitude);
                    // The focus point is set in AFFECTS_ALL_GESTURES mode, so later pinch zooms
                    // also stay centred on this point, not only the double-tap animation.
                    ScreenPoint position = mapView.getMapWindow().worldToScreen(clickPoint);
                    mapView.setZoomFocusPoint(position);
                    mapView.setZoomFocusPointMode(ZoomFocusPointMode.AFFECTS_ALL_GESTURES);
                    CameraPosition cameraPosition = new CameraPosition(clickPoint,
                                                                       mapView.getMap().getCameraPosition().getZoom() + 1,
                                                                       mapView.getMap().getCameraPosition().getAzimuth(),
                                                                       mapView.getMap().getCameraPosition().getTilt()
                    );
                    // Set before move so other code sees a camera sequence in progress until
                    // onZoomAnimationEnd clears it when the 0.75 s move ends.
                    selectionInProgress = true;
                    mapView.getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f),
                                          finished -> onZoomAnimationEnd(finished)
                    );
                    autoUpdateEnabled = false;
                }
                return true;
            }
        });
    }

    /**
     * Must run once mapView exists; initCameraListener calls it. The names passed to
     * addMapObjectLayer repeat the sublayer names appended above, so renaming a layer means
     * changing both calls together. The layers are only in place after this method has run, and
     * they have to exist before addMaskPolygon or any marker code uses them.
     */
    private void initSublayers() {
        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("glassLayer",
                                                                            SublayerFeatureType.GROUND); // слои упорядочиваются в том порядке, в котором они добавлялис
        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("circleLayer", SublayerFeatureType.GROUND);
        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("routeLayer", SublayerFeatureType.GROUND);
        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("markersLayer", SublayerFeatureType.PLACEMARKS);

        routeLayer = mapView.getMapWindow().getMap().addMapObjectLayer("routeLayer");
        circleLayer = mapView.getMapWindow().getMap().addMapObjectLayer("circleLayer");
        markersLayer = mapView.getMapWindow().getMap().addMapObjectLayer("markersLayer");
        glassLayer = mapView.getMapWindow().getMap().addMapObjectLayer("glassLayer");
    }

    /**
     * The chained assignment stores the same direction in new_zoom, rangeStart and rangeEnd. A
     * nonzero value starts the stepped fit from currentZoom through moveCameraWithZoom, whose
     * completion callback is animateZoomStep; 0 leaves the camera where the first move put it.
     */
    private void updateCameraToBounds(LatLng northPole, LatLng southPole, LatLng eastPole, LatLng westPole,
                                      MapGeoPosition position, boolean finished
    ) {
        int new_zoom = rangeEnd = rangeStart = computeZoomForBounds(northPole, southPole, eastPole, westPole);
        if (new_zoom != 0) {
            selectionInProgress = true;
            moveCameraWithZoom(position, northPole, southPole, eastPole, westPole, currentZoom);
        }
    }

    /**
     * Restores fitCameraEnabled after the animated move started in moveCameraToPoint, even when
     * that move was interrupted, so later moveCameraToPoint calls are not blocked.
     */
    private void onCameraMoveFinished(boolean ignore) {
        fitCameraEnabled = true;
    }

    /**
     * One step of the route fit, run when each camera move completes. An interrupted move returns
     * without clearing selectionInProgress. Direction -1 zooms in and 1 zooms out by 0.025 per
     * step, within the map's zoom limits. Example: at 15.0 with rangeStart -1 the next move goes
     * to 15.025, and its completion calls this again with the new direction. The loop ends when
     * isRangeValid fails, a zoom limit is reached or lastPoint is null.
     */
    private void animateZoomStep(float currentAnimationZoom,
                                 float maxPosibleZoom, float minPosibleZoom,
                                 LatLng northPole, LatLng southPole,
                                 LatLng eastPole, LatLng westPole, boolean finished) {
        if (!finished) {
            return;
        }

        if (isRangeValid()) {
            float zoom;
            if (rangeStart == -1 && currentZoom < maxPosibleZoom) {
                zoom = currentAnimationZoom + 0.025f;
            } else if (rangeStart == 1 && currentZoom > minPosibleZoom) {
                zoom = currentAnimationZoom - 0.025f;
            } else {
                selectionInProgress = false;
                return;
            }

            if (rangeStart == -1 && currentZoom != maxPosibleZoom ||
                rangeStart == 1 && currentZoom != minPosibleZoom) {
                currentZoom = zoom;

                if (lastPoint != null) {
                    MapGeoPosition point = new MapGeoPosition(lastPoint.latitude, lastPoint.longitude);

                    // In this class moveCameraTo does not move the camera. It only shifts point's
                    // latitude south so the target clears the bottom padding, before the point is
                    // used as the next target.
                    moveCameraTo(point);

                    // The direction is recomputed at the zoom the camera has now, before the next
                    // move starts, so the next callback sees up-to-date direction.
                    rangeStart = computeZoomForBounds(northPole, southPole, eastPole, westPole);

                    moveCameraWithZoom(point, northPole, southPole, eastPole, westPole, zoom);

                    // In ripple mode, markers are rebuilt once the whole zoom level drops from
                    // above 14 to 14 or below, because needsCustomMarkerIcon switches icons at
                    // that threshold.
                    if (markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION && mapView != null) {
                        int newLength = (int) mapView.getMap().getCameraPosition().getZoom();

                        if (newLength <= 14 && zoomLevel > 14) {
                            showMarkersForState();
                        }

                        zoomLevel = newLength;
                    }
                    return;
                }
                selectionInProgress = false;
                return;
            }
        }
        // Every exit path that ends the fit resyncs currentZoom to the real camera zoom, so the
        // next drawRouteLine starts from what is actually shown.
        selectionInProgress = false;
        currentZoom = mapView.getMap().getCameraPosition().getZoom();
    }

    /**
     * Reacts only to finished camera moves. autoUpdateEnabled is cleared before the geocoding
     * check, so even moves that publish nothing stop auto-updates. Positions outside the service
     * area are dropped silently.
     */
    private void onCameraPositionChanged(Map yandexMap, CameraPosition cameraPosition,
                                         CameraUpdateReason cameraUpdateSource, boolean finished
    ) {
        if (!finished) {
            return;
        }

        MapGeoPosition position;

        autoUpdateEnabled = false;

        if (!isGeocodingAllowed()) {
            return;
        }

        position = new MapGeoPosition();

        position.setLatitude(cameraPosition.getTarget().getLatitude());
        position.setLongitude(cameraPosition.getTarget().getLongitude());

        // In both branches the service-area test uses the raw camera target; only the published
        // value differs, being either pin-corrected or raw.
        if (shouldUseCoordinatesCorrection) {
            MapGeoPosition correctedPosition = adjustToPinPosition(position, cameraPosition.getZoom(), true);
            LatLng correctedPoint = new LatLng(position.getLatitude(), position.getLongitude());
            if (CrewMapState.getInstance().isInServiceArea(correctedPoint)) {
                // The publish time doubles as the position id and is also kept in
                // lastPositionTime, so a subscriber can match a result to the latest emitted
                // position.
                correctedPosition.setId(lastPositionTime = System.currentTimeMillis());
                positionSubject.onNext(correctedPosition);
            }
        } else {
            LatLng noncorrectedPoint = new LatLng(position.getLatitude(), position.getLongitude());
            if (CrewMapState.getInstance().isInServiceArea(noncorrectedPoint)) {
                position.setId(lastPositionTime = System.currentTimeMillis());
                positionSubject.onNext(position);
            }
        }
    }

    /**
     * Returns true so MapKit treats the tap as handled and does not pass it on to other objects or
     * the map.
     */
    private boolean onMarkerTap(MapCrewMarker marker, MapObject mapMarker, Point point) {
        markerSubject.onNext(marker);
        return true;
    }

    /**
     * Runs on every animation frame. It writes the interpolated LatLng into the starting
     * TrackPoint and makes that point the marker's current crew, so if the animator is cancelled
     * the crew already holds the position last drawn, which animateMarkerToNext resumes from.
     */
    private void onMarkerAnimationUpdate(final TrackPoint crew, MapCrewMarker placemarker,
                                         PlacemarkMapObject nextAnimationMarker, ValueAnimator animation
    ) {
        if (!(animation.getAnimatedValue() instanceof LatLng)) {
            return;
        }

        LatLng position = (LatLng) animation.getAnimatedValue();
        if (position == null) {
            return;
        }

        if (crew != null) {
            crew.setLatLng(position);
        }
        if (placemarker != null) {
            placemarker.setCrew(crew);
        }

        updateCrewPosition(position.latitude, position.longitude);
        moveMarker(nextAnimationMarker, new Point(position.latitude, position.longitude));
    }

    /**
     * Declared with throws Exception so it fits the RxJava Action used by scheduleMarkerAnimation;
     * any exception ends up in Logger.logException.
     */
    private void processMarkerQueue(PlacemarkMapObject markerObject) throws Exception {
        animateMarkerToNext(markerObject);
    }

    /**
     * Runs 100 ms after a one-finger press unless a second finger arrives first, leaving panning
     * on and pinch zoom off for a single-finger drag.
     */
    private void enableScrollOnly() {
        routeDrawn = true;
        mapView.getMap().setScrollGesturesEnabled(true);
        mapView.getMap().setZoomGesturesEnabled(false);
    }

    /**
     * Keeps zooming out in 0.025 steps, each a 2 s linear move, while the zoom is above 13 and
     * ripple mode is active. From 16 this takes about (16-13)/0.025 = 120 steps. A step that does
     * not finish stops the chain without clearing selectionInProgress.
     */
    private void onZoomStepDone(float currentAnimationZoom, MapGeoPosition position,
                                boolean finished
    ) {
        if (finished) {
            if (currentAnimationZoom > 13.0f && isRippleAnimationMode()) {
                zoomCameraTo(position, currentAnimationZoom - 0.025f);
            } else {
                selectionInProgress = false;
            }
        }
    }

    /**
     * The timer waits on the io scheduler and then runs the step on the main thread, where MapKit
     * objects and animators have to be used. The Disposable goes into routeQueue so the pending
     * start can be tracked with the other scheduled steps.
     */
    private void scheduleMarkerAnimation(PlacemarkMapObject marker, long duration) {
        io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.timer(duration, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> processMarkerQueue(marker), Logger.getInstance()::logException);
        routeQueue.add(disposable);
    }

    /**
     * Placemarks removed from their layer report invalid and are skipped, so callbacks that finish
     * late cannot move a deleted marker.
     */
    private void moveMarker(PlacemarkMapObject marker, Point point) {
        if (marker == null || !marker.isValid()) {
            return;
        }
        if (point != null) {
            marker.setGeometry(point);
        }
    }

    /**
     * A new Handler is created on each press, bound to the thread dispatching touches. Only the
     * latest runnable is kept, and that is the one onGestureStart can cancel.
     */
    private void scheduleGestureRestore() {
        handler = new Handler();
        pendingRunnable = () -> enableScrollOnly();
        handler.postDelayed(pendingRunnable, 100);
    }

    /**
     * A second finger cancels the pending scroll-only switch and turns scrolling off with zoom on,
     * so a pinch zooms around the focus point without panning. routeShown then stops later presses
     * from scheduling the restore again.
     */
    private void onGestureStart() {
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
        routeShown = true;
        mapView.getMap().setScrollGesturesEnabled(false);
        mapView.getMap().setZoomGesturesEnabled(true);
    }

    /**
     * Called on finger moves once a gesture phase has started. It pins the zoom focus to the
     * resolved map centre, or to the middle of the current touch if there is none, and ends
     * auto-update.
     */
    private void updateZoomFocus() {
        LatLng currentCenter = (resolveMapCenter(true) != null) ?
                               resolveMapCenter(true) : getMapCurrentPoint();

        if (currentCenter != null && mapView != null) {
            Point point = new Point(currentCenter.latitude, currentCenter.longitude);
            ScreenPoint position = mapView.getMapWindow().worldToScreen(point);
            mapView.setZoomFocusPoint(position);
            mapView.setZoomFocusPointMode(ZoomFocusPointMode.AFFECTS_ALL_GESTURES);
            autoUpdateEnabled = false;
        }
    }

    /**
     * Animates one hop of a crew marker. The start comes from pollNextCrew: either a paused crew
     * point or the polled head of the queue. The end is only peeked, so it stays in the queue and
     * becomes the start of the next hop. Example: queue [A,B,C] animates A to B, then B to C, and
     * stops when one point is left.
     */
    private void animateMarkerToNext(PlacemarkMapObject marker) {
        TrackPoint previousCrew = pollNextCrew(marker);
        if (previousCrew == null) {
            return;
        }
        MapCrewMarker mapCrew = placemarkItems.get(marker);
        if (mapCrew == null) {
            return;
        }
        final Queue<TrackPoint> routeQueue = mapCrew.getCrewQueue();
        if (routeQueue.isEmpty()) {
            return;
        }
        TrackPoint nextCrew = routeQueue.peek();
        if (nextCrew == null || !nextCrew.hasLocation()) {
            return;
        }

        // smoothRotation returns -1 when no smoothed angle is available; the bearing between the
        // two points is then used instead.
        float oldRotation = previousCrew.smoothRotation(nextCrew);
        float newRotation = oldRotation == -1 ? new GeoUtils()
                .computeBearing(previousCrew.getLatLng(), nextCrew.getLatLng()) : oldRotation;

        Bitmap rotatedBitmap = ResourceUtils
                .rotateBitmap(CrewType.getIcon(mapCrew.resolveCrewTypeId(MarkerFactory.defaultCrewType())),
                                        newRotation
                );

        if (isAssignedCrewMarker(mapCrew)) {
            final Bitmap selectionBitmap = getSelectionBitmap();
            if (selectionBitmap != null) {
                rotatedBitmap = ResourceUtils.mergeBitmaps(rotatedBitmap, selectionBitmap);
            }
        }

        // A fresh random id is given to every rotated bitmap so each new icon gets its own image
        // id and the placemark shows the new rotation.
        ImageProvider iconProvider = ImageProvider.fromBitmap(rotatedBitmap, false, UUID.randomUUID().toString());
        marker.setIcon(iconProvider);

        // A nonzero actualDuration is the time left after a cancelled hop. Example: a 3000 ms hop
        // cancelled 1200 ms in resumes over 1800 ms.
        long animationDuration = previousCrew.getActualDuration() != 0 ?
                                 previousCrew.getActualDuration() : previousCrew.getDuration();

        final ValueAnimator transitionAnimation = ValueAnimator
                .ofObject(new GeoUtils.LatLngEvaluator(), previousCrew.getLatLng(), nextCrew.getLatLng());

        // If the crew has not moved, the next step is scheduled after the same duration instead of
        // running an animator, and it starts from the end point.
        if (previousCrew.isSameLocation(nextCrew)) {
            // Clearing the crew makes the next pollNextCrew poll the queue again instead of
            // reusing this stationary point.
            mapCrew.setCrew(null);
            scheduleMarkerAnimation(marker, animationDuration);
            if (mapCrew.getMarkerType() == 1) {
                Logger.getInstance().debugWithTag(
                        GoogleMapView.class, "MARKERS_ANIM",
                        String.format(Locale.US, "static1 %1$s in %2$d ms", previousCrew.getLatLng().toString(), animationDuration)
                );
            }
            return;
        } else {
            if (mapCrew.getMarkerType() == 1) {
                Logger.getInstance().debugWithTag(
                        GoogleMapView.class, "MARKERS_ANIM",
                        String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue",
                                      previousCrew.getLatLng().toString(), nextCrew.getLatLng().toString(), animationDuration, routeQueue.size())
                );
            }
        }
        // The inherited interpolator shapes every hop. The animator is kept in animators until its
        // end callback removes it.
        transitionAnimation.setDuration(animationDuration);
        transitionAnimation.setInterpolator(interpolator);

        transitionAnimation.addUpdateListener(createMarkerUpdateListener(marker, previousCrew, mapCrew));
        transitionAnimation.addListener(
                createMarkerAnimatorListener(marker, previousCrew, nextCrew, animationDuration,
                                                         transitionAnimation, mapCrew, routeQueue
                                             )
        );
        animators.add(transitionAnimation);
        transitionAnimation.start();
    }

    /**
     * Converts the last dispatched touch into map coordinates; null when no touch has been seen,
     * the map is gone or the point does not project to the world.
     */
    private LatLng getClickPoint() {
        LatLng clickPoint = null;
        if (touchEvent != null) {
            android.graphics.Point screenPoint = new android.graphics.Point();
            screenPoint.x = (int) touchEvent.getX();
            screenPoint.y = (int) touchEvent.getY();
            if (mapView != null) {
                ScreenPoint position = new ScreenPoint(screenPoint.x, screenPoint.y);
                Point globalPoint = mapView.getMapWindow().screenToWorld(position);
                if (globalPoint != null) {
                    clickPoint = new LatLng(globalPoint.getLatitude(), globalPoint.getLongitude());
                }
            }
        }
        return clickPoint;
    }

    /**
     * Crew-list screens and ripple mode use the near-instant move, every other known display type
     * uses the longer one, and no display type at all falls back to the short one.
     */
    private Animation getCurrentAnimation() {
        if (markersDisplayingType != null) {
            switch (markersDisplayingType) {
                case PRE_SCREEN_CREWS:
                case MAIN_SCREEN_CREWS:
                case ORDERS_HISTORY:
                case RIPPLE_ANIMATION:
                    return shortAnimation;
                default:
                    return longAnimation;
            }
        }
        return shortAnimation;
    }

    /**
     * Ground distance in meters between the points under the top-left and top-right screen
     * corners, using the device screen width rather than this view's width. refreshMarkers uses it
     * as the final ripple radius; it returns 0 when either corner does not project.
     */
    private float getScreenWidthInMeters() {
        if (mapView != null) {
            ScreenPoint leftScreenPoint = new ScreenPoint(0, 0);
            ScreenPoint rightScreenPoint = new ScreenPoint(ScreenUtils.getScreenWidth(), 0);

            Point leftGlobalPoint = mapView.getMapWindow().screenToWorld(leftScreenPoint);
            Point rightGlobalPoint = mapView.getMapWindow().screenToWorld(rightScreenPoint);

            float[] resultDistance = new float[1];
            if (leftGlobalPoint != null && rightGlobalPoint != null) {
                Location.distanceBetween(leftGlobalPoint.getLatitude(), leftGlobalPoint.getLongitude(),
                                         rightGlobalPoint.getLatitude(), rightGlobalPoint.getLongitude(),
                                         resultDistance
                );

                return resultDistance[0];
            }
        }

        return 0;
    }

    /**
     * The move resets azimuth and tilt to 0 and runs 2 s linear; its completion hands the same
     * zoom to onZoomStepDone, which decides whether to step again.
     */
    private void zoomCameraTo(MapGeoPosition screenCenterPosition, float zoom) {
        cameraTarget = new Point(screenCenterPosition.getLatitude(), screenCenterPosition.getLongitude());
        CameraPosition cameraPosition = new CameraPosition(cameraTarget, zoom, 0.0f, 0.0f);
        if (mapView != null) {
            mapView.getMap().move(cameraPosition, new Animation(Animation.Type.LINEAR, 2.0f),
                                  finished -> onZoomStepDone(zoom, screenCenterPosition, finished)
            );
        }
    }

    /**
     * Queues are compared by reference. When the incoming model carries a different queue object,
     * the stored model takes over its position and queue, so the placemark keeps its model
     * instance, selection state and tap-listener entry.
     */
    private void updatePlacemarkData(PlacemarkMapObject marker, MapCrewMarker crewMarker) {
        MapCrewMarker result = placemarkItems.get(marker);
        if (result == null) {
            return;
        }
        if (result.getCrewQueue() != crewMarker.getCrewQueue()) {
            result.setPosition(crewMarker.getPosition());
            result.setCrewQueue(crewMarker.getCrewQueue());
        }
    }

    /**
     * Удаляет старые метки, которые уже не отображаются
     */
    private void removeStaleMarkers(List<MapCrewMarker> crews) {
        // Placemarks are collected here and removed after the loop, because removing from
        // placemarkItems while iterating its keySet would throw ConcurrentModificationException.
        List<PlacemarkMapObject> toRemove = new ArrayList<>();
        MapCrewMarker crewMarker;
        MapCrewMarker checkMarker;
        for (PlacemarkMapObject placemark : placemarkItems.keySet()) {
            if (placemark == null) {
                continue;
            }

            crewMarker = placemarkItems.get(placemark);

            if (crewMarker == null || crewMarker.getMarkerType() == null) {
                continue;
            }

            // Crew markers (type 0 or above) stay only while containsMarker still finds them in
            // the new list; their tap listener goes with them.
            if (crewMarker.getMarkerType() >= 0) {
                if (!containsMarker(crews, crewMarker)) {
                    toRemove.add(placemark);
                    MapObjectTapListener tapListener = findTapListener(crewMarker);
                    if (tapListener != null) {
                        tapListeners.remove(tapListener);
                    }
                }
                continue;
            }

            // For system types the counterpart is the new marker with the same type, and it may be
            // null. Each case below compares against it.
            checkMarker = findMarkerById(crewMarker.getMarkerType(), crews);

            switch (crewMarker.getMarkerType()) {
                // -103 survives only on the main crews screen and only while its position is
                // unchanged; in every other mode it is removed.
                case -103:
                    if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS) {
                        if (!isSamePosition(crewMarker, checkMarker)) {
                            toRemove.add(placemark);
                            MapObjectTapListener tapListener = findTapListener(crewMarker);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        }
                    } else {
                        toRemove.add(placemark);
                        MapObjectTapListener tapListener = findTapListener(crewMarker);
                        if (tapListener != null) {
                            tapListeners.remove(tapListener);
                        }
                    }
                    break;
                // -102 is removed when absent from the new list, or when its counterpart exists
                // but has moved.
                case -102:
                    if (containsMarker(crews, crewMarker)) {
                        if (checkMarker != null
                                && !GeoUtils.latLngEquals(checkMarker.getPosition(), crewMarker.getPosition())) {
                            toRemove.add(placemark);
                            MapObjectTapListener tapListener = findTapListener(crewMarker);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        }
                    } else {
                        toRemove.add(placemark);
                        MapObjectTapListener tapListener = findTapListener(crewMarker);
                        if (tapListener != null) {
                            tapListeners.remove(tapListener);
                        }
                    }
                    break;
                // -101 is kept only on the main crews screen with an unchanged position; each of
                // the other branches removes it.
                case -101:
                    if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS) {
                        if (!isSamePosition(crewMarker, checkMarker)) {
                            toRemove.add(placemark);
                            MapObjectTapListener tapListener = findTapListener(crewMarker);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        }
                    } else if (markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {
                        toRemove.add(placemark);
                        MapObjectTapListener tapListener = findTapListener(crewMarker);
                        if (tapListener != null) {
                            tapListeners.remove(tapListener);
                        }
                    } else if (markersDisplayingType == MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                            markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION ||
                            markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS) {
                        toRemove.add(placemark);
                        MapObjectTapListener tapListener = findTapListener(crewMarker);
                        if (tapListener != null) {
                            tapListeners.remove(tapListener);
                        }
                    } else {
                        toRemove.add(placemark);
                        MapObjectTapListener tapListener = findTapListener(crewMarker);
                        if (tapListener != null) {
                            tapListeners.remove(tapListener);
                        }
                    }
                    break;
                // -100 is removed when it moves. At the same position it is removed on the main
                // screen if either tag is null or the tags differ, and always on the
                // arrival-address and pre-screen modes; elsewhere it is kept.
                case -100:
                    if (!isSamePosition(crewMarker, checkMarker)) {
                        toRemove.add(placemark);
                        MapObjectTapListener tapListener = findTapListener(crewMarker);
                        if (tapListener != null) {
                            tapListeners.remove(tapListener);
                        }
                    } else {
                        if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS) {
                            Integer previous = getMarkerTag(checkMarker);
                            Integer current = getMarkerTag(crewMarker);

                            boolean differ = !(previous != null && current != null && previous.equals(current));

                            if (differ) {
                                toRemove.add(placemark);
                                MapObjectTapListener tapListener = findTapListener(crewMarker);
                                if (tapListener != null) {
                                    tapListeners.remove(tapListener);
                                }
                            }
                        } else if (markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS ||
                                markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {
                            toRemove.add(placemark);
                            MapObjectTapListener tapListener = findTapListener(crewMarker);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        }
                    }
                    break;
                // -105 is removed while the road-event repository is enabled or when it falls
                // outside its time range, and the repository is switched off here as a side
                // effect.
                case -105:
                    if (RoadEventRepository.getInstance().isEnabled() || !isWithinTimeRange(
                            crewMarker.getStartDate(), crewMarker.getEndDate())) {
                        RoadEventRepository.getInstance().setEnabled(false);
                        toRemove.add(placemark);
                    }
                    break;
                default:
                    break;
            }
        }
        // Both the map entry and the layer object are removed only while the placemark reports
        // valid, checked before each step.
        for (PlacemarkMapObject remove : toRemove) {
            if (remove != null && remove.isValid()) {
                placemarkItems.remove(remove);
            }

            if (remove != null && remove.isValid()) {
                markersLayer.remove(remove);
            }
        }
    }

    /**
     * Null placemarks are ignored, and the map is recreated if it was ever null, so callers never
     * have to check either.
     */
    private void putPlacemark(PlacemarkMapObject mapObject, MapCrewMarker crewMarker) {
        if (mapObject == null) {
            return;
        }
        if (placemarkItems == null) {
            placemarkItems = new HashMap<>();
        }
        placemarkItems.put(mapObject, crewMarker);
    }

    /**
     * Renders the prepared marker view to a bitmap and wraps it as the placemark icon.
     */
    private ImageProvider createMarkerImage(CustomMapMarkerView customView) {
        return ImageProvider.fromBitmap(ResourceUtils.viewToBitmap(customView));
    }

    /**
     * The lambda captures this marker model, so a tap reports the model the listener was created
     * for, through onMarkerTap.
     */
    private MapObjectTapListener createTapListener(MapCrewMarker crewMarker) {
        return (mapObject, point) -> onMarkerTap(crewMarker, mapObject, point);
    }

    /**
     * Regular markers are anchored at their centre. System markers use (0.5, 0.75), so the map
     * point sits three quarters down the icon. Markers with a null type or type -102 get no tap
     * listener and cannot be tapped. Every created placemark is recorded in placemarkItems.
     */
    private PlacemarkMapObject addMarker(MapCrewMarker newItem, Point position) {
        CustomMapMarkerView customView = createMarkerView(newItem, needsCustomMarkerIcon(newItem));
        PlacemarkMapObject marker = markersLayer.addPlacemark(position, createMarkerImage(customView));
        if (!isSystemMarker(newItem)) {
            marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));
        } else {
            marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.75f)));
        }
        if (newItem.getMarkerType() != null && newItem.getMarkerType() != -102) {
            MapObjectTapListener listener = createTapListener(newItem);
            tapListeners.put(listener, newItem);
            marker.addTapListener(listener);
        }
        putPlacemark(marker, newItem);
        return marker;
    }

    /**
     * Drives the hop chain. Start clears the selected flag, stores the start time in stopDuration
     * and resets actualDuration. A cancel sets selected, and Android's ValueAnimator then calls
     * onAnimationEnd, which saves the remaining time and the paused point as the crew so the next
     * call resumes. A normal end starts the next hop while points remain, or keeps the end point
     * as the crew.
     */
    private Animator.AnimatorListener createMarkerAnimatorListener(PlacemarkMapObject transitionTarget,
                                                                   TrackPoint previousCrew, TrackPoint nextCrew,
                                                                   long animationDuration, ValueAnimator transitionAnimation,
                                                                   MapCrewMarker mapMarker, Queue<TrackPoint> routeQueue
    ) {
        Animator.AnimatorListener transitionListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mapMarker.setSelected(false);

                if (mapMarker.getMarkerType() == 1) {
                    Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }

                previousCrew.setStopDuration(System.currentTimeMillis());
                previousCrew.setActualDuration(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mapMarker.isSelected()) {
                    if (mapMarker.getMarkerType() == 1) {
                        Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                    }
                    // stopDuration holds the start time here, so this is the elapsed time.
                    // Example: 3000 ms planned and 1200 ms elapsed leaves 1800 ms, never less than
                    // 0.
                    long pausedTime = (System.currentTimeMillis() - previousCrew.getStopDuration());
                    previousCrew.setActualDuration(Math.max(animationDuration - pausedTime, 0));
                    mapMarker.setCrew(previousCrew);
                } else {
                    if (mapMarker.getMarkerType() == 1) {
                        Logger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }
                    if (!routeQueue.isEmpty()) {
                        mapMarker.setCrew(null);
                        animateMarkerToNext(transitionTarget);
                    } else {
                        mapMarker.setCrew(nextCrew);
                    }
                }

                animators.remove(transitionAnimation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mapMarker.setSelected(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
        return transitionListener;
    }

    /**
     * Each frame of the hop animator is handed to onMarkerAnimationUpdate along with the
     * placemark, its starting point and its model.
     */
    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(PlacemarkMapObject moveTarget,
                                                                            TrackPoint previousCrew,
                                                                            MapCrewMarker mapMarker
    ) {
        return new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                onMarkerAnimationUpdate(previousCrew, mapMarker, moveTarget, animation);
            }
        };
    }

    /**
     * Returns null for removed or untracked placemarks, system or untyped markers, and queues with
     * fewer than two points, since a hop needs a start plus a peeked end. A current crew with a
     * location is a paused hop and is returned without consuming the queue; otherwise the head is
     * polled.
     */
    private TrackPoint pollNextCrew(PlacemarkMapObject marker) {
        if (marker == null || !marker.isValid()) {
            return null;
        }
        MapCrewMarker mapCrew = placemarkItems.get(marker);
        if (mapCrew == null) {
            return null;
        }
        if (mapCrew.getMarkerType() == null || mapCrew.getMarkerType() < 0) {
            return null;
        }
        final Queue<TrackPoint> routeQueue = mapCrew.getCrewQueue();
        if (routeQueue.size() <= 1) {
            return null;
        }
        TrackPoint crew = mapCrew.getCrew();
        if (crew != null && crew.hasLocation()) {
            return crew;
        }

        return routeQueue.poll();
    }

    /**
     * Removes every live ripple circle from the list and the layer. The copy-on-write list makes
     * it safe to remove while iterating.
     */
    @Override
    protected void onUpdateOverlays() {
        for (CircleMapObject circle : circles) {
            if (circle != null && circle.isValid()) {
                circles.remove(circle);
            }

            if (circle != null && circle.isValid()) {
                circleLayer.remove(circle);
            }
        }
    }

    /**
     * Moves instantly to the configured maximum zoom, keeping the current target.
     */
    @Override
    public void onMapInitialized() {
        if (mapView != null) {
            CameraPosition cameraPosition =
                    new CameraPosition(mapView.getMap().getCameraPosition().getTarget(),
                                       MapConfig.getInstance().getMaxZoom(), 0.0f, 0.0f
                    );
            mapView.getMap().move(cameraPosition);
        }
    }

    /**
     * True only in ripple mode, with an order that has more than one marker, a crew marker (type
     * above 0), and a whole zoom level of 14 or less; 14.7 truncates to 14 and qualifies.
     * animateZoomStep rebuilds markers when that threshold is crossed.
     */
    protected boolean needsCustomMarkerIcon(MapCrewMarker marker) {
        final Order order = OrderManager.getInstance().getOrder();
        final boolean hasOrder = !(marker == null || order == null || order.getMarkers() == null) &&
                order.getMarkers().length > 1;

        if (hasOrder && markersDisplayingType != null && markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION) {
            if (mapView != null) {
                int markersId = (int) mapView.getMap().getCameraPosition().getZoom();

                return markersId <= 14 && marker.getMarkerType() > 0;
            }
        }
        return false;
    }

    /**
     * The API key has to be set before MapKitFactory.initialize, and the view is inflated only
     * after that. initCameraListener creates the tap-listener map and the layers, so it must come
     * before addMaskPolygon, which draws into glassLayer. The base class is set up last, once the
     * map is ready.
     */
    @Override
    public void initMapRx() {
        MapKitFactory.setApiKey(getContext().getString(R.string.yandex_map_key));
        MapKitFactory.initialize(getContext());

        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_yandex, this, true);

        mapView = findViewById(R.id.yandex_map_view);
        if (mapView != null) {
            mapView.getMap().setRotateGesturesEnabled(false);
            mapView.getMap().setTiltGesturesEnabled(false);
            mapView.getMap().setZoomGesturesEnabled(true);

            initCameraListener();
            addMaskPolygon();
            moveToCurrentPoint();

            initGestureDetector();
        }

        super.initMapRx();
    }

    /**
     * Always true: the map is usable as soon as initMapRx has inflated the view, so there is no
     * readiness callback to wait for.
     */
    @Override
    protected boolean isMapReady() {
        /*
         * Для yandex мы уже на стадии создания будем иметь все необходимое
         */
        return true;
    }

    /**
     * Starts one ripple at the order's first address. The circle has no stroke, starts at radius
     * 0, grows to the screen width in meters, and fades out over the same 5 s before it is
     * removed. Nothing is drawn without a map, an order, or coordinates for that address.
     */
    @Override
    public void refreshMarkers() {
        if (mapView == null) {
            return;
        }
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return;
        }
        AddressAfterCreating address = order.getFirstOption();
        if (address == null || !address.hasCoordinates()) {
            return;
        }

        int startColor = getResources().getColor(R.color.black25);
        Point center = new Point(address.getLatitude(), address.getLongitude());
        Circle newCircle = new Circle(center, 0.0f);
        CircleMapObject initialCircle = circleLayer.addCircle(newCircle, 0, 0, startColor);
        if (initialCircle.isValid()) {
            circles.add(initialCircle);
        }

        animateCircleRadius(center, initialCircle, getScreenWidthInMeters(), 0);
        animateCircleFade(initialCircle);
    }

    @Override
    public void animateCameraTo(MapGeoPosition position, boolean fast) {
        if (mapView != null) {
            float zoom = (fast) ? MapConfig.getInstance().getZoom() : mapView.getMap().getCameraPosition().getZoom();
            // The camera is moved only if the zoom is above 13. onZoomStepDone then keeps stepping
            // out by 0.025 while isRippleAnimationMode allows it.
            if (zoom > 13.0f) {
                selectionInProgress = true;
                this.zoomCameraTo(position, zoom);
            }
        }
    }

    /**
     * If a stepped zoom was running, the camera jumps instantly to the last target at zoom 13.
     * Clearing selectionInProgress marks the sequence as over in every case.
     */
    @Override
    public void refreshOverlays() {
        if (cameraTarget != null && selectionInProgress) {
            CameraPosition cameraPosition = new CameraPosition(cameraTarget, 13.0f, 0.0f, 0.0f);
            mapView.getMap().move(cameraPosition);
        }
        selectionInProgress = false;
    }

    /**
     * Lifts the screen y by the road-event offset, truncated to whole pixels, and clamps it at 0
     * before projecting. Example: y 40 with offset 60 gives -20, which becomes 0. Returns null
     * without a map or when the point does not project.
     */
    @Override
    public MapGeoPosition toGeoPoint(double x, double y) {
        float mapRoadEventOffset = getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        y -= (int) mapRoadEventOffset;

        if (mapView != null) {
            ScreenPoint globalPoint = new ScreenPoint((float) x, (float) Math.max(y, 0));

            Point point = mapView.getMapWindow().screenToWorld(globalPoint);

            if (point != null) {
                return new MapGeoPosition(point.getLatitude(), point.getLongitude());
            }
        }

        return null;
    }

    /**
     * MapKit and the MapView are started before the base class resumes its own work;
     * releaseResources stops them in the reverse order.
     */
    @Override
    public void onViewResumed() {
        MapKitFactory.getInstance().onStart();
        mapView.onStart();
        super.onViewResumed();
    }

    /**
     * A null list or an animate request clears everything first. The caller's list is sorted in
     * place. New placemarks start their first hop staggered by their first track times. Example:
     * first points at 12:00:00 and 12:00:03 start the second crew 3000 ms after the first, and a
     * negative gap becomes 0.
     */
    @Override
    protected void setMarkers(List<MapCrewMarker> crews, boolean animate) {
        if (crews == null || animate) {
            clearMapState();
        }

        if (mapView == null || crews == null) {
            return;
        }

        removeStaleMarkers(crews);

        Collections.sort(crews, MarkerFactory.crewComparator());

        Calendar prev = null;
        for (final MapCrewMarker crew : crews) {

            // Non-clusterable markers are assumed to be routes and drawn as a polyline instead of
            // a placemark.
            if (crew == null || !crew.isClusterable()) {
                if (crew != null && !crew.isClusterable()) {
                    showRoutePolyline((RouteMapMarker) crew);
                }
                continue;
            }

            final LatLng position = crew.getPosition();
            final Point location = new Point(position.latitude, position.longitude);

            final PlacemarkMapObject foundMarker = findPlacemark(crew);
            if (foundMarker != null && crew.getMarkerType() > 0) {
                // Crew markers are fully opaque when free or assigned to the current order, and
                // 35% opaque otherwise.
                foundMarker.setOpacity((isAssignedCrewId(crew.getMarkerType()) || crew.isFree()) ? 1 : .35f);
            }
            if (foundMarker == null) {
                PlacemarkMapObject newCluster = addMarker(crew, location);
                if (crew.getMarkerType() > 0) {
                    newCluster.setOpacity((isAssignedCrewId(crew.getMarkerType()) || crew.isFree()) ? 1 : .35f);
                }
                //first animation start immedeatly
                if (prev == null) {
                    scheduleMarkerAnimation(newCluster, 0);
                    TrackPoint currentCrew = crew.getCrewQueue().peek();
                    if (currentCrew != null) {
                        prev = currentCrew.getCalendar();
                    }
                } else {
                    TrackPoint currentCrew = crew.getCrewQueue().peek();
                    if (currentCrew != null) {
                        Calendar now = currentCrew.getCalendar();
                        long dt = now.getTimeInMillis() - prev.getTimeInMillis();
                        scheduleMarkerAnimation(newCluster, Math.max(dt, 0));
                        prev = now;
                    }
                }
            } else {
                // update bearing
                if (crew.getMarkerType() != 0) {
                    updatePlacemarkData(foundMarker, crew);
                    animateMarkerToNext(foundMarker);
                } else {
                    moveMarker(foundMarker, location);
                }
            }
        }
    }

    /**
     * Every event is saved for getClickPoint and passed to the double-tap detector before normal
     * dispatch. After the first up or cancel both flags are true, so later presses no longer
     * schedule the scroll-only switch, and moves update the zoom focus.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touchEvent = event;

        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!routeShown) {
                    scheduleGestureRestore();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!routeDrawn && !routeShown) {
                    break;
                } else {
                    updateZoomFocus();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mapView.getMap().setScrollGesturesEnabled(true);
                mapView.getMap().setZoomGesturesEnabled(true);
                notifyPreScreenReady();
                routeDrawn = true;
                routeShown = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onGestureStart();
                break;
        }

        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Fits the camera to the bounding box of the endpoints, then zooms out by 0.8 of a level so
     * the route has room around it, over a 0.75 s smooth move.
     */
    @Override
    protected void drawRoute(MapGeoPosition rulerPosition, List<MapGeoPosition> endpoints) {
        PolylineBuilder route = new PolylineBuilder();

        for (MapGeoPosition destination : endpoints) {
            route.append(new Point(destination.getLatitude(), destination.getLongitude()));
        }

        BoundingBox bounds = BoundingBoxHelper.getBounds(route.build());
        CameraPosition cameraPosition = mapView.getMap().cameraPosition(bounds);
        CameraPosition newCameraPostion = new CameraPosition(cameraPosition.getTarget(), cameraPosition.getZoom() - 0.8f,
                                                             cameraPosition.getAzimuth(), cameraPosition.getTilt()
        );

        mapView.getMap().move(newCameraPostion, new Animation(Animation.Type.SMOOTH, 0.75f), null);

    }

    /**
     * Does not move the camera: it shifts the position's latitude south by the latitude gap
     * between the camera target and the screen point half the bottom padding below the centre.
     * Example: height 1000 and bottomPadding 200 give targetHeight 500+(500-800)+400=600, that is
     * 100 px below the centre.
     */
    @Override
    protected void moveCameraTo(MapGeoPosition screenCenterPosition) {
        if (mapView != null) {
            int height = getHeight() / 2;
            int width = getWidth() / 2;
            int screenCenterHeight = getHeight() - bottomPadding;

            int targetHeight = height + ((height - screenCenterHeight) + (screenCenterHeight / 2));

            ScreenPoint targetPoint = new ScreenPoint(width, targetHeight);
            Point globalTargetPoint = mapView.getMapWindow().screenToWorld(targetPoint);

            if (globalTargetPoint != null) {
                Point globalCenterPoint = mapView.getMap().getCameraPosition().getTarget();

                double latitudeMovementDelta = Math.abs(globalTargetPoint.getLatitude() - globalCenterPoint.getLatitude());

                screenCenterPosition.setLatitude(screenCenterPosition.getLatitude() - latitudeMovementDelta);
            }
        }
    }

    /**
     * The camera first goes to the ruler position at currentZoom, keeping azimuth and tilt, and
     * only then does updateCameraToBounds start the stepped fit to the four extreme endpoints. A
     * null ruler position does nothing.
     */
    @Override
    protected void drawRouteLine(MapGeoPosition rulerPosition, MapGeoPosition[] endpoints) {
        LatLng northPole = GeoUtils.findExtremePoint(endpoints, GeoUtils.Direction.NORTH);
        LatLng southPole = GeoUtils.findExtremePoint(endpoints, GeoUtils.Direction.SOUTH);
        LatLng eastPole = GeoUtils.findExtremePoint(endpoints, GeoUtils.Direction.EAST);
        LatLng westPole = GeoUtils.findExtremePoint(endpoints, GeoUtils.Direction.WEST);

        if (rulerPosition != null) {
            Point point = new Point(rulerPosition.getLatitude(), rulerPosition.getLongitude());
            CameraPosition cameraPosition = new CameraPosition(point, currentZoom,
                                                               mapView.getMap().getCameraPosition().getAzimuth(),
                                                               mapView.getMap().getCameraPosition().getTilt()
            );

            mapView.getMap()
                    .move(cameraPosition, getCurrentAnimation(),
                          finished -> updateCameraToBounds(northPole, southPole, eastPole, westPole, rulerPosition,
                                                           finished
                          )
                         );

        }
    }

    /**
     * Camera target, moved to the pin tip when coordinate correction is on; null when there is no
     * map.
     */
    @Override
    public MapGeoPosition getCurrentPosition() {
        MapGeoPosition fallbackResult;

        if (mapView != null) {
            CameraPosition cameraPosition = mapView.getMap().getCameraPosition();

            fallbackResult = new MapGeoPosition();

            if (shouldUseCoordinatesCorrection) {
                fallbackResult.setLatitude(cameraPosition.getTarget().getLatitude());
                fallbackResult.setLongitude(cameraPosition.getTarget().getLongitude());
                return adjustToPinPosition(fallbackResult, cameraPosition.getZoom(), true);
            } else {
                fallbackResult.setLatitude(cameraPosition.getTarget().getLatitude());
                fallbackResult.setLongitude(cameraPosition.getTarget().getLongitude());
                return fallbackResult;
            }
        }

        return null;
    }

    /**
     * Returns -1 as a sentinel when the map is not available.
     */
    @Override
    public float getCurrentZoom() {
        if (mapView != null) {
            return mapView.getMap().getCameraPosition().getZoom();
        }
        return -1.0f;
    }

    /**
     * Projects the middle of the current touch, from the base class, to map coordinates; null when
     * either is missing.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        android.graphics.Point mapTouchPoint = getTouchEventMiddlePoint();
        if (mapView != null && mapTouchPoint != null) {
            ScreenPoint screenPoint = new ScreenPoint(mapTouchPoint.x, mapTouchPoint.y);
            Point position = mapView.getMapWindow().screenToWorld(screenPoint);
            if (position != null) {
                return new LatLng(position.getLatitude(), position.getLongitude());
            }
        }
        return null;
    }

    /**
     * Needs an initialized mapView. Returns the camera target shifted to the pin tip.
     */
    @Override
    protected MapGeoPosition getPinPosition() {
        MapGeoPosition currentPosition =
                new MapGeoPosition(mapView.getMap().getCameraPosition().getTarget().getLatitude(),
                                   mapView.getMap().getCameraPosition().getTarget().getLongitude()
        );
        return adjustToPinPosition(currentPosition, mapView.getMap().getCameraPosition().getZoom(), true);
    }

    /**
     * fitCameraEnabled lets only one fit run at a time; it is cleared here and restored after an
     * instant move or in onCameraMoveFinished. In CREATE_ORDER the move is animated only while the
     * map is visible. Correction runs with translateToPinTip false, the opposite shift of
     * adjustToPinPosition(…, true), so the pin tip rather than the camera centre lands on the
     * position.
     */
    @Override
    public void moveCameraToPoint(MapGeoPosition position, boolean animated) {
        if (!fitCameraEnabled || mapView == null || position == null || !position.hasCoordinates()) {
            return;
        }

        if (displayType == DisplayType.CREATE_ORDER) {
            animated &= mapVisible;
        }

        fitCameraEnabled = false;
        Point mapPosition = null;
        if (shouldUseCoordinatesCorrection) {
            MapGeoPosition adjustedPosition = adjustToPinPosition(position, mapView.getMap().getCameraPosition().getZoom(), false);
            mapPosition = new Point(adjustedPosition.getLatitude(), adjustedPosition.getLongitude());
        } else {
            mapPosition = new Point(position.getLatitude(), position.getLongitude());
        }
        CameraPosition cameraPosition =
                new CameraPosition(mapPosition, mapView.getMap().getCameraPosition().getZoom(), 0.0f, 0.0f);

        if (animated) {
            mapView.getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f),
                                  finished -> onCameraMoveFinished(finished)
            );
        } else {
            mapView.getMap().move(cameraPosition);
            fitCameraEnabled = true;
        }
    }

    /**
     * Radius values are in meters, from startRadius to the given width, over 5 s. Frames arriving
     * after the circle was removed are ignored.
     */
    public void animateCircleRadius(final Point position, final CircleMapObject circle, double screenWidth,
                                    double startRadius
    ) {

        ValueAnimator valueAnimator = ValueAnimator.ofFloat((float) startRadius, (float) screenWidth);

        valueAnimator.addUpdateListener(animation -> {
            float currentAnimationRadius = (float) animation.getAnimatedValue();
            if (circle != null && circle.isValid()) {
                circle.setGeometry(new Circle(position, currentAnimationRadius));
            }
        });

        valueAnimator.setDuration(5000);
        valueAnimator.start();
    }

    /**
     * Fades the fill from black25 to the same colour with alpha 0 over 5 s, matching the radius
     * animation. Whether it ends or is cancelled, the circle leaves both the tracking list and the
     * layer.
     */
    public void animateCircleFade(CircleMapObject circle) {
        int circleRadiusColor = getResources().getColor(R.color.black25);

        ValueAnimator radiusFadeAnimation = new ValueAnimator();
        radiusFadeAnimation.setIntValues(circleRadiusColor, ColorUtils.setAlphaComponent(circleRadiusColor, 0));
        radiusFadeAnimation.setEvaluator(new ArgbEvaluator());
        radiusFadeAnimation.addUpdateListener(animation -> {
            if (circle != null && circle.isValid()) {
                circle.setFillColor((int) animation.getAnimatedValue());
            }
        });
        radiusFadeAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (circle != null && circle.isValid()) {
                    circles.remove(circle);
                }

                if (circle != null && circle.isValid()) {
                    circleLayer.remove(circle);
                }

                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (circle != null && circle.isValid()) {
                    circles.remove(circle);
                }

                if (circle != null && circle.isValid()) {
                    circleLayer.remove(circle);
                }

                super.onAnimationCancel(animation);
            }
        });

        radiusFadeAnimation.setDuration(5000);
        radiusFadeAnimation.start();
    }

    /**
     * Removes all placemarks, tap listeners and the route polyline. Resetting crewsMarkerAdapter
     * tells showRoutePolyline that no route is drawn.
     */
    @Override
    public void clearMapState() {
        for (PlacemarkMapObject marker : placemarkItems.keySet()) {
            if (marker != null && marker.isValid()) {
                markersLayer.remove(marker);
            }
        }
        markersLayer.clear();
        tapListeners.clear();
        placemarkItems.clear();
        routeLayer.clear();
        crewsMarkerAdapter = null;
    }

    /**
     * Zoom limits are read once, when the step is issued, and passed on to animateZoomStep
     * together with this step's zoom. That callback runs when the move completes and decides on
     * the next step.
     */
    public void moveCameraWithZoom(MapGeoPosition currentPosition, LatLng northPole, LatLng southPole,
                                   LatLng eastPole, LatLng westPole, float currentAnimationZoom
    ) {
        if (mapView != null) {
            float maxPosibleZoom = mapView.getMap().getMaxZoom();
            float minPosibleZoom = mapView.getMap().getMinZoom();
            float zoom = currentAnimationZoom;

            cameraTarget = new Point(currentPosition.getLatitude(), currentPosition.getLongitude());
            CameraPosition cameraPosition =
                    new CameraPosition(cameraTarget, zoom, mapView.getMap().getCameraPosition().getAzimuth(),
                                       mapView.getMap().getCameraPosition().getTilt()
                    );
            mapView.getMap()
                    .move(cameraPosition, getCurrentAnimation(), finished -> animateZoomStep(zoom, maxPosibleZoom,
                                                                                             minPosibleZoom, northPole,
                                                                                             southPole, eastPole,
                                                                                             westPole, finished
                                                                                            )
                         );
        }
    }

    /**
     * Must run before anything uses tapListeners or the layers: it creates the listener map,
     * registers the camera callback, and builds the layers through initSublayers.
     */
    protected void initCameraListener() {
        tapListeners = new HashMap<>();
        cameraListener = (map, cameraPosition, cameraUpdateSource, finished) -> {
            onCameraPositionChanged(map, cameraPosition, cameraUpdateSource, finished);
        };
        mapView.getMap().addCameraListener(cameraListener);
        initSublayers();
    }

    /**
     * Skipped without an initial position. Otherwise it jumps to it at the configured zoom and
     * seeds currentZoom with the same value for later route fits.
     */
    protected void moveToCurrentPoint() {
        if (mapInitialPosition == null || mapView == null) {
            return;
        }
        currentZoom = MapConfig.getInstance().getZoom();
        CameraPosition cameraPosition =
                new CameraPosition(mapInitialPosition.toYandexPoint(), MapConfig.getInstance().getZoom(), 0.0f, 0.0f);
        mapView.getMap().move(cameraPosition);
    }

    /**
     * A rectangle covering latitudes ±89.3 and nearly all longitudes, with no holes and no stroke.
     * Its semi-transparent fill tints the map under the other layers, because glassLayer was
     * appended first.
     */
    protected void addMaskPolygon() {
        List<Point> points = new ArrayList<>();
        points.add(new Point(-89.3, 179.9999));
        points.add(new Point(89.3, 179.9999));
        points.add(new Point(89.3, -179.9999));
        points.add(new Point(-89.3, -179.9999));

        LinearRing polyRing = new LinearRing(points);
        ArrayList<LinearRing> interiorRings = new ArrayList<>();

        Polygon polygon = new Polygon(polyRing, interiorRings);
        PolygonMapObject drawPolygon = glassLayer.addPolygon(polygon);
        drawPolygon.setStrokeWidth(0);
        drawPolygon.setFillColor(ContextCompat.getColor(getContext(),
                                                                     R.color.yandex_map_semi_transparent_layer
        ));
    }

    /**
     * Out-of-range zoom values are ignored, not clamped. Valid ones are applied instantly, keeping
     * target, azimuth and tilt.
     */
    @Override
    public void setZoom(float newZoom) {
        if (mapView == null) {
            return;
        }
        float maxPosibleZoom = mapView.getMap().getMaxZoom();
        float minPosibleZoom = mapView.getMap().getMinZoom();
        if (mapView != null && newZoom <= maxPosibleZoom && newZoom >= minPosibleZoom) {
            CameraPosition cameraPosition =
                    new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), newZoom,
                                       mapView.getMap().getCameraPosition().getAzimuth(),
                                       mapView.getMap().getCameraPosition().getTilt()
                    );
            mapView.getMap().move(cameraPosition);
        }
    }

    /**
     * Only one route is shown at a time: a previous route is cleared before drawing. Null points
     * are skipped. With no points at all the method returns before recording a route, so
     * crewsMarkerAdapter stays null.
     */
    public void showRoutePolyline(RouteMapMarker route) {
        if (crewsMarkerAdapter != null) {
            routeLayer.clear();
            crewsMarkerAdapter = null;
        }
        MapGeoPosition[] points = route.getPoints();
        if (points == null || points.length <= 0 || mapView == null) {
            return;
        }

        List<Point> polylinePoints = new ArrayList<>(points.length);
        for (int i = 0; i < points.length; ++i) {
            MapGeoPosition position = points[i];
            if (position != null) {
                polylinePoints.add(new Point(position.getLatitude(), position.getLongitude()));
            }
        }

        if (!polylinePoints.isEmpty()) {
            PolylineMapObject line = routeLayer.addPolyline(new Polyline(polylinePoints));
            line.setStrokeColor(route.getRouteColor());
            line.setStrokeWidth(route.getYandexWidth());
        }

        crewsMarkerAdapter = route;
    }

    /**
     * Circles are removed and the camera listener detached while mapView is still set; MapKit is
     * stopped before the markers are cleared. After mapView is nulled, the methods that check it
     * do nothing.
     */
    @Override
    public void releaseResources() {
        onUpdateOverlays();

        mapView.getMap().removeCameraListener(cameraListener);
        mapView.onStop();
        MapKitFactory.getInstance().onStop();

        clearMapState();
        mapView = null;
        glassLayer.clear();
    }

    /**
     * Смещает точку камеры в область иглы карты.
     */
    protected MapGeoPosition adjustToPinPosition(MapGeoPosition position, double zoom,
                                                 boolean translateToPinTip
    ) {

        // Projects the screen point at the horizontal centre and the pin's top-margin height, and
        // takes its absolute latitude gap from the camera target. true adds the gap and false
        // subtracts it. Example: target 55.750 and projected 55.760 give 0.010, so true returns
        // latitude +0.010. If the point does not project, the input is returned unchanged;
        // otherwise a new object is returned.
        int radiusPx = getPinViewTopMarginPx();
        int width = ScreenUtils.getScreenWidth();

        int Xoffset = width / 2;

        ScreenPoint mapWindowCenter = new ScreenPoint(Xoffset, radiusPx);

        Point worldWindowCenter = mapView.getMapWindow().screenToWorld(mapWindowCenter);
        if (worldWindowCenter == null) {
            return position;
        }

        Point mapCurPoint = mapView.getMap().getCameraPosition().getTarget();
        double latitudeMovementDelta = Math.abs(worldWindowCenter.getLatitude() - mapCurPoint.getLatitude());

        MapGeoPosition mapMapGeoPositionInPin = new MapGeoPosition();
        mapMapGeoPositionInPin.setLongitude(position.getLongitude());
        mapMapGeoPositionInPin
                .setLatitude(translateToPinTip ? position.getLatitude() + latitudeMovementDelta : position.getLatitude() -
                        latitudeMovementDelta);
        return mapMapGeoPositionInPin;
    }
}
