/*
 * Builds MapCrewMarker objects for the map from crews, address points, road events and route
 * points. Crew markers take their position from the crew's coordinates and their priority from its
 * crew group id. Their icons come from addIcons. The icon id is looked up in CrewTypeManager:
 * resolveCrewType matches the crew group and honours the client's group filter, orderCrewType
 * matches the current order's crew type, and defaultCrewType falls back to the selected type.
 * crewComparator orders crew markers by the time at the head of their track queue.
 */
package ru.zenrenix.taxophone.view.view.markers.factory;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.roadevent.RoadEvent;
import ru.zenrenix.taxophone.roadevent.RoadEventTypeItem;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.TrackPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.view.order.model.MapCrewMarker;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.order.model.RouteMapMarker;

public class MarkerFactory {
    /**
     * A selected crew gets a background image under its icon; the background is added first so it
     * sits beneath. The icon is turned by the rotation in degrees.
     */
    private static void addIcons(MapCrewMarker marker, int iconId, boolean selected, float rotation) {
        List<ImageView> icons = new ArrayList<>();
        if (selected) {
            ImageView background = new ImageView(TaxophoneApplication.instance());
            background.setLayoutParams(layoutParams(true));
            background.setAdjustViewBounds(true);
            background.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_selected_crew_background));
            icons.add(background);
        }
        Bitmap icon = CrewType.getIcon(iconId);
        ImageView marker_icon = new ImageView(TaxophoneApplication.instance());
        marker_icon.setLayoutParams(layoutParams(false));
        marker_icon.setAdjustViewBounds(true);
        // CENTER draws the rotated bitmap at its own size, centred, without scaling it to the
        // view.
        marker_icon.setScaleType(ImageView.ScaleType.CENTER);
        marker_icon.setImageBitmap(ResourceUtils.rotateBitmap(icon, rotation));
        icons.add(marker_icon);
        marker.setIcons(icons);
    }

    /**
     * Gives a road event marker one icon from its event type, with no background and no rotation;
     * a null marker or event leaves things untouched.
     */
    private static void addBitmapIcon(MapCrewMarker marker, RoadEvent event) {
        if (event == null || marker == null) {
            return;
        }
        List<ImageView> icons = new ArrayList<>();
        Bitmap icon = RoadEventTypeItem.loadIcon(event.getRoadEventType().getIcon());
        ImageView marker_icon = new ImageView(TaxophoneApplication.instance());
        marker_icon.setLayoutParams(layoutParams(false));
        marker_icon.setScaleType(ImageView.ScaleType.CENTER);
        marker_icon.setAdjustViewBounds(true);
        marker_icon.setImageBitmap(icon);
        icons.add(marker_icon);
        marker.setIcons(icons);
    }

    /**
     * None of these markers is selected, and all use the default rotation; unlike
     * createAvailableCrewMarkers, the state is copied too. The list and every crew in it must be
     * non-null, since each crew's coordinates are read.
     */
    public static ArrayList<MapCrewMarker> createCrewMarkers(List<Crew> crews) {
        ArrayList<MapCrewMarker> result = new ArrayList<>();
        for (Crew crew : crews) {
            MapCrewMarker marker = new MapCrewMarker();
            marker.setLayoutRes(R.layout.layout_available_crew_marker_view);
            marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            marker.setMarkerType(crew.getId());
            marker.setState(crew.getState());
            marker.setPriority(crew.getCrewGroupId());
            // The group's map icon, defaulting to 1, goes through the marker's resolveCrewTypeId
            // before addIcons uses it.
            addIcons(marker, marker.resolveCrewTypeId(resolveCrewType(1, crew)), false, ResourceUtils.getDefaultRotation());
            result.add(marker);
        }
        return result;
    }

    /**
     * Null crews are skipped and no state is set; a null selectedCrew selects none.
     */
    public static ArrayList<MapCrewMarker> createAvailableCrewMarkers(List<Crew> crews, Crew selectedCrew) {
        ArrayList<MapCrewMarker> result = new ArrayList<>();
        // The loop walks a copy taken before it starts, so changes to the caller's list meanwhile
        // do not reach it.
        for (Crew crew : new CopyOnWriteArrayList<>(crews)) {
            if (crew != null) {
                MapCrewMarker marker = new MapCrewMarker();
                marker.setLayoutRes(R.layout.layout_available_crew_marker_view);
                marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
                marker.setMarkerType(crew.getId());
                marker.setPriority(crew.getCrewGroupId());
                // Ids are compared, not objects: with selectedCrew id 42, a different Crew
                // instance with id 42 is still selected.
                boolean selected = selectedCrew != null && (crew.getId() == selectedCrew.getId());
                addIcons(marker, marker.resolveCrewTypeId(resolveCrewType(1, crew)), selected, ResourceUtils.getDefaultRotation());
                result.add(marker);
            }
        }
        return result;
    }

    /**
     * Returns null for a null crew; the icon id skips resolveCrewTypeId, and the crew's track
     * becomes the marker's queue.
     */
    public static MapCrewMarker createOrderCrewMarker(Crew crew) {
        if (crew == null) {
            return null;
        }
        MapCrewMarker marker = new MapCrewMarker();
        marker.setLayoutRes(R.layout.layout_available_crew_marker_view);
        marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
        // A crew id of 0 falls back to the car id narrowed to int: crew id 0 with car id 1234
        // gives type 1234; a car id beyond the int range wraps.
        marker.setMarkerType(crew.getId() != 0 ? crew.getId() : (int) crew.getCarId());
        marker.setPriority(crew.getCrewGroupId());
        // Defaults to icon 8 here, not 1. The direction value, when not -1, turns the icon.
        addIcons(marker, resolveCrewType(8, crew),
                false, crew.getDirection() != -1 ? crew.getDirection() : ResourceUtils.getDefaultRotation());
        // crewComparator later reads the head of this queue.
        marker.setCrewQueue(crew.getTrack());
        return marker;
    }

    /**
     * The icon follows the crew type of the order held by OrderManager, not the crew's group;
     * rotation is always the default.
     */
    public static MapCrewMarker createHistoryCrewMarker(Crew crew) {
        if (crew == null) {
            return null;
        }
        MapCrewMarker marker = new MapCrewMarker();
        marker.setLayoutRes(R.layout.layout_available_crew_marker_view);
        marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
        marker.setMarkerType(crew.getId());
        marker.setPriority(crew.getCrewGroupId());
        addIcons(marker, orderCrewType(),
                false, ResourceUtils.getDefaultRotation());
        marker.setCrewQueue(crew.getTrack());
        return marker;
    }

    /**
     * Crew markers come first, then address markers, each in input order. Either list may be null
     * and adds nothing. Crews in the list must be non-null, while null points, points with a null
     * address and invalid addresses are skipped.
     */
    public static ArrayList<MapCrewMarker> createMarkers(List<Crew> crews, List<AddressPosition> points, Crew selectedCrew) {
        ArrayList<MapCrewMarker> result = new ArrayList<>();
        if (crews != null) {
            for (Crew crew : crews) {
                MapCrewMarker marker = new MapCrewMarker();
                marker.setLayoutRes(R.layout.layout_available_crew_marker_view);
                marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
                marker.setCrewQueue(crew.getTrack());
                marker.setMarkerType(crew.getId());
                marker.setState(crew.getState());
                marker.setPriority(crew.getCrewGroupId());
                boolean selected = selectedCrew != null && (crew.getId() == selectedCrew.getId());
                addIcons(marker, marker.resolveCrewTypeId(resolveCrewType(1, crew)), selected, ResourceUtils.getDefaultRotation());
                result.add(marker);
            }
        }
        if (points != null) {
            for (AddressPosition aPoint : points) {
                if (aPoint != null && aPoint.address != null && aPoint.address.isValid()) {
                    // Address markers get everything from the constructor; no layout, position or
                    // icon is set here.
                    MapCrewMarker marker = new MapCrewMarker(aPoint.address, aPoint.index);
                    result.add(marker);
                }
            }
        }
        return result;
    }

    public static MapCrewMarker createSpecialTransportMarker(Crew crew) {
        if (crew == null) {
            return null;
        }
        MapCrewMarker marker = new MapCrewMarker();
        marker.setLayoutRes(R.layout.layout_available_crew_marker_view);
        marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
        marker.setMarkerType(crew.getId());
        marker.setPriority(crew.getCrewGroupId());

        // The group id itself is the fallback icon id when no crew type matches; no group filter
        // applies here.
        int iconId = crew.getCrewGroupId();

        CrewTypesResponse types = CrewTypeManager.getInstance().getCurrent();

        if (types != null) {
            List<CrewType> os = types.getCrewTypes();
            if (os != null && !os.isEmpty()) {
                // The loop never breaks, so the last matching type wins: with types id 5 icon 12,
                // then id 5 icon 14, a group 5 crew gets 14; with no match it keeps 5.
                for (CrewType cs : os) {
                    if (cs.getId() == crew.getCrewGroupId()) {
                        iconId = cs.getMapIcon();
                    }
                }
            }
        }

        addIcons(marker, iconId, false, ResourceUtils.getDefaultRotation());

        marker.setCrewQueue(crew.getTrack());
        return marker;
    }

    /**
     * Null when the point, its address or the address's validity check fails.
     */
    public static MapCrewMarker createAddressMarker(AddressPosition point) {
        if (point != null && point.address != null && point.address.isValid()) {
            MapCrewMarker marker = new MapCrewMarker(point.address, point.index);
            return marker;
        }
        return null;
    }

    public static ArrayList<MapCrewMarker> createRoadEventMarkers(List<RoadEvent> items) {
        ArrayList<MapCrewMarker> result = new ArrayList<>();
        // Null or empty input yields a new empty list.
        if (items == null || items.isEmpty()) {
            return result;
        }
        for (RoadEvent event : items) {
            if (event != null) {
                MapCrewMarker marker = new MapCrewMarker();
                marker.setId(event.getId());
                marker.setStartDate(event.getStartTime());
                marker.setEndDate(event.getFinishTime());
                marker.setLayoutRes(R.layout.layout_available_crew_marker_view);
                MapGeoPosition location = event.getLocation();
                // An event without coordinates still yields a marker, only with no position set.
                if (location != null && location.hasCoordinates()) {
                    marker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                }
                // Every road event marker shares this fixed type, whereas crew markers carry the
                // crew id.
                marker.setMarkerType(-105);
                addBitmapIcon(marker, event);
                result.add(marker);
            }
        }
        return result;
    }

    public static MapCrewMarker createRouteLine(MapGeoPosition[] points) {
        MapCrewMarker marker = new RouteMapMarker(points);
        return marker;
    }

    /**
     * Compares the time of the first track point in each marker's crew queue. An empty queue
     * counts as now, so a marker whose first point lies in the past sorts before one without
     * points. Each marker needs a non-null queue whose head is a TrackPoint.
     */
    public static Comparator<MapCrewMarker> crewComparator() {
        return (o1, o2) -> {
            TrackPoint left = (TrackPoint) o1.getCrewQueue().peek();
            TrackPoint right = (TrackPoint) o2.getCrewQueue().peek();
            return (left != null ? left.getTime() : new Date()).compareTo(right != null ? right.getTime() : new Date());
        };
    }

    /**
     * Wrap content centred in the FrameLayout, so background and icon share one centre and stack
     * in the order added.
     */
    private static FrameLayout.LayoutParams layoutParams(boolean background) {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    /**
     * The map icon of the crew type selected in CrewTypeManager, or 1 when none is selected.
     */
    public static int defaultCrewType() {
        CrewType selected = CrewTypeManager.getInstance().getSelectedType();
        return selected != null ? selected.getMapIcon() : 1;
    }

    /**
     * Uses the icon of the first crew type whose id equals the crew group. With the group filter
     * on, a group outside the filter keeps defaultValue. This uses getModel, while other lookups
     * use getCurrent.
     */
    private static int resolveCrewType(int defaultValue, Crew crew) {
        int result = defaultValue;
        ClientInfo client = ClientManager.getInstance().getCurrentClient();
        List<Integer> crewGroupsFilter = null;
        // A null filter admits every group; the filter is read only when the client has it turned
        // on.
        if (client != null && client.isUseCrewGroupsFilter()) {
            crewGroupsFilter = client.getCrewGroupsFilter();
        }
        if (crew != null) {
            CrewTypesResponse types = CrewTypeManager.getInstance().getModel();
            if (types != null) {
                List<CrewType> os = types.getCrewTypes();
                if (os != null && !os.isEmpty()) {
                    // only the first crew type of the crew's group is considered
                    for (CrewType cs : os) {
                        if (cs != null && cs.getId() == crew.getCrewGroupId()) {
                            int value = cs.getMapIcon();
                            // With the filter [3, 4], a group 5 crew whose type has map icon 9
                            // keeps defaultValue, while a group 3 crew takes its type's icon.
                            if (crewGroupsFilter == null || crewGroupsFilter.contains(cs.getId())) {
                                result = value;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * With no order, no crew types or no matching type, it falls back to defaultCrewType.
     */
    private static int orderCrewType() {
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return defaultCrewType();
        }
        CrewTypesResponse model = CrewTypeManager.getInstance().getCurrent();
        if (model == null) {
            return defaultCrewType();
        }
        List<CrewType> crewTypes = model.getCrewTypes();
        if (crewTypes == null) {
            return defaultCrewType();
        }
        // The first type whose id equals the order's crew type id is returned at once.
        for (CrewType type : crewTypes) {
            if (type.getId() == order.getCrewTypeId()) {
                return type.getMapIcon();
            }
        }
        return defaultCrewType();
    }

}
