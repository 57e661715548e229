/*
 * Describes one crew, a car with its driver, filled either by Gson from JSON keys or by
 * constructors from an order-state CrewInfo, a special-transport CrewAssignmentInfo or a polled
 * CrewStatus. The CrewStatus path also takes the last coordinate as the position and trims the
 * coordinates into a short track. Distance is measured against the first address of the order held
 * by OrderManager. Map icons follow the active order, the special-transport bundle or the selected
 * crew type, and are rotated and cached in a static array shared by all instances.
 */
package ru.zenrenix.taxophone.provider.crews_provider.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.CrewInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewAssignmentInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.utils.GeoPoint;
import ru.zenrenix.taxophone.utils.NumberFormatUtils;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.utils.TitledItem;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipeStackView;

public class Crew implements SelectCrewSwipeStackView.Identifiable, GeoPoint, TitledItem, Serializable {

    /**
     * Built once when the class is initialised, from the driver drawable tinted with the accent
     * colour; getIconForType does not use it.
     */
    private static final Drawable defaultIcon = ResourceUtils.getTintedDrawable(R.drawable.ic_driver, R.color.accent);

    /**
     * Rotated type icons, indexed by map icon number minus one, so map icons must lie between 1
     * and 11; slot 0 also serves null and default types. Being static, it is shared by every Crew.
     */
    private static final Drawable[] typeIcons = new Drawable[11];

    @SerializedName("rating")
    @Expose
    private double rating;
    /**
     * getSourceTimeMinutes and getSourceTimeSeconds read this as a total in seconds: 125 yields 2
     * minutes and 5 seconds.
     */
    @Expose
    @SerializedName("source_time_min")
    private int sourceTimeMin;
    @Expose
    @SerializedName("lat")
    private double lat;
    @Expose
    @SerializedName("lon")
    private double lon;
    /**
     * Gson keeps this default when the key is absent, because the class has a no-argument
     * constructor; the CrewInfo constructor narrows it to "usual", "black" or "favourite".
     */
    @Expose
    @SerializedName("favourite_kind")
    private String favouriteKind = "usual";
    @Expose
    @SerializedName("driver_id")
    private int driverId;
    @Expose
    @SerializedName("distance")
    private double distance;
    @Expose
    @SerializedName("crew_id")
    private int crewId;
    @Expose
    @SerializedName("platform_crew_id")
    private String platformCrewId;
    @Expose
    @SerializedName("car_color")
    private String carColor;
    @Expose
    @SerializedName("car_mark")
    private String carMark;
    @Expose
    @SerializedName("car_model")
    private String carModel;
    @Expose
    @SerializedName("car_number")
    private String carNumber;
    @SerializedName("passenger_places")
    private int passengerPlaces;
    @SerializedName("car_id")
    private long carId;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("driver_name")
    private String driverName;
    @Expose
    @SerializedName("driver_phone")
    private String driverPhone;
    @SerializedName("direction")
    private int direction;
    private String address;
    /**
     * transient keeps the track out of Java serialization and Gson, so a deserialized crew has a
     * null track until setTrack or the CrewStatus constructor fills it.
     */
    private transient Queue<TrackPoint> track;
    private String sessionKey;

    public Crew(){}

    /**
     * A null argument leaves every field at its default. The long crew id is narrowed to int, so
     * values above Integer.MAX_VALUE wrap.
     */
    public Crew(CrewInfo crewInfo){
        if(crewInfo != null){
            this.crewId = (int) crewInfo.getCrewId();
            this.lat = crewInfo.getLat();
            this.lon = crewInfo.getLon();
            this.rating = crewInfo.getRating();
            this.favouriteKind = favouriteKindOf(crewInfo);
            // Must run after lat and lon are set, because calculateDistance reads those fields; it
            // gives 0 while no order is active.
            this.distance = calculateDistance();
            this.carColor = crewInfo.getCarColor();
            this.carMark = crewInfo.getCarMark();
            this.carModel = crewInfo.getCarModel();
            this.carNumber = crewInfo.getCarNumber();
            this.driverName = crewInfo.getDriverName();
            this.driverPhone = crewInfo.getDriverPhone();
            this.platformCrewId = crewInfo.getPlatformCrewId();
            this.driverId = crewInfo.getDriverId();
        }
    }

    /**
     * An assignment carries no coordinates, so lat, lon and distance stay 0 and isValid is false
     * until they are set.
     */
    public Crew(CrewAssignmentInfo crewAssignmentInfo){
        if(crewAssignmentInfo != null){
            this.carMark = crewAssignmentInfo.getCarMark();
            this.carColor = crewAssignmentInfo.getCarColor();
            this.carId = crewAssignmentInfo.getCarId();
            this.carModel = crewAssignmentInfo.getCarModel();
            this.carNumber = crewAssignmentInfo.getCarNumber();
            this.crewGroupId = crewAssignmentInfo.getCrewGroupId();
            this.crewId = (int) crewAssignmentInfo.getCrewId();
            this.driverName = crewAssignmentInfo.getDriverName();
            this.driverId = (int) crewAssignmentInfo.getDriverId();
        }
    }

