/*
 * Describes one thing drawn on the map: a crew, the current location, or an address pin. It holds
 * a position, a layout resource, the ImageViews to draw, and a numeric marker type. Crew fields
 * are a track-point queue, a priority that is matched against crew type ids, start and end dates,
 * a state and a selection flag. The location and address constructors build ready-to-draw markers,
 * while the no-arg constructor leaves everything to the setters. equals compares marker types
 * only, and RouteMapMarker builds on this class.
 */
package ru.zenrenix.taxophone.view.view.order.model;

import android.location.Location;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.address2.AddressBase;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.TrackPoint;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.view.mapmarkers.PinImages;

public class MapCrewMarker {

    /**
     * Filled by Gson from the "state" key. isFree treats null or "free" as free.
     */
    @SerializedName("state")
    private String state;

    private LatLng position;
    /**
     * Stays -1 until setId is called.
     */
    private long id = -1;
    /**
     * priority doubles as the crew type id that resolveCrewTypeId looks up. layoutRes is 0 until a
     * constructor or setLayoutRes sets it.
     */
    private int priority, layoutRes;
    /**
     * Read through getCrewQueue, which never hands out null.
     */
    private Queue<TrackPoint> crewQueue;
    private TrackPoint crew;
    private Date startDate, endDate;
    private Integer markerType;

    private boolean selected;
    private List<ImageView> icons;

    public MapCrewMarker() {
    }

    /**
     * Builds a current-location marker with type -102 and one icon. A null location leaves the
     * position, icons and type null.
     */
    public MapCrewMarker(Location location) {

        if (location == null) return;
        layoutRes = R.layout.layout_address_marker_view;

        this.position = new LatLng(location.getLatitude(), location.getLongitude());
        this.markerType = -102;
        // The ImageView is created with the application context, not an activity context.
        ImageView marker = new ImageView(TaxophoneApplication.instance());

        marker.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_current_location));

        icons = new ArrayList<>();
        icons.add(marker);
    }

    /**
     * Builds a pin marker. Type 1 maps to -101, 2 to -103 and 3 to 3, and any other value keeps
     * -100; for example type 2 yields -103. address must be non-null.
     */
    public MapCrewMarker(AddressBase address, int type) {

        layoutRes = R.layout.layout_address_marker_view;

        int pintoMarkerType =-100;

        switch (type){
            case 1 : pintoMarkerType = -101; break;
            case 2 : pintoMarkerType = -103; break;
            case 3 : pintoMarkerType = 3; break;
        }

        this.markerType = pintoMarkerType;

        // This overwrites the layout set at the top, so the marker always uses the pin layout.
        layoutRes = R.layout.layout_pin_marker_view;
        ImageView pin = PinImages.createPinImage(type);

        icons = new ArrayList<>();
        icons.add(pin);

        this.position = new LatLng(address.getLatitude(), address.getLongitude());
    }

    /**
     * Builds a point marker: -100 for departure and -101 otherwise. A non-departure point
     * therefore shares -101 with a type-1 pin, and equals treats the two as the same marker.
     */
    public MapCrewMarker(AddressBase address, boolean departure) {

        layoutRes = R.layout.layout_address_marker_view;

        this.markerType = departure ? -100 : -101;

        layoutRes = R.layout.layout_pin_marker_view;
        ImageView pin = PinImages.createPointImage(departure);

        icons = new ArrayList<>();
        icons.add(pin);

        this.position = new LatLng(address.getLatitude(), address.getLongitude());
    }

    public int getPriority() {
        return priority;
    }

    public Queue<TrackPoint> getCrewQueue() {
        // When no queue is set, a fresh empty LinkedList is returned but not stored, so adding to
        // it does not change the marker.
        return crewQueue == null ? new LinkedList<TrackPoint>() : crewQueue;
    }

    public TrackPoint getCrew() {
        return crew;
    }

    public Integer getMarkerType() {
        return markerType;
    }

    public List<ImageView> getImageViews() {
        return icons;
    }

    /**
     * Equal only when both marker types are non-null and equal. Position, id and icons are
     * ignored. Two markers with null types are equal only when they are the same instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof MapCrewMarker) {
            MapCrewMarker other = (MapCrewMarker) obj;
            return getMarkerType() != null && other.getMarkerType() != null && getMarkerType().equals(other.getMarkerType());
        }
        return false;
    }

    /**
     * Scans the current crew types for one whose id equals priority and returns its map icon. A
     * null response, a null or empty list, or no match returns defaultIconId. For example,
     * priority 5 with a crew type of id 5 returns that type's icon.
     */
    public int resolveCrewTypeId(int defaultIconId) {
        CrewTypesResponse crewTypesResponse = CrewTypeManager.getInstance().getCurrent();
        if (crewTypesResponse == null) return defaultIconId;
        List<CrewType> crewTypes = crewTypesResponse.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) return defaultIconId;
        for (CrewType crewType : crewTypes) {
            if (crewType.getId() == getPriority()) {
                return crewType.getMapIcon();
            }
        }
        return defaultIconId;
    }

    public Date getEndDate() {
        return endDate;
    }

    public long getObjectId() {
        return id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public int getLayoutResource() {
        return layoutRes;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isFree() {
        return state == null || state.equals("free");
    }

    /**
     * Crew, location and pin markers may be clustered; RouteMapMarker returns false.
     */
    public boolean isClusterable() {
        return true;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCrewQueue(Queue<TrackPoint> crewQueue) {
        this.crewQueue = crewQueue;
    }

    public void setCrew(TrackPoint crew) {
        this.crew = crew;
    }

    public void setMarkerType(int markerType) {
        this.markerType = markerType;
    }

    public void setIcons(List<ImageView> icons) {
        this.icons = icons;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
