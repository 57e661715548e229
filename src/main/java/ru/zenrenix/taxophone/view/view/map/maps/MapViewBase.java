/*
 * Decides which markers, route lines and camera positions a map shows for the current screen mode
 * (markersDisplayingType); subclasses supply the engine-specific drawing and camera calls through
 * the abstract methods. showMarkersForState runs one marker-building method per mode. Each reads
 * order, crew, history and road-event singletons and passes a list to setMarkers, and
 * updateMapByState runs the matching camera method. When geocoding is enabled, positions emitted
 * on positionSubject pass through a debounced Rx chain that reverse-geocodes them and writes the
 * result into the order draft, the favorite address or the edited order copy, then repositions the
 * camera. initMapRx must run before positions or marker clicks are emitted, and releaseResources
 * clears those subscriptions.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.core.favorites.FavoriteAddressManager;
import ru.zenrenix.taxophone.crew.map.CrewMapState;
import ru.zenrenix.taxophone.core.geocoding.geo.DistanceCalculator;
import ru.zenrenix.taxophone.core.geocoding.geo.GeocodingSettings;
import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.orderhistory.OrdersHistoryManager;
import ru.zenrenix.taxophone.location.LocationState;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.map.MapConfig.MapSource;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBase;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.CoordinatesAddress;
import ru.zenrenix.taxophone.c.b.roadevents.RoadEventRepository;
import ru.zenrenix.taxophone.roadevent.RoadEvent;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.HistoryItemDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderDetails;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.DrawableUtils;
import ru.zenrenix.taxophone.utils.GeoUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.CustomMapMarkerView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.MapOverlayState;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.order.model.CrewSortOrder;
import ru.zenrenix.taxophone.view.view.order.model.RouteMapMarker;
import ru.zenrenix.taxophone.view.view.order.model.InitiationState;
import ru.zenrenix.taxophone.view.view.order.model.MapCrewMarker;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.order.model.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.markers.factory.AddressPosition;
import ru.zenrenix.taxophone.view.view.markers.factory.MarkerFactory;

public abstract class MapViewBase extends BaseView {
    /**
     * Static, so every instance of every subclass shares this one linear interpolator.
     */
    protected static final TimeInterpolator interpolator = new LinearInterpolator();
    /**
     * Both paddings are read once, when the class is loaded, from the application instance's
     * resources, so that instance must exist before the first map view class loads; the float
     * dimension is truncated to whole pixels by the cast.
     */
    public static final int standardMapPadding = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.standard_map_padding);
    public static final int longMapPadding = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.long_map_padding);
    protected RouteMapMarker crewsMarkerAdapter;
    protected MotionEvent touchEvent;
    protected GestureDetector gestureDetector;
    protected int zoomLevel;
    protected int bottomPadding;
    /**
     * Crew list tab used by getAvailableCrews; null means NEAREST on the next call. Most
     * marker-building methods reset it to null before building.
     */
    private CrewSortOrder selectedListTab;
    /**
     * Read only inside initMapRx, so setShouldUseGeocoding has an effect only if it is called
     * before initMapRx.
     */
    private boolean shouldUseGeocoding;
    /**
     * FIRST_INITIATING until the first layout pass or the first updateMapByState call; after that,
     * updateMapByState runs the per-mode camera methods instead of jumping to mapInitialPosition.
     */
    protected InitiationState initState = InitiationState.FIRST_INITIATING;
    protected boolean fitCameraEnabled = true;
    protected MapSource mapType;
    protected int markerCount;
    /**
     * Current screen mode; it drives both showMarkersForState and updateMapByState, and null means
     * only the user's location and nearby crews are drawn.
     */
    protected MarkersDisplayType markersDisplayingType;
    protected Runnable pendingRunnable;
    protected Handler handler;
    /**
     * onMapPositionChanged compares this value with the timestamp on each geocoded address and
     * drops the result as stale when they differ.
     */
    protected long lastPositionTime;
    protected long lastPinchTime;
    /**
     * Set by setMarkersDisplayingType to the mode that was active before; showOrderRoute zooms
     * only when the mode actually changed.
     */
    protected MarkersDisplayType previousMarkersDisplayingType;
    protected MapGeoPosition mapInitialPosition = new MapGeoPosition();
    protected MapListener listener;
    protected int rangeStart;
    /**
     * Center computed by the last route or camera method that framed something; it is overwritten
     * on each such call.
     */
    protected LatLng lastPoint;
    protected int rangeEnd;
    protected boolean routeDrawn;
    protected MapOverlayState overlayState;
    protected boolean routeShown;
    protected boolean mapVisible;
    /**
     * Holds pending route work; clearAnimations clears it, so starting a new marker set drops any
     * route drawing still queued.
     */
    protected CompositeDisposable routeQueue = new CompositeDisposable();
    protected boolean shouldUseCoordinatesCorrection;
    private SuggestedAddressesView.FavoriteAddressEditListener favoriteAddressEditListener;
    private boolean initiated;
    private AddressSelectionType addressTypeToSelectByMoving;
    protected DisplayType displayType;
    /**
     * Editable copy of an order used in UPDATE_ORDER display mode; geocoded addresses are written
     * into it instead of into the shared order draft.
     */
    private Order2 updatedOrderWorkCopy;
    /**
     * Each emission is a map position to reverse-geocode; nothing consumes it until
     * initGeocodingStream and subscribeToGeocoding have run.
     */
    protected io.reactivex.subjects.PublishSubject<MapGeoPosition> positionSubject = io.reactivex.subjects.PublishSubject.create();
    /**
     * Markers emitted here reach listener.onMarkerClicked only if isCrewMarkerDisplayed accepts
     * them.
     */
    protected io.reactivex.subjects.PublishSubject<MapCrewMarker> markerSubject = io.reactivex.subjects.PublishSubject.create();
    /**
     * Built once by initGeocodingStream; it does nothing until subscribed, and
     * geocodingSubscription holds the live subscription, which subscribeToGeocoding re-creates
     * after it has been disposed.
     */
    private io.reactivex.Observable<AddressBeforeCreating> geocodingStream;
    private io.reactivex.disposables.Disposable geocodingSubscription;
    /**
     * Interval subscription that calls refreshMarkers every 1.5 s in ripple mode; null while
     * stopped.
     */
    protected io.reactivex.disposables.Disposable geocodingTimer;
    /**
     * Holds the marker-click and geocoding subscriptions; releaseResources clears them all at
     * once.
     */
    protected final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * While true, the route methods still compute lastPoint but skip moving the camera and drawing
     * the route.
     */
    protected boolean selectionInProgress = false;
    /**
     * While true, the ordered-crew camera methods leave the camera where the user put it.
     */
    private boolean userInteracted;
    /**
     * Passed as the showCrews flag by the ordered-crew marker methods and then cleared, so only
     * the first rebuild after a reset passes true; showDepartureAddressMarkers and
     * showRippleMarkers set it again.
     */
    private boolean needToUpdateCrews = true;
    /**
     * One-shot switch: when false, the next accepted geocode result skips updateMapByState and
     * resets this flag to true.
     */
    private boolean needToAnimateAfterGeocoding = true;
    /**
     * isGeocodingAllowed ORs these two flags; processGeocodeResult clears both after each geocode.
     */
    protected boolean canGeocodeFromCurrentPosition;
    protected boolean canGeocodeFromMapPosition;
    protected float previousPinchDistance = -1.0f;
    /**
     * CopyOnWriteArrayList lets clearAnimations iterate over the list while animators are added or
     * removed elsewhere without a ConcurrentModificationException.
     */
    protected List<ValueAnimator> animators = new CopyOnWriteArrayList<>();
    /**
     * When false, showDefaultPosition and showMainScreenRoute return without moving the camera;
     * enableAutoUpdate is the only method here that sets it back to true.
     */
    protected boolean autoUpdateEnabled = true;

    /**
     * The three constructors only pass through to BaseView; Rx streams start later, in initMapRx.
     */
    public MapViewBase(Context context) {
        super(context);
    }

    public MapViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Camera method for ORDERS_HISTORY. It collects the recorded track, then departure, stops and
     * arrival that have coordinates. A single point gets a zoomed move; several get a center from
     * GeoUtils.computeCenter and a route line. For example, a 3-point track plus departure and
     * arrival gives 5 points.
     */
    private void showOrdersHistoryRoute() {
        OrdersHistoryItem orderRouteInfo = OrdersHistoryManager.getInstance().getSelectedItem();
        if (orderRouteInfo == null) {
            return;
        }
        final AddressAfterCreating departure = orderRouteInfo.getDepartureAddress();
        final List<AddressAfterCreating> stops = orderRouteInfo.getStopsAddress();
        final AddressAfterCreating arrival = orderRouteInfo.getArrivalAddress();
        final List<MapGeoPosition> track = orderRouteInfo.getOrderTrack();
        // The track is copied into a new list so that appending addresses does not change the list
        // held by the history item.
        final List<MapGeoPosition> predefinedPoints = new ArrayList<>(track);
        if (departure != null && departure.hasCoordinates()) {
            predefinedPoints.add(new MapGeoPosition(departure.getLatitude(),
                    departure.getLongitude()));
        }
        // stops is dereferenced without a null check, so getStopsAddress must return a list,
        // possibly empty.
        if (!stops.isEmpty()) {
            for (AddressAfterCreating stop: stops) {
                if (stop != null && stop.hasCoordinates()) {
                    predefinedPoints.add(new MapGeoPosition(stop.getLatitude(),
                            stop.getLongitude()));
                }
            }
        }
        if (arrival != null && arrival.hasCoordinates()) {
            predefinedPoints.add(new MapGeoPosition(arrival.getLatitude(),
                    arrival.getLongitude()));
        }
        if (predefinedPoints.isEmpty()) {
            return;
        }
        final int size = predefinedPoints.size();
        final MapGeoPosition[] points = new MapGeoPosition[size];
        predefinedPoints.toArray(points);
        // One point needs no center computation; moveCameraToPoint with zoom centers on it
        // directly.
        if (size == 1) {
            moveCameraToPoint(points[0], true);
        } else {
            // lastPoint is stored even while a selection is in progress; only the camera move and
            // the drawing are skipped.
            lastPoint = GeoUtils.computeCenter(points);
            if (lastPoint != null && !selectionInProgress) {
                final MapGeoPosition center = new MapGeoPosition(lastPoint.latitude, lastPoint.longitude);
                moveCameraTo(center);
                drawRouteLine(center, points);
            }
        }
    }

    /**
     * Camera method for RIPPLE_ANIMATION. It frames the current order's route line when the crew
     * type is not delivery and the line has at least two points; otherwise it animates to the
     * departure address.
     */
    private void showOrderRoute() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            final AddressAfterCreating departure = order.getDepartureAddress();
            final MapGeoPosition[] track = order.getRouteLine();
            final CrewType type = CrewTypeManager.getInstance().getCrewType(order.getCrewTypeId());
            // An unknown crew type (null) is treated as non-delivery, so its route line is still
            // used.
            final boolean delivery = type != null && type.isDelivery();
            if (!delivery && track != null && track.length > 1) {
                // Invalid or null points are dropped before the center is computed, so a line with
                // gaps still yields a center.
                final MapGeoPosition[] validPoints = filterValidPoints(track);
                lastPoint = GeoUtils.computeCenter(validPoints);
                if (lastPoint != null) {
                    final MapGeoPosition center = new MapGeoPosition(lastPoint.latitude, lastPoint.longitude);
                    moveCameraTo(center);
                    drawRouteLine(center, validPoints);
                }
            } else if (departure != null && departure.hasCoordinates()) {
                MapGeoPosition departurePoint = new MapGeoPosition(departure);
                // Zooms only when the display mode changed since the previous
                // setMarkersDisplayingType call; staying in the same mode keeps the user's zoom
                // level.
                animateCameraTo(departurePoint, previousMarkersDisplayingType != markersDisplayingType);
            }
        }
    }

    /**
     * Camera method for SPECIAL_TRANSPORT_HISTORY. It centers on the track; when computeCenter
     * yields null it falls back to the first item of the history order details. A route line is
     * drawn only if the track holds two differing consecutive points; otherwise it makes a zoomed
     * move to the center.
     */
    private void showSpecialTransportHistoryRoute() {
        final SpecialTransportOrder orderRouteInfo = SpecialTransportManager.getInstance().getHistoryOrder();
        if (orderRouteInfo != null) {
            if (orderRouteInfo.getTrack() == null) {
                return;
            }
            final MapGeoPosition[] track = orderRouteInfo.getTrack();
            lastPoint = GeoUtils.computeCenter(track);
            if (lastPoint == null) {
                final OrderDetails orderDetails = SpecialTransportManager.getInstance().getHistoryOrderDetails();
                if (orderDetails != null) {
                    final AddressAfterCreating departure = orderDetails.getFirstItem();
                    if (departure != null && departure.hasCoordinates()) {
                        lastPoint = new LatLng(departure.getLatitude(), departure.getLongitude());
                    }
                }
            }
            // When the track center and the first-item fallback both fail, lastPoint stays null
            // and the camera is not touched.
            if (lastPoint != null && !selectionInProgress) {
                final MapGeoPosition center = new MapGeoPosition(lastPoint.latitude, lastPoint.longitude);
                moveCameraTo(center);
                if (hasDistinctPoints(track)) {
                    drawRouteLine(center, track);
                } else {
                    moveCameraToPoint(center, true);
                }
            }
        }
    }

    /**
     * Camera method for WORK_ADDRESS_WITH_ASSIGNED_TECH. With an assigned order it prefers the
     * crew's position, then the work address, otherwise it does nothing. Without one it moves to
     * the first address of the order bundle.
     */
    private void showWorkAddressRoute() {
        MapGeoPosition point = null;
        final SpecialTransportOrder orderInfo = SpecialTransportManager.getInstance().getAssignedOrder();
        if (orderInfo != null) {
            final Crew crew = orderInfo.getCrew();
            final AddressAfterCreating workAddress = getWorkAddress();
            if (crew != null && crew.hasCoordinates()) {
                point = new MapGeoPosition(crew);
            } else if (workAddress != null && workAddress.hasCoordinates()) {
                point = new MapGeoPosition(workAddress);
                // This branch moves and returns early, so the shared move at the end of the method
                // is not repeated for the work address.
                moveCameraToPoint(point, true);
                return;
            } else {
                return;
            }
        } else {
            final OrderBundle orderBundle = SpecialTransportManager.getInstance().getOrderBundle();
            if (orderBundle == null) {
                return;
            }

            final List<AddressAfterCreating> addresses = orderBundle.getAddresses();
            if (addresses == null || addresses.isEmpty()) {
                return;
            }

            final AddressAfterCreating firstAddress = addresses.get(0);
            point = new MapGeoPosition(firstAddress);
        }

        moveCameraToPoint(point, true);
    }

    /**
     * Never returns null: null input or no valid points gives an empty array. For example, [A,
     * null, B(invalid), C] becomes [A, C], keeping the original order.
     */
    private MapGeoPosition[] filterValidPoints(MapGeoPosition[] points) {
        if (points != null) {
            final List<MapGeoPosition> validPoints = new ArrayList<>();
            for (final MapGeoPosition point : points) {
                if (point != null && point.isValid()) {
                    validPoints.add(point);
                }
            }
            if (!validPoints.isEmpty()) {
                return validPoints.toArray(new MapGeoPosition[validPoints.size()]);
            } else {
                return new MapGeoPosition[0];
            }
        } else {
            return new MapGeoPosition[0];
        }
    }

    /**
     * Marker method for ripple mode with a current order. It adds the departure (given region
     * default coordinates when it has none), the arrival, interior stops, crews when hosted in
     * SelectCrewActivity with the list shown, road events, and the order's route line when it has
     * at least two points.
     */
    private void showOrderRouteMarkers() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        final CrewCache crewList = CrewCache.getInstance();
        final AddressAfterCreating departureAddress = order != null ?
                order.getDepartureAddress() :
                null;
        final AddressAfterCreating arrivalAddress = order != null ?
                order.getArrivalAddress() :
                null;
        final List<MapCrewMarker> markers = new ArrayList<>();
        if (departureAddress != null) {
            // fillCoordinates writes into the address object held by the order, so later reads of
            // this order's departure also see the region default coordinates.
            if (!departureAddress.hasCoordinates()) {
                fillCoordinates(departureAddress);
            }
            // The second AddressPosition argument is 0 for departure, 1 for arrival and 2 for
            // stops here, the same scheme getAddresses uses.
            final MapCrewMarker departureAddressMarker = MarkerFactory.createAddressMarker(new AddressPosition(new AddressBeforeCreating(departureAddress), 0));
            if (departureAddressMarker != null) {
                markers.add(departureAddressMarker);
            }
        }
        if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            final MapCrewMarker arrivalAddressMarker = MarkerFactory.createAddressMarker(new AddressPosition(new AddressBeforeCreating(arrivalAddress), 1));
            if (arrivalAddressMarker != null) {
                markers.add(arrivalAddressMarker);
            }
        }

        final List<AddressAfterCreating> stops = order.getAddresses();

        // Only interior entries become stop markers: with 4 addresses, indices 1 and 2 are drawn;
        // with 2 or fewer, none.
        if (stops != null && stops.size() > 2) {
            for (int index = 1, size = stops.size() - 1; index < size; index += 1) {
                final AddressAfterCreating stop = stops.get(index);
                if (stop != null && stop.hasCoordinates()) {
                    final MapCrewMarker stopMarker = MarkerFactory.createAddressMarker(new AddressPosition(new AddressBeforeCreating(stop), 2));
                    markers.add(stopMarker);
                }
            }
        }

        // Crews are drawn only when the view lives in SelectCrewActivity and the crew cache does
        // not hide its list; any other host gets an empty crew marker list.
        final List<Crew> crews = getContext() instanceof SelectCrewActivity && !CrewCache.getInstance().isCrewListHidden() ?
                crewList.filterCrews(crewList.getCrews()) :
                null;
        final List<MapCrewMarker> crewMarkers = crews != null ?
                MarkerFactory.createCrewMarkers(crews) :
                new ArrayList<MapCrewMarker>();
        final List<MapCrewMarker> allMarkers = new ArrayList<>();
        allMarkers.addAll(markers);
        allMarkers.addAll(crewMarkers);

        // Дорожные события
        if (RoadEventRepository.getInstance().isEnabled()) {
            // Получить дорожные события
            final List<RoadEvent> events = RoadEventRepository.getInstance().getEvents();

            // Отмечаем события на карте
            if (!events.isEmpty()) {
                final List<MapCrewMarker> eventMarkers = MarkerFactory.createRoadEventMarkers(events);

                if (!eventMarkers.isEmpty()) {
                    allMarkers.addAll(eventMarkers);
                }
            }
        }

        if (order != null) {
            final MapGeoPosition[] line = order.getRouteLine();
            if (line != null && line.length > 1) {
                allMarkers.add(MarkerFactory.createRouteLine(line));
            }
        }

        // An empty list skips setMarkers, so whatever markers were shown before stay on the map.
        if (!allMarkers.isEmpty()) {
            setMarkers(allMarkers, true);
        }
    }

    /**
     * Called by showOrderEditMarkers after the chat-style markers are set.
     */
    protected abstract void onUpdateOverlays();

    public void enableAutoUpdate() {
        autoUpdateEnabled = true;
    }

    /**
     * Stamps the current time; any geocoded address whose timestamp differs from this value is
     * later discarded as stale by onMapPositionChanged.
     */
    public void updateLastPositionTime() {
        lastPositionTime = System.currentTimeMillis();
    }

    public abstract void onMapInitialized();

    /**
     * onViewResumed does nothing until this has been called once.
     */
    public void markInitiated() {
        initiated = true;
    }

    /**
     * Fires onPreScreenCrewsShown only in PRE_SCREEN_CREWS mode and only when a listener is set.
     */
    protected void notifyPreScreenReady() {
        if (listener != null && markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {
            listener.onPreScreenCrewsShown();
        }
    }

    public MapCrewMarker createLocationMarker(Location position) {
        return new MapCrewMarker(position);
    }

    /**
     * Reads the tag of the marker's first ImageView and returns it only if it is an Integer; a
     * null marker, no image views or a non-Integer tag all give null.
     */
    protected Integer getMarkerTag(MapCrewMarker marker) {
        Integer resultId;
        final Object imageViewTag;
        if (marker != null) {
            final List<ImageView> imageViews = marker.getImageViews();
            if (imageViews != null && imageViews.size() > 0) {
                final ImageView imageView = imageViews.get(0);
                imageViewTag = imageView.getTag();
            } else {
                imageViewTag = null;
            }
        } else {
            imageViewTag = null;
        }
        if (imageViewTag instanceof Integer) {
            resultId = (Integer) imageViewTag;
        } else {
            resultId = null;
        }
        return resultId;
    }

    /**
     * Marker method for ORDERED_CREW_AND_ARRIVAL_ADDRESS. The crew marker comes from the order's
     * crew, else from the selected crew. The arrival comes from the order, else from the draft,
     * else, if no crew position exists, a placeholder at the region default. Road events are
     * added, and the geocoding refresh timer is stopped even when nothing is drawn.
     */
    private void showOrderArrivalMarkers() {
        selectedListTab = null;
        List<MapCrewMarker> markers = new ArrayList<>();
        final OrderManager orderManager = OrderManager.getInstance();
        final Order order = orderManager.getCurrentOrder();
        final Crew selectedCrew = orderManager.getSelectedCrew();
        // getOrderDraft is dereferenced directly, so the manager must always hold a draft when
        // this mode is shown.
        final AddressBeforeCreating customArrivalAddress = orderManager.getOrderDraft().getArrivalAddress();
        final AddressAfterCreating arrivalAddress = order != null ?
                order.getArrivalAddress() :
                null;
        MapCrewMarker crewMarker = null;
        MapCrewMarker arrivalMarker = null;

        final Crew orderCrew = order != null ?
                order.getCrew() :
                null;
        if (orderCrew != null && orderCrew.hasCoordinates()) {
            crewMarker = MarkerFactory.createOrderCrewMarker(orderCrew);
            markers.add(crewMarker);
        } else if (selectedCrew != null && selectedCrew.hasCoordinates()) {
            crewMarker = MarkerFactory.createOrderCrewMarker(selectedCrew);
            markers.add(crewMarker);
        }

        if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            // The boolean is false for arrival markers and true for departure markers throughout
            // this class.
            arrivalMarker = new MapCrewMarker(arrivalAddress, false);
            markers.add(arrivalMarker);
        } else if (customArrivalAddress != null && customArrivalAddress.hasCoordinates()) {
            markers.add(new MapCrewMarker(customArrivalAddress, false));
        } else if (orderCrew == null || !orderCrew.hasCoordinates()) {
            final AddressBeforeCreating address = new AddressBeforeCreating();
            fillCoordinates(address);
            arrivalMarker = new MapCrewMarker(address, false);
            markers.add(arrivalMarker);
        }

        // Дорожные события
        if (RoadEventRepository.getInstance().isEnabled()) {
            // Получить дорожные события
            final List<RoadEvent> events = RoadEventRepository.getInstance().getEvents();

            // Отмечаем события на карте
            if (!events.isEmpty()) {
                final List<MapCrewMarker> eventMarkers = MarkerFactory.createRoadEventMarkers(events);

                if (!eventMarkers.isEmpty()) {
                    markers.addAll(eventMarkers);
                }
            }
        }

        if (!markers.isEmpty()) {
            // Running animations are cancelled before the marker set is replaced, so an animation
            // from the previous set cannot move a marker that is being removed.
            clearAnimations();
            setMarkers(markers, needToUpdateCrews);
            // Cleared right after use, so later rebuilds in this mode pass false until something
            // sets the flag again.
            needToUpdateCrews = false;
        }

        stopGeocodingTimer();
    }

    /**
     * Marker method for ORDERED_CREW_AND_DEPARTURE_ADDRESS, shaped like showOrderArrivalMarkers.
     * The departure comes from the order (filled with the region default when it lacks
     * coordinates), else from the draft without a coordinate check.
     */
    private void showOrderDepartureMarkers() {
        selectedListTab = null;
        List<MapCrewMarker> markers = new ArrayList<>();
        final OrderManager orderManager = OrderManager.getInstance();
        final Order order = orderManager.getCurrentOrder();
        final Crew selectedCrew = orderManager.getSelectedCrew();
        final OrderDraft orderDraft = orderManager.getOrderDraft();
        final AddressAfterCreating departureAddress = order != null ?
                order.getDepartureAddress() :
                null;
        MapCrewMarker crewMarker = null;
        MapCrewMarker departureMarker = null;

        final Crew orderCrew = order != null ?
                order.getCrew() :
                null;
        if (orderCrew != null && orderCrew.hasCoordinates()) {
            crewMarker = MarkerFactory.createOrderCrewMarker(orderCrew);
            markers.add(crewMarker);
        } else if (selectedCrew != null && selectedCrew.hasCoordinates()) {
            crewMarker = MarkerFactory.createOrderCrewMarker(selectedCrew);
            markers.add(crewMarker);
        }

        if (departureAddress != null) {
            if (!departureAddress.hasCoordinates()) {
                fillCoordinates(departureAddress);
            }
            departureMarker = new MapCrewMarker(departureAddress, true);
            markers.add(departureMarker);
        } else if (orderDraft != null && orderDraft.getDepartureAddress() != null) {
            final AddressBeforeCreating customDepartureAddress = orderDraft.getDepartureAddress();
            departureMarker = new MapCrewMarker(customDepartureAddress, true);
            markers.add(departureMarker);
        }

        // Дорожные события
        if (RoadEventRepository.getInstance().isEnabled()) {
            // Получить дорожные события
            final List<RoadEvent> events = RoadEventRepository.getInstance().getEvents();

            // Отмечаем события на карте
            if (!events.isEmpty()) {
                final List<MapCrewMarker> eventMarkers = MarkerFactory.createRoadEventMarkers(events);

                if (!eventMarkers.isEmpty()) {
                    markers.addAll(eventMarkers);
                }
            }
        }

        if (!markers.isEmpty()) {
            clearAnimations();
            setMarkers(markers, needToUpdateCrews);
            needToUpdateCrews = false;
        }

        stopGeocodingTimer();
    }

    /**
     * Marker method for ORDERS_HISTORY. Address positions use 0 for departure, 2 for stops and 3
     * for arrival. The selected crew is passed only when isCrewChosen is true, and the recorded
     * track, even a single point, is appended as a route line.
     */
    private void showOrdersHistoryMarkers() {
        OrdersHistoryItem orderRouteInfo = OrdersHistoryManager.getInstance().getSelectedItem();
        if (orderRouteInfo == null) {
            return;
        }
        final List<AddressPosition> addressPositions = new ArrayList<>();
        final AddressAfterCreating departure = orderRouteInfo.getDepartureAddress();
        final List<AddressAfterCreating> stops = orderRouteInfo.getStopsAddress();
        final AddressAfterCreating arrival = orderRouteInfo.getArrivalAddress();
        if (departure != null && departure.hasCoordinates()) {
            addressPositions.add(new AddressPosition(new AddressBeforeCreating(departure), 0));
        }
        if (!stops.isEmpty()) {
            for (AddressAfterCreating stop: stops) {
                if (stop != null && stop.hasCoordinates()) {
                    final AddressBeforeCreating geoAddress = new AddressBeforeCreating(stop);
                    addressPositions.add(new AddressPosition(geoAddress, 2));
                }
            }
        }
        if (arrival != null && arrival.hasCoordinates()) {
            addressPositions.add(new AddressPosition(new AddressBeforeCreating(arrival), 3));
        }
        if (!addressPositions.isEmpty()) {
            final Crew selectedCrew = OrderManager.getInstance().getOrderDraft().getSelectedCrew();
            final Crew selectedOrderCrew = OrderManager.getInstance().isCrewChosen() ?
                    selectedCrew :
                    null;
            // null crews means createMarkers gets no crew positions, so only addresses and the
            // chosen crew are considered.
            final List<MapCrewMarker> markerList = MarkerFactory.createMarkers(null, addressPositions, selectedOrderCrew);
            final List<MapGeoPosition> track = orderRouteInfo.getOrderTrack();
            if (track != null && !track.isEmpty()) {
                final MapGeoPosition[] points = new MapGeoPosition[track.size()];
                track.toArray(points);
                final MapCrewMarker line = MarkerFactory.createRouteLine(points);
                markerList.add(line);
            }
            setMarkers(markerList, true);
        }
    }

    /**
     * Logs the error and substitutes a CoordinatesAddress at the given position, so a geocoding
     * failure still yields an address. The position is fixed when the mapper is created: in
     * initGeocodingStream that is the pin position at build time, not at the time of the error.
     */
    private Function<Throwable, AddressBeforeCreating> geocodeErrorMapper(final MapGeoPosition position) {
        return throwable -> {
            Logger.getInstance().logException(throwable);
            return new CoordinatesAddress(position);
        };
    }

    /**
     * Order edit mode shows the same user-location marker as chat mode and then lets the subclass
     * refresh its overlays.
     */
    private void showOrderEditMarkers() {
        stopGeocodingTimer();
        showChatMarkers();
        onUpdateOverlays();
    }

    /**
     * Unlike most marker methods, this calls setMarkers even with an empty list, so without a
     * known location the map is left with no markers.
     */
    private void showChatMarkers() {
        List<MapCrewMarker> markers = new ArrayList<>();
        final Location position = LocationState.getInstance().getLocation();
        if (position != null) {
            final MapCrewMarker marker = createLocationMarker(position);
            if (marker != null) {
                markers.add(marker);
            }
        }
        clearAnimations();
        setMarkers(markers, true);
    }

    /**
     * Creates at most one timer: while geocodingTimer is non-null nothing new starts. Ticks come
     * every 1500 ms and are delivered on the main thread; onBackpressureDrop discards ticks that
     * arrive while the previous refresh is still being handled.
     */
    private void startGeocodingTimer() {
        if (geocodingTimer == null) {
            geocodingTimer = io.reactivex.Flowable.interval(1500L,
                    TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> onTimerTick(tick),
                            Logger.getInstance()::logException);
        }
    }

    private void onTimerTick(Long tick) throws Exception {
        refreshMarkers();
    }

    /**
     * Disposing and nulling the field lets a later startGeocodingTimer create a fresh interval.
     */
    private void stopGeocodingTimer() {
        if (geocodingTimer != null) {
            if (!geocodingTimer.isDisposed()) {
                geocodingTimer.dispose();
                geocodingTimer = null;
            }
        }
    }

    /**
     * Picks the point the map should center on. When justPosition is true, or when crews are
     * loading or no draft exists, it uses the current camera position. With DEPARTURE selection it
     * returns the departure, or null when that has no coordinates. ARRIVAL returns the draft
     * address at the arrival index without a coordinate check, falling through to the camera
     * position only if that address is null.
     */
    private LatLng resolveLatLng(boolean justPosition) {
        if (justPosition) {
            final MapGeoPosition coordinates = getCurrentPosition();
            return new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
        } else {
            if (CrewMapState.getInstance().isLoading()) {
                final MapGeoPosition coordinates = getCurrentPosition();
                return new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
            }
            final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
            if (orderDraft == null) {
                final MapGeoPosition coordinates = getCurrentPosition();
                return new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
            }
            if (addressTypeToSelectByMoving != null) {
                final OrderDraft order = OrderManager.getInstance().getOrderDraft();
                switch (addressTypeToSelectByMoving) {
                    case DEPARTURE_ENTRANCE_IN_FOCUS:
                    case DEPARTURE: {
                        final AddressBeforeCreating departureAddress = orderDraft.getDepartureAddress();
                        if (departureAddress != null && departureAddress.hasCoordinates()) {
                            return new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
                        }
                        // No fallback here: departure selection without coordinates returns null,
                        // and resolveMapCenter passes that null on to its caller.
                        return null;
                    }
                    case ARRIVAL: {
                        final int arrivalIndex = OrderManager.getInstance().getArrivalIndex();
                        final AddressBeforeCreating arrivalAddress = order.getAddress(arrivalIndex);
                        if (arrivalAddress != null) {
                            return new LatLng(arrivalAddress.getLatitude(), arrivalAddress.getLongitude());
                        }
                        break;
                    }
                    case NONE: {
                        final MapGeoPosition coordinates = getCurrentPosition();
                        return new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
                    }
                }
            }
            final MapGeoPosition coordinates = getCurrentPosition();
            return new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
        }
    }

    /**
     * Marker method for DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS. It clears the markers, then builds
     * the departure marker (order first, then draft) and crews from the selected list tab. It
     * keeps the previously selected crew in view when the order state is null or "driver_refused"
     * and crew selection is allowed. Road events are added and the refresh timer is stopped.
     */
    private void showDepartureAddressMarkers() {
        needToUpdateCrews = true;
        final CrewCache crewList = CrewCache.getInstance();
        final OrderManager orderManager = OrderManager.getInstance();
        final Order order = orderManager.getCurrentOrder();
        Crew previousSelectedCrew = null;
        final AddressAfterCreating departureAddress = order != null ?
                order.getDepartureAddress() :
                null;
        final List<Crew> availableCrews = crewList.filterCrews(getAvailableCrews());
        final List<MapCrewMarker> markers = new ArrayList<>();
        // setMarkers is called with null before the new list is built, then again at the end with
        // the full list.
        setMarkers(null, true);
        final MapCrewMarker departureAddressMarker;
        if (departureAddress == null) {
            final AddressBeforeCreating draftDepartureAddress = orderManager.getDepartureAddress();
            departureAddressMarker = draftDepartureAddress != null ?
                    new MapCrewMarker(draftDepartureAddress, true) :
                    null;
        } else {
            departureAddressMarker = new MapCrewMarker(departureAddress, true);
        }
        if (departureAddressMarker != null) {
            markers.add(departureAddressMarker);
        }
        if (availableCrews != null) {
            if ((orderManager.getOrderState() == null || orderManager.getOrderState().equals("driver_refused")) &&
                    !CrewCache.getInstance().isCrewSelectionDisabled()) {
                previousSelectedCrew = orderManager.getSelectedCrew();
            }
            // The previous crew is appended only if the filtered list lacks the currently selected
            // crew and the crew is not marked unavailable; createAvailableCrewMarkers also
            // receives it as the highlighted crew.
            if (!availableCrews.contains(orderManager.getSelectedCrew()) && previousSelectedCrew != null && !orderManager.isCrewUnavailable(previousSelectedCrew)) {
                availableCrews.add(previousSelectedCrew);
            }
            final List<MapCrewMarker> crewMarkerList = MarkerFactory.createAvailableCrewMarkers(availableCrews, previousSelectedCrew);
            markers.addAll(crewMarkerList);
        }

        // Дорожные события
        if (RoadEventRepository.getInstance().isEnabled()) {
            // Получить дорожные события
            final List<RoadEvent> events = RoadEventRepository.getInstance().getEvents();

            // Отмечаем события на карте
            if (!events.isEmpty()) {
                final List<MapCrewMarker> eventMarkers = MarkerFactory.createRoadEventMarkers(events);

                if (!eventMarkers.isEmpty()) {
                    markers.addAll(eventMarkers);
                }
            }
        }

        setMarkers(markers, true);
        stopGeocodingTimer();
    }

    /**
     * Marker method for DRIVER_LOCATION. With a current order it shows the crew, the user's
     * location and the departure; without one it shows a crew from the selected history item. If
     * nothing can be drawn it returns without touching the markers or the timer.
     */
    private void showDriverLocationMarkers() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        MapCrewMarker crewMarker = null;
        MapCrewMarker myLocationMarker = null;
        MapCrewMarker departureAddressMarker = null;
        if (order != null) {
            final Location priorPosition = order.getCrewLocation();
            // A latitude or longitude of exactly 0.0 counts as missing: lat 55.7 with lon 0.0
            // falls back to the crew's stored coordinates.
            if (priorPosition != null && priorPosition.getLatitude() != 0.0 && priorPosition.getLongitude() != 0.0) {
                final Crew crew = order.getCrew();
                if (crew != null) {
                    // A fresh Crew carries the reported position, id and info, so the order's own
                    // crew object keeps its stored coordinates.
                    final Crew crewWithNewPosition = new Crew();
                    crewWithNewPosition.setLatitude(priorPosition.getLatitude());
                    crewWithNewPosition.setLongitude(priorPosition.getLongitude());
                    crewWithNewPosition.setId(crew.getId());
                    crewWithNewPosition.setCrewInfo(crew.getCrewInfo());
                    if (crewWithNewPosition.hasCoordinates()) {
                        crewMarker = MarkerFactory.createOrderCrewMarker(crewWithNewPosition);
                    }
                }
            } else {
                final Crew crew = order.getCrew();
                if (crew != null && crew.hasCoordinates()) {
                    crewMarker = MarkerFactory.createOrderCrewMarker(crew);
                }
            }

            final Location myLocation = LocationState.getInstance().getLocation();
            if (myLocation != null && myLocation.getLatitude() != 0.0 && myLocation.getLongitude() != 0.0) {
                myLocationMarker = createLocationMarker(myLocation);
            }

            final AddressAfterCreating departureAddress = order.getDepartureAddress();
            if (departureAddress != null && departureAddress.hasCoordinates()) {
                departureAddressMarker = new MapCrewMarker(departureAddress, true);
            }

            final List<MapCrewMarker> markers = new ArrayList<>();
            if (crewMarker != null) {
                markers.add(crewMarker);
            }

            if (myLocationMarker != null) {
                markers.add(myLocationMarker);
            }

            if (departureAddressMarker != null) {
                markers.add(departureAddressMarker);
            }

            if (markers.isEmpty()) {
                return;
            }

            stopGeocodingTimer();
            setMarkers(markers, true);
        } else {
            // Режим локации экипажа из сведений об истории заказов
            final OrdersHistoryItem orderRouteInfo = OrdersHistoryManager.getInstance().getSelectedItem();
            final Location myLocation = OrdersHistoryManager.getInstance().getCrewLocation();
            if (myLocation == null) {
                return;
            }

            final HistoryItemDetails orderDetails = orderRouteInfo != null ? orderRouteInfo.getHistoryItemDetails() : null;
            if (myLocation.getLatitude() != 0.0 && myLocation.getLongitude() != 0.0 && orderDetails != null) {
                final Crew crew = new Crew();
                crew.setCrewInfo(orderDetails.getCrewInfo());
                crew.setLatitude(myLocation.getLatitude());
                crew.setLongitude(myLocation.getLongitude());
                // The long order id becomes the crew id; the cast keeps only the low 32 bits, so
                // ids above Integer.MAX_VALUE change value.
                crew.setId((int) orderRouteInfo.getOrderId());
                if (crew.hasCoordinates()) {
                    crewMarker = MarkerFactory.createHistoryCrewMarker(crew);
                }
            }

            if (orderRouteInfo != null) {
                final AddressAfterCreating departureAddress = orderRouteInfo.getDepartureAddress();
                if (departureAddress != null && departureAddress.hasCoordinates()) {
                    departureAddressMarker = new MapCrewMarker(departureAddress, true);
                }
            }

            final List<MapCrewMarker> markers = new ArrayList<>();
            if (crewMarker != null) {
                markers.add(crewMarker);
            }

            if (departureAddressMarker != null) {
                markers.add(departureAddressMarker);
            }

            if (markers.isEmpty()) {
                return;
            }

            stopGeocodingTimer();
            setMarkers(markers, true);
        }
    }

    /**
     * Subclasses replace the displayed markers with this list; showCrews is the flag each caller
     * computes (first show, needToUpdateCrews, or a constant).
     */
    protected abstract void setMarkers(List<MapCrewMarker> markers, boolean showCrews);

    /**
     * Called on each geocoding timer tick, on the main thread.
     */
    protected abstract void refreshMarkers();

    /**
     * Marker method for MAIN_SCREEN_CREWS. It draws crews on the map (none in special transport
     * mode), draft addresses, the chosen crew and the user location. It adds the OrderManager
     * route line unless the selected crew type is delivery, plus road events. showCrews is true
     * only on the first show, after which the first-show flag is cleared.
     */
    private void showMainScreenMarkers() {
        selectedListTab = null;
        final List<Crew> crewsPositions = SpecialTransportManager.getInstance().isSpecialTransportMode() ?
                null : CrewCache.getInstance().getCrewsOnMap();
        final List<AddressPosition> addressPositions = getAddresses();
        final boolean justStarted = CrewTypeManager.getInstance().isFirstShow();
        final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        final Crew selectedCrew = orderDraft.getSelectedCrew();
        final Crew selectedOrderCrew = OrderManager.getInstance().isCrewChosen() ?
                selectedCrew :
                null;
        final List<MapCrewMarker> markerList = MarkerFactory.createMarkers(crewsPositions, addressPositions, selectedOrderCrew);

        final Location myLocation = LocationState.getInstance().getLocation();
        // getAddresses returns an empty list whenever the location flag is set, so with that flag
        // the location marker is added whenever a location is known.
        if (myLocation != null && addressPositions.isEmpty() && CrewMapState.getInstance().hasLocationFlag()) {
            final MapCrewMarker marker = createLocationMarker(myLocation);
            if (marker != null) {
                markerList.add(marker);
            }
        }
        final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType != null && !crewType.isDelivery()) {
            final MapGeoPosition[] line = OrderManager.getInstance().getRouteLine();
            // This line is added even when getRouteLine returns null or an empty array;
            // createRouteLine receives it as is.
            final MapCrewMarker mapLine = MarkerFactory.createRouteLine(line);
            markerList.add(mapLine);
        }

        // Дорожные события
        if (RoadEventRepository.getInstance().isEnabled()) {
            // Получить дорожные события
            final List<RoadEvent> events = RoadEventRepository.getInstance().getEvents();

            // Отмечаем события на карте
            if (!events.isEmpty()) {
                final List<MapCrewMarker> eventMarkers = MarkerFactory.createRoadEventMarkers(events);

                if (!eventMarkers.isEmpty()) {
                    markerList.addAll(eventMarkers);
                }
            }
        }

        clearAnimations();
        setMarkers(markerList, justStarted);
        if (justStarted) {
            CrewTypeManager.getInstance().setFirstShow(false);
        }
    }

    /**
     * Marker method for PRE_SCREEN_CREWS, like showMainScreenMarkers except that the location
     * marker does not depend on the location flag and the route line is always built from null.
     */
    private void showPreScreenMarkers() {
        selectedListTab = null;
        final List<Crew> crewsPositions = SpecialTransportManager.getInstance().isSpecialTransportMode() ?
                null : CrewCache.getInstance().getCrewsOnMap();
        final List<AddressPosition> addressPositions = getAddresses();
        final boolean justStarted = CrewTypeManager.getInstance().isFirstShow();
        final Crew selectedCrew = OrderManager.getInstance().getOrderDraft().getSelectedCrew();
        final Crew selectedOrderCrew = OrderManager.getInstance().isCrewChosen() ?
                selectedCrew :
                null;
        final List<MapCrewMarker> markerList = MarkerFactory.createMarkers(crewsPositions, addressPositions, selectedOrderCrew);

        final Location myLocation = LocationState.getInstance().getLocation();
        // In this mode getAddresses returns an empty list, so the user location marker is added
        // whenever a location is known.
        if (myLocation != null && addressPositions.isEmpty()) {
            final MapCrewMarker marker = createLocationMarker(myLocation);
            if (marker != null) {
                markerList.add(marker);
            }
        }
        markerList.add(MarkerFactory.createRouteLine(null));

        // Дорожные события
        if (RoadEventRepository.getInstance().isEnabled()) {
            // Получить дорожные события
            final List<RoadEvent> events = RoadEventRepository.getInstance().getEvents();

            // Отмечаем события на карте
            if (!events.isEmpty()) {
                final List<MapCrewMarker> eventMarkers = MarkerFactory.createRoadEventMarkers(events);

                if (!eventMarkers.isEmpty()) {
                    markerList.addAll(eventMarkers);
                }
            }
        }

        clearAnimations();
        setMarkers(markerList, justStarted);
        if (justStarted) {
            CrewTypeManager.getInstance().setFirstShow(false);
        }
    }

    /**
     * Ripple mode: it draws the current order's route markers, or the draft's when no order
     * exists, and starts the 1.5 s refresh timer. The timer keeps running until the departure,
     * arrival, driver-location or order-edit marker methods stop it or the view detaches; the
     * other modes leave it running.
     */
    private void showRippleMarkers() {
        selectedListTab = null;
        needToUpdateCrews = true;
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            showOrderRouteMarkers();
        } else {
            showPreOrderMarkers();
        }
        startGeocodingTimer();
    }

    /**
     * Marker method for SPECIAL_TRANSPORT_HISTORY. Nothing is set unless the history order has a
     * track. A track with differing points shows the departure plus the route line; a stationary
     * track shows only the departure marker; with neither, the old markers remain.
     */
    private void showSpecialTransportMarkers() {
        final OrderDetails orderDetails = SpecialTransportManager.getInstance().getHistoryOrderDetails();
        final List<MapCrewMarker> markers = new ArrayList<>();
        AddressAfterCreating departure;
        final MapCrewMarker departureMarker;
        if (orderDetails != null && (departure = orderDetails.getFirstItem()) != null && departure.hasCoordinates()) {
            departureMarker = new MapCrewMarker(departure, true);
            markers.add(departureMarker);
        } else {
            departureMarker = null;
        }
        final SpecialTransportOrder orderRouteInfo = SpecialTransportManager.getInstance().getHistoryOrder();
        if (orderRouteInfo != null && orderRouteInfo.getTrack() != null) {
            final MapGeoPosition[] track = orderRouteInfo.getTrack();
            markers.add(MarkerFactory.createRouteLine(track));
            if (hasDistinctPoints(track)) {
                setMarkers(markers, true);
            } else if (departureMarker != null) {
                final List<MapCrewMarker> departureMarkers = new ArrayList<>();
                departureMarkers.add(departureMarker);
                setMarkers(departureMarkers, true);
            }
        }
    }

    /**
     * True as soon as two consecutive points differ by equals: [A, A, B] returns true at B, while
     * [A, A], a single point or null returns false.
     */
    private boolean hasDistinctPoints(MapGeoPosition[] points) {
        if (points != null && points.length > 1) {
            MapGeoPosition previous = null;
            for (MapGeoPosition point : points) {
                if (previous != null && !previous.equals(point)) {
                    return true;
                }
                previous = point;
            }
        }
        return false;
    }

    /**
     * Marker method for ripple mode without a current order, built from the draft. It adds the
     * departure (filled with the region default, which writes into the draft's own address
     * object), the arrival, interior stops, crews in SelectCrewActivity unless the list is hidden,
     * road events, and the preliminary cost route line when it has at least two points.
     */
    private void showPreOrderMarkers() {
        final OrderManager orderManager = OrderManager.getInstance();
        final CrewCache crewList = CrewCache.getInstance();
        final OrderDraft orderDraft = orderManager.getOrderDraft();
        if (orderDraft != null) {
            final AddressBeforeCreating departureAddress = orderDraft != null ?
                    orderDraft.getDepartureAddress() :
                    null;
            final AddressBeforeCreating arrivalAddress = orderDraft != null ?
                    orderDraft.getArrivalAddress() :
                    null;
            final List<MapCrewMarker> markers = new ArrayList<>();
            MapCrewMarker departureAddressMarker = null;
            if (departureAddress != null) {
                if (!departureAddress.hasCoordinates()) {
                    fillCoordinates(departureAddress);
                }
                departureAddressMarker = MarkerFactory.createAddressMarker(new AddressPosition(departureAddress, 0));
                if (departureAddressMarker != null) {
                    markers.add(departureAddressMarker);
                }
            }
            if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
                final MapCrewMarker arrivalAddressMarker = MarkerFactory.createAddressMarker(new AddressPosition(arrivalAddress, 1));
                if (arrivalAddressMarker != null) {
                    markers.add(arrivalAddressMarker);
                }
            }

            final List<AddressBeforeCreating> stops = orderDraft.getAddresses();

            // Same interior-only rule as for orders: entries 1 to size-2 become stop markers, for
            // example 1 and 2 out of 4.
            if (stops != null && stops.size() > 2) {
                for (int index = 1, size = stops.size() - 1; index < size; index += 1) {
                    final AddressBeforeCreating stop = stops.get(index);
                    if (stop != null && stop.hasCoordinates()) {
                        final MapCrewMarker stopMarker = MarkerFactory.createAddressMarker(new AddressPosition(stop, 2));
                        markers.add(stopMarker);
                    }
                }
            }

            final List<Crew> crews = getContext() instanceof SelectCrewActivity ?
                    (crewList.isCrewListHidden() ?
                            null :
                            crewList.filterCrews(crewList.getCrews())) :
                    null;
            final List<MapCrewMarker> crewMarkers = crews != null ?
                    MarkerFactory.createCrewMarkers(crews) :
                    new ArrayList<MapCrewMarker>();
            final List<MapCrewMarker> allMarkers = new ArrayList<>();
            allMarkers.addAll(markers);
            allMarkers.addAll(crewMarkers);

            // Дорожные события
            if (RoadEventRepository.getInstance().isEnabled()) {
                // Получить дорожные события
                final List<RoadEvent> events = RoadEventRepository.getInstance().getEvents();

                // Отмечаем события на карте
                if (!events.isEmpty()) {
                    final List<MapCrewMarker> eventMarkers = MarkerFactory.createRoadEventMarkers(events);

                    if (!eventMarkers.isEmpty()) {
                        allMarkers.addAll(eventMarkers);
                    }
                }
            }

            final OrderPreliminaryInfo orderPreliminaryInfo = orderManager.getPreliminaryInfo();
            final MapGeoPosition[] line = orderPreliminaryInfo != null ?
                    orderPreliminaryInfo.getRouteLine() :
                    null;
            if (line != null && line.length > 1) {
                final MapCrewMarker polyline = MarkerFactory.createRouteLine(line);
                allMarkers.add(polyline);
            }

            if (!allMarkers.isEmpty()) {
                setMarkers(allMarkers, true);
            }
        }
    }

    /**
     * Overwrites the address coordinates with the region's default position from MapConfig.
     */
    private void fillCoordinates(final AddressBase address) {
        // Callers pass both addresses held by the order or draft and freshly created placeholders;
        // for the former, the overwrite stays in the shared object.
        if (address != null) {
            final MapConfig regionSettings = MapConfig.getInstance();
            final double latitude = regionSettings.getLatitude();
            final double longitude = regionSettings.getLongitude();
            address.setLatitude(latitude);
            address.setLongitude(longitude);
        }
    }

    /**
     * Draft addresses as marker positions, in the order departure (0), interior stops (2), arrival
     * (1). It returns an empty list in PRE_SCREEN_CREWS mode or when the location flag is set. For
     * example, a draft with three addresses that all have coordinates gives [departure 0, stop 2,
     * arrival 1].
     */
    private List<AddressPosition> getAddresses() {
        final List<AddressPosition> addressPositions = new ArrayList<>();
        if (markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {
            return addressPositions;
        }
        if (CrewMapState.getInstance().hasLocationFlag()) {
            return addressPositions;
        }

        final OrderManager orderManager = OrderManager.getInstance();
        AddressBeforeCreating departureAddress = orderManager.getDepartureAddress();
        if (departureAddress != null && departureAddress.hasCoordinates()) {
            addressPositions.add(new AddressPosition(departureAddress, 0));
        }
        final List<AddressBeforeCreating> stops = orderManager.getOrderDraft().getAddresses();
        if (stops != null && stops.size() > 2) {
            for (int index = 1, size = stops.size() - 1; index < size; index += 1) {
                final AddressBeforeCreating stopAddress = stops.get(index);
                // Stops are included without a coordinate check, unlike departure and arrival.
                if (stopAddress != null) {
                    addressPositions.add(new AddressPosition(stopAddress, 2));
                }
            }
        }
        final AddressBeforeCreating arrivalAddress = orderManager.getOrderDraft().getArrivalAddress();
        if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            addressPositions.add(new AddressPosition(arrivalAddress, 1));
        }

        return addressPositions;
    }

    /**
     * Returns the crew cache list for the selected tab, defaulting to NEAREST and storing that
     * default. Any tab other than the three handled here yields null, which is then passed to
     * filterCrews.
     */
    private List<Crew> getAvailableCrews() {
        if (selectedListTab == null) {
            selectedListTab = CrewSortOrder.NEAREST;
        }
        List<Crew> availableCrews = null;
        final CrewCache crewList = CrewCache.getInstance();
        if (selectedListTab.equals(CrewSortOrder.NEAREST)) {
            availableCrews = crewList.getNearestCrews();
        } else if (selectedListTab.equals(CrewSortOrder.MOST_RATED)) {
            availableCrews = crewList.getMostRatedCrews();
        } else if (selectedListTab.equals(CrewSortOrder.FAVOURITE)) {
            availableCrews = crewList.getFavouriteCrews();
        }
        return availableCrews;
    }

    /**
     * The work address is the first address of the special transport bundle; null when there is no
     * bundle or it is empty.
     */
    private AddressAfterCreating getWorkAddress() {
        final OrderBundle orderBundle = SpecialTransportManager.getInstance().getOrderBundle();
        if (orderBundle == null) {
            return null;
        }
        final List<AddressAfterCreating> addresses = orderBundle.getAddresses();
        if (addresses != null && !addresses.isEmpty()) {
            return addresses.get(0);
        } else {
            return null;
        }
    }

    /**
     * Only draws the route line; no separate camera move is made here.
     */
    private void moveCameraToRoute(final MapGeoPosition point, final MapGeoPosition[] routePoints) {
        drawRouteLine(point, routePoints);
    }

    /**
     * Marker method for WORK_ADDRESS_WITH_ASSIGNED_TECH: the work address, a special transport
     * marker for each assigned order whose crew has coordinates, and road events. An empty result
     * leaves the old markers.
     */
    private void showWorkAddressWithSpecialTransport() {
        final List<MapCrewMarker> markers = new ArrayList<>();
        final AddressAfterCreating workAddress = getWorkAddress();
        if (workAddress != null) {
            markers.add(new MapCrewMarker(workAddress, true));
        }
        final List<SpecialTransportOrder> orderRouteInfo = SpecialTransportManager.getInstance().getAssignedOrders();
        // getAssignedOrders is dereferenced directly, so it must return a list, possibly empty.
        if (!orderRouteInfo.isEmpty()) {
            for (int index = 0, size = orderRouteInfo.size(); index < size; index += 1) {
                final SpecialTransportOrder orderInfo = orderRouteInfo.get(index);
                if (orderInfo != null) {
                    final Crew crew = orderInfo.getCrew();
                    if (crew != null && crew.hasCoordinates()) {
                        final MapCrewMarker crewMarker = MarkerFactory.createSpecialTransportMarker(crew);
                        if (crewMarker != null) {
                            markers.add(crewMarker);
                        }
                    }
                }
            }
        }

        // Дорожные события
        if (RoadEventRepository.getInstance().isEnabled()) {
            // Получить дорожные события
            final List<RoadEvent> events = RoadEventRepository.getInstance().getEvents();

            // Отмечаем события на карте
            if (!events.isEmpty()) {
                final List<MapCrewMarker> eventMarkers = MarkerFactory.createRoadEventMarkers(events);

                if (!eventMarkers.isEmpty()) {
                    markers.addAll(eventMarkers);
                }
            }
        }

        if (!markers.isEmpty()) {
            setMarkers(markers, true);
        }
    }

    /**
     * Any delay comes from the caller posting this to a Handler; the method itself copies the
     * array into a mutable list and calls drawRoute at once.
     */
    private void showRouteDelayed(final MapGeoPosition center, final MapGeoPosition[] points) {
        final List<MapGeoPosition> pointsList = new ArrayList<>(Arrays.asList(points));
        drawRoute(center, pointsList);
    }

    protected abstract void drawRoute(final MapGeoPosition center, final List<MapGeoPosition> points);

    /**
     * Measures the distance from the searched point to the found address. At or beyond
     * GeocodingSettings.getMaxDistance the address coordinates are replaced by the searched point
     * and needToMoveMap becomes false; closer matches keep their coordinates and set it true. For
     * example, with a limit of 100 m a match 150 m away is snapped to the pin. Both geocoding
     * permission flags are then cleared.
     */
    private AddressBeforeCreating processGeocodeResult(final GeoPoint mapGeoPoint, final AddressBeforeCreating address) throws Exception {
        final boolean metersOk;
        final double metersLength = DistanceCalculator.getDistance(mapGeoPoint.getLatitude(), mapGeoPoint.getLongitude(),
                address.getLatitude(), address.getLongitude());
        if (metersLength >= GeocodingSettings.getMaxDistance()) {
            address.setLatitude(mapGeoPoint.getLatitude());
            address.setLongitude(mapGeoPoint.getLongitude());
            metersOk = false;
        } else {
            metersOk = true;
        }
        Logger.getInstance().debug(this.getClass().getSuperclass(),
                formatGeocodingLog(metersLength, metersOk));
        // showDefaultPosition reads this flag: when true it moves the camera to the selected
        // address once and then clears it.
        OrderManager.getInstance().setNeedToMoveMap(metersOk);
        this.setCanGeocodeFromCurrentPosition(false);
        this.setCanGeocodeFromMapPosition(false);
        return address;
    }

    /**
     * Builds the geocoding pipeline. Every raw position logs and marks loading on the main thread.
     * debounce keeps only the last position after 1 s of quiet: positions at 0, 400 and 900 ms
     * yield one geocode for the 900 ms position at about 1900 ms. Then the listener gets
     * onMapMoved, chat mode is filtered out and each position is geocoded.
     */
    private void initGeocodingStream() {
        geocodingStream = positionSubject
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(position -> onGeocodingStarted(position))
                .debounce(1000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(position -> notifyListenerPoint(position))
                .filter(position -> isNotChatMode(position))
                .flatMapSingle(position -> geocodePosition(position))
                .onErrorReturn(geocodeErrorMapper(getPinPosition()));
    }

    /**
     * Runs for every raw position, before the debounce; the loading flag is set only while a
     * listener is attached.
     */
    private void onGeocodingStarted(final MapGeoPosition position) throws Exception {
        Logger.getInstance().debug(getClass(),
                "geogcoding");
        if (listener != null) {
            CrewMapState.getInstance().setLoading(true);
            listener.onGeocodingStarted();
        }
    }

    public abstract MapGeoPosition toGeoPoint(double latitude, double longitude);

    /**
     * Locale.ENGLISH fixes the separators: %,.10f prints 1234.5 as "1,234.5000000000". The message
     * reports the distance between the found address and the searched coordinates and whether to
     * move the map center ("да" when metersOk, otherwise "нет").
     */
    private String formatGeocodingLog(double metersLength, boolean metersOk) {
        return String.format(Locale.ENGLISH,
                "Расстояние между найденным адресом и координатами поиска %1$,.10f м. Подвинуть центр карты: %2$s",
                metersLength, metersOk ? metersOk ? "да" : "нет" : "нет");
    }

    /**
     * Subscriber for geocoded addresses. It drops stale results, then writes the address according
     * to displayType: favorite address, the edited order copy, or the shared draft. It then
     * notifies the listener and, unless suppressed once by needToAnimateAfterGeocoding,
     * repositions the camera via updateMapByState.
     */
    private void onMapPositionChanged(final AddressBeforeCreating pickedAddress) throws Exception {
        // A stale result clears the search address, ends loading and re-allows geocoding from the
        // map position, without notifying the listener or storing anything.
        if (lastPositionTime != pickedAddress.getTimestamp()) {
            OrderManager.getInstance().setSearchAddress(null);
            CrewMapState.getInstance().setLoading(false);
            setCanGeocodeFromMapPosition(true);
            return;
        }

        if (displayType == DisplayType.FAVORITE_ADDRESS) {
            FavoriteAddressManager.getInstance().setEditedAddress(pickedAddress);
            if (favoriteAddressEditListener != null) {
                favoriteAddressEditListener.onFavoriteAddressAdded(pickedAddress);
            }
        } else if (displayType == DisplayType.UPDATE_ORDER) {
            if (updatedOrderWorkCopy != null) {
                // addressTypeToSelectByMoving must already be set for UPDATE_ORDER and the default
                // branch; with NONE neither write happens.
                if (addressTypeToSelectByMoving.equals(AddressSelectionType.ARRIVAL)) {
                    // getPassengers is read as the arrival stop index here; -1 skips the write.
                    final int arrivalIndex = updatedOrderWorkCopy.getPassengers();
                    if (arrivalIndex != -1) {
                        updatedOrderWorkCopy.setStopPoint(pickedAddress, arrivalIndex);
                    }
                } else if (addressTypeToSelectByMoving.equals(AddressSelectionType.DEPARTURE) ||
                        addressTypeToSelectByMoving.equals(AddressSelectionType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                    updatedOrderWorkCopy.setFirstAddress(pickedAddress);
                }
            }
        } else {
            OrderManager.getInstance().setSearchAddress(null);

            if (addressTypeToSelectByMoving.equals(AddressSelectionType.ARRIVAL)) {
                final int arrivalIndex = OrderManager.getInstance().getArrivalIndex();
                // Arrival is written at OrderManager's arrival index in the draft; departure goes
                // through OrderManager.setDepartureAddress instead.
                OrderManager.getInstance().getOrderDraft().setAddress(pickedAddress, arrivalIndex);
            } else if (addressTypeToSelectByMoving.equals(AddressSelectionType.DEPARTURE) ||
                    addressTypeToSelectByMoving.equals(AddressSelectionType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                OrderManager.getInstance().setDepartureAddress(pickedAddress);
            }
        }
        if (listener != null) {
            CrewMapState.getInstance().setLoading(false);
            listener.onGeocodingFinished();
            listener.onAddressUpdated();
        }
        if (needToAnimateAfterGeocoding) {
            updateMapByState();
        } else {
            needToAnimateAfterGeocoding = true;
        }
    }

    /**
     * Camera dispatcher. On the first call, for every map source except the one excluded here, it
     * moves to mapInitialPosition without animation and flips initState. Afterwards each mode runs
     * its own camera method; PRE_SCREEN_CREWS, null and other modes without a case fall through to
     * showDefaultPosition.
     */
    private void updateMapByState() {
        // For the excluded source with initState still FIRST_INITIATING, neither branch runs;
        // onLayout then flips the state itself so the next call takes the second branch.
        if (initState.equals(InitiationState.FIRST_INITIATING) && MapConfig.getInstance().getMapSource() != MapSource.YANDEX) {
            initState = InitiationState.AFTER_FIRST_INITIATING;
            moveCameraToPoint(mapInitialPosition, false);
        } else if (initState.equals(InitiationState.AFTER_FIRST_INITIATING)) {
            if (markersDisplayingType != null) {
                switch (markersDisplayingType) {
                    case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS: {
                        showCrewsRoute();
                        return;
                    }
                    case MAIN_SCREEN_CREWS: {
                        showMainScreenRoute();
                        return;
                    }
                    case RIPPLE_ANIMATION: {
                        showOrderRoute();
                        return;
                    }
                    case ORDERED_CREW_AND_DEPARTURE_ADDRESS: {
                        showOrderDepartureRoute();
                        return;
                    }
                    case ORDERED_CREW_AND_ARRIVAL_ADDRESS: {
                        showOrderArrivalRoute();
                        return;
                    }
                    case WORK_ADDRESS_WITH_ASSIGNED_TECH: {
                        showWorkAddressRoute();
                        return;
                    }
                    case SPECIAL_TRANSPORT_HISTORY: {
                        showSpecialTransportHistoryRoute();
                        return;
                    }
                    case ORDERS_HISTORY: {
                        showOrdersHistoryRoute();
                        return;
                    }
                    case ORDER_EDIT: {
                        showOrderEditRoute();
                        return;
                    }
                    case CHAT: {
                        showChatPosition();
                        return;
                    }
                    case DRIVER_LOCATION: {
                        showDriverLocation();
                        return;
                    }
                    default: {
                        break;
                    }
                }
            }
            showDefaultPosition();
        }
    }

    private void notifyListenerPoint(final MapGeoPosition position) throws Exception {
        if (listener != null) {
            listener.onMapMoved(position);
        }
    }

    /**
     * Reads the mode when the debounced position arrives, not when it was emitted, so a switch
     * into chat mode during the debounce window drops the pending geocode.
     */
    private boolean isNotChatMode(final MapGeoPosition position) throws Exception {
        return markersDisplayingType != MarkersDisplayType.CHAT;
    }

    /**
     * Reverse-geocodes one position: the first element of the results from loadCrewsByQuery
     * becomes an address tagged "map"; no results give a CoordinatesAddress at the position. The
     * address carries the GeoPoint's time for the staleness check, then MapViewDataConsumer maps
     * it. Errors in any of these steps become a CoordinatesAddress at the same position.
     */
    private SingleSource geocodePosition(final MapGeoPosition position) throws Exception {
        final GeoPoint mapGeoPoint = new GeoPoint(position);
        return CrewMapState.getInstance()
                .loadCrewsByQuery(mapGeoPoint)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(results -> {
                    final AddressBeforeCreating address;
                    if (results != null && !results.isEmpty() && results.get(0) != null) {
                        address = new AddressBeforeCreating(results.get(0), "map");
                    } else {
                        address = new CoordinatesAddress(position);
                    }

                    address.setTimestamp(mapGeoPoint.getTime());
                    return address;
                })
                .map(new MapViewDataConsumer(this, mapGeoPoint))
                .onErrorReturn(geocodeErrorMapper(position));
    }

    /**
     * Marker dispatcher: each mode runs its builder, and modes without a case change nothing. With
     * no mode set, the list tab is reset and only the current location with nearby crews is drawn.
     */
    protected void showMarkersForState() {
        if (markersDisplayingType != null) {
            switch (markersDisplayingType) {
                case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS: {
                    showDepartureAddressMarkers();
                    break;
                }
                case PRE_SCREEN_CREWS: {
                    showPreScreenMarkers();
                    break;
                }
                case MAIN_SCREEN_CREWS: {
                    showMainScreenMarkers();
                    break;
                }
                case RIPPLE_ANIMATION: {
                    showRippleMarkers();
                    break;
                }
                case ORDERED_CREW_AND_ARRIVAL_ADDRESS: {
                    showOrderArrivalMarkers();
                    break;
                }
                case ORDERED_CREW_AND_DEPARTURE_ADDRESS: {
                    showOrderDepartureMarkers();
                    break;
                }
                case DRIVER_LOCATION: {
                    showDriverLocationMarkers();
                    break;
                }
                case WORK_ADDRESS_WITH_ASSIGNED_TECH: {
                    showWorkAddressWithSpecialTransport();
                    break;
                }
                case SPECIAL_TRANSPORT_HISTORY: {
                    showSpecialTransportMarkers();
                    break;
                }
                case ORDERS_HISTORY: {
                    showOrdersHistoryMarkers();
                    break;
                }
                case CHAT: {
                    showChatMarkers();
                    break;
                }
                case ORDER_EDIT: {
                    showOrderEditMarkers();
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            selectedListTab = null;
            showCurrentLocationMarkers(LocationState.getInstance().getLocation());
        }
    }

    /**
     * Draws crews on the map (none in special transport mode) with the draft addresses and the
     * chosen crew, plus a marker for the given location. Addresses are included only when some
     * crew is on the map. showCrews is false, and an empty result leaves the old markers.
     */
    public void showCurrentLocationMarkers(Location myLocation) {
        final boolean assignedCrews = !SpecialTransportManager.getInstance().isSpecialTransportMode();
        final List<Crew> crewsPositions = assignedCrews ?
                CrewCache.getInstance().getCrewsOnMap() :
                null;
        List<MapCrewMarker> markerList = null;
        if (crewsPositions != null && !crewsPositions.isEmpty()) {
            final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
            final Crew selectedCrew = orderDraft.getSelectedCrew();
            final Crew selectedOrderCrew = OrderManager.getInstance().isCrewChosen() ?
                    selectedCrew :
                    null;
            final List<AddressPosition> addressPositions = getAddresses();
            markerList = MarkerFactory.createMarkers(crewsPositions, addressPositions, selectedOrderCrew);
        } else {
            markerList = new ArrayList<>();
        }

        if (myLocation != null) {
            final MapCrewMarker marker = createLocationMarker(myLocation);
            markerList.add(marker);
        }

        if (!markerList.isEmpty()) {
            clearAnimations();
            setMarkers(markerList, false);
        }
    }

    /**
     * Returns the first marker whose getMarkerType equals id; null for a null or empty list, a
     * null id, or no match. Null entries are skipped.
     */
    protected MapCrewMarker findMarkerById(Integer id, List<MapCrewMarker> markerList) {
        MapCrewMarker uiMarker = null;
        if (markerList != null && !markerList.isEmpty()) {
            if (id != null) {
                for (final MapCrewMarker marker: markerList) {
                    if (marker == null) {
                        continue;
                    }
                    final Integer markerId = marker.getMarkerType();
                    if (markerId != null && markerId.equals(id)) {
                        uiMarker = marker;
                        break;
                    }
                }
            }
        }
        return uiMarker;
    }

    /**
     * Point the subclass should center on, or null to leave framing to the route methods. Favorite
     * editing uses the edited address unless justPosition is set. The listed route modes return
     * null. PRE_SCREEN_CREWS goes to resolveLatLng. Any other mode, null included, returns null
     * once the draft has more than one address and otherwise goes to resolveLatLng.
     */
    protected LatLng resolveMapCenter(boolean justPosition) {
        if (displayType == DisplayType.FAVORITE_ADDRESS) {
            final AddressBeforeCreating address = FavoriteAddressManager.getInstance().getEditedAddress();
            if (address != null && !justPosition) {
                return new LatLng(address.getLatitude(), address.getLongitude());
            } else {
                return resolveLatLng(justPosition);
            }
        } else {
            if ((markersDisplayingType == MarkersDisplayType.SPECIAL_TRANSPORT_HISTORY) ||
                    (markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY) ||
                    (markersDisplayingType == MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) ||
                    (markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION) ||
                    (markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS) ||
                    (markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) ||
                    (markersDisplayingType == MarkersDisplayType.WORK_ADDRESS_WITH_ASSIGNED_TECH)) {
                return null;
            } else if (markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS &&
                    (markersDisplayingType != MarkersDisplayType.CHAT)) {
                return resolveLatLng(justPosition);
            } else {
                final OrderDraft order = OrderManager.getInstance().getOrderDraft();
                final boolean geoSet = order.getAddresses() != null && order.getAddresses().size() > 1;
                return geoSet ?
                        null :
                        resolveLatLng(justPosition);
            }
        }
    }

    /**
     * Call order matters: the geocoding stream is built and subscribed only if
     * setShouldUseGeocoding(true) came first. Each call subscribes to markerSubject again, and
     * every subscription forwards each accepted click to the listener.
     */
    public void initMapRx() {
        if (shouldUseGeocoding) {
            initGeocodingStream();
            subscribeToGeocoding();
        }
        subscribeToMarkerSelections();
        overlayState = new MapOverlayState();
    }

    /**
     * Marker clicks are forwarded only in modes that show crews. A null markersDisplayingType
     * forwards nothing.
     */
    private boolean isCrewMarkerDisplayed(MapCrewMarker marker) {
        return marker != null && markersDisplayingType != null && (markersDisplayingType.equals(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) ||
                markersDisplayingType.equals(MarkersDisplayType.MAIN_SCREEN_CREWS) ||
                markersDisplayingType.equals(MarkersDisplayType.PRE_SCREEN_CREWS) ||
                markersDisplayingType.equals(MarkersDisplayType.WORK_ADDRESS_WITH_ASSIGNED_TECH) ||
                markersDisplayingType.equals(MarkersDisplayType.RIPPLE_ANIMATION) ||
                markersDisplayingType.equals(MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) ||
                markersDisplayingType.equals(MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS));
    }

    /**
     * Only in the main and pre-screen crew modes: true when the marker's type id equals the id of
     * the crew selected in the draft. Any null along the way gives false.
     */
    protected boolean isAssignedCrewMarker(final MapCrewMarker uiMarker) {
        if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS ||
            markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {
            if (uiMarker == null) {
                return false;
            }
            final OrderDraft draft = OrderManager.getInstance().getOrderDraft();
            if (draft == null) {
                return false;
            }
            final Crew crew = draft.getSelectedCrew();
            if (crew == null) {
                return false;
            }
            final Integer markerId = uiMarker.getMarkerType();
            if (markerId == null) {
                return false;
            }
            return crew.getId() == markerId;
        } else {
            return false;
        }
    }

    /**
     * True only when the marker type is one of the two reserved negative ids checked below; a null
     * marker or type gives false.
     */
    protected boolean isSystemMarker(MapCrewMarker uiMarker) {
        if (uiMarker == null) {
            return false;
        }
        Integer markerId = uiMarker.getMarkerType();
        if (markerId == null) {
            return false;
        }
        return (markerId == -101) ||
            (markerId == -100);
    }

    protected abstract boolean isMapReady();

    /**
     * clear, rather than dispose, leaves the composite usable for new subscriptions. The geocoding
     * timer is not stopped here; onDetachedFromWindow does that.
     */
    public void releaseResources() {
        clearMapState();
        final CompositeDisposable disposables = this.disposables;
        if (disposables != null) {
            disposables.clear();
        }
    }

    /**
     * Compares the globally configured map source with the type set on this view by setMapType;
     * null until setMapType is called.
     */
    public boolean isCurrentMapType() {
        return MapConfig.getInstance().getMapSource() == getMapType();
    }

    /**
     * Passes the current time shifted by the pre-order offset, together with both dates, to
     * DateUtils.isBetween.
     */
    protected boolean isWithinTimeRange(Date currentDate, Date timeFrom) {
        return DateUtils.isBetween(PreOrderTime.getInstance().addOffset(new Date()), currentDate, timeFrom);
    }

    protected abstract LatLng getMapCurrentPoint();

    /**
     * Uses the order's crew, or the selected crew when the order has none; false without a current
     * order.
     */
    protected boolean isAssignedCrewId(int id) {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        }
        Crew currentCrew = order.getCrew();
        if (currentCrew == null) {
            currentCrew = OrderManager.getInstance().getSelectedCrew();
        }
        return currentCrew != null && currentCrew.getId() == id;
    }

    protected abstract MapGeoPosition getPinPosition();

    /**
     * 1 when the point lies beyond the maximum on either axis, -1 only when it is below the
     * minimum on both axes, 0 otherwise. With bounds 0..10 on both axes: (12, 5) gives 1, (-1, -1)
     * gives -1, and (-1, 5) gives 0.
     */
    protected int pointRelativeToRect(double maxX, double minX, double maxY, double minY, double x, double y) {
        if (x > maxX || y > maxY) {
            return 1;
        }
        if (x < minX && y < minY) {
            return -1;
        }
        return 0;
    }

    /**
     * Pin top margin plus approximate pin height, each rounded to pixels: 40.4 px and 47.6 px give
     * 40 + 48 = 88. displayType must be set, since switching on a null enum throws
     * NullPointerException.
     */
    protected int getPinViewTopMarginPx() {
        final Resources resources = getResources();
        final int pinMarginResId;
        switch (displayType) {
            case FAVORITE_ADDRESS: {
                pinMarginResId = R.dimen.favor_screen_position_pin_top_margin;
                break;
            }
            default: {
                pinMarginResId = R.dimen.pre_screen_position_pin_top_margin;
                break;
            }
        }

        return Math.round(resources.getDimension(pinMarginResId)) +
                Math.round(resources.getDimension(R.dimen.pin_approximate_height));
    }

    /**
     * Exact comparison via Double.compare, which treats 0.0 and -0.0 as different and NaN as equal
     * to itself; null markers or positions give false.
     */
    protected boolean isSamePosition(final MapCrewMarker first, final MapCrewMarker second) {
        final LatLng firstPoint = first != null ? first.getPosition() : null;
        final LatLng secondPoint = second != null ? second.getPosition() : null;
        return (first != null && second != null && firstPoint != null && secondPoint != null &&
                Double.compare(firstPoint.latitude, secondPoint.latitude) == 0 &&
                Double.compare(firstPoint.longitude, secondPoint.longitude) == 0);
    }

    public abstract void animateCameraTo(final MapGeoPosition point,
                                 final boolean zoom);

    public abstract void refreshOverlays();

    public abstract MapGeoPosition getCurrentPosition();

    public boolean isGeocodingAllowed() {
        return canGeocodeFromCurrentPosition || canGeocodeFromMapPosition;
    }

    public abstract void clearMapState();

    public MapSource getMapType() {
        return mapType;
    }

    /**
     * Runs processGeocodeResult, which may overwrite the address coordinates, and returns the same
     * address object. Any Throwable, checked ones included, is rethrown unwrapped, so this can sit
     * inside code that declares no exceptions.
     */
    public AddressBeforeCreating geocodeUnchecked(final GeoPoint position, final AddressBeforeCreating address) {
        try {
            processGeocodeResult(position, address);
            return address;
        } catch (Throwable throwable) {
            throw MapViewBase.<RuntimeException>sneakyThrow(throwable);
        }
    }

    // Пробрасывает проверяемое исключение без обёртки
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    protected boolean isReadyForUpdates() {
        return isMapReady();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopGeocodingTimer();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        if (initState.equals(InitiationState.FIRST_INITIATING)) {
            updateMapByState();
            initState = InitiationState.AFTER_FIRST_INITIATING;
        }
    }

    /**
     * Cancels running animators, empties the list, and clears the route work queue. Every marker
     * method that calls this does so before setMarkers, so no animation from the old set survives
     * the swap.
     */
    public void clearAnimations() {
        final List<ValueAnimator> runningAnimators = animators;
        if (runningAnimators != null && !runningAnimators.isEmpty()) {
            for (ValueAnimator animator : animators) {
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }
            }
            animators.clear();
        }
        if (routeQueue.size() > 0) {
            routeQueue.clear();
        }
    }

    /**
     * Errors are logged and, as with any RxJava subscriber, end this subscription; clicks after
     * that are not delivered.
     */
    protected void subscribeToMarkerSelections() {
        final io.reactivex.disposables.Disposable markerSubscription = markerSubject
                .filter(uiMarker -> isCrewMarkerDisplayed(uiMarker))
                .subscribe(uiMarker -> notifyListenerMarker(uiMarker),
                        throwable -> Logger.getInstance().logException(throwable));
        disposables.add(markerSubscription);
    }

    /**
     * Does nothing until initGeocodingStream has built the stream, and nothing if a live
     * subscription exists. PublishSubject does not replay, so positions emitted while unsubscribed
     * are never geocoded.
     */
    public void subscribeToGeocoding() {
        if (geocodingStream != null) {
            if (geocodingSubscription == null || geocodingSubscription.isDisposed()) {
                final io.reactivex.disposables.Disposable subscription = geocodingSubscription =
                        geocodingStream.subscribe(address -> onMapPositionChanged(address),
                                throwable -> {
                                    Logger.getInstance().logException(throwable);
                                    CrewMapState.getInstance().setLoading(false);
                                });
                disposables.add(subscription);
            }
        }
    }

    /**
     * The field keeps the disposed subscription, so subscribeToGeocoding sees isDisposed and can
     * subscribe again.
     */
    public void unsubscribeFromGeocoding() {
        if (geocodingSubscription != null) {
            if (!geocodingSubscription.isDisposed()) {
                geocodingSubscription.dispose();
            }
        }
    }

    @Override
    public void onViewResumed() {
        if (isReadyForUpdates() && initiated) {
            showMarkersForState();
            updateMapByState();
        }
    }

    /**
     * Builds a marker view from the marker's layout and icons. With scales set, each icon is
     * shrunk to 65% on both axes; this changes the marker's own ImageView objects. In that case no
     * drawable is set when there are no icons.
     */
    protected CustomMapMarkerView createMarkerView(final MapCrewMarker marker, final boolean scales) {
        final CustomMapMarkerView crewMarkerView = new CustomMapMarkerView(getContext());
        crewMarkerView.setRootViewLayoutResource(marker.getLayoutResource());
        final List<ImageView> icons = marker.getImageViews();
        if (scales) {
            if (icons != null && !icons.isEmpty()) {
                for (final ImageView icon: icons) {
                    if (icon != null) {
                        icon.setScaleX(0.65F);
                        icon.setScaleY(0.65F);
                    }
                }
                crewMarkerView.setImageViewDrawable(icons);
            }
        } else {
            crewMarkerView.setImageViewDrawable(icons);
        }
        crewMarkerView.inflateLayout();
        crewMarkerView.onViewResumed();
        return crewMarkerView;
    }

    /**
     * Returns a new bitmap of the accent-tinted selection background on each call, or null when
     * the drawable cannot be loaded.
     */
    protected Bitmap getSelectionBitmap() {
        final Drawable selectionBackground = DrawableUtils.getTintedDrawable(
                R.drawable.ic_selected_crew_background,
                R.color.accent);
        final Bitmap selectionBitmap = selectionBackground != null ?
                DrawableUtils.toBitmap(selectionBackground) :
                null;
        return selectionBitmap;
    }

    /**
     * Writes straight into the crew object held by the current order; with no order or no crew
     * nothing changes.
     */
    protected void updateCrewPosition(double latitude, double longitude) {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            final Crew crew = order.getCrew();
            if (crew != null) {
                crew.setLatitude(latitude);
                crew.setLongitude(longitude);
            }
        }
    }

    /**
     * Camera method for CHAT. It prefers the chat location when both coordinates are non-zero,
     * then the user's location, then the order's departure. A user location that exists but is
     * invalid returns without trying the departure.
     */
    private void showChatPosition() {
        final Location location = OrderManager.getInstance().getChatLocation();
        MapGeoPosition point = null;
        if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            point = new MapGeoPosition(location);
        } else {
            final Location myLocation = LocationState.getInstance().getLocation();
            if (myLocation != null) {
                point = new MapGeoPosition(myLocation);
                if (!point.isValid()) {
                    return;
                }
            } else {
                final Order order = OrderManager.getInstance().getCurrentOrder();
                if (order == null) {
                    return;
                }
                final AddressAfterCreating departureAddress = order.getDepartureAddress();
                if (departureAddress == null || !departureAddress.hasCoordinates()) {
                    return;
                }
                point = new MapGeoPosition(departureAddress);
            }
        }
        moveCameraToPoint(point, true);
    }

    /**
     * Fallback camera method, skipped when auto-update is off, the crew map is hidden or loading.
     * Priority: the last geocoded address, then the search address (only when the setting allows),
     * then the selected address (only when needToMoveMap is set), then the user's location when no
     * departure exists. Each address-based step consumes its flag or value so it fires once.
     */
    private void showDefaultPosition() {
        if (!autoUpdateEnabled) {
            return;
        }
        if (!CrewMapState.getInstance().isVisible()) {
            return;
        }

        if (CrewMapState.getInstance().isLoading()) {
            return;
        }

        AddressBeforeCreating xyzAddress = null;
        AddressBeforeCreating lastGeocodeAddress = null;
        final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        final Order order = OrderManager.getInstance().getCurrentOrder();
        final AddressAfterCreating orderAddress = order != null ?
                order.getDepartureAddress() :
                null;
        lastGeocodeAddress = OrderManager.getInstance().getLastGeocodeAddress();
        // Only ARRIVAL and DEPARTURE choose an address here; DEPARTURE_ENTRANCE_IN_FOCUS and NONE
        // leave it null.
        if (addressTypeToSelectByMoving != null &&
                addressTypeToSelectByMoving.equals(AddressSelectionType.ARRIVAL)) {
            final int arrivalIndex = OrderManager.getInstance().getArrivalIndex();
            xyzAddress = displayType == DisplayType.FAVORITE_ADDRESS ?
                    FavoriteAddressManager.getInstance().getEditedAddress() :
                    orderDraft.getAddress(arrivalIndex);
        } else if (addressTypeToSelectByMoving != null &&
                addressTypeToSelectByMoving.equals(AddressSelectionType.DEPARTURE)) {
            xyzAddress = displayType == DisplayType.FAVORITE_ADDRESS ?
                    FavoriteAddressManager.getInstance().getEditedAddress() :
                    OrderManager.getInstance().getDepartureAddress();
        }

        final AddressBeforeCreating driverAddress = AppSettings.getInstance().isSearchAddressCenteringEnabled() ?
                OrderManager.getInstance().getSearchAddress() :
                null;

        if (lastGeocodeAddress != null && lastGeocodeAddress.hasCoordinates()) {
            MapGeoPosition point = new MapGeoPosition(lastGeocodeAddress);
            moveCameraToPoint(point, true);
            OrderManager.getInstance().setLastGeocodeAddress(null);
        } else if (driverAddress != null && driverAddress.hasCoordinates()) {
            MapGeoPosition point = new MapGeoPosition(driverAddress);
            moveCameraToPoint(point, true);
            OrderManager.getInstance().setSearchAddress(null);
        } else if (xyzAddress != null && xyzAddress.hasCoordinates()) {
            if (OrderManager.getInstance().isNeedToMoveMap()) {
                MapGeoPosition point = new MapGeoPosition(xyzAddress);
                moveCameraToPoint(point, true);
                OrderManager.getInstance().setNeedToMoveMap(false);
            }
        } else if (LocationState.getInstance().getLocation() != null &&
                orderDraft != null &&
                orderDraft.getDepartureAddress() == null &&
                (order == null || orderAddress == null)) {
            final MapGeoPosition point = new MapGeoPosition(LocationState.getInstance().getLocation());
            // Moving to the user's location also allows the next geocode to use the current
            // position.
            setCanGeocodeFromCurrentPosition(true);
            moveCameraToPoint(point, true);
        }
    }

    public abstract void moveCameraToPoint(final MapGeoPosition point,
                               final boolean zoom);

    /**
     * Camera method for DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS. A selected crew gets a zoomed
     * move. Otherwise the filtered crews plus the departure are framed, and only when the
     * departure has coordinates. Framing is posted to a Handler, which requires a looper on the
     * calling thread, and runs on a later turn of that loop.
     */
    private void showCrewsRoute() {
        final Crew selectedCrew = OrderManager.getInstance().getSelectedCrew();
        if (selectedCrew != null) {
            final MapGeoPosition point = new MapGeoPosition(selectedCrew);
            moveCameraToPoint(point, true);
        } else {
            final CrewCache crewList = CrewCache.getInstance();
            final List<Crew> crews = crewList.filterCrews(crewList.getCrews());
            if (crews != null && !crews.isEmpty()) {
                MapGeoPosition originalDeparturePoint = null;
                final AddressBeforeCreating departureAddress = OrderManager.getInstance().getDepartureAddress();
                if (departureAddress != null && departureAddress.hasCoordinates()) {
                    originalDeparturePoint = new MapGeoPosition(departureAddress);
                }
                // One slot per crew plus one for the departure, which takes the last index: 3
                // crews give an array of 4 with the departure at index 3.
                final int pointsSize = crews.size() + (originalDeparturePoint != null ? 1 : 0);
                final MapGeoPosition[] points = new MapGeoPosition[pointsSize];
                for (int index = 0, size = crews.size(); index < size; index += 1) {
                    final MapGeoPosition pos = new MapGeoPosition(crews.get(index));
                    points[index] = pos;
                }
                if (originalDeparturePoint != null) {
                    points[pointsSize - 1] = originalDeparturePoint;
                }

                if (originalDeparturePoint != null) {
                    lastPoint = GeoUtils.computeCenter(points);
                    if (lastPoint != null) {
                        final MapGeoPosition center = new MapGeoPosition(lastPoint.latitude, lastPoint.longitude);
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                moveCameraToRoute(center, points);
                            }
                        });
                    } else {
                        // When no center can be computed, the configured map center is used
                        // instead and the route is drawn through drawRoute with a list.
                        final MapGeoPosition fallCenter = MapConfig.getInstance().getMapCenter();
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                showRouteDelayed(fallCenter, points);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Camera method for DRIVER_LOCATION. It measures the crew's distance to the departure and to
     * the user; when either is positive, it frames 20 points from GeoUtils.randomPointAround
     * around the crew with the larger distance as radius. For example, 800 m and 300 m give 800.
     * With no distance it frames the departure and the user instead.
     */
    private void showDriverLocation() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            final Location priorPosition = order.getCrewLocation();
            final Crew crew = order.getCrew();
            MapGeoPosition crewPoint = null;
            if (priorPosition != null &&
                    priorPosition.getLatitude() != 0.0 &&
                    priorPosition.getLongitude() != 0.0) {
                crewPoint = new MapGeoPosition();
                crewPoint.setLatitude(priorPosition.getLatitude());
                crewPoint.setLongitude(priorPosition.getLongitude());
            } else if (crew != null) {
                crewPoint = new MapGeoPosition();
                crewPoint.setLatitude(crew.getLatitude());
                crewPoint.setLongitude(crew.getLongitude());
            }

            MapGeoPosition myPoint = null;
            final Location myLocation = LocationState.getInstance().getLocation();
            if (myLocation != null) {
                myPoint = new MapGeoPosition();
                myPoint.setLatitude(myLocation.getLatitude());
                myPoint.setLongitude(myLocation.getLongitude());
            }

            MapGeoPosition departurePoint = null;
            final AddressAfterCreating departureAddress = order.getDepartureAddress();
            if (departureAddress != null) {
                departurePoint = new MapGeoPosition();
                departurePoint.setLatitude(departureAddress.getLatitude());
                departurePoint.setLongitude(departureAddress.getLongitude());
            }

            // Location.distanceBetween writes into the first array slot; a slot left untouched
            // stays 0, which the maxDistance check below treats as no distance.
            float[] departureDistance = new float[1];
            if (crewPoint != null && crewPoint.isValid() &&
                    departurePoint != null && departurePoint.isValid()) {
                Location.distanceBetween(crewPoint.getLatitude(), crewPoint.getLongitude(),
                        departurePoint.getLatitude(), departurePoint.getLongitude(),
                        departureDistance);
            }

            float[] selfDistance = new float[1];
            if (crewPoint != null && crewPoint.isValid() &&
                    myPoint != null && myPoint.isValid()) {
                Location.distanceBetween(crewPoint.getLatitude(), crewPoint.getLongitude(),
                        myPoint.getLatitude(), myPoint.getLongitude(),
                        selfDistance);
            }

            double maxDistance = Math.max(departureDistance[0], selfDistance[0]);
            if (maxDistance > 0) {
                final List<MapGeoPosition> predefinedPoints = new ArrayList<>();
                // maxDistance is positive only if a distance was computed, which required
                // crewPoint to be non-null and valid, so the dereference is covered.
                if (crewPoint.isValid()) {
                    for (int index = 0; index < 20; index += 1) {
                        final Location tempLocation = new Location("");
                        tempLocation.setLatitude(crewPoint.getLatitude());
                        tempLocation.setLongitude(crewPoint.getLongitude());
                        final Location randomPoint = GeoUtils.randomPointAround(tempLocation, maxDistance);
                        if (randomPoint != null) {
                            predefinedPoints.add(new MapGeoPosition(randomPoint.getLatitude(), randomPoint.getLongitude()));
                        }
                    }
                }
                if (!predefinedPoints.isEmpty()) {
                    final MapGeoPosition[] points = predefinedPoints.toArray(new MapGeoPosition[predefinedPoints.size()]);
                    if (crewPoint.isValid()) {
                        lastPoint = new LatLng(crewPoint.getLatitude(), crewPoint.getLongitude());
                        final MapGeoPosition center = new MapGeoPosition(lastPoint.latitude, lastPoint.longitude);
                        moveCameraTo(center);
                        drawRouteLine(center, points);
                    }
                }
            } else {
                final List<MapGeoPosition> predefinedPoints = new ArrayList<>();
                if (departurePoint != null && departurePoint.isValid()) {
                    predefinedPoints.add(departurePoint);
                }
                if (myPoint != null && myPoint.isValid()) {
                    predefinedPoints.add(myPoint);
                }
                if (!predefinedPoints.isEmpty()) {
                    if (predefinedPoints.size() == 1) {
                        final MapGeoPosition point = predefinedPoints.get(0);
                        if (point != null) {
                            // mapVisible doubles as the zoom flag for a single point.
                            moveCameraToPoint(point, mapVisible);
                        }
                    } else {
                        final MapGeoPosition[] points = predefinedPoints.toArray(new MapGeoPosition[predefinedPoints.size()]);
                        lastPoint = GeoUtils.computeCenter(points);
                        if (lastPoint != null) {
                            final MapGeoPosition center = new MapGeoPosition(lastPoint.latitude, lastPoint.longitude);
                            moveCameraTo(center);
                            drawRouteLine(center, points);
                        }
                    }
                }
            }
        } else {
            // Режим локации экипажа из сведений об истории заказов
            final OrdersHistoryItem orderRouteInfo = OrdersHistoryManager.getInstance().getSelectedItem();
            final Location myLocation = OrdersHistoryManager.getInstance().getCrewLocation();
            final HistoryItemDetails orderDetails = orderRouteInfo != null ? orderRouteInfo.getHistoryItemDetails() : null;

            MapGeoPosition crewPoint = null;
            if (myLocation != null && myLocation.getLatitude() != 0.0 && myLocation.getLongitude() != 0.0 && orderDetails != null) {
                crewPoint = new MapGeoPosition();
                crewPoint.setLatitude(myLocation.getLatitude());
                crewPoint.setLongitude(myLocation.getLongitude());
            }

            MapGeoPosition departurePoint = null;
            if (orderRouteInfo != null) {
                final AddressAfterCreating departureAddress = orderRouteInfo.getDepartureAddress();
                if (departureAddress != null) {
                    departurePoint = new MapGeoPosition();
                    departurePoint.setLatitude(departureAddress.getLatitude());
                    departurePoint.setLongitude(departureAddress.getLongitude());
                }
            }

            float[] departureDistance = new float[1];
            if (crewPoint != null && crewPoint.isValid() &&
                    departurePoint != null && departurePoint.isValid()) {
                Location.distanceBetween(crewPoint.getLatitude(), crewPoint.getLongitude(),
                        departurePoint.getLatitude(), departurePoint.getLongitude(),
                        departureDistance);
            }

            double maxDistance = departureDistance[0];

            if (maxDistance > 0) {
                final List<MapGeoPosition> predefinedPoints = new ArrayList<>();
                if (crewPoint.isValid()) {
                    for (int index = 0; index < 20; index += 1) {
                        final Location tempLocation = new Location("");
                        tempLocation.setLatitude(crewPoint.getLatitude());
                        tempLocation.setLongitude(crewPoint.getLongitude());
                        final Location randomPoint = GeoUtils.randomPointAround(tempLocation, maxDistance);
                        if (randomPoint != null) {
                            predefinedPoints.add(new MapGeoPosition(randomPoint.getLatitude(), randomPoint.getLongitude()));
                        }
                    }
                }
                if (!predefinedPoints.isEmpty()) {
                    final MapGeoPosition[] points = predefinedPoints.toArray(new MapGeoPosition[predefinedPoints.size()]);
                    if (crewPoint.isValid()) {
                        lastPoint = new LatLng(crewPoint.getLatitude(), crewPoint.getLongitude());
                        final MapGeoPosition center = new MapGeoPosition(lastPoint.latitude, lastPoint.longitude);
                        moveCameraTo(center);
                        drawRouteLine(center, points);
                    }
                }
            }
        }
    }

    protected abstract void moveCameraTo(final MapGeoPosition center);

    protected abstract void drawRouteLine(final MapGeoPosition center, final MapGeoPosition[] points);

    /**
     * Camera method for MAIN_SCREEN_CREWS with the same guards as showDefaultPosition. It takes
     * the route line first; for non-delivery types without one it uses the draft addresses, and
     * otherwise the departure alone. A single point gets a zoomed move; several are filtered,
     * centered and drawn. For example, departure, one stop and arrival give three points.
     */
    private void showMainScreenRoute() {
        if (!autoUpdateEnabled) {
            return;
        }
        if (!CrewMapState.getInstance().isVisible()) {
            return;
        }

        if (CrewMapState.getInstance().isLoading()) {
            return;
        }
        MapGeoPosition[] points = OrderManager.getInstance().getRouteLine();
        final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        final boolean deliveryCrew = crewType != null && crewType.isDelivery();
        if (!deliveryCrew && (points == null || points.length == 0)) {
            final List<AddressPosition> addressPositions = getAddresses();
            if (!addressPositions.isEmpty()) {
                final int size = addressPositions.size();
                points = new MapGeoPosition[size];
                for (int index = 0; index < size; index += 1) {
                    AddressPosition addressPosition = addressPositions.get(index);
                    if (addressPosition != null && addressPosition.address != null) {
                        points[index] = new MapGeoPosition(addressPosition.address.getLatitude(), addressPosition.address.getLongitude());
                    }
                }
            }
        }
        // Also reached for delivery types, which skip the address list and go straight to the
        // departure.
        if ((points == null || points.length == 0)) {
            final AddressBeforeCreating departureAddress = OrderManager.getInstance().getDepartureAddress();
            if (departureAddress != null && departureAddress.hasCoordinates()) {
                points = new MapGeoPosition[] { new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude())};
            }
        }
        if (points != null) {
            if (points.length == 1) {
                moveCameraToPoint(points[0], true);
            } else {
                final MapGeoPosition[] validPoints = filterValidPoints(points);
                lastPoint = GeoUtils.computeCenter(validPoints);
                if (lastPoint != null && !selectionInProgress) {
                    final MapGeoPosition center = new MapGeoPosition(lastPoint.latitude, lastPoint.longitude);
                    moveCameraTo(center);
                    drawRouteLine(center, validPoints);
                }
            }
        }
    }

    /**
     * Camera method for ORDER_EDIT: with getPassengers at -1 it moves to the edited copy's first
     * address, otherwise to the stop at that index; addresses without coordinates leave the camera
     * alone.
     */
    private void showOrderEditRoute() {
        if (!CrewMapState.getInstance().isVisible()) {
            return;
        }

        if (CrewMapState.getInstance().isLoading()) {
            return;
        }

        final Order2 orderWorkCopy = this.updatedOrderWorkCopy;
        if (orderWorkCopy != null) {
            final int arrivalIndex = orderWorkCopy.getPassengers();
            if (arrivalIndex == -1) {
                final AddressBeforeCreating departureAddress = this.updatedOrderWorkCopy.getFirstAddressPoint();
                if (departureAddress != null && departureAddress.hasCoordinates()) {
                    MapGeoPosition point = new MapGeoPosition(departureAddress);
                    moveCameraToPoint(point, true);
                }
            } else {
                final AddressBeforeCreating arrivalAddress = this.updatedOrderWorkCopy.getStopPoint(arrivalIndex);
                if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
                    MapGeoPosition point = new MapGeoPosition(arrivalAddress);
                    moveCameraToPoint(point, true);
                }
            }
        }
    }

    /**
     * Camera method for ORDERED_CREW_AND_ARRIVAL_ADDRESS. With both crew and arrival known it
     * centers on the point from computeDestination and draws both. With only the crew, or only the
     * arrival, it moves to that one; with neither, to the region default. Every branch leaves the
     * camera alone once the user has interacted.
     */
    private void showOrderArrivalRoute() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        final Crew orderCrew = order != null ? order.getCrew() : null;
        final AddressAfterCreating arrivalAddress = order != null ? order.getArrivalAddress() : null;
        if (orderCrew != null && orderCrew.hasCoordinates() && arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            final Location midLocation = ru.zenrenix.taxophone.utils.geo.GeoUtils.computeDestination(orderCrew.getLatitude(), orderCrew.getLongitude(), arrivalAddress.getLatitude(), arrivalAddress.getLongitude());
            final MapGeoPosition midPoint = new MapGeoPosition(midLocation);
            final MapGeoPosition[] points = new MapGeoPosition[2];
            // The two points are ordered by latitude, lower first: a crew at 55.70 and an arrival
            // at 55.75 give [crew, arrival].
            if (arrivalAddress.getLatitude() > orderCrew.getLatitude()) {
                points[0] = new MapGeoPosition(orderCrew);
                points[1] = new MapGeoPosition(arrivalAddress);
            } else {
                points[0] = new MapGeoPosition(arrivalAddress);
                points[1] = new MapGeoPosition(orderCrew);
            }
            if (!userInteracted) {
                if (!selectionInProgress) {
                    lastPoint = new LatLng(midPoint.getLatitude(), midPoint.getLongitude());
                    final MapGeoPosition center = new MapGeoPosition(lastPoint.latitude, lastPoint.longitude);
                    moveCameraTo(center);
                    drawRouteLine(center, points);
                }
            }
        } else if ((orderCrew != null && orderCrew.hasCoordinates()) || (arrivalAddress != null && arrivalAddress.hasCoordinates())) {
            MapGeoPosition point = null;
            if (arrivalAddress == null || !arrivalAddress.hasCoordinates() || (orderCrew != null && orderCrew.hasCoordinates())) {
                if ((orderCrew != null && orderCrew.hasCoordinates()) && (arrivalAddress == null || !arrivalAddress.hasCoordinates())) {
                    point = new MapGeoPosition(orderCrew);
                    if (!userInteracted) {
                        moveCameraToPoint(point, true);
                    }
                    return;
                } else {
                    final AddressAfterCreating centerAddress = new AddressAfterCreating();
                    fillCoordinates(centerAddress);
                    point = new MapGeoPosition(centerAddress);
                    if (!userInteracted) {
                        moveCameraToPoint(point, true);
                    }
                    return;
                }
            } else {
                point = new MapGeoPosition(arrivalAddress);
                if (!userInteracted) {
                    moveCameraToPoint(point, true);
                }
                return;
            }
        } else {
            final AddressAfterCreating centerAddress = new AddressAfterCreating();
            fillCoordinates(centerAddress);
            final MapGeoPosition point = new MapGeoPosition(centerAddress);
            if (!userInteracted) {
                moveCameraToPoint(point, true);
            }
            return;
        }
    }

    /**
     * Camera method for ORDERED_CREW_AND_DEPARTURE_ADDRESS. With crew and departure known it
     * centers on the computeDestination point and draws both, respecting userInteracted and
     * selectionInProgress. The crew-only and departure-or-default moves below ignore
     * userInteracted.
     */
    private void showOrderDepartureRoute() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        final AddressAfterCreating departureAddress = order != null ? order.getDepartureAddress() : null;
        final Crew orderCrew = order != null ? order.getCrew() : null;
        if (orderCrew != null && orderCrew.hasCoordinates() && departureAddress != null && departureAddress.hasCoordinates()) {
            final MapGeoPosition[] points = new MapGeoPosition[2];
            points[0] = new MapGeoPosition(orderCrew);
            points[1] = new MapGeoPosition(departureAddress);
            if (!userInteracted) {
                if (!selectionInProgress) {
                    final Location midLocation = ru.zenrenix.taxophone.utils.geo.GeoUtils.computeDestination(orderCrew.getLatitude(), orderCrew.getLongitude(), departureAddress.getLatitude(), departureAddress.getLongitude());
                    final MapGeoPosition midPoint = new MapGeoPosition(midLocation);
                    lastPoint = new LatLng(midPoint.getLatitude(), midPoint.getLongitude());
                    final MapGeoPosition center = new MapGeoPosition(lastPoint.latitude, lastPoint.longitude);
                    moveCameraTo(center);
                    drawRouteLine(center, points);
                }
            }
        } else if (orderCrew != null && orderCrew.hasCoordinates()) {
            MapGeoPosition point = new MapGeoPosition(orderCrew);
            moveCameraToPoint(point, true);
        } else {
            MapGeoPosition point = null;
            if (departureAddress == null || !departureAddress.hasCoordinates()) {
                final MapConfig regionSettings = MapConfig.getInstance();
                final Location centerLocation = new Location("");
                centerLocation.setLongitude(regionSettings.getLongitude());
                centerLocation.setLatitude(regionSettings.getLatitude());
                point = new MapGeoPosition(centerLocation);
            } else {
                point = new MapGeoPosition(departureAddress);
            }
            moveCameraToPoint(point, true);
        }
    }

    public abstract float getCurrentZoom();

    public abstract void setZoom(final float zoom);

    /**
     * Matches by marker type id only; null list or marker gives false, and entries with a null
     * type never match.
     */
    protected boolean containsMarker(List<MapCrewMarker> markers, final MapCrewMarker uiMarker) {
        boolean contains = false;
        if (markers != null && uiMarker != null) {
            for (final MapCrewMarker marker: markers) {
                if (marker == null) {
                    continue;
                }
                if (marker.getMarkerType() != null &&
                        marker.getMarkerType().equals(uiMarker.getMarkerType())) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Draws the preliminary cost route with its computed center without moving the camera; if no
     * center can be computed, drawRouteLine receives null as the center.
     */
    public void updateFromPreliminaryInfo() {
        final OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
        if (preliminaryInfo == null) {
            return;
        }
        final MapGeoPosition[] line = preliminaryInfo.getRouteLine();

        if ((line != null && line.length > 0) && !selectionInProgress) {
            lastPoint = GeoUtils.computeCenter(line);
            MapGeoPosition center = lastPoint != null ? new MapGeoPosition(lastPoint.latitude, lastPoint.longitude) : null;
            drawRouteLine(center, line);
        }
    }


    /**
     * Only for two-pointer touch events; the midpoint uses integer division, so (100, 200) and
     * (301, 400) give (200, 300). An IllegalArgumentException from the event lookups yields null.
     */
    protected Point getTouchEventMiddlePoint() {
        final MotionEvent event = touchEvent;
        if (event != null && event.getPointerCount() == 2) {
            final Point touchTempPoint1 = new Point();
            final Point touchTempPoint2 = new Point();
            final Point touchMidTempPoint = new Point();
            try {
                touchTempPoint1.x = (int) event.getX(event.getPointerId(0));
                touchTempPoint1.y = (int) event.getY(event.getPointerId(0));
                touchTempPoint2.x = (int) event.getX(event.getPointerId(1));
                touchTempPoint2.y = touchTempPoint2.y = (int) event.getY(event.getPointerId(1));
                touchMidTempPoint.x = (touchTempPoint1.x + touchTempPoint2.x) / 2;
                touchMidTempPoint.y = (touchTempPoint1.y + touchTempPoint2.y) / 2;
                return touchMidTempPoint;
            } catch (IllegalArgumentException exception) {
                return null;
            }
        } else {
            return null;
        }
    }

    private void notifyListenerMarker(final MapCrewMarker uiMarker) throws Exception {
        if (listener != null) {
            listener.onMarkerClicked(uiMarker);
        }
    }

    /**
     * NONE is treated like departure. If the chosen address lacks coordinates, the current order's
     * departure is used; otherwise the camera stays put.
     */
    public void moveToOrderAddress(AddressSelectionType addressType) {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        AddressBeforeCreating address = null;
        switch (addressType) {
            case NONE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
            case DEPARTURE: {
                address = OrderManager.getInstance().getDepartureAddress();
                break;
            }
            case ARRIVAL: {
                final int arrivalIndex = OrderManager.getInstance().getArrivalIndex();
                address = OrderManager.getInstance().getOrderDraft().getAddress(arrivalIndex);
                break;
            }
        }
        if (address != null && address.hasCoordinates()) {
            moveCameraToPoint(new MapGeoPosition(address), true);
        } else if (order != null && order.getDepartureAddress() != null && order.getDepartureAddress().hasCoordinates()) {
            moveCameraToPoint(new MapGeoPosition(order.getDepartureAddress()), true);
        }
    }

    public void setAddressTypeToSelectByMoving(AddressSelectionType addressType) {
        this.addressTypeToSelectByMoving = addressType;
    }

    public MarkersDisplayType getMarkersDisplayingType() {
        return markersDisplayingType;
    }

    /**
     * Records the old mode for showOrderRoute and only stores the new one; nothing is redrawn
     * until showMarkersForState or updateMapByState runs.
     */
    public void setMarkersDisplayingType(final MarkersDisplayType markersDisplayingType) {
        this.previousMarkersDisplayingType = this.markersDisplayingType;
        this.markersDisplayingType = markersDisplayingType;
    }

    public Order2 getUpdatedOrderWorkCopy() {
        return this.updatedOrderWorkCopy;
    }

    public void setUpdatedOrderWorkCopy(final Order2 updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setFavoriteAddressEditListener(SuggestedAddressesView.FavoriteAddressEditListener editListener) {
        this.favoriteAddressEditListener = editListener;
    }

    /**
     * True only when rangeStart is non-zero and rangeEnd equals it: (5, 5) is true, while (0, 0)
     * and (5, 6) are false.
     */
    protected boolean isRangeValid() {
        return rangeStart != 0 && rangeEnd == rangeStart;
    }

    protected boolean isRippleAnimationMode() {
        return markersDisplayingType != null &&
                markersDisplayingType.equals(MarkersDisplayType.RIPPLE_ANIMATION);
    }

    /**
     * Does nothing in this class; subclasses can override it.
     */
    public void onMapIdle() {}

    public void setListener(MapListener mapListener) {
        this.listener = mapListener;
    }

    public void setMapType(MapSource mapType) {
        this.mapType = mapType;
    }

    /**
     * Used by the first updateMapByState call and by moveToInitialPosition, so it must be set
     * before the first layout pass to affect the initial camera.
     */
    public void setMapInitialPosition(MapGeoPosition mapInitialPosition) {
        this.mapInitialPosition = mapInitialPosition;
    }

    /**
     * Moves the camera, without animation, to the position set by setMapInitialPosition, as the
     * first layout pass does (see updateMapByState).
     */
    public void moveToInitialPosition() {
        moveCameraToPoint(mapInitialPosition, false);
    }

    public void setSelectedListTab(CrewSortOrder selectedListTab) {
        this.selectedListTab = selectedListTab;
    }

    public void setNeedToUpdateCrews(boolean needToUpdateCrews) {
        this.needToUpdateCrews = needToUpdateCrews;
    }

    public void setMapVisible(boolean mapVisible) {
        this.mapVisible = mapVisible;
    }

    /**
     * Passing false suppresses the camera update after the next accepted geocode result only; that
     * result resets the flag to true.
     */
    public void setNeedToAnimateAfterGeocoding(boolean needToAnimateAfterGeocoding) {
        this.needToAnimateAfterGeocoding = needToAnimateAfterGeocoding;
    }

    public void setShouldUseCoordinatesCorrection(boolean shouldUseCoordinatesCorrection) {
        this.shouldUseCoordinatesCorrection = shouldUseCoordinatesCorrection;
    }

    public void setShouldUseGeocoding(boolean shouldUseGeocoding) {
        this.shouldUseGeocoding = shouldUseGeocoding;
    }

    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    public void setCanGeocodeFromCurrentPosition(boolean canGeocodeFromCurrentPosition) {
        this.canGeocodeFromCurrentPosition = canGeocodeFromCurrentPosition;
    }

    public void setCanGeocodeFromMapPosition(boolean canGeocodeFromMapPosition) {
        this.canGeocodeFromMapPosition = canGeocodeFromMapPosition;
    }

    /**
     * Selects where onMapPositionChanged stores a geocoded address and which pin margin is used;
     * CREATE_ORDER is not named in either place and takes the default branches.
     */
    public enum DisplayType {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER
    }

    /**
     * onGeocodingStarted fires on the main thread for every raw position, before debounce;
     * onMapMoved fires after the 1 s debounce. onGeocodingFinished and onAddressUpdated follow
     * each accepted result, and onMarkerClicked only passes in crew-showing modes.
     */
    public interface MapListener {
        void onMarkerClicked(final MapCrewMarker uiMarker);

        void onGeocodingFinished();

        void onGeocodingStarted();

        void onPreScreenCrewsShown();

        void onAddressUpdated();

        void onMapMoved(final MapGeoPosition position);
    }

}