    /**
     * Builds a crew from a status poll: the last coordinate gives the position, a missing group id
     * falls back to the selected type, and the coordinates become the track.
     */
    public Crew(CrewStatus state) {
        if (state != null) {
            crewId = state.getCrewId();
            this.state = state.getState();

            // The position is read before buildTrack, which reverses this same list in place, so
            // the element taken here is the last one in the order received.
            List<TrackPoint> coords = state.getCoords();
            if (coords != null && !coords.isEmpty()) {
                TrackPoint trackPoint = coords.get(coords.size() - 1);

                if (trackPoint != null) {
                    lat = trackPoint.getLat();
                    lon = trackPoint.getLon();

                    distance = calculateDistance();
                }
            }

            driverId = state.getDriverId();
            updateCrewGroupId(state);
            // The cache's retry delay is narrowed to int and used as the track's time window,
            // compared against the millisecond gaps summed in buildTrack.
            buildTrack(state, (int) CrewCache.getInstance().getRetryDelay());
        }
    }

    /**
     * Returns null when there is no bundle order, no type list or no type whose id equals the
     * bundle order's crew group id.
     */
    private static CrewType findSpecialCrewType() {
        SpecialTransportOrder order = SpecialTransportManager.getInstance().getBundleOrder();
        if (order != null) {
            int currentCrewType = order.getCrewInfo().crewGroupId;
            List<CrewType> typesList = CrewTypeManager.getInstance().getTypes(false);
            if (typesList == null) {
                return null;
            }
            for (CrewType type : typesList) {
                if (type != null && type.getId() == currentCrewType) {
                    return type;
                }
            }
        }
        return null;
    }

    public static Drawable getDefaultIcon() {
        return defaultIcon;
    }

    /**
     * With an order, the icon follows the order's crew type id, or the bundle's type while special
     * transport is active. Without an order, it follows the selected type, or again the bundle's
     * type. A null type falls through to the default icon.
     */
    public static Drawable getCurrentIcon() {

        CrewType ct;
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            if (!SpecialTransportManager.getInstance().isActive()) {
                int crewTypeId = order.getCrewTypeId();
                ct = CrewTypeManager.getInstance().findById(crewTypeId);
            } else {
                ct = findSpecialCrewType();
            }
        } else {
            if (!SpecialTransportManager.getInstance().isActive()) {
                ct = CrewTypeManager.getInstance().getSelectedType();
            } else {
                ct = findSpecialCrewType();
            }
        }
        return Crew.getIconForType(ct);
    }

    /**
     * On a cache miss, loads the type's drawable, rotates it 90 degrees, stores it and returns it;
     * map icon 3, for example, uses slot 2. Null and DefaultCrewType use map icon 1 in slot 0, and
     * a null type rebuilds that slot on every call because the cache check needs a type.
     */
    public static Drawable getIconForType(CrewType ct) {
        if (ct != null) {
            if (typeIcons[(ct.getMapIcon()) - 1] != null) {
                return typeIcons[(ct.getMapIcon()) - 1];
            }
        }

        Context context = TaxophoneApplication.instance();
        Resources res = context.getResources();

        if (ct != null && !(ct instanceof DefaultCrewType)) {
            // CrewType.getDrawable must return a BitmapDrawable here, or the cast throws
            // ClassCastException.
            Bitmap bmp = ResourceUtils.rotateBitmap(((BitmapDrawable) CrewType.getDrawable(ct.getMapIcon())).getBitmap(), 90.0F);
            typeIcons[(ct.getMapIcon()) - 1] = new BitmapDrawable(res, bmp);
            return typeIcons[(ct.getMapIcon()) - 1];
        } else {
            Bitmap bmp = ResourceUtils.rotateBitmap(((BitmapDrawable) CrewType.getDrawable(1)).getBitmap(), 90.0F);
            typeIcons[0] = new BitmapDrawable(res, bmp);
            return typeIcons[0];
        }
    }

    /**
     * A group id of 0 in the status counts as missing and is replaced by the currently selected
     * crew type id.
     */
    private void updateCrewGroupId(CrewStatus crewState) {
        this.crewGroupId = (crewState != null) && (crewState.getCrewGroupId() != 0)
                ? crewState.getCrewGroupId()
                : CrewTypeManager.getInstance().getSelectedId();
    }

    // Keeps the newest points whose summed time span still fits into retryDelay, in chronological order
    private void buildTrack(CrewStatus status, int retryDelay) {
        // Stays null when the status has no coordinate list, so track becomes null and getTrack
        // returns an empty queue.
        LinkedList<TrackPoint> points = null;

        List<TrackPoint> coords = status.getCoords();
        List<TrackPoint> pointsForLinkedList = new ArrayList<>();

        if (coords != null) {
            // From here on the last received point comes first; the reversal changes the status's
            // own list.
            Collections.reverse(coords);

            int index = 0;
            long totalDuration = 0;
            for (int size = coords.size(); index < size; index++) {
                try {
                    TrackPoint tp = coords.get(index);
                    // On the last index this get throws IndexOutOfBoundsException, and the catch
                    // below keeps that final point and stops.
                    TrackPoint next = coords.get(index + 1);
                    // Millisecond gap between this point and the one received before it. An empty
                    // or unparsable time reads as the current moment in TrackPoint.getTime.
                    long duration = tp.getTime().getTime() - next.getTime().getTime();
                    totalDuration += duration;
                    // The point that pushes the total past retryDelay is still kept before the
                    // loop stops. With retryDelay 5000 and points at 0 s, 3 s, 6 s and 9 s, the
                    // totals 3000 then 6000 keep the 9 s and 6 s points, and the final reversal
                    // yields 6 s then 9 s.
                    if (totalDuration <= retryDelay) {
                        pointsForLinkedList.add(tp);
                    } else {
                        pointsForLinkedList.add(tp);
                        break;
                    }
                } catch (IndexOutOfBoundsException e) {
                    pointsForLinkedList.add(coords.get(index));
                    break;
                }
            }

            // Empty only when the list had no points; the reversal restores the received order.
            if (!pointsForLinkedList.isEmpty()) {
                Collections.reverse(pointsForLinkedList);
                points = new LinkedList<>(pointsForLinkedList);
            } else {
                points = new LinkedList<>();
            }
        }
        track = points;
    }

    /**
     * Only "usual", "black" and "favourite" pass through; a null argument, a null kind or any
     * other value gives "usual".
     */
    private String favouriteKindOf(CrewInfo itemInfo) {
        String favouriteKind = "usual";

        if (itemInfo != null && itemInfo.getFavouriteKind() != null) {
            switch (itemInfo.getFavouriteKind()) {
                case "usual":
                    favouriteKind = "usual";
                    break;
                case "black":
                    favouriteKind = "black";
                    break;
                case "favourite":
                    favouriteKind = "favourite";
                    break;
            }
        }
        return favouriteKind;
    }

    /**
     * Returns 0 when no order is active, the order has no first option, or any of the four
     * coordinates is exactly 0, so a position on the equator or prime meridian counts as unknown.
     * Otherwise returns NumberFormatUtils.distanceMeters for the crew position and that address.
     */
    private double calculateDistance() {
        Order curOrder = OrderManager.getInstance().getOrder();
        if (curOrder == null) {
            return 0;
        }

        AddressAfterCreating curOption = curOrder.getFirstOption();

        double firstLat = lat;
        double firstLon = lon;
        double lastLat = 0;
        double lastLon = 0;

        if (curOption != null) {
            lastLon = curOption.getLongitude();
            lastLat = curOption.getLatitude();
        }

        if (firstLat == 0 || firstLon == 0 || lastLon == 0 || lastLat == 0) {
            return 0;
        }

        return NumberFormatUtils.distanceMeters(firstLat, firstLon, lastLon, lastLat);
    }

    /**
     * A null mark, model or number becomes an empty string, and the comma separator before the
     * number always stays in the result.
     */
    public String getCarDescription() {
        return NumberFormatUtils.capitalize(StringUtils.nullToEmpty(carMark) + " " + StringUtils.nullToEmpty(carModel)) + ", " + StringUtils.nullToEmpty(carNumber);
    }

    /**
     * Returns null for a null or empty name; otherwise splits on single spaces and keeps at most
     * three parts. "A B C D" gives A, B and C, and a double space produces an empty part.
     */
    public String[] getDriverNameParts() {
        if (TextUtils.isEmpty(driverName)) {
            return null;
        }

        String[] originalArray = driverName.split(" ");

        if (originalArray.length > 3) {
            String[] shorterArray = new String[3];
            System.arraycopy(originalArray, 0, shorterArray, 0, 3);
            return shorterArray;
        }

        return originalArray;
    }

    public int getPassengerPlaces() {
        return passengerPlaces;
    }

    public String getPlatformCrewId() {
        return platformCrewId == null ? "" : platformCrewId;
    }

    public double getRating() {
        return rating;
    }

    public int getSourceTimeSeconds() {
        return sourceTimeMin % 60;
    }

    public int getSourceTimeMinutes() {
        return sourceTimeMin / 60;
    }

    /**
     * A crew with no reported state is treated as "free".
     */
    public String getState() {
        return state == null ? "free" : state;
    }

    public String getCarTitle() {
        return NumberFormatUtils.capitalize(StringUtils.nullToEmpty(carMark) + " " + StringUtils.nullToEmpty(carModel));
    }

    /**
     * True only when the group, car and driver ids are all 0, as after the no-argument
     * constructor. The CrewInfo constructor sets the driver id but leaves the car and group ids at
     * 0.
     */
    public boolean isUnassigned() {
        return crewGroupId == 0 && carId == 0 && driverId == 0;
    }

    public boolean isFavourite() {
        return "favourite".equals(favouriteKind);
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    public void setCarMark(String carMark) {
        this.carMark = carMark;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setTrack(Queue<TrackPoint> track) {
        this.track = track;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setFavouriteKind(String favouriteKind) {
        this.favouriteKind = favouriteKind;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    @Override
    public boolean isValid() {
        // Only the exact point (0, 0) counts as invalid; a single zero coordinate is still valid.
        return getLatitude() != 0 || getLongitude() != 0;
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setPassengerPlaces(int passengerPlaces) {
        this.passengerPlaces = passengerPlaces;
    }

    public String getCarColor() {
        return !TextUtils.isEmpty(carColor) ? NumberFormatUtils.capitalize(carColor) : "";
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    /**
     * Compares crew ids only, so crews built from different sources with the same id are equal
     * whatever their position or car data.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Crew) {
            return ((Crew) obj).getId() == this.crewId;
        } else {
            return false;
        }
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getCarId() {
        return carId;
    }

    /**
     * Requires the cache's debug mode and a rating other than 0.
     */
    public boolean isRatingVisible() {
        return CrewCache.getInstance().isDebugMode() && rating != 0;
    }

    @Override
    public int getId() {
        return crewId;
    }

    @Override
    public String getTitle() {
        return NumberFormatUtils.capitalize(StringUtils.nullToEmpty(carColor) + " " + StringUtils.nullToEmpty(carMark) + " " + StringUtils.nullToEmpty(carModel));
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getAddress() {
        return address;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    /**
     * A null track yields a new empty queue that is not stored, so anything added to it is lost;
     * setTrack keeps a track.
     */
    public Queue<TrackPoint> getTrack() {
        return track == null ? new LinkedList<>() : track;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * Returns a positive stored distance as is; otherwise it recomputes the distance from the
     * current order on each call without storing it.
     */
    public double getDistance() {
        if (distance > 0) {
            return distance;
        }
        return calculateDistance();
    }

    public int getDriverId() {
        return driverId;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverNameOrDefault() {
        return (driverName == null || driverName.isEmpty())
                ? TaxophoneApplication.instance().getResources().getString(R.string.chat_no_driver_name_msg)
                : driverName;
    }

    /**
     * Turns an empty phone into null, while getPhone returns the raw field.
     */
    public String getDriverPhone() {
        return driverPhone == null || driverPhone.isEmpty() ? null : driverPhone;
    }

    @Override
    public String toString() {
        return " Crew id: " + crewId + ",  crewGroupId: " + crewGroupId +
                ",  mark: " + carMark + ",  model: " + carModel +
                ",  color: " + carColor + ",  number: " + carNumber;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getFavouriteKind() {
        return favouriteKind;
    }

    public String getFormattedRating() {
        return NumberFormatUtils.formatDecimal(rating);
    }

    // Photos of the driver and the car as loaded for the tracked order, and the crew data of the
    // order state.
    private String photo;
    private String carPhoto;
    private CrewInfo crewInfo;

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getCarPhoto() {
        return carPhoto;
    }

    public void setCarPhoto(String carPhoto) {
        this.carPhoto = carPhoto;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    /**
     * The kind of the crew for the user: "usual", "favourite" and so on.
     */
    public String getCrewType() {
        return favouriteKind;
    }

    /**
     * Stores any string as favouriteKind, without the narrowing applied to CrewInfo values.
     */
    public void setCrewType(String crewType) {
        setFavouriteKind(crewType);
    }

    public String getDisplayName() {
        return getDriverNameOrDefault();
    }

    public String getPhone() {
        return driverPhone;
    }

    /**
     * This setter and setLatitude and setLongitude below write the same fields as setCrewId,
     * setLat and setLon.
     */
    public void setId(int id) {
        setCrewId(id);
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLatitude(double latitude) {
        setLat(latitude);
    }

    public void setLongitude(double longitude) {
        setLon(longitude);
    }
}
